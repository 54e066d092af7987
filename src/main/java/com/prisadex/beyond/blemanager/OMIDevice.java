package com.prisadex.beyond.blemanager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.util.Log;

import com.prisadex.beyond.Utility;
import com.prisadex.beyond.model.OMIProgram;
import com.prisadex.beyond.model.SharedSessionInfo;
import com.prisadex.beyond.util.Logger;
import com.prisadex.beyond.util.UserNotifications;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

//
// The OMIDevice class provides support for operations related to processing updates
// related to a device with which the app has established a connection.
//
// A device may issue two types of notifications:
//  1. Change notifications reporting a modified value of a specific characteristic
//  2. Info notifications in case a device status is reported as response to a request
//
// In case of Change notifications, these are passed over to the DeviceConnectionManager
// which is then responsible for distributing this notification to zero or more listeners.
//
// In case of device status notifications, some post processing is performed. This post
// processing is related to the fact that the number of distinct characteristics that
// need to be read can be task specific. The post processor therefore takes care of
// "grouping" multiple characteristic notifications resulting from a device status query
// into one single notification.
//
public class OMIDevice {

	public enum                 ConnectionState { Disconnected, Connecting, Connected };

	public static final int     MAX_DEVICE_NR = 1;

	private static final String TAG = "omiBluetoothConnection";


	public BluetoothDevice      btDevice;
	public  BluetoothGatt 		btGatt;

	public  ConnectionState     connectionState = ConnectionState.Disconnected;
	public  String              address;

	/**
	 * Lookups match exact strings, and every key used in this class is upper-case hyphenated UUID
	 * text, so entries must be stored in that form.
	 */
	public  Map<String, BluetoothGattCharacteristic> characteristics;

	// for device state meta data. used to define state changes to be notified
	public  DeviceStatus                       deviceStatus;
	public  boolean                            otaDataMode;
	/**
	 * The MTU agreed with the device; 23 until a request is granted.
	 */
	volatile int                               negotiatedMtu = 23;
	OMIErrorManager                            errorManager;

	// local device request processing data structures
	private Context                            context;
	/**
	 * FIFO queue. Only the head is ever marked inProgress. The program start timer, the transfer
	 * timer and the GATT callbacks all reach it, so it is only touched in synchronized methods.
	 */
	ArrayList<DeviceQuery> deviceQueries;

	public OMIDevice(Context context) {
		this.context      = context;
		this.otaDataMode    = false;
		this.deviceStatus   = new DeviceStatus();
		this.deviceQueries  = new ArrayList<>();
		this.characteristics = new HashMap<>();
		this.errorManager   = new OMIErrorManager(this.context);
	}

	// -------------------------------------------------------------------------------------------
	//
	// Device command handling
	//
	// -------------------------------------------------------------------------------------------

	//
	// query device for meta and status information
	//
	public void queryDeviceInfo() {
		queryDevice( new String[] {
				OMI.DEVINFO_FN_DEVNAME,	// GAP device name
				OMI.DEVINFO_FN_MODEL,	// model number
				OMI.DEVINFO_FN_SERIALNR,	// serial number
				OMI.DEVINFO_FN_FIRMWARE,	// firmware
				OMI.DEVINFO_FN_HARDWARE,	// hardware
				OMI.DEVINFO_FN_STATE,	// state
				OMI.PROGRAM_FN_NAME, // program name
				OMI.ERROR_FN_FLAGS	// error
		});
	}

	public void queryProgramStatus() {
		queryDevice( new String[] {
				OMI.DEVINFO_FN_STATE	// state
		});
	}

	public void switchToDfuMode() {
		writeIntegerValue( 0, 1, OMI.OTA_FN_UPDATE_CONTROL );
	}

	public void transferChunkWritten() {
		if (dataTransfer != null) {
			dataTransfer.chunkInProgress = false;
		}
	}

	public void transferData(byte[] data, int mtu, int delay, int writeType) {

		// A false return only means the request was not started. The transfer still goes ahead,
		// and chunk size comes from the mtu that the device agreed to.
		if (!btGatt.requestMtu( mtu )) {
			Log.e( Logger.TAG, "error setting requested mtu" );
		}
		// Together these sleeps block the calling thread for about one second before the timer
		// starts.
		Utility.sleep( 500 );
		failCount = 0;

		writeIntegerValue(0, 1, OMI.OTA_FN_UPDATE_CONTROL);
		Utility.sleep( 500 );

		dataTransfer = new DataTransfer(data, negotiatedMtu, delay, writeType);
		// The transfer characteristic must already be in characteristics or this throws. btGatt
		// must also be non-null, as requestMtu above shows.
		characteristics.get(OMI.OTA_FN_UPDATE_DATA).setWriteType(writeType);
		scheduleTransferTimer();
	}

