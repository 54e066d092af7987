/*
 * Stand-in for the Bluetooth LE controller that runs the programs. The controller is a device and is
 * not rebuilt: this plays it through Robolectric's Bluetooth shadows (ShadowBluetoothLeScanner,
 * ShadowBluetoothDevice and the ControllerGatt shadow registered in robolectric.properties). It is
 * found by a scan for the name "BEYOND", offers the services and characteristics of blemanager/OMI,
 * answers reads with its own values, takes writes and sends what a controller sends, all from its
 * own radio thread as a Bluetooth stack would.
 */
package controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simulates a powered BLE peripheral for each address. powerOn registers it in a shared static map
 * and feeds a scan result and a connection interceptor to Robolectric's Bluetooth shadows, and
 * ControllerGatt then routes each GATT call to it by device address. Every answer is posted to the
 * instance's own HandlerThread one interval later, while values, subscriptions, DFU mode and the
 * link are guarded by the instance lock. Control writes start, pause, resume or stop a
 * once-per-second countdown, and OTA control writes switch the offered service table and collect
 * an image.
 */
public class Controller {
    public static final String NAME = "BEYOND";

    public static final String STATE = "180A0000-1000-4000-8000-AF19C6D6B3E0";
    public static final String INTERVAL = "10000001-1000-4000-8000-AF19C6D6B3E0";
    public static final String CONTROL = "10000002-1000-4000-8000-AF19C6D6B3E0";
    public static final String REMAINING_TIME = "10000006-1000-4000-8000-AF19C6D6B3E0";
    public static final String END_SIGNAL = "10000007-1000-4000-8000-AF19C6D6B3E0";
    public static final String PROGRAM_NAME = "10000008-1000-4000-8000-AF19C6D6B3E0";
    public static final String ERROR_FLAGS = "40000001-1000-4000-8000-AF19C6D6B3E0";
    public static final String POWER_STATE = "2A000000-0000-4000-8000-AF19C6D6B3E0";
    public static final String VOLTAGE = "2A000000-1000-4000-8000-AF19C6D6B3E0";
    public static final String OTA_CONTROL = "F7BF3564-FB6D-4E53-88A4-5E37E0326063";
    public static final String OTA_DATA = "984227F3-34FC-4045-A5D0-2C581F81A153";

    private static final String BATTERY_SERVICE = "0000180F-0000-1000-8000-00805F9B34FB";
    private static final String OTA_SERVICE = "1D14D6EE-FD63-4FA1-BFA4-8F47B42119F0";
    private static final String[][] SERVICES = {
            {"10000000-1000-4000-8000-AF19C6D6B3E0", INTERVAL, CONTROL, "10000003-1000-4000-8000-AF19C6D6B3E0",
                    "10000004-1000-4000-8000-AF19C6D6B3E0", "10000005-1000-4000-8000-AF19C6D6B3E0",
                    REMAINING_TIME, END_SIGNAL, PROGRAM_NAME},
            {"20000000-1000-4000-8000-AF19C6D6B3E0", "20000001-1000-4000-8000-AF19C6D6B3E0",
                    "20000002-1000-4000-8000-AF19C6D6B3E0", "20000003-1000-4000-8000-AF19C6D6B3E0",
                    "20000004-1000-4000-8000-AF19C6D6B3E0", "20000005-1000-4000-8000-AF19C6D6B3E0"},
            {"30000000-1000-4000-8000-AF19C6D6B3E0", "30000001-1000-4000-8000-AF19C6D6B3E0",
                    "30000002-1000-4000-8000-AF19C6D6B3E0", "30000003-1000-4000-8000-AF19C6D6B3E0",
                    "30000004-1000-4000-8000-AF19C6D6B3E0"},
            {"40000000-1000-4000-8000-AF19C6D6B3E0", ERROR_FLAGS},
            {"0000180A-0000-1000-8000-00805F9B34FB", "00002A24-0000-1000-8000-00805F9B34FB",
                    "00002A25-0000-1000-8000-00805F9B34FB", "00002A26-0000-1000-8000-00805F9B34FB",
                    "00002A27-0000-1000-8000-00805F9B34FB", "00002A00-0000-1000-8000-00805F9B34FB", STATE},
            {BATTERY_SERVICE, "00002A19-0000-1000-8000-00805F9B34FB", POWER_STATE, VOLTAGE},
            {OTA_SERVICE, OTA_CONTROL}
    };
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Written without a response, a data chunk is taken at most this often: each one is stored first. */
    private static final long CHUNK_GAP_NANOS = 60_000_000;
    /** The largest MTU it agrees to, below the most that a phone may ask for. */
    private static final int MAX_MTU = 185;
    /** Each answer comes one connection interval after its request, as over the air. */
    private static final long INTERVAL_MILLIS = 15;

