/*
 * Drives the app against a controller obtained from Host. Tests set controller values, sign a user
 * into HomeActivity and wait for DeviceDiscoverService to connect and read the device. They then
 * check the screens, notifications and the values the app wrote back. setUp provides the
 * controller, signInConnected waits for the first DeviceStatus, and openEnergyProgram builds on it
 * to open a runner. Device state is asserted only after a Host.waitFor, since the service updates
 * it in the background.
 */
package com.prisadex.beyond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisadex.beyond.blemanager.DeviceDiscoverService;
import com.prisadex.beyond.blemanager.DeviceStatus;
import com.prisadex.beyond.fragment.ProfileViewFragment;
import com.prisadex.beyond.fragment.ProgramRunner;
import com.prisadex.beyond.fragment.ResetHandlesFragment;
import com.prisadex.beyond.model.SharedSessionInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import controller.Controller;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    private Controller controller;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Tests that need particular controller values set them after this and before signing in,
        // so the service reads them when it connects.
        controller = Host.readyWithController();
    }

    /**
     * The first known device status, or null while the service has found none; waits call this
     * repeatedly, so an empty list must give null rather than throw.
     */
    static DeviceStatus status() {
        return DeviceDiscoverService.sharedService().getStatusForDevices().isEmpty()
                ? null : DeviceDiscoverService.sharedService().getStatusForDevices().get(0);
    }

    /** Signs Ann in and waits until the controller's info and battery are read. */
    private void signInConnected() throws Exception {
        home = ProfileTest.homeWith("Ann");
        Host.waitFor(() -> status() != null && status().serialNr != null && status().batteryLevel >= 0);
    }

    /** Signs in connected and opens the runner of an energy program. */
    private void openEnergyProgram(String name) throws Exception {
        signInConnected();
        home.findViewById(R.id.commonProgramsButton).performClick();
        Host.tapTile(Host.top(home).getView(), "energy");
        Host.tapTile(Host.top(home).getView(), name);
    }

    /**
     * Resource id a drawable was created from, read through its Robolectric shadow: true reads the
     * view's background, false treats the view as an ImageView and reads its image.
     */
    static int drawable(View view, boolean background) {
        return shadowOf(background ? view.getBackground() : ((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the first two bytes of a written value as a little-endian signed short: {10, 0} gives
     * 10, and {0xD0, 0x07} gives 2000.
     */
    private static int little(byte[] value) {
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) Host.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void serviceConnectsReadsInfoAndTheHeaderShowsTheController() throws Exception {
        // Set before sign-in, so the service reads an empty name on connect and the status carries
        // an empty programName.
        controller.received(Controller.PROGRAM_NAME, new byte[0]);
        signInConnected();
        DeviceStatus status = status();
        assertEquals("", status.programName);
        assertEquals("BEYOND", status.name);
        assertEquals("SN-00427", status.serialNr);
        assertEquals("v1.4.2", status.firmware);
        assertEquals(2, status.batteryLevel);
        // With one controller and no errors, the third header slot shows the connected icon while
        // the count and error labels stay hidden.
        Host.waitFor(() -> drawable(home.findViewById(R.id.thirdHandleImageView), false) == R.drawable.ico_device_connected);
        assertFalse(home.findViewById(R.id.deviceCountLabel).isShown());
        assertFalse(home.findViewById(R.id.errorLabel).isShown());
        // Id 2 matches the connected type in UserNotifications, and the service's foreground
        // notification carries the fixed text from getForegroundNotification.
        assertEquals("Controller connected.", shadowOf(notifications().getNotification(2)).getContentText());
        assertEquals("Looking after your controllers.",
                shadowOf(shadowOf(DeviceDiscoverService.sharedService()).getLastForegroundNotification()).getContentText());

        home.findViewById(R.id.thirdHandleImageView).performClick();
        assertTrue(Host.top(home) instanceof ResetHandlesFragment);
    }

    @Test
    public void handlesScreenShowsTheControllerBatteryVersionAndSupport() throws Exception {
        signInConnected();
        home.findViewById(R.id.thirdHandleImageView).performClick();
        Host.top(home);
        Host.waitFor(() -> text(R.id.firstDeviceName).contains("SN-00427"));
        // Name and firmware are joined by two spaces, and the serial number follows on its own
        // line.
        assertEquals("BEYOND  v1.4.2\ns/n. SN-00427", text(R.id.firstDeviceName));
        assertEquals(R.drawable.ico_battery_full, drawable(home.findViewById(R.id.firstDeviceBattery), true));
        assertTrue(text(R.id.versionLabel).startsWith("1.6(46)"));
        assertFalse(home.findViewById(R.id.secondDeviceName).isShown());

        // After power state 1 the battery icon is expected to pass through low and then show half;
        // the two waits check that order.
        controller.setPowerState(1);
        Host.waitFor(() -> status().powerState == 1);
        Host.waitFor(() -> drawable(home.findViewById(R.id.firstDeviceBattery), true) == R.drawable.ico_battery_low);
        Host.waitFor(() -> drawable(home.findViewById(R.id.firstDeviceBattery), true) == R.drawable.ico_battery_half);

        // The support button starts a chooser, and the mail intent sits inside its EXTRA_INTENT
        // extra.
        home.findViewById(R.id.contactSupportButton).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void anErrorShowsItsMarkNotificationAndDialogWhoseOkClearsItOnTheController() throws Exception {
        signInConnected();
        // Two error bits are set at once: 0x20 | 0x10 is 0x30, and the dialog later shows it as
        // error code 30, which is the code in hex.
        controller.raiseError(0x20 | 0x10);
        Host.waitFor(() -> status().errorFlags == 0x30);
        Host.waitFor(() -> home.findViewById(R.id.errorLabel).isShown());
        // Errors post under id 4, the error id used in UserNotifications.
        assertTrue(shadowOf(notifications().getNotification(4)).getContentText().toString()
                .startsWith("PEMF product could not be detected."));

        home.findViewById(R.id.errorLabel).performClick();
        Host.top(home);
        // The handles screen marks the faulty controller by appending a warning sign to its name.
        Host.waitFor(() -> text(R.id.firstDeviceName).contains("\u2757"));
        home.findViewById(R.id.firstDeviceName).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith("Please connect a PEMF product to the controller. If the problem persists please contact the OMI support team.\nError code: 30"));
        // OK clears only the 0x20 bit on the controller, leaving 0x10 both there and in the
        // status.
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        Host.waitFor(() -> controller.value(Controller.ERROR_FLAGS)[0] == 0x10);
        assertEquals(0x10, status().errorFlags);
    }

    @Test
    public void aProgramRunsPausesResumesAndEndsOnTheController() throws Exception {
        // Controller seconds are set to 5 ms so the program can run to its end during the test;
        // the reset test uses 50 ms so the program is still running when reset is tapped.
        controller.setSecondMillis(5);
        openEnergyProgram("Morning Boost");
        assertTrue(home.findViewById(R.id.startButton).isEnabled());

        home.findViewById(R.id.startButton).performClick();
        // Right after Start the runner shows a busy state. State 2 on the controller marks
        // running, 3 marks paused and 1 marks stopped, as the later waits use them.
        assertEquals("Computing Program Settings", text(R.id.remainingTimeLabel));
        assertTrue(home.findViewById(R.id.busyIndicator).isShown());
        Host.waitFor(() -> controller.value(Controller.STATE)[0] == 2);
        // Values written at start: interval 10 read from two little-endian bytes, the program id
        // 3001 as UTF-8 text, and two more values addressed by raw UUID.
        assertEquals(10, little(controller.value(Controller.INTERVAL)));
        assertEquals("3001", new String(controller.value(Controller.PROGRAM_NAME), StandardCharsets.UTF_8));
        assertEquals(80, controller.value("30000001-1000-4000-8000-AF19C6D6B3E0")[0]);
        assertEquals(2000, little(controller.value("20000001-1000-4000-8000-AF19C6D6B3E0")));
        // The countdown must move off its 00:10:00 start, which shows time is being reported back.
        Host.waitFor(() -> home.findViewById(R.id.remainingTime).isShown() && !text(R.id.remainingTime).equals("00:10:00"));
        assertEquals("Remaining Time", text(R.id.remainingTimeLabel));
        // Starting a program puts it first in the user's frequent programs.
        assertEquals("3001", SharedSessionInfo.currentSession(home).loadFrequentPrograms(home).get(0).programId);

        // Back during a run must leave the runner on top; idleFor gives the navigation time to
        // take effect before the check.
        home.onBackPressed();
        Host.idleFor(400);
        assertTrue(Host.top(home) instanceof ProgramRunner);

        home.findViewById(R.id.pauseButton).performClick();
        Host.waitFor(() -> controller.value(Controller.STATE)[0] == 3);
        assertTrue(home.findViewById(R.id.resumeButton).isShown());
        home.findViewById(R.id.resumeButton).performClick();
        Host.waitFor(() -> controller.value(Controller.STATE)[0] == 2);

        // The run ends by itself: Start shows again, an end signal of 1 is written, notification 1
        // is posted and the session goes back to Idle.
        Host.waitFor(() -> home.findViewById(R.id.startButton).isShown());
        assertEquals(1, controller.value(Controller.END_SIGNAL)[0]);
        assertEquals("Your program has ended.", shadowOf(notifications().getNotification(1)).getContentText());
        assertEquals("Idle", SharedSessionInfo.currentSession(home).getProgramState());
    }

    @Test
    public void resetAbortsTheProgram() throws Exception {
        controller.setSecondMillis(50);
        openEnergyProgram("Focus");
        home.findViewById(R.id.startButton).performClick();
        Host.waitFor(() -> home.findViewById(R.id.resetButton).isShown());
        // Reset sets the controller to state 1 and returns the runner to this program's full 15
        // minutes.
        home.findViewById(R.id.resetButton).performClick();
        Host.waitFor(() -> controller.value(Controller.STATE)[0] == 1);
        assertTrue(home.findViewById(R.id.startButton).isShown());
        assertEquals("00:15:00", text(R.id.remainingTime));
    }

    @Test
    public void aKnownRunningProgramOpensItsRunner() throws Exception {
        // A NUL-terminated program id, interval bytes {30, 0} and control 1 make the controller
        // report a run in progress before the app connects.
        controller.received(Controller.PROGRAM_NAME, "1002\0".getBytes(StandardCharsets.UTF_8));
        controller.received(Controller.INTERVAL, new byte[] {30, 0});
        controller.received(Controller.CONTROL, new byte[] {1});
        signInConnected();
        // A known id found on connect opens its runner on its own, and the session reports
        // Running; disconnecting without a rescan then empties the status list and sets the
        // session back to Idle.
        Host.waitFor(() -> Host.top(home) instanceof ProgramRunner);
        assertEquals("Wind Down", text(R.id.programName));
        assertTrue(home.findViewById(R.id.pauseButton).isShown());
        assertEquals("Running", SharedSessionInfo.currentSession(home).getProgramState());

        DeviceDiscoverService.sharedService().disconnectDevice(false);
        Host.waitFor(() -> status() == null);
        assertEquals("Idle", SharedSessionInfo.currentSession(home).getProgramState());
    }

    @Test
    public void anUnknownRunningProgramIsAborted() throws Exception {
        // Same setup with an id no program has: the app stops the controller at state 1 and stays
        // on the profile screen.
        controller.received(Controller.PROGRAM_NAME, "4242\0".getBytes(StandardCharsets.UTF_8));
        controller.received(Controller.INTERVAL, new byte[] {30, 0});
        controller.received(Controller.CONTROL, new byte[] {1});
        signInConnected();
        Host.waitFor(() -> controller.value(Controller.STATE)[0] == 1);
        assertTrue(Host.top(home) instanceof ProfileViewFragment);
    }

    @Test
    public void theServiceScansAgainWhenBluetoothComesOnAndAfterADisconnect() throws Exception {
        // With radios off, sign-in shows the Bluetooth snackbar, and its Enable action asks the
        // system to turn Bluetooth on.
        Host.setRadios(false);
        home = ProfileTest.homeWith("Ann");
        String snackbar = Host.screen(home);
        assertTrue(snackbar.contains("Bluetooth is required for OMI Beyond to conenct to controllers."));
        Host.setRadios(true);
        View enable = null;
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(found, "Enable", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(home).getNextStartedActivity().getAction());

        // Only after the STATE_ON broadcast does the test expect a connected controller with its
        // serial read.
        Host.app().sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, android.bluetooth.BluetoothAdapter.STATE_ON));
        Host.waitFor(() -> status() != null && status().connected && status().serialNr != null);

        // disconnectDevice(true) posts notification 3 and the service then connects again by
        // itself, unlike the false call in the known-program test, after which the status list
        // stays empty.
        DeviceDiscoverService.sharedService().disconnectDevice(true);
        Host.waitFor(() -> notifications().getNotification(3) != null);
        assertEquals("Controller disconnected.", shadowOf(notifications().getNotification(3)).getContentText());
        Host.waitFor(() -> status() != null && status().connected && status().serialNr != null);
    }

    @Test
    public void theServiceScansWhenLocationIsEnabled() throws Exception {
        // With the network location provider off, the service finds no controller even after 500
        // ms.
        shadowOf((android.location.LocationManager) Host.app().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        home = ProfileTest.homeWith("Ann");
        Host.idleFor(500);
        assertTrue(DeviceDiscoverService.sharedService().getStatusForDevices().isEmpty());

        shadowOf((android.location.LocationManager) Host.app().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        // Turning the provider on and broadcasting the location mode change lets the scan find the
        // controller.
        Host.app().sendBroadcast(new Intent("android.location.MODE_CHANGED").putExtra("android.location.extra.LOCATION_ENABLED", true));
        Host.waitFor(() -> status() != null && status().serialNr != null);
    }
}