	private int failCount = 0;
	private Timer transferTimer = null;
	private DataTransfer dataTransfer = null;

	private class DataTransfer {
		private byte[]  data;
		private int     progress   = 0;
		private int     offset     = 0;
		private boolean chunkInProgress = false;

		private final int chunkSize;
		private       int chunkDelay;
		private final int writeType;

		DataTransfer(byte[] data, int mtu, int delay, int writeType) {
			this.data = data;
			// For example, an mtu of 247 gives 241-byte chunks. An mtu of 6 or less makes the size
			// zero or negative, and then copyOfRange throws.
			chunkSize = mtu - 6;
			chunkDelay = delay;
			this.writeType = writeType;

			if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
				Log.i(Logger.TAG, "Default write type selected, overwriting delay to 5 msec");
				// The default write type always uses 5 ms, whatever delay the caller asked for.
				chunkDelay = 5;
			}
		}

		byte[] getNextChunk() {

			// The last chunk holds only the remainder. For example, 1000 bytes at 241 per chunk
			// gives four chunks of 241 and a final chunk of 36.
			int copySize = Math.min(data.length - offset, chunkSize);

			byte[] chunk = Arrays.copyOfRange(data, offset, offset + copySize);

			offset += copySize;
			// Rounded down, so 100 appears only when the offset reaches the length. For example,
			// 241 of 1000 bytes gives 24.
			progress = (int) Math.floor(((double)offset / (double)data.length) * 100);
			return chunk;
		}