    private static final Map<String, Controller> powered = new ConcurrentHashMap<>();

    public final String address;
    private final HandlerThread radioThread = new HandlerThread("controller radio");
    private final Handler radio;
    private final Map<String, byte[]> values = new HashMap<>();
    private final Set<String> subscribed = new HashSet<>();
    private final Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private BluetoothGatt link;
    private boolean dfuMode;
    private boolean leaveDfuMode;
    private ByteArrayOutputStream image;
    private byte[] installedImage;
    private boolean acceptsFirmware = true;
    private long lastChunkAt;
    private int mtu = 23;
    private long secondMillis = 1000;
    private final Runnable countdown = this::tick;

    private Controller(String address) {
        this.address = address;
        radioThread.start();
        radio = new Handler(radioThread.getLooper());
        text("00002A00-0000-1000-8000-00805F9B34FB", NAME);
        text("00002A24-0000-1000-8000-00805F9B34FB", "PEMF Controller");
        text("00002A25-0000-1000-8000-00805F9B34FB", "sn-00427");
        text("00002A26-0000-1000-8000-00805F9B34FB", "v1.4.2");
        text("00002A27-0000-1000-8000-00805F9B34FB", "B2");
        text(PROGRAM_NAME, "Volatile application name container.");
        values.put(STATE, new byte[] {1});
        values.put(ERROR_FLAGS, new byte[] {0});
        values.put("00002A19-0000-1000-8000-00805F9B34FB", new byte[] {95});
        values.put(POWER_STATE, new byte[] {0});
        values.put(VOLTAGE, little(420));
        values.put(REMAINING_TIME, little(0));
        values.put(END_SIGNAL, new byte[] {0});
        values.put(OTA_CONTROL, new byte[] {0});
        offerServices();
    }

