/*
 * Shows the splash layout for 1.5 seconds and then opens MainActivity. A background thread sleeps,
 * then sends message 3004 to a handler on the main thread, which starts MainActivity and finishes
 * the splash.
 */
package com.prisadex.beyond;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.prisadex.beyond.util.Logger;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        splashThread.start();
    }

    @Override
    protected void onDestroy() {
        Log.i(Logger.TAG, "SplashActivity onDestroy");
        // A splash left before its wait ends opens nothing.
        splashThread.interrupt();
        handler.removeMessages(3004);
        super.onDestroy();
    }

    /**
     * Bound to the main thread's looper, because this field is set while the activity is
     * constructed. It reacts only to what 3004.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3004:
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    SplashActivity.this.startActivity(intent);
                    SplashActivity.this.finish();
                    break;
            }
        }
    };

    /**
     * Started once from onCreate. An interrupt during the sleep ends the thread before the message
     * is sent.
     */
    private Thread splashThread = new Thread() {
        @Override
        public void run() {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ex) {
                // The splash was closed during the wait.
                return;
            }
            Message message = new Message();
            message.what = 3004;
            handler.sendMessage(message);
        }
    };
}
