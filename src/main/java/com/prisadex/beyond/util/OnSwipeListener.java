/*
 * Turns a view's touch stream into four swipe callbacks that subclasses override. onTouch hands
 * each event to a GestureDetector and returns its answer. The detector's fling handler measures
 * the move between the first and last event and keeps the larger axis. It drops flings that are
 * too short or too slow, and otherwise calls the matching onSwipe method.
 */
package com.prisadex.beyond.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that reports flings as swipes to the left, right, top or bottom. A touch that
 * is no swipe is left to the view, so its clicks still work.
 */
public class OnSwipeListener implements View.OnTouchListener {
    /**
     * Both limits are compared with raw MotionEvent coordinates and the detector's velocity in
     * pixels per second, so they are not scaled for screen density.
     */
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                // With no first event there is no start point to measure the distance from.
                if (start == null) {
                    return false;
                }
                float dx = end.getX() - start.getX();
                float dy = end.getY() - start.getY();
                // Ties go to the vertical branch: dx 120 with dy -120 is judged vertical and, if
                // fast enough, reported as a swipe to the top.
                if (Math.abs(dx) > Math.abs(dy)) {
                    // Distance and speed must both reach 100; a fling of 99 pixels is dropped
                    // however fast it is.
                    if (Math.abs(dx) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY) {
                        return false;
                    }
                    if (dx > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                } else {
                    if (Math.abs(dy) < SWIPE_DISTANCE || Math.abs(velocityY) < SWIPE_VELOCITY) {
                        return false;
                    }
                    if (dy > 0) {
                        onSwipeBottom();
                    } else {
                        onSwipeTop();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }
}
