/*
 * Finds one BLE device by advertised name, connects to it, and relays its GATT traffic and status
 * to the rest of the app. startDeviceScan starts a filtered scan whose callback records the first
 * new device in omiDevices and posts a connector to the internal handler. The GATT callback then
 * marks the device connected, discovers services and stores the known characteristics. Once the
 * required set is present, it either queries status and subscribes to indications or reports DFU
 * mode. Reads, writes and descriptor writes go through setData into OMIDevice.updateStatus, while
 * status lists and change notifications go to the handler set with setHandleConnectionListener;
 * autoReconnect decides whether a disconnect starts a new scan.
 */
package com.prisadex.beyond.blemanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.prisadex.beyond.model.OMIProgram;
import com.prisadex.beyond.model.SharedSessionInfo;
import com.prisadex.beyond.util.UserNotifications;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceConnectionManager {
    public static final String TAG = "omiBluetoothConnection";

    /**
     * The one callback passed to every connectGatt call; it holds this manager so setData can pass
     * it on to updateStatus.
     */
    private final OMIBluetoothGattCallback mGattCallback;
    /**
     * Null when the device has no Bluetooth; startDeviceScan and stopDeviceScan check for that
     * before use.
     */
    private final BluetoothAdapter mBluetoothAdapter;
    private final Context _context;
    /**
     * Built on the looper given to the constructor; connection attempts are posted here rather
     * than run inside the scan callback.
     */
    private final Handler connectionHandlerInternal;
    /**
     * Receives status lists and notifications; while it is null, sendStatus and sendNotification
     * send nothing.
     */
    private Handler connectionHandler = null;
    /**
     * Read on disconnect: when true, losing a device starts a new scan. startDeviceScan sets it,
     * and disconnectDevice overwrites it with its argument.
     */
    private boolean autoReconnect = false;
    /**
     * Used as the scan filter's device name, so only advertisements whose name equals this string
     * are reported.
     */
    private static final String OMI_PEMF_BEYOND_PREFIX = "BEYOND";

    /**
     * Entries must stay uppercase because onServicesDiscovered stores characteristics under
     * uppercased UUID keys, and lookups are exact string matches. OTA_FN_UPDATE_CONTROL also
     * appears in OTACharacteristics, so it is required in both modes.
     */
    private static final String[] AllCharacteristics = new String[]{
            OMI.PROGRAM_FN_INTERVAL,
            OMI.PROGRAM_FN_CONTROL,
            OMI.PROGRAM_FN_WAVEFORM,
            OMI.PROGRAM_FN_REVERSE_POLARITY,
            OMI.PROGRAM_FN_SETTINGS_OK_SIGNAL,
            OMI.PROGRAM_FN_REMAINING_TIME,
            OMI.PROGRAM_FN_END_SIGNAL,
            OMI.PROGRAM_FN_NAME,

            OMI.FREQUENCY_FN_START,
            OMI.FREQUENCY_FN_END,
            OMI.FREQUENCY_FN_TYPE,
            OMI.FREQUENCY_FN_HOLDTIME,
            OMI.FREQUENCY_FN_OK_SIGNAL,

            OMI.INTENSITY_FN_START,
            OMI.INTENSITY_FN_MID,
            OMI.INTENSITY_FN_END,
            OMI.INTENSITY_FN_OK_SIGNAL,

            OMI.ERROR_FN_FLAGS,

            OMI.DEVINFO_FN_MODEL,
            OMI.DEVINFO_FN_SERIALNR,
            OMI.DEVINFO_FN_FIRMWARE,
            OMI.DEVINFO_FN_HARDWARE,
            OMI.DEVINFO_FN_DEVNAME,
            OMI.DEVINFO_FN_STATE,
            OMI.BATTERY_FN_PERCENTAGE,
            OMI.BATTERY_FN_POWER_STATE,
            OMI.BATTERY_FN_VOLTAGE,
            OMI.OTA_FN_UPDATE_CONTROL
    };
    /**
     * Set form used by allServicesFoundForPeripheral when the device is not in otaDataMode.
     */
    private static final Set<String> allCharacteristics =
            new HashSet<>(Arrays.asList(AllCharacteristics));

    /**
     * This set is required instead of AllCharacteristics once OTA_FN_UPDATE_DATA has been seen,
     * because that characteristic switches the device to otaDataMode.
     */
    private static final String[] OTACharacteristics = new String[]{
            OMI.OTA_FN_UPDATE_CONTROL,
            OMI.OTA_FN_UPDATE_DATA,
    };
    /**
     * Set form used while the device is in otaDataMode; only these two keys then need a stored
     * characteristic.
     */
    private static final Set<String> otaCharacteristics =
            new HashSet<>(Arrays.asList(OTACharacteristics));

    /**
     * Shared by the scan callback, the GATT callbacks and the public methods, so each walk goes
     * over a snapshot. The scan and connect paths keep it to at most one device.
     */
    CopyOnWriteArrayList<OMIDevice> omiDevices = new CopyOnWriteArrayList<>();

    /**
     * The manager is still built when the adapter is missing; mBluetoothAdapter then stays null
     * and the scan methods return early.
     */
    public DeviceConnectionManager(Context targetContext, Looper looper) {
        this._context = targetContext;
        this.connectionHandlerInternal = new Handler(looper);

        mGattCallback = new OMIBluetoothGattCallback(this);

        // Get a reference to the bluetooth adapter
        BluetoothManager bluetoothManager = (BluetoothManager)targetContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(targetContext, "Bluetooth is not available on your device.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the entry whose btDevice is the same object as peripheral (identity, not address) and
     * checks that each required key has a stored characteristic. It returns false at the first
     * missing key and also when no entry matches. For example, a normal-mode device lacking only
     * BATTERY_FN_VOLTAGE yields false.
     */
    public synchronized boolean allServicesFoundForPeripheral(BluetoothDevice peripheral){
        Log.i(DeviceConnectionManager.TAG, "allServicesFoundForPeripheral");

        for(OMIDevice device: omiDevices) {
            if (device.btDevice == peripheral) {
                // Which set must be complete depends on the mode. In DFU mode only the OTA
                // characteristics are required; otherwise every entry in AllCharacteristics must
                // be present. Keys must match the uppercase UUID strings stored in
                // device.characteristics.
                for (String characteristic : device.otaDataMode ? otaCharacteristics : allCharacteristics) {
                    if (device.characteristics.get(characteristic) == null) {
                        Log.i(DeviceConnectionManager.TAG, "allServicesFoundForPeripheral not found " + characteristic);
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Sends the info query before the program-status query; both go through the device's own
     * request code.
     */
    public void queryStatusForDevice(OMIDevice device) {
        device.queryDeviceInfo();
        device.queryProgramStatus();
    }

    /**
     * Selects by serial number, not MAC address. Entries whose serial has not been read yet are
     * skipped, only the first match is queried, and an unknown serial does nothing.
     */
    public void queryDeviceInfo(String device) {
        Log.i(DeviceConnectionManager.TAG, "DeviceConnectionManager queryDeviceInfo");
        for (OMIDevice current : omiDevices) {
            if ((current.deviceStatus.serialNr != null && current.deviceStatus.serialNr.equals(device))) {
                queryStatusForDevice(current);
                return;
            }
        }
    }

    /**
     * Copies every device's status object into a list and posts it with arg1 set to 2; the
     * listener uses arg1 to tell this apart from a single notification.
     */
    private void sendStatus() {
        if(this.connectionHandler != null) {
            ArrayList<Object> devices = new ArrayList<>();
            for (OMIDevice device : omiDevices) {
                devices.add(device.deviceStatus);
            }

            Message m = connectionHandler.obtainMessage();
            m.arg1 = 2;
            m.obj = devices;
            connectionHandler.sendMessage(m);
        }
    }

    /**
     * Posts the full status list before the notification (arg1 set to 1). Since the handler
     * processes messages in send order, a listener handling the notification has already received
     * the updated statuses.
     */
    public void sendNotification(DeviceStatusChangeNotification notification) {
        sendStatus();

        if(this.connectionHandler != null) {
            Message m = connectionHandler.obtainMessage();
            m.arg1 = 1;
            m.obj = notification;
            connectionHandler.sendMessage(m);
        }
    }

    /**
     * Synchronized on the manager, so it cannot interleave with disconnectDevice or the program
     * methods.
     */
    public synchronized void startDeviceScan(){
        Log.i(DeviceConnectionManager.TAG, "startDeviceScan" + String.format(" (threadID = %d)", Thread.currentThread().getId()));

        if (mBluetoothAdapter == null) {
            Log.e(DeviceConnectionManager.TAG, "startDeviceScan failed, bluetooth adapter unavailable");
            Toast.makeText(_context, "Bluetooth is not available on your device.", Toast.LENGTH_LONG).show();
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Log.e(DeviceConnectionManager.TAG, "startDeviceScan failed, bluetooth adapter disabled");
            return;
        }
        else {
            // Set before any location check, so even when the scan below does not start, a later
            // disconnect will try to scan again.
            autoReconnect = true;

            // Each provider query is wrapped separately, so a failure on one leaves only that flag
            // false.
            LocationManager locationService = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);

            boolean enabledGPS = false;
            try {
                enabledGPS = locationService.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ignored) {
                Log.e(TAG, "Failed to query GPS enabled state.");
            }
            boolean enabledNetwork = false;
            try {
                enabledNetwork = locationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ignored) {
                Log.e(TAG, "Failed to query network enabled state.");
                Toast.makeText(_context, "Network services disabled, unable to discover devices.", Toast.LENGTH_LONG).show();
            }

            Log.i(TAG, "GPS "+(enabledGPS?"enabled":"disabled")+"; network location "+(enabledNetwork?"enabled":"disabled"));

            // Only the network provider gates the scan; the GPS state is just logged. With network
            // location off, the method returns with autoReconnect already true and no scan
            // running.
            if(enabledNetwork) {
                // Low-latency mode uses more power in exchange for faster discovery.
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                List<ScanFilter> filters = new ArrayList<>();
                filters.add(new ScanFilter.Builder().setDeviceName(OMI_PEMF_BEYOND_PREFIX).build());

                BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                // Results arrive on mScanCallback, which stops this scan once it holds a device.
                scanner.startScan(filters, settings, mScanCallback);
            }
        }
    }

    /**
     * Not synchronized, so the scan callback can call it without taking the manager's lock.
     */
    public void stopDeviceScan(){
        Log.i(DeviceConnectionManager.TAG, "stopDeviceScan" + String.format(" (threadID = %d)", Thread.currentThread().getId()));
        // Without an adapter, or with Bluetooth off, there is no scanner and no scan to stop.
        BluetoothLeScanner scanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results for an address already in omiDevices are ignored, so repeated advertisements
            // from the held device add nothing.
            BluetoothDevice foundDevice = result.getDevice();
            for(int i =0; i < omiDevices.size(); i++){
                if(foundDevice.getAddress().equals(omiDevices.get(i).address)) {
                    return;
                }
            }

            Log.i(DeviceConnectionManager.TAG, "Device Found (threadID = " + Thread.currentThread().getId() + ") " + foundDevice.getName());

            // Registers only while the list is empty, which keeps the manager to one device. A
            // second advertiser seen before the scan stops is logged but not added.
            if(omiDevices.size() < 1) {
                OMIDevice device = new OMIDevice(_context);
                device.btDevice = foundDevice;
                device.address = foundDevice.getAddress();
                omiDevices.add(device);

                // Connect from the internal handler's looper.
                connectionHandlerInternal.postDelayed(new OMIDeviceConnector(device), 1);
            }

            // Stops scanning once any device is held, including when this result came from a
            // second device that was not added.
            if(omiDevices.size() >= 1){
                stopDeviceScan();
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e(DeviceConnectionManager.TAG, "onScanFailed error occurred: " + errorCode);
        }
    };

    /**
     * Stores the client returned by connectGatt in btGatt, which disconnectDevice later uses to
     * request a disconnect.
     */
    public class OMIDeviceConnector implements Runnable
    {
        OMIDevice omiDevice;
        public OMIDeviceConnector(OMIDevice device){
            omiDevice = device;
        }

        public void run()
        {
            // With autoConnect set to true, the stack waits for the device to become available
            // instead of failing at once; every state change is delivered to the shared
            // mGattCallback.
            omiDevice.btGatt = omiDevice.btDevice.connectGatt(_context, true, mGattCallback);
        }
    }

    /**
     * The synchronized methods of this class lock the callback object, not the manager.
     */
    private class OMIBluetoothGattCallback extends BluetoothGattCallback {
        private final DeviceConnectionManager parent;

        OMIBluetoothGattCallback(DeviceConnectionManager parent) {
            this.parent = parent;
        }

        /**
         * A successful connect either reuses the entry the scan created, matched by address, or
         * registers a new one when the list is empty. A connect for an entry already marked
         * connected returns before notifying or discovering services. A connect whose status is
         * not GATT_SUCCESS is only logged.
         */
        @Override
        synchronized public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(DeviceConnectionManager.TAG, "onConnectionStateChange: " + gatt.getDevice().getName() +  String.format(" (threadID = %d)", Thread.currentThread().getId()));
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(DeviceConnectionManager.TAG, String.format("Device Connected: status (%d); addr = %s (threadID = %d)", status, gatt.getDevice().getAddress(), Thread.currentThread().getId()));

                if(status == BluetoothGatt.GATT_SUCCESS) {
                    boolean connectingNewDevice = false;

                    for(int i = 0; i < omiDevices.size(); i++){
                        OMIDevice omiDevice = omiDevices.get(i);
                        if (gatt.getDevice().getAddress().equals(omiDevice.address)) {
                            // Guards against a repeated connected event for the same address,
                            // which would otherwise send a second notification and start a second
                            // discovery.
                            if(omiDevice.deviceStatus.connected) {
                                Log.i(DeviceConnectionManager.TAG, String.format("Device already connected addr = %s (threadID = %d)", gatt.getDevice().getAddress(), Thread.currentThread().getId()));
                                return;
                            }

                            omiDevice.btGatt = gatt;
                            omiDevice.btDevice = gatt.getDevice();
                            omiDevice.address = gatt.getDevice().getAddress();

                            omiDevice.connectionState = OMIDevice.ConnectionState.Connected;

                            omiDevice.deviceStatus.connected = true;
                            omiDevice.deviceStatus.setMacAddress(omiDevice.address);
                            // The status mirrors otaDataMode so listeners can see the mode;
                            // onServicesDiscovered updates both again.
                            omiDevice.deviceStatus.otaDataMode = omiDevice.otaDataMode;

                            connectingNewDevice = true;
                            Log.i(DeviceConnectionManager.TAG, String.format("Scanned device configured addr = %s (threadID = %d)", gatt.getDevice().getAddress(), Thread.currentThread().getId()));
                            break;
                        }
                    }

                    // Covers a connect that has no scan entry while the list is empty. When
                    // another device is already held, nothing is registered here, but the
                    // notification and service discovery below still run.
                    if(!connectingNewDevice && (omiDevices.size() < 1)){
                        OMIDevice omiDevice = new OMIDevice(_context);
                        omiDevice.btGatt = gatt;
                        omiDevice.btDevice = gatt.getDevice();
                        omiDevice.address = gatt.getDevice().getAddress();

                        omiDevice.connectionState = OMIDevice.ConnectionState.Connected;

                        omiDevice.deviceStatus.connected = true;
                        omiDevice.deviceStatus.setMacAddress(omiDevice.address);
                        omiDevice.deviceStatus.otaDataMode = omiDevice.otaDataMode;

                        omiDevices.add(omiDevice);

                        Log.i(DeviceConnectionManager.TAG, String.format("Device registered: addr = %s (threadID = %d)", gatt.getDevice().getAddress(), Thread.currentThread().getId()));
                    }

                    // Carries the device address so the listener can tell which device changed.
                    DeviceStatusChangeNotification deviceNotification = new DeviceStatusChangeNotification(161, "DeviceConnectionManager", gatt.getDevice().getAddress());
                    deviceNotification.deviceConnectionChanged = true;
                    sendNotification(deviceNotification);

                    // Attempts to discover services after successful connection.
                    gatt.discoverServices();

                    UserNotifications.createNotification(_context, 2);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(DeviceConnectionManager.TAG, String.format("Device Disconnected: status (%d) ", status) + gatt.getDevice().getName() + String.format(" (threadID = %d)", Thread.currentThread().getId()));
                // A reconnect goes through a new scan and a new client, so this one is released.
                gatt.close();

                // The entry is removed before device.disconnected() and before the notification,
                // so the status list sent with that notification no longer contains it.
                for(int i = 0; i < omiDevices.size(); i++){
                    OMIDevice device = omiDevices.get(i);
                    if (gatt.getDevice().getAddress().equals(device.address)) {
                        omiDevices.remove(i);
                        device.disconnected();

                        DeviceStatusChangeNotification deviceNotification = new DeviceStatusChangeNotification(197, "DeviceConnectionManager");
                        deviceNotification.deviceConnectionChanged = true;
                        deviceNotification.macAddress = device.address;
                        sendNotification(deviceNotification);

                        UserNotifications.createNotification(_context, 3);

                        // When autoReconnect is true a fresh scan starts, and startDeviceScan sets
                        // the flag true again. Reconnecting therefore continues until
                        // disconnectDevice(false) clears it.
                        if (autoReconnect)
                            startDeviceScan();
                        break;
                    }
                }
                // With no device left, no program can be running.
                if (omiDevices.isEmpty()) {
                    SharedSessionInfo session = SharedSessionInfo.currentSession(_context);
                    session.setProgramState("Idle");
                }
            }
        }

        /**
         * Stores the characteristics of the seven known services under their uppercased UUID
         * strings, so a second discovery overwrites entries with the same key. Characteristics
         * whose readable name is "unknown" are logged and not stored. Once the required set is
         * complete, a DFU-mode device gets a notification with deviceConnectionChanged false. A
         * normal device is instead queried, then subscribed to battery indications and then error
         * indications. A failed discovery is only logged.
         */
        @Override
        synchronized public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for(OMIDevice device: omiDevices) {
                    if(!device.address.equals(gatt.getDevice().getAddress())){
                        continue;
                    }

                    for (BluetoothGattService service : gatt.getServices()) {
                        // Uppercased because the service constants are compared by exact string
                        // match.
                        String uuid = service.getUuid().toString().toUpperCase(Locale.ROOT);
                        if(uuid.equals(OMI.PROGRAM_SERVICE_UUID) ||
                                uuid.equals(OMI.FREQUENCY_SERVICE_UUID) ||
                                uuid.equals(OMI.INTENSITY_SERVICE_UUID) ||
                                uuid.equals(OMI.ERROR_SERVICE_UUID) ||
                                uuid.equals(OMI.DEVINFO_SERVICE_UUID) ||
                                uuid.equals(OMI.BATTERY_SERVICE_UUID) ||
                                uuid.equals(OMI.OTA_UPDATE_SERVICE_UUID))
                        {
                            Log.i(DeviceConnectionManager.TAG, "onServicesDiscovered " + OMI.UUIDStringToReadable(uuid));
                        }
                        else{
                            Log.i(DeviceConnectionManager.TAG, "unknown service " + uuid);
                            continue;
                        }

                        for (BluetoothGattCharacteristic function : service.getCharacteristics()) {
                            String functionUUIDName = OMI.UUIDStringToReadable(function.getUuid().toString().toUpperCase());

                            Log.i(DeviceConnectionManager.TAG, "characteristic " + functionUUIDName);

                            String characteristic = function.getUuid().toString().toUpperCase();

                            if(functionUUIDName.equals("unknown")){
                                Log.w(DeviceConnectionManager.TAG, "found unknown function " + characteristic);
                            }else {
                                // Seeing the OTA data characteristic switches both the device and
                                // its status into otaDataMode, which changes the set that
                                // allServicesFoundForPeripheral requires.
                                if(characteristic.equals(OMI.OTA_FN_UPDATE_DATA)){
                                    Log.w(DeviceConnectionManager.TAG, "DFU Mode detected");
                                    device.deviceStatus.otaDataMode = true;
                                    device.otaDataMode = true;
                                }

                                device.characteristics.put(characteristic, function);
                            }
                        }
                    }

                    // Checked once per discovery; if a required characteristic is missing, the
                    // device stays connected but is neither queried nor subscribed.
                    if(allServicesFoundForPeripheral(gatt.getDevice())) {
                        if(device.otaDataMode) {
                            Log.i(DeviceConnectionManager.TAG, "OTA services discovered, device in MTU mode");
                            DeviceStatusChangeNotification deviceNotification = new DeviceStatusChangeNotification(262, "DeviceConnectionManager", gatt.getDevice().getAddress());
                            deviceNotification.deviceConnectionChanged = false;
                            sendNotification(deviceNotification);
                        }
                        else {
                            Log.i(DeviceConnectionManager.TAG, "ALL services discovered, device ready to use");
                            queryStatusForDevice(device);
                            device.subscribeToBatteryIndications();
                            device.subscribeToErrorIndications();
                        }
                    }
                }
            } else {
                Log.e(DeviceConnectionManager.TAG, "onServicesDiscovered - service discovery failed with status = " + status);
            }
        }

        /**
         * Builds the record that setData dispatches on. For writes, data and functionName stay
         * null, and notify overrides the direction to NOTIFY. The device is found by comparing
         * btDevice's address with the gatt's; if nothing matches, device stays null.
         */
        private DeviceRawData extractRawData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean write, boolean notify) {
            DeviceRawData input = new DeviceRawData();
            input.data = write ? null : characteristic.getValue();
            input.functionName = write? null : characteristic.getUuid().toString().toUpperCase();
            input.device = null;
            input.direction = write ? "WRITE" : "READ";
            if(notify){
                input.direction = "NOTIFY";
            }

            for(OMIDevice device: omiDevices) {
                if(device.btDevice.getAddress().equals(gatt.getDevice().getAddress())){
                    input.device = device;
                    break;
                }
            }
            return input;
        }

        /**
         * Failed reads are logged and dropped; successful ones reach setData as READ with the
         * characteristic's current value.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(DeviceConnectionManager.TAG, "onCharacteristicRead failed with status: " + status + " " + gatt.getDevice().getName() + " - " + Arrays.toString(characteristic.getValue()) + String.format(" (threadID = %d)", Thread.currentThread().getId()));
                return;
            }

            DeviceRawData input = extractRawData(gatt, characteristic, false, false);
            setData(input);
        }

        /**
         * Acknowledged writes to the OTA data characteristic go to transferChunkWritten, and every
         * other acknowledged write reaches setData as WRITE. Failed writes are only logged.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(DeviceConnectionManager.TAG, "onCharacteristicWrite failed with status: " + status + " " + gatt.getDevice().getName() + " - " + Arrays.toString(characteristic.getValue()) + String.format(" (threadID = %d)", Thread.currentThread().getId()));
            }
            else {
                Log.i(DeviceConnectionManager.TAG, "onCharacteristicWrite: " + gatt.getDevice().getName() + " - " +  String.format(" (threadID = %d)", Thread.currentThread().getId()));

                DeviceRawData input = extractRawData(gatt, characteristic, true, false);
                if((characteristic.getUuid().toString().toUpperCase(Locale.ROOT)).equals(OMI.OTA_FN_UPDATE_DATA)){
                    input.device.transferChunkWritten();
                }
                else{
                    setData(input);
                }
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        // Characteristic notification
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Log.i(DeviceConnectionManager.TAG, "onCharacteristicChanged for " + gatt.getDevice().getAddress() +  String.format(" (threadID = %d)", Thread.currentThread().getId()));
            // A notification is passed with notify false, so it reaches setData as a READ carrying
            // the new value, the same path as a read result.
            DeviceRawData input = extractRawData(gatt, characteristic,  false, false);
            setData(input);
        }

        /**
         * A completed descriptor write is reported for its owning characteristic with notify true,
         * which makes setData signal NOTIFY.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            if  (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(DeviceConnectionManager.TAG, "onDescriptorWrite failed with status: " + status + " " + gatt.getDevice().getName() + " - " +  String.format(" (threadID = %d)", Thread.currentThread().getId()));
            }

            Log.i(DeviceConnectionManager.TAG, "onDescriptorWrite: " + gatt.getDevice().getName() + " - " +  String.format(" (threadID = %d)", Thread.currentThread().getId()));
            DeviceRawData input = extractRawData(gatt, descriptor.getCharacteristic(), false, true);
            setData(input);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(DeviceConnectionManager.TAG, "onMtuChanged failed with status: " + status + " " + gatt.getDevice().getName() + " - " + String.format(" (threadID = %d)", Thread.currentThread().getId()));
                return;
            }
            Log.d(DeviceConnectionManager.TAG,"onMtuChanged: " + gatt.getDevice().getName() + " " + mtu);
            // Every entry with this address records the MTU.
            for (OMIDevice device : omiDevices) {
                if (gatt.getDevice().getAddress().equals(device.address)) {
                    device.negotiatedMtu = mtu;
                }
            }
        }

        /**
         * Maps the direction to one of updateStatus's three flags. Only READ passes the function
         * name and value, and only READ logs the record; any other direction does nothing.
         */
        synchronized private void setData(DeviceRawData input) {
            if (input.direction.equals("READ")){
                input.log();
                input.device.updateStatus(this.parent, input.functionName, input.data, true, false, false);
            }
            else if (input.direction.equals("WRITE")){
                input.device.updateStatus(this.parent, null, null, false, true, false);
            }
            else if(input.direction.equals("NOTIFY")){
                input.device.updateStatus(this.parent, null, null, false, false, true);
            }
        }
    }

    /**
     * Messages produced before this is set are not queued anywhere; they are simply not sent.
     */
    public void setHandleConnectionListener(Handler handleBluetoothOperation) {
        connectionHandler = handleBluetoothOperation;
    }

    /**
     * The empty address selects every device.
     */
    public synchronized void disconnectDevice(boolean autoReconnect) {
        disconnectDevice("", autoReconnect);
    }

    /**
     * Stops scanning first when reconnecting is off, so the scan callback cannot pick the device
     * up again. The flag is stored before the disconnect is requested, so the STATE_DISCONNECTED
     * callback sees the new value. With false it closes and removes the device without rescanning;
     * with true it starts a new scan.
     */
    public synchronized void disconnectDevice(String macAddress, boolean autoReconnect) {
        Log.i(DeviceConnectionManager.TAG, "disconnecting device:" +(macAddress.isEmpty() ? "all" : macAddress)+"; autoreconnect: "+autoReconnect);

        if(!autoReconnect) {
            stopDeviceScan();
        }

        this.autoReconnect = autoReconnect;
        for(OMIDevice device: omiDevices) {
            // Matches on btDevice's address, while the other lookups use the address field; both
            // are set from the same device when it connects.
            if (macAddress.isEmpty() || (macAddress.equals(device.btDevice.getAddress()))) {
                device.btGatt.disconnect();
            }
        }
    }

    /**
     * Every entry with the address is switched, and an unknown address does nothing.
     */
    public void switchToDfuMode(String targetAddress) {
        for(OMIDevice device: omiDevices) {
            if (device.address.equals(targetAddress)) {
                device.switchToDfuMode();
            }
        }
    }

    /**
     * Forwards the transfer's data, mtu, delay and write type to the matching device.
     * Acknowledgements of OTA data writes come back through onCharacteristicWrite to
     * transferChunkWritten.
     */
    public void transferData(OMIDevice.DeviceTransfer transfer) {
        for(OMIDevice device: omiDevices) {
            if (device.address.equals(transfer.targetAddress)) {
                device.transferData(transfer.data, transfer.mtu, transfer.delay, transfer.writeType);
            }
        }
    }

    /**
     * Only the first device is subscribed because the loop breaks after one pass; an empty list
     * does nothing.
     */
    public synchronized void subscribeForCountdown(boolean notify){
        for (OMIDevice current : omiDevices) {
            current.subscribeForCountdown(notify);
            break;
        }
    }

    /**
     * Only index 0 is told to start the countdown, so with several devices a single countdown
     * runs. The session state becomes Running even when the list is empty.
     */
    public synchronized void startProgram(OMIProgram program) {
        for(int i = 0; i < omiDevices.size(); i++) {
            boolean startCountdown =i == 0;
            OMIDevice current = omiDevices.get(i);
            current.startProgram(program, startCountdown);
        }
        SharedSessionInfo sharedSession = SharedSessionInfo.currentSession(_context);
        sharedSession.setProgramState("Running");
    }

    public synchronized void pauseProgram(){
        for (OMIDevice current : omiDevices) {
            current.pauseProgram();
        }
    }

    /**
     * Only the first device's resume sends a notification.
     */
    public synchronized void resumeProgram() {
        for(int i = 0; i < omiDevices.size(); i++) {
            boolean sendNotification = i ==0;
            OMIDevice current = omiDevices.get(i);
            current.resumeProgram(sendNotification);
        }
    }

    /**
     * The session is set to Idle after every device is aborted, the same state the disconnect path
     * sets when no device remains.
     */
    public synchronized void abortProgram() {
        for (OMIDevice current : omiDevices) {
            current.abortProgram();
        }

        SharedSessionInfo sharedSession = SharedSessionInfo.currentSession(_context);
        sharedSession.setProgramState("Idle");
    }

    /**
     * Every entry with the address clears the error, and an unknown address does nothing.
     */
    public void clearErrorFor(String targetAddress, int errorId) {
        for(OMIDevice device: omiDevices) {
            if (device.address.equals(targetAddress)) {
                 device.clearError(this, errorId);
            }
        }
    }
}
