/*
 * Cycles each registered battery view through its low, half and full images once a second, to show
 * that it is charging. Views are added and removed by reference in a shared list. A Timer thread
 * steps each view's phase and posts the image change to the activity's UI thread. start() empties
 * the list before starting the timer, so views added earlier must be added again after it; stop()
 * cancels the timer and empties the list.
 */
package com.prisadex.beyond.fragment;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.prisadex.beyond.R;
import com.prisadex.beyond.util.Logger;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BatteryAnimator {
    private Activity activity;
    private Timer timer;
    /**
     * Shared by the UI thread, which adds and removes views, and the timer thread, which steps
     * them.
     */
    private CopyOnWriteArrayList<BatteryPhase> batteryPhases;

    public BatteryAnimator(Activity activity) {
        this.activity = activity;
        batteryPhases = new CopyOnWriteArrayList<>();
    }

    public void start() {
        batteryPhases.clear();
        startTimer();
    }

    public void stop() {
        stopTimer();
        batteryPhases.clear();
    }

    /**
     * Compares by reference, so adding the same view twice keeps one entry and one phase. A new
     * entry starts at phase 0, so the next tick shows the low image.
     */
    public void add(View battery) {
        boolean found = false;
        for (BatteryPhase batteryPhase: batteryPhases) {
            if (batteryPhase.view == battery) {
                found = true;
                break;
            }
        }
        if (!found) {
            BatteryPhase batteryPhase = new BatteryPhase();
            batteryPhase.view = battery;
            batteryPhases.add(batteryPhase);
        }
    }

    public void remove(View battery) {
        for (BatteryPhase batteryPhase: batteryPhases) {
            if (batteryPhase.view == battery) {
                // A view is listed at most once, so the loop ends right after the removal.
                batteryPhases.remove(batteryPhase);
                break;
            }
        }
    }

    private void stopTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void startTimer() {
        // Cancelling first leaves a single timer even when start() is called twice, so the guard
        // in scheduleTimer() is not reached from here.
        stopTimer();
        scheduleTimer();
    }

    private void scheduleTimer() {
        if (timer != null) {
            Log.e(Logger.TAG, "animator timer already started, ignoring request");
            return;
        }

        timer = new Timer();
        // The first tick comes 500 ms after scheduling, then one every 1000 ms, so each image
        // stays about a second and the cycle repeats every three seconds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerTick();
            }
        }, 500L, 1000);
    }

    private void timerTick() {
        for (BatteryPhase batteryPhase: batteryPhases) {
            // The timer thread cannot touch views, so each image change is posted to the UI
            // thread, with the phase of this tick.
            final int phase = batteryPhase.phase;
            activity.runOnUiThread(() -> {
                switch (phase) {
                    case 0:
                        batteryPhase.view.setBackgroundResource(R.drawable.ico_battery_low);
                        break;
                    case 1:
                        batteryPhase.view.setBackgroundResource(R.drawable.ico_battery_half);
                        break;
                    case 2:
                        batteryPhase.view.setBackgroundResource(R.drawable.ico_battery_full);
                        break;
                }
            });
            // Counts 0, 1, 2, 0 and so on; only the timer thread writes it.
            batteryPhase.phase = (batteryPhase.phase + 1) % 3;
        }
    }

    /**
     * One entry per view: the view and the index of the image it shows on its next tick.
     */
    private class BatteryPhase {
        private View view = null;
        private int phase = 0;
    }
}
