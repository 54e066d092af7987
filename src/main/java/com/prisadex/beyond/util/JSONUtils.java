/*
 * Loads a raw resource chosen by name at run time into a string. The name is looked up as a
 * resource id, the stream is copied into memory in 4096-byte chunks, and the bytes are decoded as
 * UTF-8.
 */
package com.prisadex.beyond.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class JSONUtils {

    /**
     * The text of the raw resource called name, read as UTF-8; null when there is none.
     */
    public static String loadJSONFromResource(Context context, String name) {
        int resourceId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (resourceId == 0) {
            Log.e(Logger.TAG, "no raw resource named " + name);
            return null;
        }
        try (InputStream input = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            // read returns -1 at end of stream, and only the first length bytes of buffer hold
            // data on each pass, so a short last chunk adds no stale bytes.
            while ((length = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, length);
            }
            return bytes.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            Log.e(Logger.TAG, "unable to read raw resource " + name, e);
            return null;
        }
    }
}
