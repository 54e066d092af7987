/*
 * Shows the connection, firmware, error and battery state of one Bluetooth device, picked by its
 * MAC address, and drives a firmware upload to it. Views are bound in onCreateView. Between
 * onResume and onStop, a handler registered with the shared DeviceDiscoverService receives
 * status-change notices. Each notice makes updateUI re-read all device statuses and then either
 * refresh this device's views through updateDeviceStatus or clear them. The fields transferState
 * and otaDataMode link an update click to the later status update that actually starts the upload
 * in startFirmwareUpdate. Battery icons that show charging are stepped by a BatteryAnimator.
 */
package com.prisadex.beyond.fragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.prisadex.beyond.R;
import com.prisadex.beyond.blemanager.DeviceDiscoverService;
import com.prisadex.beyond.blemanager.DeviceStatus;
import com.prisadex.beyond.blemanager.OMI;
import com.prisadex.beyond.blemanager.DeviceStatusChangeNotification;
import com.prisadex.beyond.model.FirmwareMetaData;
import com.prisadex.beyond.util.JSONUtils;
import com.prisadex.beyond.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Address of the shown device; compared with each status's address and sent with each service
     * request.
     */
    private final String macAddress;
    private View contentView = null;
    private Context context = null;

    private ImageView firstDeviceView = null;
    private Button fwUpdateButton = null;
    private TextView firstName = null;
    private ImageView firstBattery = null;
    private Spinner firmwares = null;

    private ProgressBar progressBar = null;
    private TextView transferErrorStatus = null;
    private TextView transferFailedAttempts = null;
    private Button fwActionButton = null;
    private Switch writeSwitch = null;
    private TextView mtuValue = null;
    private TextView delayValue = null;
    private SeekBar mtuSeekBar = null;
    private SeekBar delaySeekBar = null;

    /**
     * Goes from "idle" to "initialized" on an update click, then to "transferring" once data is
     * sent. It returns to "idle" when the device reports a result or Finish is pressed. It is
     * compared as a string everywhere, so the spellings must match.
     */
    private String transferState = "idle";
    /**
     * Name of a raw resource, taken from FirmwareMetaData.path; it stays empty until a spinner
     * item is matched.
     */
    private String transferPath = "";
    /**
     * Copied from each connected status and reset to false on disconnect. It decides whether a
     * click uploads at once or first asks the device to switch to DFU mode.
     */
    private boolean otaDataMode = false;
    /**
     * Sorted list read once from the bundled JSON; the spinner items are rebuilt from it on each
     * status update.
     */
    private ArrayList<FirmwareMetaData> firmwareVersions = null;
    private ArrayAdapter<String> firmwaresAdapter = null;
    private BatteryAnimator animator = null;

    /**
     * Used when the system recreates the screen; an empty address means no device.
     */
    public DeviceFragment() {
        this("");
    }

    DeviceFragment(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        contentView = inflater.inflate(R.layout.fragment_device, container, false);
        // context must be set before loadFirmwareMetadata runs below, because resource loading
        // reads it.
        context = contentView.getContext();
        fwUpdateButton = contentView.findViewById(R.id.fwUpdateButton);
        fwUpdateButton.setOnClickListener(this);
        firstDeviceView = contentView.findViewById(R.id.deviceStatusImage);
        firstDeviceView.setOnClickListener(this);
        firstName = contentView.findViewById(R.id.deviceName);
        firstBattery = contentView.findViewById(R.id.deviceBattery);
        firmwares = contentView.findViewById(R.id.versionsSpinner);
        firmwareVersions = loadFirmwareMetadata();
        firmwaresAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item);
        for (FirmwareMetaData data: firmwareVersions) {
            firmwaresAdapter.add(data.toString());
        }
        firmwares.setAdapter(firmwaresAdapter);
        progressBar = contentView.findViewById(R.id.transferProgressBar);
        // The transfer views start hidden; only updateDeviceStatus shows them.
        progressBar.setVisibility(View.INVISIBLE);
        fwActionButton = contentView.findViewById(R.id.fwActionButton);
        fwActionButton.setVisibility(View.INVISIBLE);
        fwActionButton.setOnClickListener(this);
        transferErrorStatus = contentView.findViewById(R.id.transferErrorStatus);
        transferErrorStatus.setVisibility(View.INVISIBLE);
        transferFailedAttempts = contentView.findViewById(R.id.transferFailedAttempts);
        transferFailedAttempts.setVisibility(View.INVISIBLE);
        mtuValue = contentView.findViewById(R.id.mtuValue);
        delayValue = contentView.findViewById(R.id.delayValue);
        mtuSeekBar = contentView.findViewById(R.id.mtuSeekBar);
        delaySeekBar = contentView.findViewById(R.id.delaySeekBar);
        mtuSeekBar.setOnSeekBarChangeListener(this);
        delaySeekBar.setOnSeekBarChangeListener(this);
        writeSwitch = contentView.findViewById(R.id.writeSwitch);
        animator = new BatteryAnimator(getActivity());
        updateLabels();
        return contentView;
    }

    private void updateLabels() {
        // With an empty changed address, the views are cleared only when this fragment itself has
        // an empty address. Otherwise a missing status leaves them as inflated.
        updateUI("");
    }

    @Override
    public void onResume() {
        super.onResume();
        animator.start();
        Log.i("omiBluetoothConnection","addHandleConnectionHandler DeviceFragment");
        // Notices reach this fragment only between here and onStop. The updateUI call right after
        // catches changes missed while stopped, and it re-adds a charging battery to the animator
        // that start() just emptied.
        DeviceDiscoverService.sharedService(getActivity()).addHandleConnectionHandler(mBleHandler);
        updateUI(macAddress);
    }

    @Override
    public void onStop() {
        Log.i("omiBluetoothConnection","removeHandleConnectionHandler DeviceFragment");
        DeviceDiscoverService.sharedService(getActivity()).removeHandleConnectionHandler(mBleHandler);
        animator.stop();
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        if (view == fwUpdateButton) {
            // Marks the request. The upload itself starts in startFirmwareUpdate, either below or
            // from a later status update.
            transferState = "initialized";
            String current = firmwares.getSelectedItem().toString();
            // Matches the spinner text back to its metadata by toString(). With duplicate texts
            // the last match wins, and with no match transferPath keeps its previous value.
            for (FirmwareMetaData data: firmwareVersions) {
                if (data.toString().equals(current))
                    transferPath = data.path;
            }
            if (otaDataMode) {
                startFirmwareUpdate();
            } else {
                Log.i(Logger.TAG, "initiating DFU mode for address " + macAddress);
                // No data is sent here. The upload waits for a status update that reports
                // otaDataMode while transferState is still "initialized".
                DeviceDiscoverService.sharedService().switchToDfuMode(macAddress);
            }
        } else if (view == fwActionButton) {
            // Finish returns to idle, so the next status update shows the update controls again
            // and does not restart an upload.
            transferState = "idle";
            DeviceDiscoverService.sharedService().disconnectDevice(macAddress, true);
        }
    }

    /**
     * Refreshes all views from a status of this device. A null status is ignored and a
     * disconnected one clears the views. A connected one rebuilds the firmware list, name text,
     * battery icon and transfer labels, and then lets startFirmwareUpdate check its conditions.
     */
    private void updateDeviceStatus(ImageView deviceView, TextView name, ImageView battery, DeviceStatus status) {
        if (status == null)
            return;
        if (!status.connected) {
            clearStatus(deviceView, name, battery);
        } else {
            firmwaresAdapter.clear();
            boolean allowUpdate = false;
            // Firmware text must look like "v<major>.<minor>...". "v1.2.3" splits to ["1","2","3"]
            // and fills the list. "v1" has no tokens[1] and "vx.2" fails to parse, so in both
            // cases the list stays empty. Text without a leading "v" also leaves it empty. With no
            // reported firmware, the full list is offered.
            if (status.firmware != null) {
                String fw = status.firmware;
                if (fw.startsWith("v")) {
                    String version = fw.substring(1);
                    String[] tokens = version.split("\\.");
                    try {
                        // validates that major and minor version are numeric
                        Integer.parseInt(tokens[0]);
                        Integer.parseInt(tokens[1]);
                        // allowUpdate turns true only if at least one version exists, so an empty
                        // metadata list hides the update controls.
                        for (FirmwareMetaData data : firmwareVersions) {
                            firmwaresAdapter.add(data.toString());
                            allowUpdate = true;
                        }
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        Log.e(Logger.TAG, e.toString());
                    }
                }
            } else {
                for (FirmwareMetaData data: firmwareVersions) {
                    firmwaresAdapter.add(data.toString());
                    allowUpdate = true;
                }
            }
            // The update controls stay hidden during a transfer, so no second upload can be
            // requested from them.
            fwUpdateButton.setVisibility((allowUpdate && !transferState.equals("transferring")) ? View.VISIBLE : View.INVISIBLE);
            firmwares.setVisibility((allowUpdate && !transferState.equals("transferring")) ? View.VISIBLE : View.INVISIBLE);
            View fwSelection = contentView.findViewById(R.id.firmwareSelection);
            fwSelection.setVisibility((allowUpdate && !transferState.equals("transferring")) ? View.VISIBLE : View.INVISIBLE);
            deviceView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ico_connected_device));
            // Any non-zero error flag dims the icon, adds a warning mark and turns the name red.
            deviceView.setAlpha(status.errorFlags == 0 ? 1.0f : 0.7f);
            String text = String.format("%s %s %s\ns/n. %s",
                    status.name != null ? status.name : "",
                    status.errorFlags != 0 ? "❗" : "",
                    status.firmware != null ? status.firmware : "",
                    status.serialNr != null ? status.serialNr : "");
            // The format always holds one newline, so lines has two entries. The span bolds the
            // second line: for title "Dev  v1.2" (9 chars) and subtitle "s/n. 42" (7 chars), it
            // covers 10 to 17.
            String[] lines = text.split("\n");
            String title = lines[0];
            String subtitle = lines[1];
            int title_length = title.length();
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            builder.setSpan(new StyleSpan(Typeface.BOLD), title_length + 1, title_length + subtitle.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            name.setText(builder);
            name.setVisibility(View.VISIBLE);
            name.setTextColor(status.errorFlags == 0 ? Color.WHITE : Color.rgb(221, 0,0));
            // The charging image shows until the animator's first tick replaces it with the
            // cycling images. Every other state takes the view out of the animator, so the timer
            // no longer overwrites the fixed image.
            if (status.powerState == OMI.BATTERY_POWERSTATE_CHARGING) {
                battery.setVisibility(View.VISIBLE);
                battery.setBackgroundResource(R.drawable.ico_battery_charging);
                animator.add(battery);
            }
            else if (status.powerState == OMI.BATTERY_POWERSTATE_BATTERY) {
                battery.setVisibility(View.VISIBLE);
                animator.remove(battery);
                // A battery level outside 0 to 2 leaves the previous image in place.
                switch(status.batteryLevel)
                {
                    case 0:
                        battery.setBackgroundResource(R.drawable.ico_battery_empty);
                        break;

                    case 1:
                        battery.setBackgroundResource(R.drawable.ico_battery_half);
                        break;

                    case 2:
                        battery.setBackgroundResource(R.drawable.ico_battery_full);
                        break;
                }
            }
            else if (status.powerState == OMI.BATTERY_POWERSTATE_FULL_BATTERY) {
                animator.remove(battery);
                battery.setBackgroundResource(R.drawable.ico_battery_charging);
                battery.setVisibility(View.VISIBLE);
            }
            else{
                animator.remove(battery);
                battery.setVisibility(View.INVISIBLE);
            }
            boolean showTransferLabels = false;
            boolean showActionButton = false;
            boolean showProgressLabels = true;
            otaDataMode = status.otaDataMode;
            // A device in OTA mode with no request pending shows a prompt; a result code below
            // overrides its text.
            if (otaDataMode && transferState.equals("idle")) {
                transferErrorStatus.setText("Firmware Updated Needed!");
                showTransferLabels = true;
            }
            // Code 0 reports success and 1 failure. Both return to idle and show Finish; any other
            // code leaves the state and labels as computed above.
            if (status.transferErrorCode == 0) {
                transferErrorStatus.setText("Firmware Updated Succeeded!");
                showTransferLabels = true;
                showActionButton = true;
                showProgressLabels = true;
                fwActionButton.setText("Finish");
                transferState = "idle";
            } else if (status.transferErrorCode == 1) {
                transferErrorStatus.setText("Firmware Update Failed!");
                showTransferLabels = true;
                showActionButton = true;
                showProgressLabels = false;
                fwActionButton.setText("Finish");
                transferState = "idle";
            }
            // A negative count means not reported and keeps the previous text.
            if (status.transferFailedAttempts >= 0) {
                transferFailedAttempts.setText(String.format("Failed write attempts: %d", status.transferFailedAttempts));
            }
            transferErrorStatus.setVisibility(showTransferLabels ? View.VISIBLE : View.INVISIBLE);
            fwActionButton.setVisibility(showActionButton ? View.VISIBLE : View.INVISIBLE);
            // Runs on every connected status, after otaDataMode has been refreshed. Its own guard
            // makes it act once per click, because it moves the state to "transferring".
            startFirmwareUpdate();
            if (showProgressLabels) {
                // A negative progress hides the bar and the failed-attempts label, even after a
                // reported success.
                if (status.transferProgress >= 0) {
                    progressBar.setProgress(status.transferProgress);
                } else {
                    showProgressLabels = false;
                }
            }
            progressBar.setVisibility(showProgressLabels ? View.VISIBLE : View.INVISIBLE);
            transferFailedAttempts.setVisibility(showProgressLabels ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Hides every device and transfer view and drops OTA mode; transferState is left unchanged.
     */
    private void clearStatus(ImageView deviceView, TextView name, ImageView battery) {
        deviceView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ico_disconnected_device));
        name.setVisibility(View.INVISIBLE);
        battery.setVisibility(View.INVISIBLE);
        fwUpdateButton.setVisibility(View.INVISIBLE);
        firmwares.setVisibility(View.INVISIBLE);
        View fwSelection = contentView.findViewById(R.id.firmwareSelection);
        fwSelection.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        fwActionButton.setVisibility(View.INVISIBLE);
        transferErrorStatus.setVisibility(View.INVISIBLE);
        transferFailedAttempts.setVisibility(View.INVISIBLE);
        otaDataMode = false;
    }

    /**
     * Only the status whose address equals this fragment's is used. When none exists, the views
     * are cleared only if this fragment has no address or the notice concerns this device, so news
     * about other devices leaves the display alone.
     */
    private void updateUI(String changed_address)
    {
        ArrayList<DeviceStatus> devices = DeviceDiscoverService.sharedService().getStatusForDevices();
        for (DeviceStatus status: devices) {
            if (status.getMacAddress().equals(macAddress)) {
                updateDeviceStatus(firstDeviceView, firstName, firstBattery, status);
                return;
            }
        }
        if (macAddress.equals("") || changed_address.equals(macAddress))
            clearStatus(firstDeviceView, firstName, firstBattery);
    }

    /**
     * Built with the Looper of the thread that constructs the fragment. The cast needs every
     * message to carry a DeviceStatusChangeNotification in obj.
     */
    private final Handler mBleHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            DeviceStatusChangeNotification notification = (DeviceStatusChangeNotification) msg.obj;
            updateUI(notification.macAddress);
        }
    };

    /**
     * Expects an object with a "versions" array. Null input gives an empty list, and a JSON error
     * keeps the entries parsed before it.
     */
    private ArrayList<FirmwareMetaData> loadFirmwareMetadataFromJSON(String json) {
        ArrayList<FirmwareMetaData> firmware_array = new ArrayList<>();
        if (json != null) {
            try {
                JSONArray jsonArray;
                JSONObject dictionary = new JSONObject(json);
                jsonArray = dictionary.getJSONArray("versions");
                for (int i = 0; i < jsonArray.length(); i++) {
                    firmware_array.add(FirmwareMetaData.fromJSONObject(jsonArray.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return firmware_array;
    }

    private ArrayList<FirmwareMetaData> loadFirmwareMetadata() {
        ArrayList<FirmwareMetaData> firmware_array = loadFirmwareMetadataFromJSON(JSONUtils.loadJSONFromResource(context, "firmware"));
        // Orders by FirmwareMetaData's own comparison, which is also the spinner order.
        Collections.sort(firmware_array);
        return firmware_array;
    }

    private void startFirmwareUpdate() {
        // Needs all three: a click set "initialized", the device is in OTA data mode, and a
        // firmware path was matched. The seek bar positions are sent as they are, e.g. a delay bar
        // at 20 gives a 20 ms delay.
        if (transferState.equals("initialized") && otaDataMode && !transferPath.isEmpty()) {
            int mtu = mtuSeekBar.getProgress();
            int delay = delaySeekBar.getProgress();
            Log.i(Logger.TAG, String.format("starting firmware update for address %s/%s, mtu = %d, delay = %d ms ", macAddress, transferPath, mtu, delay));
            byte[] firmware = loadFirmware(transferPath);
            // Set before the call, so later status updates do not start the upload again.
            transferState = "transferring";
            // The switch off writes without response, and on with response.
            int transferMode = writeSwitch.isChecked() ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            DeviceDiscoverService.sharedService().transferData(macAddress, firmware, mtu, delay, transferMode);
        }
    }

    private byte[] loadFirmware(String path) {
        // Looks the path up as a raw resource name and copies the whole file in chunks of 1024
        // bytes. Any failure is logged and yields null.
        int resourceId = context.getResources().getIdentifier(path, "raw", context.getPackageName());
        try (InputStream inputStream = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int len;
            while ((len = inputStream.read(buffer, 0, bufferSize)) != -1)
                byteBuffer.write(buffer, 0, len);
            byteBuffer.flush();
            byte[] bytes = byteBuffer.toByteArray();
            Log.i(Logger.TAG, String.format("firmware loaded successfully: %s, %d bytes", path, bytes.length));
            return bytes;
        } catch (Exception e) {
            Log.e("OMIBeyond",e.getMessage());
            return null;
        }
    }

    @Override
    public void onProgressChanged(SeekBar sb, int progress, boolean b) {
        // Places the label's right edge at the thumb's share of the bar width. For a width of 600,
        // a max of 100 and progress 25, text_width is 150, so the label ends 150 px right of the
        // bar's x.
        int text_width = sb.getWidth() * progress / sb.getMax();
        TextView label = sb == mtuSeekBar ? mtuValue : delayValue;
        label.setText("" + (progress));
        label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        label.setX(sb.getX()+text_width - label.getMeasuredWidth());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
