/*
 * Robolectric tests of the device screen's firmware update, of recreating the home activity, and
 * of sending the zipped log, all run against a simulated controller. setUp starts a fresh run with
 * the controller powered on and signs in one user. It then waits for the controller status to
 * carry a serial number and taps a handle image. Each test then drives views by id and polls with
 * Host.waitFor until the app's threads reach the expected state. Results are read on the screen
 * and on the controller side: the installed image, the otaDataMode flag and the Bluetooth links
 * Robolectric recorded for the device.
 */
package com.prisadex.beyond;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.prisadex.beyond.fragment.DeviceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import controller.Controller;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    /**
     * Powered on in setUp; tests set its behaviour, such as setAcceptsFirmware, and read what it
     * installed.
     */
    private Controller controller;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Must run before signing in, since Host.reset clears the session, discovery service and
        // database singletons that the sign-in fills.
        controller = Host.readyWithController();
        home = ProfileTest.homeWith("Ann");
        // Holding here until the status carries a serial number keeps each test from starting
        // before the controller has reported in.
        Host.waitFor(() -> ControllerTest.status() != null && ControllerTest.status().serialNr != null);
        // Host.top idles the main looper, so the fragment change from this tap has settled before
        // any test runs.
        home.findViewById(R.id.thirdHandleImageView).performClick();
        Host.top(home);
    }

    /**
     * Casts the view to TextView, so an id of any other view type throws ClassCastException.
     */
    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Looks the raw resource up by name at runtime, so expected bytes come from the resource the
     * app packages; an unknown name yields id 0 and openRawResource then throws.
     */
    private byte[] raw(String name) throws Exception {
        int id = home.getResources().getIdentifier(name, "raw", home.getPackageName());
        try (InputStream input = home.getResources().openRawResource(id)) {
            return input.readAllBytes();
        }
    }

    /**
     * Opens DeviceFragment and asserts the state the update tests build on: two versions offered,
     * newest first, and the installed v1.4.2 shown in the device name.
     */
    private void openFirmwareScreen() throws Exception {
        home.findViewById(R.id.firstDeviceStatusImage).performClick();
        assertTrue(Host.top(home) instanceof DeviceFragment);
        Host.waitFor(() -> home.findViewById(R.id.fwUpdateButton).isShown());
        Spinner versions = home.findViewById(R.id.versionsSpinner);
        assertEquals(2, versions.getCount());
        assertEquals("v1.6", versions.getItemAtPosition(0).toString());
        assertEquals("v1.5", versions.getItemAtPosition(1).toString());
        assertTrue(text(R.id.deviceName).contains("v1.4.2"));
    }

    @Test
    public void updateSwitchesToDfuModeTransfersTheChosenImageAndFinishes() throws Exception {
        // Selection 1 below is v1.5, the older entry, so the final image check proves the chosen
        // image was sent rather than the newest.
        openFirmwareScreen();
        ((Spinner) home.findViewById(R.id.versionsSpinner)).setSelection(1);
        ((SeekBar) home.findViewById(R.id.mtuSeekBar)).setProgress(200);
        ((SeekBar) home.findViewById(R.id.delaySeekBar)).setProgress(1);
        // The MTU label shows the seek bar progress as is: progress 200 reads "200".
        assertEquals("200", text(R.id.mtuValue));

        home.findViewById(R.id.fwUpdateButton).performClick();

        // The three waits follow the transfer's order: the controller enters otaDataMode, the
        // progress bar appears, then the success text.
        Host.waitFor(() -> ControllerTest.status() != null && ControllerTest.status().otaDataMode);
        Host.waitFor(() -> home.findViewById(R.id.transferProgressBar).isShown());
        Host.waitFor(() -> text(R.id.transferErrorStatus).equals("Firmware Updated Succeeded!"));
        // The controller's installed image must match the packaged firmware_v1_5 bytes exactly.
        assertArrayEquals(raw("firmware_v1_5"), controller.installedImage());
        // Only the label prefix is asserted; the count that follows it is left unchecked.
        assertTrue(text(R.id.transferFailedAttempts).startsWith("Failed write attempts: "));
        assertTrue(home.findViewById(R.id.fwActionButton).isShown());

        // Afterwards the controller must leave otaDataMode and still report v1.4.2; the version
        // change itself is not asserted.
        home.findViewById(R.id.fwActionButton).performClick();
        Host.waitFor(() -> ControllerTest.status() != null && !ControllerTest.status().otaDataMode
                && "v1.4.2".equals(ControllerTest.status().firmware));
        // each link before the current one was released when it dropped
        List<BluetoothGatt> links = shadowOf(((BluetoothManager) home.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getRemoteDevice(Host.CONTROLLER_ADDRESS)).getBluetoothGatts();
        // Three recorded GATT objects means connectGatt was called three times for this address,
        // and only the last may still be open.
        assertEquals(3, links.size());
        assertTrue(shadowOf(links.get(0)).isClosed() && shadowOf(links.get(1)).isClosed());
        assertFalse(shadowOf(links.get(2)).isClosed());
    }

    @Test
    public void aFirmwareWithoutAMinorVersionIsOfferedNoUpdate() throws Exception {
        openFirmwareScreen();
        // The 2A26 UUID is the standard Firmware Revision String characteristic; here it is fed a
        // major-only version with a trailing NUL byte.
        controller.received("00002A26-0000-1000-8000-00805F9B34FB", "v2\0".getBytes(StandardCharsets.UTF_8));
        // Resuming gives the activity a lifecycle pass after the new value, before the device name
        // is checked.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        Host.waitFor(() -> text(R.id.deviceName).contains("v2"));
        // A version with no minor part must leave the update button hidden.
        assertFalse(home.findViewById(R.id.fwUpdateButton).isShown());
    }

    @Test
    public void theFirmwareScreenSurvivesTheActivityBeingRecreated() throws Exception {
        // A separately built HomeActivity still greets Ann, since the session from setUp's sign-in
        // remains; after recreate the greeting must survive.
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        home = screen.get();
        home.findViewById(R.id.thirdHandleImageView).performClick();
        Host.top(home);
        openFirmwareScreen();
        home = screen.recreate().get();
        assertTrue(Host.screen(home).contains("Hi Ann"));
    }

    @Test
    public void aTransferTheControllerRefusesEndsInFailure() throws Exception {
        // Set before the screen opens, so the very first transfer is refused.
        controller.setAcceptsFirmware(false);
        openFirmwareScreen();
        home.findViewById(R.id.fwUpdateButton).performClick();
        Host.waitFor(() -> text(R.id.transferErrorStatus).equals("Firmware Update Failed!"));
        assertTrue(home.findViewById(R.id.fwActionButton).isShown());
        // A refused transfer leaves no installed image.
        assertNull(controller.installedImage());
    }

    @Test
    public void tappingTheVersionSendsTheZippedLogThroughTheFileProvider() throws Exception {
        // The log file has to exist before the tap, since the tap zips it.
        Host.writeLog();
        home.findViewById(R.id.versionLabel).performClick();

        // The started intent is a chooser; the email intent sits in its EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Usage data", email.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri zip = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.prisadex.beyond.provider", zip.getAuthority());
        // Reading through the app's content resolver goes through the provider authority checked
        // above; only the first zip entry is inspected.
        try (ZipInputStream entries = new ZipInputStream(Host.app().getContentResolver().openInputStream(zip))) {
            ZipEntry entry = entries.getNextEntry();
            assertEquals("omibeyond.log", entry.getName());
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            entries.transferTo(log);
            assertTrue(log.toString(StandardCharsets.UTF_8.name()).contains("OMIBeyond Log Started"));
        }
    }
}
