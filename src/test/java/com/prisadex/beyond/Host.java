package com.prisadex.beyond;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prisadex.beyond.blemanager.DeviceDiscoverService;
import com.prisadex.beyond.model.SharedSessionInfo;
import com.zenrelia.util.dbmanaer.DBManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import controller.Controller;

/**
 * Does the host's part for the example and the tests: the phone's settings, the user's permission
 * answers, starting what the app asks the system to start, and waiting for the app's threads.
 */
public final class Host {
    public static final String CONTROLLER_ADDRESS = "C0:FF:EE:00:42:01";

    private static DeviceDiscoverService service;

    /** Forgets the singletons an earlier run left in this class loader. */
    public static void reset() throws Exception {
        for (Object[] field : new Object[][] {{SharedSessionInfo.class, "_sharedSession"},
                {DeviceDiscoverService.class, "_sharedService"}, {DBManager.class, "_sharedInstance"}}) {
            Field singleton = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        service = null;
        Controller.powerOffAll();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone's Bluetooth and network location switched on or off. */
    public static void setRadios(boolean on) {
        shadowOf(((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(on);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    public static Controller powerOnController() {
        return Controller.powerOn(app(), CONTROLLER_ADDRESS);
    }

    /** A fresh run on a phone with Bluetooth and location on, and the controller powered on. */
    public static Controller readyWithController() throws Exception {
        reset();
        setRadios(true);
        return powerOnController();
    }

    /** The launcher starts the splash; after 1.5 s the activity it asks for is started. */
    public static MainActivity launch() throws Exception {
        return afterSplash(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    public static MainActivity afterSplash(SplashActivity splash) throws Exception {
        Thread.sleep(1600);
        idle();
        return (MainActivity) startNext(splash);
    }

    /** Starts the activity that activity asked for last, granting what it asks for. */
    public static Activity startNext(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Class<? extends Activity> kind = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity next = Robolectric.buildActivity(kind, intent).setup().get();
        grantRequested(next);
        return next;
    }

    /** The user allows every permission the activity asked for; services it started are started. */
    public static void grantRequested(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null; intent = shadowOf(app()).getNextStartedService()) {
            if (service == null) {
                service = Robolectric.buildService(DeviceDiscoverService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** A picture the user picked in the photo library, returned to a pending library request. */
    public static void pickPhoto(Activity activity, int color) {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/" + color);
        shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The user types a name, picks a photo from the library and signs in; the home screen opens. */
    public static HomeActivity signIn(MainActivity signIn, String name, int color) throws Exception {
        ((EditText) signIn.findViewById(R.id.loginNameEditText)).setText(name);
        signIn.findViewById(R.id.profilePhotoImageView).performClick();
        chooseItem("Choose from Library");
        pickPhoto(signIn, color);
        signIn.findViewById(R.id.signinButton).performClick();
        return (HomeActivity) startNext(signIn);
    }

    /** Taps the item with that text in the list dialog shown last. */
    public static void chooseItem(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(item)) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE) of the dialog shown last. */
    public static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    /** The screen shown in the home activity's container. */
    public static Fragment top(HomeActivity home) {
        idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.containerLayout);
    }

    /** A quick finger move across view, from fromX to toX. */
    public static void swipe(View view, float fromX, float toX) {
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, toX, 50, 0));
        idle();
    }

    /** Taps the tile whose label reads text. */
    public static void tapTile(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) {
            throw new AssertionError("no tile " + text);
        }
        ((ViewGroup) found.get(0).getParent()).getChildAt(0).performClick();
        idle();
    }

    /** The phone gets a camera app. */
    public static void installCamera() {
        PackageManager packages = app().getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        shadowOf(packages).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** The camera app returns a small picture of one color to a pending capture request. */
    public static void takePhoto(Activity activity, int color) {
        Bitmap picture = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("data", picture));
    }

    /** Robolectric has no logcat: what the app logged goes to the log folder as logcat would write it. */
    public static void writeLog() throws IOException {
        try (FileWriter log = new FileWriter(new File(new File(app().getFilesDir(), "logs"), "omibeyond.log"))) {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                log.write(item.type + "/" + item.tag + ": " + item.msg + "\n");
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Lets the app's threads and the controller's radio run until condition holds; Robolectric's
     * clock moves on with the time waited.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
            idleFor(10);
        }
    }

    /** What a user sees: each shown text, field and button, one a line. */
    public static String screen(Activity activity) {
        return screen(activity.getWindow().getDecorView());
    }

    public static String screen(View window) {
        idle();
        StringBuilder text = new StringBuilder();
        describe(window, text);
        return text.toString();
    }

    /** The name of the app's art a drawable was made from, where Robolectric keeps it. */
    private static String art(Drawable drawable) {
        try {
            int id = shadowOf(drawable).getCreatedFromResId();
            return (id >>> 24) == 0x7f ? " " + app().getResources().getResourceEntryName(id) : "";
        } catch (RuntimeException notKept) {
            return "";
        }
    }

    private static void describe(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        String kind = view.getClass().getSimpleName();
        if (view instanceof TextView) {
            TextView label = (TextView) view;
            String shown = label.getText().length() > 0 ? label.getText().toString() : "(" + label.getHint() + ")";
            text.append(kind).append(": ").append(shown.replace('\n', ' ')).append(view.isEnabled() ? "" : " [disabled]").append('\n');
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            text.append(kind).append(": ").append(bar.isIndeterminate() ? "busy" : bar.getProgress() + " of " + bar.getMax()).append('\n');
        } else if (view instanceof ImageView && (view.getId() >>> 24) == 0x7f) {
            text.append(kind).append(": ").append(view.getResources().getResourceEntryName(view.getId()))
                    .append(art(((ImageView) view).getDrawable())).append(art(view.getBackground())).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
