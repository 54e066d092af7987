/*
 * Configures the shared Logger with the base context once, when the application process starts.
 */
package com.prisadex.beyond;

import android.app.Application;

import com.prisadex.beyond.util.Logger;

public class OMIBeyondApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.sharedInstance().configure(getBaseContext());
    }
}
