/*
 * Runs the app from the splash screen on a 411 by 891 dp screen and prints each screen as text,
 * replaying an optional file of user actions. start() prepares the phone and the Controller from
 * Host.readyWithController(), builds the splash and moves on to the sign-in screen. For each
 * action line it calls act() and then show(). act() performs the step, waits, and follows any
 * explicit intent into the app's own package by replacing current. show() prints that activity,
 * any open dialog, the newest outside request and the latest toast. The fields are shared state:
 * current is where every action and print goes, and shownIntent keeps a pending request from being
 * printed twice.
 */
package com.prisadex.beyond;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import controller.Controller;

/**
 * The app's start under Robolectric, its host here: the phone has a camera app, Bluetooth and location on
 * and the controller stand-in is powered on; the launcher opens the splash, and every screen the app then
 * shows on a phone-sized screen is printed as a user sees it. With -Dactions=FILE it then does what FILE says, one user
 * action a line, and prints the screen each leads to:
 * type ID-or-"dialog" TEXT, tap ID-or-TEXT (a view, a dialog button or list item), photo library|camera,
 * swipe left|right, back, back twice, wait SECONDS, controller error FLAGS, controller power STATE.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    /**
     * Set once in start() and used only by the controller error and controller power actions.
     */
    private Controller controller;
    /**
     * Replaced whenever an action starts another of the app's activities; view lookups, taps and
     * prints all go to it.
     */
    private Activity current;
    /**
     * peekNextStartedActivity keeps returning the same pending intent, so show() compares against
     * this to print each request once.
     */
    private Intent shownIntent;

    @Test
    public void start() throws Exception {
        controller = Host.readyWithController();
        Host.installCamera();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("== Splash\n" + Host.screen(splash));
        // Host.afterSplash gives back the activity the splash leads to, which the first print
        // labels Sign-in.
        current = Host.afterSplash(splash);
        show("Sign-in");
        String actions = System.getProperty("actions");
        if (actions != null) {
            // Blank lines and lines whose first character is '#' are skipped; a '#' after leading
            // spaces is not treated as a comment.
            for (String line : Files.readAllLines(Paths.get(actions))) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    // The limit of three keeps spaces in the last part, e.g. "type
                    // loginNameEditText Ann Lee" sets the text "Ann Lee".
                    act(line.trim().split(" ", 3));
                    show(line.trim());
                }
            }
        }
    }

    private void act(String[] words) throws Exception {
        // Host.writeLog() runs before every action, whatever its kind.
        Host.writeLog();
        switch (words[0]) {
            case "type":
                // With "dialog", the latest alert dialog's custom view must itself be the
                // EditText, or the cast fails.
                EditText field = (EditText) (words[1].equals("dialog")
                        ? shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() : view(words[1]));
                // "type ID" with no text clears the field.
                field.setText(words.length > 2 ? words[2] : "");
                break;
            case "tap":
                // The words after "tap" are joined back, so "tap Take Photo" looks for the text
                // "Take Photo".
                tap(String.join(" ", java.util.Arrays.copyOfRange(words, 1, words.length)));
                break;
            case "photo":
                if (words[1].equals("camera")) {
                    Host.takePhoto(current, Color.rgb(40, 120, 200));
                } else {
                    Host.pickPhoto(current, Color.rgb(200, 120, 40));
                }
                break;
            case "swipe":
                View photo = view("photoImageView");
                // Left drags from the right edge (x = width) to x = 0; right drags the other way,
                // both across photoImageView.
                Host.swipe(photo, words[1].equals("left") ? photo.getWidth() : 0, words[1].equals("left") ? 0 : photo.getWidth());
                break;
            case "back":
                current.onBackPressed();
                // Any second word, such as "twice", gives a second back press.
                if (words.length > 1) {
                    current.onBackPressed();
                }
                break;
            case "wait":
                // Seconds may be fractional: "wait 1.5" waits 1500 ms of wall-clock time.
                settle((long) (Double.parseDouble(words[1]) * 1000));
                break;
            case "controller":
                if (words[1].equals("error")) {
                    // Integer.decode accepts hex such as 0x12 as well as decimal, while the power
                    // state goes through parseInt and must be decimal.
                    controller.raiseError(Integer.decode(words[2]));
                } else {
                    controller.setPowerState(Integer.parseInt(words[2]));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown action " + words[0]);
        }
        // Every action gets half a second of settling before its effects are inspected.
        settle(500);
        Intent next = shadowOf(current).peekNextStartedActivity();
        // Taking the stopped service removes it from the queue, so each stop is reported once.
        Intent stopped = shadowOf(Host.app()).getNextStoppedService();
        if (stopped != null) {
            System.out.println("-- the app stops " + stopped.getComponent().getShortClassName());
        }
        // Only explicit intents into the app's own package are followed; camera, library and other
        // outside requests stay pending for show() to print.
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(current.getPackageName())) {
            current = Host.startNext(current);
            settle(500);
        }
    }

    private void settle(long millis) throws InterruptedException {
        // Wall-clock time is used; Host.waitFor keeps polling until the deadline passes.
        long end = System.currentTimeMillis() + millis;
        Host.waitFor(() -> System.currentTimeMillis() >= end);
    }

    private View view(String id) {
        // getIdentifier returns 0 for an unknown name, and null then lets tap() search by text
        // instead.
        int resource = current.getResources().getIdentifier(id, "id", current.getPackageName());
        return resource == 0 ? null : current.findViewById(resource);
    }

    /**
     * Tries, in order: a showing dialog's positive, negative and neutral buttons by
     * case-insensitive text; then its list items; then a view id; then a shown TextView whose text
     * matches exactly. It throws if none of these is found.
     */
    private void tap(String target) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                if (dialog.getButton(button) != null && dialog.getButton(button).getText().toString().equalsIgnoreCase(target)) {
                    dialog.getButton(button).performClick();
                    return;
                }
            }
            if (dialog.getListView() != null) {
                Host.chooseItem(target);
                return;
            }
        }
        View view = view(target);
        if (view == null) {
            ArrayList<View> found = new ArrayList<>();
            current.getWindow().getDecorView().findViewsWithText(found, target, View.FIND_VIEWS_WITH_TEXT);
            for (View match : found) {
                if (match.isShown() && match instanceof TextView && ((TextView) match).getText().toString().equals(target)) {
                    // A matching label that is not clickable stands for the first child of its
                    // parent, which takes the tap instead.
                    view = match.isClickable() ? match : ((android.view.ViewGroup) match.getParent()).getChildAt(0);
                    break;
                }
            }
        }
        if (view == null) {
            throw new IllegalArgumentException("nothing to tap: " + target);
        }
        // The user scrolls the view into sight, then puts a finger on its centre, through the
        // window as the phone delivers it.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        // Idling lets the scroll finish before the visible bounds are measured.
        Host.idle();
        View focused = current.getWindow().getDecorView().findFocus();
        // The window's focused view is copied into the shadow so the activity's touch handling
        // sees the same focus a phone would.
        shadowOf(current).setCurrentFocus(focused);
        Rect bounds = new Rect();
        view.getGlobalVisibleRect(bounds);
        long now = SystemClock.uptimeMillis();
        // The centre comes from the visible rectangle in window coordinates, and the touch is sent
        // through the activity; the up follows 50 ms after the down.
        current.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY(), 0));
        current.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bounds.centerX(), bounds.centerY(), 0));
    }

    private void show(String step) {
        StringBuilder text = new StringBuilder("== " + step + "\n" + Host.screen(current));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("-- dialog\n").append(Host.screen(dialog.getWindow().getDecorView()));
        }
        Intent asked = shadowOf(current).peekNextStartedActivity();
        if (asked != null && asked != shownIntent) {
            shownIntent = asked;
            // A chooser-style request carries the real intent in EXTRA_INTENT, so that inner
            // intent and its extras are printed; otherwise the request's data string is printed.
            Intent inner = asked.getParcelableExtra(Intent.EXTRA_INTENT);
            text.append("-- asks the phone: ").append(asked.getAction()).append(' ')
                    .append(inner != null ? inner.toString() + " " + inner.getExtras() : asked.getDataString()).append('\n');
        }
        if (ShadowToast.getLatestToast() != null) {
            text.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            // The toast record is cleared so the same toast is not printed again after the next
            // step.
            ShadowToast.reset();
        }
        System.out.println(text);
    }
}
