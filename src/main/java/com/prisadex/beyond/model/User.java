/*
 * Plain per-user record; custom programs and history are kept as raw JSON strings.
 */
package com.prisadex.beyond.model;

import android.graphics.Bitmap;

public class User {
    public int userId = -1;
    public String userName = null;
    public Bitmap photo = null;

    public String customPrograms = null;
    public String programHistory = null;

}