		boolean isFinished() {
			return (offset >= data.length);
		}
	}

	private void stopTransferTimer() {
		if (transferTimer != null) {
			transferTimer.cancel();
			transferTimer = null;
		}
	}

	private void scheduleTransferTimer() {

		// Only one transfer timer runs at a time. A second request is ignored while one exists.
		if (transferTimer != null) {
			Log.e(Logger.TAG, "transfer timer already started, ignorig request");
			return;
		}

		// TimerTask runs on the Timer's own thread, first after 500 ms and then every chunkDelay
		// ms with fixed delay. dataTransfer must be set before this call, and chunkDelay must be
		// positive or Timer.schedule throws.
		transferTimer = new Timer();

		// Create and start the data transfer timer scheduled to call every "chunkDelay" ms
		transferTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				transferTimerTick();
			}
		}, 500, dataTransfer.chunkDelay);
	}

	private void transferTimerTick() {
		// here we are waiting for a chunk to be completed before the next chunk is written
		if (dataTransfer.chunkInProgress) {
			return;
		}

		// Taken before getNextChunk advances the offset, so a notification goes out only when the
		// whole percentage changes.
		int previousProgress = dataTransfer.progress;

		// we reach here once the previous chunk has been sent
		if (!writeTransferData(dataTransfer.getNextChunk() ))
		{
			// some error occured
			dataTransfer = null;
			stopTransferTimer();

			// The notification holds this device's own DeviceStatus object, so the fields set here
			// stay on deviceStatus after the notification is sent.
			DeviceStatusChangeNotification notification = new DeviceStatusChangeNotification(244, "OMIDevice", address );
			notification.deviceStatus = deviceStatus;
			notification.deviceStatus.transferErrorCode = 1;
			notification.deviceStatus.transferProgress = -1;

			DeviceDiscoverService.sharedService().sendNotification( notification );

			failCount = 0;

			return;
		} else {
			Log.i(Logger.TAG, "data transfer chunk written offset:" + dataTransfer.offset);
		}

		// if at least one percent point progress was made, notify
		if (previousProgress != dataTransfer.progress) {
			Log.i(Logger.TAG, "transfer progress = " + previousProgress);
			DeviceStatusChangeNotification notification = new DeviceStatusChangeNotification( 257, "OMIDevice", address );

			notification.deviceStatus = deviceStatus;
			notification.deviceStatus.transferProgress       = dataTransfer.progress;
			// -1 means no failed attempt has occurred so far in this transfer.
			notification.deviceStatus.transferFailedAttempts = failCount > 0 ? failCount : -1;

			DeviceDiscoverService.sharedService().sendNotification( notification );
		}

		// The end command goes out 500 ms after the last chunk is written, on the timer thread.
		if (dataTransfer.isFinished()) {
			Utility.sleep( 500 );
			writeIntegerValue( 3, 1, OMI.OTA_FN_UPDATE_CONTROL );

			// send transfer completed notification
			DeviceStatusChangeNotification notification = new DeviceStatusChangeNotification( 268, "OMIDevice", address );

			notification.deviceStatus = deviceStatus;
			notification.deviceStatus.transferProgress = -1;
			notification.deviceStatus.transferErrorCode = 0;
			DeviceDiscoverService.sharedService().sendNotification( notification );

			dataTransfer = null;
			stopTransferTimer();

			failCount = 0;
		}
	}

	private class DeviceQueryCmd {
		public CommandType commandType;
		String  functionName;
		byte[]  data;
		boolean processed;
		boolean allowNotification;

		public DeviceQueryCmd(String functionName) {
			this.functionName       = functionName;
			this.commandType        = CommandType.Read;
			this.data               = null;
			this.processed          = false;
			this.allowNotification  = false;
		}

		public DeviceQueryCmd(DeviceRawData deviceData) {
			this.functionName = deviceData.functionName;

			if (deviceData.direction.equals("WRITE")) {
				this.commandType = CommandType.Write;
			} else if(deviceData.direction.equals("READ")) {
				this.commandType = CommandType.Read;
			} else if(deviceData.direction.equals("START_NOTIFY")) {
				this.commandType = CommandType.Info;
				this.allowNotification = true;
			} else if(deviceData.direction.equals("STOP_NOTIFY")) {
				this.commandType = CommandType.Info;
				this.allowNotification = false;
			}
			this.data = deviceData.data;
			this.processed = false;
		}
	}

	private class DeviceQuery {
		ArrayList<DeviceQueryCmd> queryCommands;
		boolean                   inProgress;

		DeviceQuery() {
			this.queryCommands = new ArrayList<>();
			this.inProgress = false;
		}

		public void addCommand(DeviceQueryCmd command) {
			this.queryCommands.add(command);
		}
	}

	//
	// store the value received for the given functionId in the device status;
	// returns false if the functionId is not handled
	//
	private boolean updateValueForFunction(String functionId, byte[] data) {

		if (functionId.equals(OMI.DEVINFO_FN_DEVNAME)) {
			deviceStatus.name = readStringValue( data );
		} else if (functionId.equals(OMI.DEVINFO_FN_SERIALNR)) {
			deviceStatus.serialNr = readStringValue( data ).toUpperCase();
			Log.i( TAG, String.format("serial  %s/%s", deviceStatus.name, deviceStatus.serialNr ) );
		} else if (functionId.equals(OMI.DEVINFO_FN_MODEL)) {
			deviceStatus.model = readStringValue( data );
			Log.i( TAG, String.format("model  %s/%s", deviceStatus.name, deviceStatus.model ) );
		} else if (functionId.equals(OMI.DEVINFO_FN_FIRMWARE)) {
			deviceStatus.firmware = readStringValue( data );
			Log.i( TAG, String.format("firmware  %s/%s", deviceStatus.name, deviceStatus.firmware ) );
		} else if (functionId.equals(OMI.DEVINFO_FN_HARDWARE)) {
			deviceStatus.hardware = readStringValue( data );
			Log.i( TAG, String.format("hardware  %s/%s", deviceStatus.name, deviceStatus.hardware ) );
		} else if (functionId.equals(OMI.DEVINFO_FN_STATE)) {
			// State values set in this class are 2 when started or resumed, 3 when paused, and 1
			// when aborted or ended.
			deviceStatus.state = readIntegerValue( data, 1);
		} else if (functionId.equals(OMI.PROGRAM_FN_REMAINING_TIME)) {
			deviceStatus.remainingTime = readIntegerValue( data, 2);
			// For example, 3725 seconds logs as 01:02:05.
			Log.i( TAG, String.format("remaining time: %02d:%02d:%02d",
					deviceStatus.remainingTime / 3600,
					(deviceStatus.remainingTime % 3600) / 60,
					(deviceStatus.remainingTime % 60))
					);
		} else if (functionId.equals(OMI.PROGRAM_FN_END_SIGNAL)) {
			deviceStatus.endSignal = readIntegerValue( data, 1);

			// An end signal of 1 is handled like an abort on the app side: state 1, countdown
			// unsubscribed, and the session set to Idle.
			if (deviceStatus.endSignal == 1) {
				deviceStatus.state = 1;

				subscribeForCountdown(false);

				SharedSessionInfo.currentSession( context ).setProgramState( "Idle" );

				UserNotifications.createNotification( this.context, 1 );
			}
		} else if (functionId.equals(OMI.PROGRAM_FN_INTERVAL)) {
			deviceStatus.interval = readIntegerValue( data, 2);
		} else if (functionId.equals(OMI.PROGRAM_FN_CONTROL)) {
			deviceStatus.control = readIntegerValue( data, 1);
		} else if (functionId.equals(OMI.PROGRAM_FN_WAVEFORM)) {
			deviceStatus.waveForm = readIntegerValue( data, 1);
		} else if (functionId.equals(OMI.PROGRAM_FN_REVERSE_POLARITY)) {
			deviceStatus.reversePolarityCycleTime = readIntegerValue( data, 2);
		} else if (functionId.equals(OMI.PROGRAM_FN_NAME)) {
			deviceStatus.programName = readStringValue( data );
			Log.i( TAG, String.format("programName  %s/%s", deviceStatus.name, deviceStatus.programName ) );
		} else if (functionId.equals(OMI.PROGRAM_FN_SETTINGS_OK_SIGNAL)) {
			deviceStatus.settingsOK = readIntegerValue( data, 1);
		} else if (functionId.equals(OMI.INTENSITY_FN_OK_SIGNAL)) {
			deviceStatus.intensityOK = readIntegerValue( data, 1);
		} else if (functionId.equals(OMI.FREQUENCY_FN_OK_SIGNAL)) {
			deviceStatus.frequencyOK = readIntegerValue( data, 1);
		} else if (functionId.equals(OMI.BATTERY_FN_POWER_STATE)) {

			deviceStatus.powerState = readIntegerValue( data, 1);

			// Power state 1 stops indications on the voltage characteristic and removes flag 0x10
			// before passing the flags on. Power state 0 enables those indications and queues a
			// read of the voltage.
			if (deviceStatus.powerState == OMI.BATTERY_POWERSTATE_CHARGING) {
				// device contacted
				setNotifyForFunction(OMI.BATTERY_FN_VOLTAGE, false);

				if ((deviceStatus.errorFlags & OMI_ERROR_FLAGS.OMI_ERROR_VBAT_THRESHOLD) != 0) {
					Log.i(TAG, "clearing OMI_ERROR_VBAT_THRESHOLD flag");
					deviceStatus.errorFlags &= ~OMI_ERROR_FLAGS.OMI_ERROR_VBAT_THRESHOLD;
				}
				errorManager.setError( deviceStatus.errorFlags );
			} else if (deviceStatus.powerState == OMI.BATTERY_POWERSTATE_BATTERY) {
				// device ready for connection, enable indications
				setNotifyForFunction( OMI.BATTERY_FN_VOLTAGE, true);

				queryDevice( new String[] { OMI.BATTERY_FN_VOLTAGE } );
			}
		} else if (functionId.equals(OMI.BATTERY_FN_VOLTAGE)) {

			int batteryVoltage = readIntegerValue( data, 2);

			Log.i( TAG, String.format("battery voltage: %d", batteryVoltage ) );

			int batteryLevel;

			// Mapping: below 1 or above 500 gives -1, 1–350 gives 0, 351–400 gives 1, and 401–500
			// gives 2. For example, 375 gives 1.
			if (batteryVoltage < 1 || batteryVoltage > 500) {
				batteryLevel = -1;
			} else if (batteryVoltage <= 350) {
				batteryLevel = 0;
			} else if (batteryVoltage <= 400) {
				batteryLevel = 1;
			} else {
				batteryLevel = 2;
			}
			deviceStatus.batteryLevel = batteryLevel;

		} else if (functionId.equals(OMI.ERROR_FN_FLAGS)) {

			int omiError = readIntegerValue(data, 1);

			// Bit 0 is removed before storing, so errorFlags never holds it from this path.
			if ((omiError & OMI_ERROR_FLAGS.OMI_ERROR_BLE) != 0) {
				Log.i(TAG, "clearing OMI_ERROR_BLE flag");
				omiError &= ~OMI_ERROR_FLAGS.OMI_ERROR_BLE;
			}
			deviceStatus.errorFlags = omiError;
			errorManager.setError( deviceStatus.errorFlags );
		} else {
			Log.i( TAG, String.format("**** ERROR - NOT IMPLEMENTED HANDLING OF %s ****", OMI.UUIDStringToReadable( functionId ) ) );
			// A false return keeps the function out of the change set in updateStatus.
			return false;
		}
		return true;
	}

	private void sendNotification(DeviceConnectionManager manager, DeviceStatusChangeNotification notification) {
		manager.sendNotification(notification);
	}

	/**
	 * With an empty queue, a changed value is applied and sent on its own, with an empty change
	 * set if the function is not handled. Otherwise the value only counts toward the head query,
	 * which must already be in progress.
	 */
	public synchronized void updateStatus(DeviceConnectionManager manager, String functionId, byte[] data, boolean valueChanged, boolean isInitialValue, boolean enabled) {

		if (deviceQueries.size() == 0) {

			//
			// no active query ongoing, deliver simple status update notification
			//
			if (valueChanged) {
				DeviceStatusChangeNotification notification = new DeviceStatusChangeNotification( 452, "OMIDevice", address );
				notification.deviceStatus = deviceStatus;
				notification.changes = new HashSet<>();

				if (updateValueForFunction( functionId, data )) {
					notification.changes.add( functionId );
				}
				sendNotification( manager, notification );
			}
			return;
		}

		DeviceQuery query = deviceQueries.get( 0 );
		if (query == null || !query.inProgress) {
			return;
		}
		boolean queryCompleted = true;

		if (valueChanged) {
			for (DeviceQueryCmd command : query.queryCommands) {
				if (command.functionName.equals( functionId )) {
					command.processed = true;
				}
				// This runs after the matching command is marked, so the value that just arrived
				// counts toward completion in the same pass.
				queryCompleted &= command.processed;
			}
			// update the value with the data received, so it is part of the device status
			updateValueForFunction( functionId, data );

			// The completion notification lists every command of the query, not only the function
			// that arrived last.
			if (queryCompleted) {
				DeviceStatusChangeNotification notification = new DeviceStatusChangeNotification( 433, "OMIDevice", address );

				notification.deviceStatus = deviceStatus;
				notification.changes = new HashSet<>();

				for (DeviceQueryCmd command : query.queryCommands) {
					notification.changes.add( command.functionName );
				}
				sendNotification( manager, notification );
			}
		}
		// if no value was delivered, continue with the next query as well
		if (queryCompleted) {
			// Removing the head before calling processNextQuery is what lets the next queued query
			// start, because an in-progress head blocks it.
			deviceQueries.remove( 0 );
			processNextQuery();
		}
	}

		// -------------------------------------------------------------------------------------------
	//
	// program execution related functions
	//
	// -------------------------------------------------------------------------------------------

	public void subscribeToBatteryIndications() {
		setNotifyForFunction( OMI.BATTERY_FN_POWER_STATE, true );
	}

	public void subscribeForCountdown(boolean enable) {
		setNotifyForFunction(OMI.PROGRAM_FN_REMAINING_TIME, enable);
		setNotifyForFunction(OMI.PROGRAM_FN_END_SIGNAL, enable);
	}

	public void subscribeToErrorIndications() {
		setNotifyForFunction( OMI.ERROR_FN_FLAGS, true );
	}

	private void resetProgramStatus() {
		deviceStatus.endSignal = 0;
	}

	public void startProgram(final OMIProgram program, final boolean subscribeForCountdown) {
		Log.i(Logger.TAG, "configuring program parameters");
		deviceStatus.resetProgramStatus();

		setNotifyForFunction(OMI.INTENSITY_FN_OK_SIGNAL, true ); // INTENSITY_OK_NOTIFY
		setNotifyForFunction(OMI.FREQUENCY_FN_OK_SIGNAL, true ); // FREQUENCY_OK_NOTIFY
		setNotifyForFunction(OMI.PROGRAM_FN_SETTINGS_OK_SIGNAL, true ); // SETTINGS_OK_NOTIFY

		writeIntegerValue(program.intensityStart, 					1, OMI.INTENSITY_FN_START); // INTENSITY_START
		writeIntegerValue(program.intensityHalfTime, 				1, OMI.INTENSITY_FN_MID); // INTENSITY_HALF_TIME
		writeIntegerValue(program.intensityEnd, 					1, OMI.INTENSITY_FN_END); // INTENSITY_END

		// frequencies are transferred as integer values scaled by 100
		writeIntegerValue((int)(program.freqMin * 100), 			2, OMI.FREQUENCY_FN_START); // FREQUENCY_MIN
		// The cast truncates, so 12.5 becomes 1250 but 0.29 * 100 (28.999...) becomes 28. The
		// result is sent as 16 bits.
		writeIntegerValue((int)(program.freqMax * 100), 			2, OMI.FREQUENCY_FN_END); // FREQUENCY_MAX
		writeIntegerValue(program.freqType.getValue(), 			1, OMI.FREQUENCY_FN_TYPE); // FREQUENCY_TYPE
		writeIntegerValue(program.freqHold, 						1, OMI.FREQUENCY_FN_HOLDTIME); // FREQUENCY_HOLD

		writeIntegerValue(program.duration, 						2, OMI.PROGRAM_FN_INTERVAL); // PROGRAM_DURATION
		writeIntegerValue(program.waveForm.getValue(), 			1, OMI.PROGRAM_FN_WAVEFORM); // WAVE_FORM
		// A cycle time of zero is never sent; 1 is written instead.
		writeIntegerValue(program.reversePolarityCycleTime != 0 ? program.reversePolarityCycleTime : 1, 2, OMI.PROGRAM_FN_REVERSE_POLARITY); // REVERSE_POLARITY_CYCLE_TIME
		writeStringValue(program.programId, 					OMI.PROGRAM_FN_NAME); // PROGRAM_NAME

		// The start command is queued 2 s later, behind the parameter writes already in the queue.
		// The task cancels its own timer after the first run, so the 1000 ms period never repeats.
		Timer startTimer = new Timer();
		startTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.i(Logger.TAG, "starting program");
				writeIntegerValue(1, 1, OMI.PROGRAM_FN_CONTROL); // PROGRAM_CONTROL
				deviceStatus.state = 2;

				if (subscribeForCountdown) {
					OMIDevice.this.subscribeForCountdown(true);
				}
				startTimer.cancel();
			}
		}, 2000, 1000);
	}

	public void pauseProgram() {
		Log.i(Logger.TAG, "pausing program");
		writeIntegerValue(2, 1, OMI.PROGRAM_FN_CONTROL); // PROGRAM_CONTROL
		deviceStatus.state = 3;

	}

	public void resumeProgram(boolean subscribeForCountdown) {
		Log.i(Logger.TAG, "resuming program");
		writeIntegerValue(3, 1, OMI.PROGRAM_FN_CONTROL); // PROGRAM_CONTROL
		deviceStatus.state = 2;


		if (subscribeForCountdown) {
			subscribeForCountdown(true );
		}
	}

	public void abortProgram() {
		Log.i(Logger.TAG, "aborting program");
		writeIntegerValue(4, 1, OMI.PROGRAM_FN_CONTROL); // PROGRAM_CONTROL
		deviceStatus.state = 1;

		subscribeForCountdown( false );
	}

	// -------------------------------------------------------------------------------------------
	//
	// generic query/write requests
	//
	// -------------------------------------------------------------------------------------------

	private void queryDevice(String[] queryItemIds) {

		// Each id becomes its own single-command query, so several ids are read one after another
		// in array order, never together. Nothing is queued while btDevice is null.
		if (btDevice != null) {
			for (String queryItem : queryItemIds) {
				DeviceQuery query = new DeviceQuery();
				query.addCommand( new DeviceQueryCmd( queryItem ) );
				processQuery( query, true );
			}
			processNextQuery();
		}
	}

	private void writeDevice(DeviceRawData deviceData) {
		if (btDevice != null) {
			DeviceQuery query = new DeviceQuery();
			query.addCommand( new DeviceQueryCmd( deviceData ) );
			processQuery( query, true );
		}
		processNextQuery();
	}

	private void setDeviceNotification(DeviceRawData deviceData) {
		if (btDevice != null) {
			DeviceQuery query = new DeviceQuery();
			query.addCommand( new DeviceQueryCmd( deviceData ) );
			processQuery( query, true );
		}
		processNextQuery();
	}

	private synchronized void processQuery(DeviceQuery query, boolean deferred ) {
		deviceQueries.add( query );
		if (!deferred) {
			processNextQuery();
		}
	}

	/**
	 * Runs only the head of the queue, and only once. A head already marked inProgress returns at
	 * once, so there is at most one query outstanding, and updateStatus must remove the head
	 * before the next query starts.
	 */
	public synchronized void processNextQuery() {

		if (deviceQueries.isEmpty() || btGatt == null) {
			return;
		}

		DeviceQuery query = deviceQueries.get( 0 );
		if (query == null || query.inProgress) {
			return;
		}
		query.inProgress = true;
		boolean requested = false;

		for (DeviceQueryCmd queryCommand : query.queryCommands) {

			BluetoothGattCharacteristic characteristic = characteristics.get(queryCommand.functionName);

			// A command whose characteristic is not in characteristics is skipped without any GATT
			// call.
			if (characteristic == null) {
				continue;
			}

			if (queryCommand.commandType == CommandType.Read) {
				if (btGatt.readCharacteristic( characteristic )) {
					requested = true;
				} else {
					Log.e(TAG, "read failed for "
									+ String.format( "[%s:%s]/%s",
									deviceStatus.name,
									deviceStatus.serialNr,
									OMI.UUIDStringToReadable( queryCommand.functionName ) ) );
				}
			} else if (queryCommand.commandType == CommandType.Write ) {
				characteristic.setValue( queryCommand.data );
				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

				int maxTries = 5;
				int tries = 0;

				// Retries block this thread for 100 ms each, up to five attempts. The log counts
				// the attempts from 0.
				while(tries < maxTries && !btGatt.writeCharacteristic(characteristic)) {
					Utility.sleep(100);
					Log.e( TAG, String.format("write (%d. retry) failed for [%s:%s]/%s",
							tries,
							deviceStatus.name,
							deviceStatus.serialNr,
							OMI.UUIDStringToReadable( queryCommand.functionName ) ) );
					tries++;
				}
				if (tries >= maxTries) {
					Log.e( TAG, "write failed after 5 retries for " + String.format("[%s]/%s", btGatt.getDevice().getAddress(), OMI.UUIDStringToReadable( queryCommand.functionName )));
				} else {
					requested = true;
				}
			} else if (queryCommand.commandType == CommandType.Info) {
				// Enabling writes the indication value to the standard Client Characteristic
				// Configuration descriptor (0x2902). Disabling writes the all-zero value, which
				// turns off both notifications and indications. The characteristic must have that
				// descriptor or the setValue below throws.
				btGatt.setCharacteristicNotification( characteristic, queryCommand.allowNotification );

				BluetoothGattDescriptor descriptor =
						characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
				descriptor.setValue( queryCommand.allowNotification ?
						BluetoothGattDescriptor.ENABLE_INDICATION_VALUE :
						BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
				);
				if (!btGatt.writeDescriptor(descriptor)) {
					Log.e(TAG, "setNotify failed for " +  String.format("[%s:%s]/%s", deviceStatus.name, deviceStatus.serialNr, OMI.UUIDStringToReadable( queryCommand.functionName ) ));
				} else {
					requested = true;
				}
			}
		}

		// Nothing went out, so no answer will come to complete the query: the next one starts.
		if (!requested) {
			deviceQueries.remove( 0 );
			processNextQuery();
		}
	}



	/**
	 * dataTransfer must be non-null whenever a write succeeds or is retried, since both paths
	 * dereference it.
	 */
	public boolean writeTransferData(byte[] data) {

		if (btGatt == null) {
			return false;
		}

		String functionName = OMI.OTA_FN_UPDATE_DATA;

		BluetoothGattCharacteristic characteristic = characteristics.get(functionName);

		if (characteristic == null) {
			return false;
		}

		characteristic.setValue( data );
		// Set before the write, as its acknowledgement may arrive before the write call returns.
		dataTransfer.chunkInProgress = true;

		int maxTries = 5;
		int tries = 0;

		// Up to five attempts per chunk, sleeping max(100, 2 × chunkDelay) ms between them. A
		// delay of 5 gives 100 ms and a delay of 80 gives 160 ms. failCount adds up across all
		// chunks and is reset only at transfer start, end or failure.
		while(tries < maxTries && !btGatt.writeCharacteristic(characteristic)) {
			Log.w(Logger.TAG, "data transfer fail count: " + ++failCount);
			Utility.sleep(Math.max(100, dataTransfer.chunkDelay * 2));
			tries++;
		}
		if (tries >= maxTries) {
			Log.e( TAG, "write failed after 5 retries for " + String.format("[%s]/%s", btGatt.getDevice().getAddress(), OMI.UUIDStringToReadable( functionName )));
			return false;
		} else {
			return true;
		}
	}

	private void setNotifyForFunction(String functionName, boolean doEnable) {

		if (btGatt == null) {
			return;
		}

		DeviceRawData deviceData = new DeviceRawData();

		deviceData.direction = doEnable ? "START_NOTIFY" : "STOP_NOTIFY";
		deviceData.data      = null;
		deviceData.device    = this;
		deviceData.functionName = functionName;
		deviceData.log();
		setDeviceNotification(deviceData);
	}

	// -------------------------------------------------------------------------------------------
	//
	// handling of messages from devices
	//
	// -------------------------------------------------------------------------------------------

	//
	// cleanup local data structures after a device has been disconnected
	//
	public void disconnected() {
		// btGatt and any queued queries are kept. Clearing btDevice only stops new reads and
		// writes from being queued; a transfer in progress ends.
		stopTransferTimer();
		btDevice = null;
		connectionState = ConnectionState.Disconnected;
		deviceStatus.connected = false;
	}

	// -------------------------------------------------------------------------------------------
	//
	// command line related interface functions
	//
	// -------------------------------------------------------------------------------------------

	public void log(String prefix) {
		Log.i( TAG, prefix + " device status:" );
		Log.i( TAG, "\tdevice = " + (btDevice != null ? btDevice.toString() : "null") );
		Log.i( TAG, "\tgatt = " + (btGatt != null ? btGatt.toString() : "null" ));
		Log.i( TAG, "\tconnectionState = " + connectionStateToString() );
		Log.i( TAG, "\taddress = " + address);
	}

	public String connectionStateToString() {
		switch (this.connectionState) {
			case Connected:
				return "connected";
			case Disconnected:
				return "disconnected";
			case Connecting:
				return "connecting";
		}
		return "n/a";
	}

	// -------------------------------------------------------------------------------------------
	//
	// handling of data conversion and signaling related to program support
	//
	// -------------------------------------------------------------------------------------------

	public  enum                 CommandType {
		Read,
		Write,
		Info
	}

	/**
	 * Size 1 sign-extends the byte, so 0xFF reads as -1. Size 2 reads a signed little-endian
	 * short, so {0x10, 0x0E} gives 3600 and values above 32767 come out negative. Any other size
	 * returns 0. data must hold at least size bytes.
	 */
	private int readIntegerValue(byte[] data, int size) {

		int value = 0;

		if (size == 1) {
			value = data[0];
		} else if (size == 2) {
			ByteBuffer buffer = ByteBuffer.wrap( data );
			buffer.order( ByteOrder.LITTLE_ENDIAN);

			value = buffer.getShort();
		}
		return value;
	}

	private String readStringValue(byte data[]) {
		// Drops one trailing zero byte, so {'A', 'B', 0} gives "AB". An empty array gives "".
		return new String(data, 0, data.length > 0 && data[data.length - 1] == 0 ? data.length - 1 : data.length, StandardCharsets.UTF_8);
	}

	/**
	 * Drops the write without notice when btDevice is null or the characteristic is not known.
	 */
	private void writeRawData(String functionName, DeviceRawData deviceData) {
		BluetoothGattCharacteristic characteristic = characteristics.get(functionName);

		if (btDevice != null && characteristic != null) {
			deviceData.direction    = "WRITE";
			deviceData.device       = this;
			deviceData.functionName = functionName;
			deviceData.log();
			writeDevice( deviceData );
		}
	}

	/**
	 * Only the low 8 or 16 bits are written, little-endian. For example, 300 with size 2 gives
	 * {0x2C, 0x01}, and with size 1 gives 44. Other sizes leave data null.
	 */
	private void writeIntegerValue(int value, int size, String functionName) {

		DeviceRawData deviceData = new DeviceRawData();

		if (size == 1) {
			deviceData.data    = new byte[1];
			deviceData.data[0] = (byte) value;
		} else if (size == 2) {
			ByteBuffer buffer = ByteBuffer.allocate( 2 );

			buffer.order( ByteOrder.LITTLE_ENDIAN);
			buffer.putShort( (short) value );
			deviceData.data = buffer.array();
		}
		writeRawData(functionName, deviceData);
	}

	private void writeStringValue(String value, String functionName) {
		Log.i(TAG, "write string " + value);
		DeviceRawData deviceData = new DeviceRawData();

		deviceData.data = value.getBytes(StandardCharsets.UTF_8);
		deviceData.device       = this;
		deviceData.functionName = functionName;
		deviceData.direction    = "WRITE";
		deviceData.log( );
		writeRawData(functionName, deviceData);
	}

	public static class DeviceTransfer {

		String targetAddress;
		byte[] data;
		int    mtu;
		int    delay;
		int	   writeType;

		public DeviceTransfer(String targetAddress, byte[] data, int mtu, int delay, int writeType) {
			this.targetAddress       = targetAddress;
			this.data                = data;
			this.mtu                 = mtu;
			this.delay               = delay;
			this.writeType           = writeType;
		}

	}

	public void clearError(DeviceConnectionManager manager, int error) {
		// Clears only the given bits. For example, flags 0x12 with error 0x02 leaves 0x10.
		deviceStatus.errorFlags = ~error & deviceStatus.errorFlags;
		errorManager.clearError( error );
		// the controller keeps its flags until the remaining ones are written back
		writeIntegerValue( deviceStatus.errorFlags, 1, OMI.ERROR_FN_FLAGS );

		DeviceStatusChangeNotification notification = new DeviceStatusChangeNotification( 765, "OMIDevice", address );

		notification.deviceStatus = deviceStatus;
		notification.changes      = new HashSet<>();
		notification.changes.add( OMI.ERROR_FN_FLAGS );

		sendNotification( manager, notification );
	}
}
