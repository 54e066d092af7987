/*
 * Android service that runs Bluetooth device commands (scan, program start/pause/resume/abort, DFU
 * switch, data transfer, disconnect, notifications, error clearing, device info queries) on a
 * background HandlerThread. Each public method posts a Message whose arg1 carries a command code,
 * and ServiceHandler executes it against a DeviceConnectionManager. The manager reports back
 * through ConnectionHandler. ConnectionHandler either fans a status change out to every registered
 * handler or replaces the cached status list read by getStatusForDevices and
 * queryStatusForDeviceSerial. A broadcast receiver restarts scanning when Bluetooth turns on or
 * location becomes enabled. onCreate must run before any public command method, because they all
 * use serviceHandler, which is only built there.
 */
package com.prisadex.beyond.blemanager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.prisadex.beyond.R;
import com.prisadex.beyond.model.OMIProgram;
import com.prisadex.beyond.util.Logger;
import com.prisadex.beyond.util.UserNotifications;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class DeviceDiscoverService extends Service implements DeviceConnectionListener {

    /**
     * Listens for Bluetooth adapter and location mode broadcasts; both paths can only start a
     * scan, never stop one. Registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // bluetooth adapter changes
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Log.i(Logger.TAG, "Bluetooth adapter state changed.");

                // Only STATE_ON leads to a scan; turning on, turning off and off are just logged,
                // and a broadcast without the extra is ignored.
                if (intent.hasExtra(BluetoothAdapter.EXTRA_STATE)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    Log.i(Logger.TAG, "Bluetooth adapter state: " + state2String(state));

                    if (state == BluetoothAdapter.STATE_ON) {
                        startScanHandles();
                    }
                }
            }

            // location changes
            if (action.equals(LocationManager.MODE_CHANGED_ACTION)) {
                Log.i(Logger.TAG, "Location manager state changed.");

                // A mode change without the enabled extra, or with it false, only logs and starts
                // no scan.
                if (intent.hasExtra(LocationManager.EXTRA_LOCATION_ENABLED)) {
                    boolean locationEnabled = intent.getBooleanExtra(LocationManager.EXTRA_LOCATION_ENABLED, false);
                    Log.i(Logger.TAG, "Location manager: " + locationEnabled);

                    if (locationEnabled) {
                        startScanHandles();
                    }
                }
            }
        }

        // Maps the four adapter states to log labels; any other value gives "N/A.".
        private String state2String(int state) {
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    return "OFF";
                case BluetoothAdapter.STATE_ON:
                    return "ON";
                case BluetoothAdapter.STATE_TURNING_OFF:
                    return "TURNING OFF";
                case BluetoothAdapter.STATE_TURNING_ON:
                    return "TURNING ON";
            }
            return "N/A.";
        }
    };

    /**
     * Receives callbacks from the connection manager, keyed by arg1: 1 passes obj on as a status
     * change to the registered handlers, 2 replaces the cached status list with obj, and any other
     * value is dropped.
     */
    private final class ConnectionHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                DeviceStatusChangeNotification notification = (DeviceStatusChangeNotification) msg.obj;
                deviceStatusChanged(notification);
            } else if (msg.arg1 == 2) {
                // The list sent by the manager becomes the cache itself, so callers that already
                // hold the previous list keep seeing the old one.
                statuses = (ArrayList<DeviceStatus>) msg.obj;
            }
        }
    }
    /**
     * Runs every command on the background looper. Codes are read from arg1, not what; the startId
     * message from onStartCommand goes through the same switch with no code.
     */
    private final class ServiceHandler extends Handler {
        /**
         * Codes start at 1000 and rise by one; they only need to be distinct and to match what the
         * public senders put in arg1.
         */
        public static final int START_DEVICE_SCAN = 1000;
        public static final int START_PROGRAM = START_DEVICE_SCAN + 1;
        public static final int PAUSE_PROGRAM = START_DEVICE_SCAN + 2;
        public static final int RESUME_PROGRAM = START_DEVICE_SCAN + 3;
        public static final int ABORT_PROGRAM = START_DEVICE_SCAN + 4;
        public static final int SUBSCRIBE_FOR_COUNTDOWN = START_DEVICE_SCAN + 5;
        public static final int STOP = START_DEVICE_SCAN + 6;
        public static final int SWITCH_TO_DFU_MODE = START_DEVICE_SCAN + 7;
        public static final int TRANSFER_DATA = START_DEVICE_SCAN + 8;
        public static final int DISCONNECT = START_DEVICE_SCAN + 9;
        public static final int SEND_NOTIFICATION = START_DEVICE_SCAN + 10;
        public static final int CLEAR_ERROR = START_DEVICE_SCAN + 11;
        public static final int QUERY_DEVICE_INFO = START_DEVICE_SCAN + 12;

        /**
         * Built with this handler's looper and given the ConnectionHandler, through which it
         * reports status changes and status lists back to the service.
         */
        private final DeviceConnectionManager connectionManager;

        public ServiceHandler(Looper looper, Context context, Handler handlerConnectionHandler) {
            super(looper);

            connectionManager = new DeviceConnectionManager(context, looper);
            connectionManager.setHandleConnectionListener(handlerConnectionHandler);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i(Logger.TAG, "serviceHandler handleMessage");

            // A code that matches no case is ignored without logging anything beyond the line
            // above.
            switch (msg.arg1) {
                case START_DEVICE_SCAN:
                    connectionManager.startDeviceScan();
                    break;

                case START_PROGRAM:
                    connectionManager.startProgram((OMIProgram) msg.obj);
                    break;

                case PAUSE_PROGRAM:
                    connectionManager.pauseProgram();
                    break;

                case RESUME_PROGRAM:
                    connectionManager.resumeProgram();
                    break;

                case ABORT_PROGRAM:
                    connectionManager.abortProgram();
                    break;

                case SUBSCRIBE_FOR_COUNTDOWN:
                    // arg2 of 1 becomes true (subscribe); any other value becomes false.
                    connectionManager.subscribeForCountdown(msg.arg2 == 1);
                    break;

                case SWITCH_TO_DFU_MODE:
                    connectionManager.switchToDfuMode((String) msg.obj);
                    break;

                case DISCONNECT:
                    // The address-less disconnect reaches the manager as an empty address; arg2 1
                    // means reconnect.
                    connectionManager.disconnectDevice((msg.obj == null) ? "" : (String) msg.obj, (msg.arg2 == 1));
                    break;

                // Disconnects with auto-reconnect off, then stops the service. This message is
                // sent by onDestroy.
                case STOP:
                    connectionManager.disconnectDevice(false);
                    stopSelf();
                    break;

                case TRANSFER_DATA:
                    // Built in transferData, the transfer carries address, data, mtu, delay and
                    // write type together in obj.
                    OMIDevice.DeviceTransfer transfer = (OMIDevice.DeviceTransfer) msg.obj;

                    connectionManager.transferData(transfer);
                    break;

                case SEND_NOTIFICATION:
                    connectionManager.sendNotification((DeviceStatusChangeNotification) msg.obj);
                    break;
                case CLEAR_ERROR:
                    connectionManager.clearErrorFor((String) msg.obj, msg.arg2);
                    break;
                case QUERY_DEVICE_INFO:
                    connectionManager.queryDeviceInfo((String) msg.obj);
                    break;
            }
        }
    }
    /**
     * Set in onCreate and not cleared anywhere in this class, so it is null only before the first
     * onCreate.
     */
    private static DeviceDiscoverService _sharedService;

    /**
     * The context argument is not used; both overloads return the same static instance.
     */
    public static DeviceDiscoverService sharedService(Context context) {
        return _sharedService;
    }

    public static DeviceDiscoverService sharedService() {
        return _sharedService;
    }

    private ServiceHandler serviceHandler;
    private Timer connectionTimer = null;
    /**
     * Handlers to notify on each status change, in registration order, with no handler present
     * twice by identity.
     */
    private Vector<Handler> handleConnectionHandlers = new Vector<>();
    /**
     * Ignores null and any handler already registered (compared by reference), so registering
     * twice still gives one message per change.
     */
    public void addHandleConnectionHandler(Handler handler) {
        if (handler == null) {
            return;
        }
        for (int i = 0;i < handleConnectionHandlers.size();i++) {
            if (handler == handleConnectionHandlers.get(i)) {
                return;
            }
        }
        handleConnectionHandlers.add(handler);
        Log.i("omiBluetoothConnection", "addHandleConnectionHandler, size = " + handleConnectionHandlers.size());
    }
    /**
     * Removes the first match by identity; removing a handler that was never added only logs the
     * unchanged size.
     */
    public void removeHandleConnectionHandler(Handler handler) {
        for (int i = 0;i < handleConnectionHandlers.size();i++) {
            if (handler == handleConnectionHandlers.get(i)) {
                handleConnectionHandlers.remove(i);
                break;
            }
        }
        Log.i("omiBluetoothConnection", "removeHandleConnectionHandler, size = " + handleConnectionHandlers.size());
    }

    /**
     * Puts the command code in arg1 and leaves obj and arg2 at the defaults of an obtained
     * message, so it fits only commands that need no arguments.
     */
    private void sendServiceHandlerMessage(int what) {
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = what;
        serviceHandler.sendMessage(msg);
    }
    public void startScanHandles() {
        sendServiceHandlerMessage(ServiceHandler.START_DEVICE_SCAN);
    }
    /**
     * The handler passes an empty address to the manager when none is given.
     */
    public void disconnectDevice(boolean autoReconnect) {
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = ServiceHandler.DISCONNECT;
        msg.arg2 = (autoReconnect ? 1 : 0);
        serviceHandler.sendMessage(msg);
    }
    public void disconnectDevice(String macAddress, boolean autoReconnect) {
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = ServiceHandler.DISCONNECT;
        msg.arg2 = (autoReconnect ? 1 : 0);
        msg.obj = macAddress;
        serviceHandler.sendMessage(msg);
    }
    /**
     * Cached statuses; empty until ConnectionHandler receives an arg1 2 message from the manager.
     */
    ArrayList<DeviceStatus> statuses = new ArrayList<DeviceStatus>();
    /**
     * Returns the current list object itself, so a later replacement is seen only by calling this
     * again.
     */
    public ArrayList<DeviceStatus> getStatusForDevices() {
        return statuses;
    }
    /**
     * arg2 1 means subscribe, 0 unsubscribe.
     */
    public void subscribeForCountdown(boolean subscribe) {
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = ServiceHandler.SUBSCRIBE_FOR_COUNTDOWN;
        msg.arg2 = (subscribe ? 1 : 0);
        serviceHandler.sendMessage(msg);
    }

    public void startProgram(OMIProgram program) {
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = ServiceHandler.START_PROGRAM;
        msg.obj = program;

        serviceHandler.sendMessage(msg);
    }

    public void switchToDfuMode(String macAddress) {
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = ServiceHandler.SWITCH_TO_DFU_MODE;
        msg.obj = macAddress;

        serviceHandler.sendMessage(msg);
    }

    /**
     * All parameters travel in one DeviceTransfer in obj, and the handler passes it to the manager
     * unchanged.
     */
    public void transferData(String macAddress, byte[] data, int mtu, int delay, int writeType) {
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = ServiceHandler.TRANSFER_DATA;
        msg.obj = new OMIDevice.DeviceTransfer(macAddress, data, mtu, delay, writeType);

        serviceHandler.sendMessage(msg);
    }

    public void pauseProgram() {
        sendServiceHandlerMessage(ServiceHandler.PAUSE_PROGRAM);
    }
    public void resumeProgram() {
        sendServiceHandlerMessage(ServiceHandler.RESUME_PROGRAM);
    }
    public void abortProgram() {
        sendServiceHandlerMessage(ServiceHandler.ABORT_PROGRAM);
    }
    /**
     * Linear search of the cached list, returning the first status whose serialNr equals the
     * argument or null; a null argument never matches.
     */
    public DeviceStatus queryStatusForDeviceSerial(String serialNr) {
        for (DeviceStatus status : statuses) {
            if (status.serialNr.equals(serialNr)) {
                return status;
            }
        }
        return null;
    }

    /**
     * The serial number goes in obj and reaches the manager's queryDeviceInfo on the background
     * thread.
     */
    public void queryDeviceInfoForDeviceSerial(String serialNr) {
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = ServiceHandler.QUERY_DEVICE_INFO;
        msg.obj = serialNr;

        serviceHandler.sendMessage(msg);
    }

    private void connectionTimer() {
    }
    private void stopTimer() {
        if (connectionTimer != null) {
            connectionTimer.cancel();
            connectionTimer = null;
        }
    }
    private void scheduleTimer() {
        connectionTimer = new Timer();
        connectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                connectionTimer();
            }
        }, 100, 1000);
    }
    public void onPause() {
    }
    /**
     * Sends one QUERY_DEVICE_INFO message per cached status, in list order; with an empty cache
     * nothing is sent.
     */
    public void onResume() {
        for (DeviceStatus status : getStatusForDevices()) {
            queryDeviceInfoForDeviceSerial(status.serialNr);
        }
    }
    /**
     * Routes the notification through the background thread to the manager's sendNotification
     * instead of delivering it to the local handlers.
     */
    public void sendNotification(DeviceStatusChangeNotification notification) {
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = ServiceHandler.SEND_NOTIFICATION;
        msg.obj = notification;

        serviceHandler.sendMessage(msg);
    }

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that constructs the
     * service; onCreate hands it to the manager.
     */
    private Handler mConnectionHandler = new ConnectionHandler();
    @Override
    public void deviceStatusChanged(DeviceStatusChangeNotification change) {
        if (handleConnectionHandlers.size() == 0) {
            Log.i("omiBluetoothConnection", "deviceStatusChanged no handlers found");
        }
        for (int i = 0;i < handleConnectionHandlers.size();i++) {
            Handler handler = handleConnectionHandlers.get(i);
            if (handler != null) {
                // A separate Message per handler is needed because one Message cannot be queued
                // more than once at a time.
                Message message = new Message();
                message.obj = change;
                handler.sendMessage(message);
            } else {
                Log.e("omiBluetoothConnection", "deviceStatusChanged found null handler");
            }
        }
    }

    /**
     * Creates the high-importance channel with id "OMI PEMF" on API 26+. It is called on every
     * onStartCommand; the platform accepts re-creating a channel with an existing id.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("OMI PEMF", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    @Override
    public void onCreate() {
        Log.i(Logger.TAG, "serviceHandler onCreate");

        // Background-priority thread whose looper runs ServiceHandler, keeping Bluetooth commands
        // off the thread that calls the public methods.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // getLooper waits until the started thread has prepared its looper, which is why start()
        // must come first.
        Looper looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper, this, mConnectionHandler);

        // Published after serviceHandler exists, so code that gets the instance through
        // sharedService can post commands at once.
        _sharedService = this;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.MODE_CHANGED_ACTION);

        // Registered last because a state broadcast calls startScanHandles, which needs
        // serviceHandler.
        registerReceiver(receiver, filter);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(Logger.TAG, "serviceHandler onStartCommand");

        createNotificationChannel();

        // Posts the startId in arg2; arg1 holds no command, so the handler does nothing with it.
        Message msg = serviceHandler.obtainMessage();
        msg.arg2 = startId;
        serviceHandler.sendMessage(msg);

        // On API 26+ each start puts the service in the foreground with notification id 100.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(100, UserNotifications.getForegroundNotification(this));
        }

        // Asks the system to recreate the service after it is killed; intent is not read here, so
        // a redelivered null intent has no effect on this method.
        return START_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no interface; other code reaches the instance through sharedService
        // instead.
        Log.i(Logger.TAG, "serviceHandler onBind");

        return null;
    }
    @Override
    public void onDestroy() {
        Log.i(Logger.TAG, "serviceHandler onDestroy");

        // The disconnect is queued on the background thread, so it can run after
        // unregisterReceiver and after onDestroy has returned.
        sendServiceHandlerMessage(ServiceHandler.STOP);
        unregisterReceiver(receiver);
    }

    /**
     * arg2 carries the error flag and obj the address.
     */
    public void clearErrorFor(String macAddress, int errorFlag) {
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = ServiceHandler.CLEAR_ERROR;
        msg.arg2 = errorFlag;
        msg.obj = macAddress;

        serviceHandler.sendMessage(msg);
    }
}