    /**
     * Switches the controller on: it advertises under NAME at address, so a scan of the phone's
     * adapter (which must be on) finds it and a connect reaches it.
     */
    public static Controller powerOn(Context context, String address) {
        Controller controller = new Controller(address);
        powered.put(address, controller);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(NAME);
        shadowDevice.setGattConnectionInterceptor(controller::linked);
        byte[] advertisement = {2, 0x01, 0x06, 7, 0x09, 'B', 'E', 'Y', 'O', 'N', 'D'};
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60,
                SystemClock.elapsedRealtimeNanos());
        ((ShadowBluetoothLeScanner) Shadow.extract(adapter.getBluetoothLeScanner())).addScanResult(result);
        return controller;
    }

    public static void powerOffAll() {
        for (Controller controller : powered.values()) {
            controller.radioThread.quit();
        }
        powered.clear();
    }

    static Controller at(String address) {
        return powered.get(address);
    }

    /** One controller second lasts this long, so a test can run a program in less time. */
    public synchronized void setSecondMillis(long millis) {
        secondMillis = millis;
    }

    /** A controller that refuses firmware refuses every data chunk of an update. */
    public synchronized void setAcceptsFirmware(boolean accepts) {
        acceptsFirmware = accepts;
    }

    public synchronized byte[] value(String uuid) {
        return values.get(uuid);
    }

    public synchronized byte[] installedImage() {
        return installedImage;
    }

    /** The error flags the controller detects, sent to a subscribed app. */
    public void raiseError(int flags) {
        radio.post(() -> {
            synchronized (this) {
                values.put(ERROR_FLAGS, new byte[] {(byte) (values.get(ERROR_FLAGS)[0] | flags)});
                indicate(ERROR_FLAGS);
            }
        });
    }

    /** 0 battery, 1 charging, 2 full, as the charger is plugged or unplugged. */
    public void setPowerState(int state) {
        radio.post(() -> {
            synchronized (this) {
                values.put(POWER_STATE, new byte[] {(byte) state});
                indicate(POWER_STATE);
            }
        });
    }

    /** A write from any central: the app's, or another phone's. */
    public void received(String uuid, byte[] value) {
        radio.post(() -> {
            synchronized (this) {
                take(uuid, value);
            }
        });
    }

    // ---- the link, as ControllerGatt passes it on ----

    private synchronized void linked(BluetoothGatt gatt) {
        link = gatt;
        subscribed.clear();
        if (leaveDfuMode) {
            leaveDfuMode = false;
            dfuMode = false;
            offerServices();
        }
        air(() -> callback(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    synchronized void disconnect(BluetoothGatt gatt) {
        if (link == gatt) {
            drop(BluetoothGatt.GATT_SUCCESS);
        }
    }

    synchronized boolean discoverServices(BluetoothGatt gatt) {
        air(() -> callback(gatt).onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    /**
     * The list is available before discoverServices has been called or answered, unlike Android's
     * BluetoothGatt, whose services are filled in only after discovery completes.
     */
    synchronized List<BluetoothGattService> services() {
        return new ArrayList<>(services);
    }

    synchronized boolean requestMtu(BluetoothGatt gatt, int requested) {
        mtu = Math.min(requested, MAX_MTU);
        int granted = mtu;
        air(() -> callback(gatt).onMtuChanged(gatt, granted, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    /**
     * A read is accepted while an earlier request on this link is still waiting for its callback,
     * unlike Android's BluetoothGatt, which returns false until the pending operation has
     * completed.
     */
    synchronized boolean read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (link != gatt) {
            return false;
        }
        String uuid = key(characteristic.getUuid());
        air(() -> {
            byte[] value;
            synchronized (this) {
                value = values.get(uuid);
            }
            characteristic.setValue(value);
            callback(gatt).onCharacteristicRead(gatt, characteristic,
                    value != null ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_READ_NOT_PERMITTED);
        });
        return true;
    }

    /**
     * Several writes may be queued here at once, unlike Android's BluetoothGatt, which rejects a
     * new write while a previous operation is pending.
     */
    synchronized boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (link != gatt) {
            return false;
        }
        String uuid = key(characteristic.getUuid());
        byte[] value = characteristic.getValue().clone();
        if (uuid.equals(OTA_DATA)) {
            long now = System.nanoTime();
            boolean busy = characteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    && now - lastChunkAt < CHUNK_GAP_NANOS;
            if (!acceptsFirmware || busy || value.length > mtu - 3 || image == null) {
                return false;
            }
            lastChunkAt = now;
        }
        air(() -> {
            synchronized (this) {
                take(uuid, value);
            }
            callback(gatt).onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    synchronized boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        if (link != gatt) {
            return false;
        }
        String uuid = key(descriptor.getCharacteristic().getUuid());
        boolean enable = !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        air(() -> {
            callback(gatt).onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            synchronized (this) {
                if (!enable) {
                    subscribed.remove(uuid);
                    return;
                }
                subscribed.add(uuid);
                // Battery values are sent as soon as they are subscribed to.
                if (Arrays.asList(SERVICES[5]).contains(uuid)) {
                    indicate(uuid);
                }
            }
        });
        return true;
    }

    // ---- what the controller does ----

    private void take(String uuid, byte[] value) {
        if (uuid.equals(OTA_CONTROL)) {
            otaControl(value[0]);
        } else if (uuid.equals(OTA_DATA)) {
            image.write(value, 0, value.length);
        } else if (uuid.equals(CONTROL)) {
            control(value[0]);
        } else {
            values.put(uuid, value);
        }
    }

    private void otaControl(int command) {
        if (!dfuMode && command == 0) {
            // Restarts into its boot loader: the link drops and it comes back with the OTA service only.
            dfuMode = true;
            offerServices();
            radio.postDelayed(() -> {
                synchronized (this) {
                    if (link != null) {
                        drop(0x13);
                    }
                }
            }, 100);
        } else if (dfuMode && command == 0) {
            image = new ByteArrayOutputStream();
        } else if (dfuMode && command == 3 && image != null) {
            installedImage = image.toByteArray();
            image = null;
            leaveDfuMode = true;
        }
    }

    private void control(int command) {
        radio.removeCallbacks(countdown);
        if (command == 1) {
            values.put(END_SIGNAL, new byte[] {0});
            values.put(REMAINING_TIME, little(ByteBuffer.wrap(values.getOrDefault(INTERVAL, little(0)))
                    .order(ByteOrder.LITTLE_ENDIAN).getShort() * 60));
            values.put(STATE, new byte[] {2});
            radio.postDelayed(countdown, secondMillis);
        } else if (command == 2) {
            values.put(STATE, new byte[] {3});
        } else if (command == 3) {
            values.put(STATE, new byte[] {2});
            radio.postDelayed(countdown, secondMillis);
        } else if (command == 4) {
            values.put(STATE, new byte[] {1});
            values.put(REMAINING_TIME, little(0));
        }
    }

    private synchronized void tick() {
        int remaining = ByteBuffer.wrap(values.get(REMAINING_TIME)).order(ByteOrder.LITTLE_ENDIAN).getShort() - 1;
        values.put(REMAINING_TIME, little(Math.max(remaining, 0)));
        if (remaining > 0) {
            indicate(REMAINING_TIME);
            radio.postDelayed(countdown, secondMillis);
        } else {
            values.put(STATE, new byte[] {1});
            values.put(END_SIGNAL, new byte[] {1});
            indicate(END_SIGNAL);
        }
    }

    private void indicate(String uuid) {
        BluetoothGatt gatt = link;
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        if (gatt == null || characteristic == null || !subscribed.contains(uuid)) {
            return;
        }
        byte[] value = values.get(uuid).clone();
        air(() -> {
            characteristic.setValue(value);
            callback(gatt).onCharacteristicChanged(gatt, characteristic);
        });
    }

    private void air(Runnable delivery) {
        radio.postDelayed(delivery, INTERVAL_MILLIS);
    }

    private void drop(int status) {
        BluetoothGatt gatt = link;
        link = null;
        subscribed.clear();
        air(() -> callback(gatt).onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    private void offerServices() {
        services.clear();
        characteristics.clear();
        for (String[] entry : dfuMode ? new String[][] {{OTA_SERVICE, OTA_CONTROL, OTA_DATA}} : SERVICES) {
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(entry[0]),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 1; i < entry.length; i++) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(entry[i]),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                                | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(characteristic);
                characteristics.put(entry[i], characteristic);
            }
            services.add(service);
        }
    }

    private void text(String uuid, String text) {
        byte[] bytes = (text + "\0").getBytes(StandardCharsets.UTF_8);
        values.put(uuid, bytes);
    }

    private static byte[] little(int value) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) value).array();
    }

    private static String key(UUID uuid) {
        return uuid.toString().toUpperCase(Locale.ROOT);
    }

    private static BluetoothGattCallback callback(BluetoothGatt gatt) {
        return ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
    }
}
