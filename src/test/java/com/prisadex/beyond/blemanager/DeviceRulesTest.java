/*
 * Tests device-side rules without a real radio: OMIDevice decoding values handed to updateStatus,
 * OMIErrorManager choosing and notifying the top error, DeviceConnectionManager disconnecting with
 * the radios off, and OMIDevice's query queue. Before each test, Host.reset() runs and a fresh
 * device and manager are built on the main looper. Results are read from device.deviceStatus, from
 * SharedSessionInfo and from posted notifications: id 4 holds the error text, and id 1 holds the
 * program-end text.
 */
package com.prisadex.beyond.blemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Looper;

import com.prisadex.beyond.Host;
import com.prisadex.beyond.model.SharedSessionInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    private final Context context = Host.app();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private OMIDevice device;
    private DeviceConnectionManager manager;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        device = new OMIDevice(context);
        manager = new DeviceConnectionManager(context, Looper.getMainLooper());
    }

    /**
     * Hands bytes to the device as if the characteristic with this UUID had reported them, always
     * passing the manager and the flags true, false, false.
     */
    private void receive(String uuid, byte... data) {
        device.updateStatus(manager, uuid, data, true, false, false);
    }

    /** The text of the error notification raised since the last call, or null. */
    private String presented() {
        // The notifications are cancelled after reading, so a later call returns null unless
        // something new is posted; that is how a repeated error is shown not to be presented
        // twice.
        String text = shadowOf(notifications).getNotification(4) == null ? null
                : shadowOf(shadowOf(notifications).getNotification(4)).getContentText().toString();
        notifications.cancelAll();
        return text;
    }

    @Test
    public void theHighestPriorityErrorIsPresentedOnceUntilItClears() {
        OMIErrorManager errors = new OMIErrorManager(context);
        // 0x18 yields HIGH_TEMPERATURE, 0x3E yields FIRMWARE, and 0x40 on its own yields no flag.
        assertEquals(OMI_ERROR_FLAGS.OMI_ERROR_HIGH_TEMPERATURE, OMIErrorManager.getHighestPriorityFlag(0x18));
        assertEquals(OMI_ERROR_FLAGS.OMI_ERROR_FIRMWARE, OMIErrorManager.getHighestPriorityFlag(0x3E));
        assertEquals(OMI_ERROR_FLAGS.OMI_ERROR_NONE, OMIErrorManager.getHighestPriorityFlag(0x40));

        errors.setError(0x10);
        assertEquals(OMIErrorManager.getErrorMessage(0x10), presented());
        // Going from 0x10 to 0x12 changes the top error, so a new notification with the firmware
        // text appears.
        errors.setError(0x12);
        assertEquals("Firmware error. Please contact the OMI support team.", presented());
        // The same flags again present nothing, and falling back to 0x10, already presented,
        // presents nothing either.
        errors.setError(0x12);
        assertNull(presented());
        errors.setError(0x10);
        assertNull(presented());
        errors.setError(0x18);
        // For 0x18 the message shown is that of bit 0x08, so bit 0x08 outranks bit 0x10.
        assertEquals(OMIErrorManager.getErrorMessage(0x08), presented());
        // Clearing bit 0x08 makes that error presentable again, so the same 0x18 notifies a second
        // time.
        errors.clearError(0x08);
        errors.setError(0x18);
        assertEquals(OMIErrorManager.getErrorMessage(0x08), presented());
        // Setting 0 resets what was presented, so 0x10 is presented once more.
        errors.setError(0);
        errors.setError(0x10);
        assertEquals(OMIErrorManager.getErrorMessage(0x10), presented());
    }

    @Test
    public void disconnectingWithBluetoothOffHasNoScanToStop() {
        Host.setRadios(false);
        shadowOf(((android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                .setBleScanAlwaysAvailable(false);
        // Has no assertion: it passes as long as disconnecting with Bluetooth off and no
        // always-available scan does not throw.
        manager.disconnectDevice(false);
    }

    @Test
    public void aFlagIsNamedByItsValue() {
        OMIErrorManager errors = new OMIErrorManager(context);
        assertEquals("OMI_ERROR_MATTRESS_MISSING", errors.getFlagName(new OMI_ERROR_FLAGS(OMI_ERROR_FLAGS.OMI_ERROR_MATTRESS_MISSING)));
        // 0x03 matches no single flag value and is named OMI_ERROR_NONE.
        assertEquals("OMI_ERROR_NONE", errors.getFlagName(new OMI_ERROR_FLAGS(0x03)));
    }

    @Test
    public void valuesAreReadBySizeSignLittleEndianAndWithoutTheTrailingZero() {
        receive("00002A00-0000-1000-8000-00805F9B34FB", "BEYOND\0".getBytes(StandardCharsets.UTF_8));
        receive("00002A26-0000-1000-8000-00805F9B34FB", "v1.4.2".getBytes(StandardCharsets.UTF_8));
        // A trailing zero byte is dropped and the serial is upper-cased: "sn-7" becomes "SN-7"; a
        // value without the zero, like the firmware, keeps all its characters.
        receive("00002A25-0000-1000-8000-00805F9B34FB", "sn-7\0".getBytes(StandardCharsets.UTF_8));
        // Little-endian: 0x10 then 0x0E reads as 0x0E10 = 3600.
        receive("10000006-1000-4000-8000-AF19C6D6B3E0", (byte) 0x10, (byte) 0x0E);
        // Two 0xFF bytes read as a signed 16-bit value give -1, and the single 0xFF below gives -1
        // as a signed byte.
        receive("10000004-1000-4000-8000-AF19C6D6B3E0", (byte) 0xFF, (byte) 0xFF);
        receive("180A0000-1000-4000-8000-AF19C6D6B3E0", (byte) 0xFF);
        DeviceStatus status = device.deviceStatus;
        assertEquals("BEYOND", status.name);
        assertEquals("v1.4.2", status.firmware);
        assertEquals("SN-7", status.serialNr);
        assertEquals(3600, status.remainingTime);
        assertEquals(-1, status.reversePolarityCycleTime);
        assertEquals(-1, status.state);
    }

    @Test
    public void batteryVoltageLevelsPowerStateAndErrorBits() {
        // Pairs of voltage and expected level: 0 gives -1, 1 to 350 give 0, 351 to 400 give 1, 401
        // to 500 give 2, and above 500 gives -1.
        int[][] levels = {{0, -1}, {1, 0}, {350, 0}, {351, 1}, {400, 1}, {401, 2}, {500, 2}, {501, -1}};
        for (int[] level : levels) {
            // The voltage is sent low byte first, then high byte, e.g. 351 becomes 0x5F, 0x01.
            receive("2A000000-1000-4000-8000-AF19C6D6B3E0", (byte) level[0], (byte) (level[0] >> 8));
            assertEquals("voltage " + level[0], level[1], device.deviceStatus.batteryLevel);
        }
        receive("40000001-1000-4000-8000-AF19C6D6B3E0", (byte) 0x13);
        // The error value 0x13 is stored as 0x12: its lowest bit is not kept.
        assertEquals(0x12, device.deviceStatus.errorFlags);
        receive("2A000000-0000-4000-8000-AF19C6D6B3E0", (byte) 1);
        assertEquals(1, device.deviceStatus.powerState);
        // Power state 1 arrives on a different UUID and leaves only bit 0x02 of the stored error
        // flags.
        assertEquals(0x02, device.deviceStatus.errorFlags);
    }

    @Test
    public void theEndSignalEndsTheProgram() {
        SharedSessionInfo.currentSession(context).setProgramState("Running");
        device.deviceStatus.state = 2;
        // An end signal of 0 leaves the running state 2 untouched; only 1 sets state 1, returns
        // the session to "Idle" and posts the ended notification.
        receive("10000007-1000-4000-8000-AF19C6D6B3E0", (byte) 0);
        assertEquals(2, device.deviceStatus.state);
        receive("10000007-1000-4000-8000-AF19C6D6B3E0", (byte) 1);
        assertEquals(1, device.deviceStatus.state);
        assertEquals("Idle", SharedSessionInfo.currentSession(context).getProgramState());
        assertEquals("Your program has ended.", shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
    }

    @Test
    public void queriesGoOutOneAtATimeInOrder() {
        // A shadow device and GATT with an empty callback let reads be issued and recorded without
        // a connection.
        device.btDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device.btDevice);
        ShadowBluetoothGatt radio = shadowOf(gatt);
        radio.setGattCallback(new BluetoothGattCallback() {});
        device.btGatt = gatt;
        String[] info = {"00002A00-0000-1000-8000-00805F9B34FB", "00002A24-0000-1000-8000-00805F9B34FB",
                "00002A25-0000-1000-8000-00805F9B34FB"};
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < info.length; i++) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(info[i]),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            // Each characteristic holds {i, 0}, so the bytes of the latest read show which of the
            // three was read.
            characteristic.setValue(new byte[] {(byte) i, 0});
            service.addCharacteristic(characteristic);
            device.characteristics.put(info[i], characteristic);
        }

        device.queryDeviceInfo();
        // queryDeviceInfo queues 8 queries and reads the first one at once, the one holding {0,
        // 0}.
        assertEquals(8, device.deviceQueries.size());
        assertArrayEquals(new byte[] {0, 0}, radio.getLatestReadBytes());
        // Calling processNextQuery while a read is still unanswered does not move on.
        device.processNextQuery();
        assertArrayEquals(new byte[] {0, 0}, radio.getLatestReadBytes());

        // An answer for the query at the head removes it, leaving 7, and starts the read of the
        // next one, {1, 0}.
        receive(info[0], (byte) 'A', (byte) 0);
        assertEquals(7, device.deviceQueries.size());
        assertArrayEquals(new byte[] {1, 0}, radio.getLatestReadBytes());
        // An answer out of turn, for the third query, neither removes a query nor starts a read.
        receive(info[2], (byte) 'X', (byte) 0);
        assertEquals(7, device.deviceQueries.size());
        // The answer for the second query moves the queue on to the third read, {2, 0}; the name
        // keeps the first answer, "A".
        receive(info[1], (byte) 'M', (byte) 0);
        assertArrayEquals(new byte[] {2, 0}, radio.getLatestReadBytes());
        assertEquals("A", device.deviceStatus.name);
    }
}
