/*
 * Shows up to three connected handles, each with a status icon, a name, firmware and serial line,
 * error highlighting and a battery indicator, next to a version label and a support link.
 * onCreateView builds the three DeviceView slots, and updateUI fills slot i from entry i of the
 * DeviceDiscoverService status list, clearing any slot that has no entry. mBleHandler is
 * registered in onResume and removed in onStop; between those two calls any message redraws all
 * slots. The BatteryAnimator is started and stopped in the same pair, while updateDeviceStatus
 * adds or removes charging battery images. Tapping the version label zips and shares the logs;
 * tapping the first handle's image or name opens its device screen or its error details.
 */
package com.prisadex.beyond.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.prisadex.beyond.HomeActivity;
import com.prisadex.beyond.R;
import com.prisadex.beyond.blemanager.DeviceDiscoverService;
import com.prisadex.beyond.blemanager.DeviceStatus;
import com.prisadex.beyond.blemanager.OMI;
import com.prisadex.beyond.blemanager.OMIErrorManager;
import com.prisadex.beyond.blemanager.OMI_ERROR_FLAGS;
import com.prisadex.beyond.model.SharedSessionInfo;
import com.prisadex.beyond.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResetHandlesFragment extends Fragment implements View.OnClickListener {
    private View contentView = null; // Root view
    /**
     * Taken from the inflated root view; sendUsageData needs it to build the FileProvider URI.
     */
    private Context context = null;
    private TextView versionLabel = null;
    private Button contactSupportButton = null;
    private TextView omiUrlLink = null;

    // OMI Device View - OO representation of a OMI handle
    private class DeviceView {
        public ImageView view = null;
        public ImageView battery = null;
        public TextView name = null;
        /**
         * Holds null until the first redraw, then the connected handle's address, or "" after
         * clearStatus. onClick reads it to open the device screen and to clear an error.
         */
        public String macAddress = null;

        /**
         * Looks up the three views by id in the inflated layout. Only the name label gets the
         * click handler here, so a tap on any handle's name reaches onClick; the first image's
         * listener is attached in onCreateView.
         */
        DeviceView(View contentView,
                   View.OnClickListener clickHandler,
                   int deviceImageId,
                   int batteryImageId,
                   int nameLabelId) {
            view = contentView.findViewById(deviceImageId);
            battery = contentView.findViewById(batteryImageId);
            name = contentView.findViewById(nameLabelId);
            // Attach click handler to handle reset handle name event
            name.setOnClickListener(clickHandler);
        }

        /**
         * Changes only the device image; the name and battery views are shown or hidden by
         * updateDeviceStatus and clearStatus.
         */
        public void setVisibility(int visibility) {
            view.setVisibility(visibility);
        }
    }

    // Device views
    private DeviceView firstDevice = null;
    private DeviceView secondDevice = null;
    private DeviceView thirdDevice = null;

    /**
     * Receives battery images while their handle is charging and gives them up in every other
     * power state; it runs only between onResume and onStop.
     */
    private BatteryAnimator animator = null;

    /**
     * The message content is ignored: every notification, whatever changed, triggers a full redraw
     * from the current status list.
     */
    private Handler mBleHandler = new Handler()
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            updateUI();
        }
    };

    // Creates the view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_resethandles, container, false);
        this.context = contentView.getContext();

        // OMI Url link
        omiUrlLink = contentView.findViewById(R.id.omiURLTextView);
        // Without a movement method, links in the text view's content would not respond to taps.
        omiUrlLink.setMovementMethod(LinkMovementMethod.getInstance());

        // Contact support button link
        contactSupportButton = contentView.findViewById(R.id.contactSupportButton);
        contactSupportButton.setOnClickListener(this);

        // Device views
        firstDevice = new DeviceView(contentView, this,
                R.id.firstDeviceStatusImage,
                R.id.firstDeviceBattery,
                R.id.firstDeviceName);
        secondDevice = new DeviceView(contentView, this,
                R.id.secondDeviceStatusImage,
                R.id.secondDeviceBattery,
                R.id.secondDeviceName);
        thirdDevice = new DeviceView(contentView, this,
                R.id.thirdDeviceStatusImage,
                R.id.thirdDeviceBattery,
                R.id.thirdDeviceName);

        // The first handle's image opens its firmware screen.
        firstDevice.view.setOnClickListener(this);

        // These two images show once a second or third handle is connected.
        secondDevice.setVisibility(View.GONE);
        // GONE takes no layout space. updateDeviceStatus makes an image VISIBLE once its handle
        // connects; clearStatus only swaps the drawable, so from then on the image stays visible
        // with the disconnected icon.
        thirdDevice.setVisibility(View.GONE);

        versionLabel = contentView.findViewById(R.id.versionLabel);
        versionLabel.setOnClickListener(this);

        animator = new BatteryAnimator(this.getActivity());

        // Draws the initial slot state before onResume registers the handler, so the screen is not
        // blank until the first notification.
        updateLabels();

        return contentView;
    }


    private void updateLabels() {
        String versionString = SharedSessionInfo.getAppVersionNumber(this.getActivity());
        versionLabel.setText(versionString);

        updateUI();
    }

    @Override
    public void onResume ()
    {
        super.onResume();
        // The animator starts before the handler is registered, so a redraw that adds a charging
        // image finds it running.
        animator.start();
        Log.i("omiBluetoothConnection","addHandleConnectionHandler ResetHandleFragment");
        DeviceDiscoverService.sharedService(this.getActivity()).addHandleConnectionHandler(mBleHandler);
        // Redraws once after registering, to pick up changes that arrived while no handler was
        // attached.
        updateUI();
    }

    @Override
    public void onStop() {
        Log.i("omiBluetoothConnection","removeHandleConnectionHandler ResetHandleFragment");
        // Removal happens in onStop, not onPause, so redraws continue while the fragment is paused
        // but still visible.
        DeviceDiscoverService.sharedService(this.getActivity()).removeHandleConnectionHandler(mBleHandler);
        animator.stop();
        super.onStop();
    }


    @Override
    public void onClick(View v) {
        // Compares view references rather than ids, so only the stored views are matched.
        if ( v == contactSupportButton ) {
            // Send email data to the support account.
            contactSupport();
        }
        else if ( v == versionLabel ) {
            sendUsageData();
        }
        else if ( v == firstDevice.view ) {
            ((HomeActivity) getActivity()).pushFragment(new DeviceFragment(firstDevice.macAddress));
        }
        else if ( v == firstDevice.name ) {

            // get the handle information
            ArrayList<DeviceStatus>  deviceStatusList = DeviceDiscoverService.sharedService(getContext()).getStatusForDevices();
            // Error details are shown only for entry 0 of the list, the handle drawn in the first
            // slot.
            if ( deviceStatusList.size() > 0 ) {
                DeviceStatus device = deviceStatusList.get(0);
                if ( device.errorFlags != 0 ) {
                    // Computed before the dialog is built so that the OK lambda can use it after
                    // the dialog closes.
                    int highestPriorityError = OMIErrorManager.getHighestPriorityFlag(device.errorFlags);
                    // %02X prints the whole flags value in upper-case hex, padded to two digits,
                    // so flags 10 appear as "0A".
                    String errorMessage =
                            String.format("%s\nError code: %02X",
                                    OMIErrorManager.getErrorMessage(device.errorFlags), device.errorFlags );
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                    builder.setTitle("Error!");
                    builder.setMessage(errorMessage);

                    builder.setPositiveButton("OK", (dialog, which) -> {
                        // A clear request is sent only when the highest-priority flag is a missing
                        // mattress or an inductor driver error. It targets the MAC address from the
                        // last redraw, which is "" if the slot was cleared.
                        if ((highestPriorityError & OMI_ERROR_FLAGS.OMI_ERROR_MATTRESS_MISSING) != 0 || (highestPriorityError & OMI_ERROR_FLAGS.OMI_ERROR_INDUCTOR_DRIVER) != 0) {
                            // request to clear the error in the background before affecting the error in the UI
                            DeviceDiscoverService.sharedService(getContext()).clearErrorFor(firstDevice.macAddress, highestPriorityError);
                        }
                    });

                    builder.show();
                }
            }
        }
    }

    private void sendUsageData() {
        // Logging is sent to the console while the files are zipped, then returned to file.
        Logger.sharedInstance().redirectLogToConsole();
        String zipPath = Logger.sharedInstance().zipLogFiles();
        Logger.sharedInstance().redirectLogToFile();

        // A null path means there is no archive; the method then does nothing and shows no
        // message.
        if (zipPath != null) {
            File filelocation = new File(zipPath);
            // The authority string must match a FileProvider declared by the app; the result is a
            // content URI that other apps can read once they are granted access.
            Uri path = FileProvider.getUriForFile(context,"com.prisadex.beyond.provider",filelocation);
            Intent fileIntent = new Intent(Intent.ACTION_SEND);
            fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // This MIME type narrows the chooser to apps that register for it.
            fileIntent.setType("vnd.android.cursor.dir/email");
            String to[] = {"usage@mail.example"};
            fileIntent.putExtra(Intent.EXTRA_EMAIL, to);
            fileIntent.putExtra(Intent.EXTRA_STREAM, path);
            fileIntent.putExtra(Intent.EXTRA_SUBJECT, "Usage data");
            fileIntent.putExtra(Intent.EXTRA_TEXT, "Usage data");
            Intent chooserIntent = Intent.createChooser(fileIntent, "Select Your Email Client to Send Usage Data");
            // Grant read access to the log archive to every app that can handle the chooser
            List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(chooserIntent,   PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getContext().grantUriPermission(packageName, path, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // The chooser runs only after every resolved package has been granted read access to
            // the archive URI.
            startActivity(chooserIntent);
        }
    }

    /**
     * Opens an email chooser with a fixed recipient, subject and body, and no attachment.
     */
    private void contactSupport() {
        Intent fileIntent = new Intent(Intent.ACTION_SEND);
        fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fileIntent.setType("vnd.android.cursor.dir/email");
        String to[] = {"support@mail.example"};
        fileIntent.putExtra(Intent.EXTRA_EMAIL, to);
        fileIntent.putExtra(Intent.EXTRA_SUBJECT, "OMI Beyond Support Request");
        fileIntent.putExtra(Intent.EXTRA_TEXT, "Please type your message here.");
        Intent chooserIntent = Intent.createChooser(fileIntent, "Select Your Email Client to Contact Support");
        startActivity(chooserIntent);
    }

    /**
     * A null status returns without touching the slot, so it keeps whatever the last redraw drew.
     */
    private void updateDeviceStatus(DeviceView deviceView, DeviceStatus status) {
        if (status == null) return;

        if (!status.connected) {
            clearStatus(deviceView);
        } else {
            deviceView.setVisibility(View.VISIBLE);
            deviceView.view.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ico_connected_device));
            // A handle with any error flag is dimmed to 70% opacity.
            float alpha = status.errorFlags == 0 ? 1.0f : 0.7f;
            deviceView.view.setAlpha(alpha);
            // Always yields two lines. For name "A", no errors, firmware "1.2" and serial "9", the
            // text is "A  1.2\ns/n. 9", with a double space because the error mark is empty.
            String name = String.format("%s %s %s\ns/n. %s",
                    (status.name != null ? status.name : ""),
                    (status.errorFlags != 0 ? "\u2757" : ""),
                    (status.firmware != null ? status.firmware : ""),
                    (status.serialNr != null ? status.serialNr : "")
            );

            // Second line (serial number) is shown in bold
            String[] splitStrings = name.split("\n");
            String title = splitStrings[0];
            String param = splitStrings[1];
            // The +1 skips the newline. In the example above, the title "A  1.2" has length 6, so
            // start is 7 and stop is 13, the end of the string; the bold span therefore covers
            // "s/n. " as well as the serial.
            int start = title.length() + 1;
            int stop = start + param.length();
            SpannableStringBuilder spannableString = new SpannableStringBuilder(name);
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            spannableString.setSpan((boldSpan), start, stop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            deviceView.name.setText(spannableString);
            deviceView.name.setVisibility(View.VISIBLE);
            deviceView.name.setTextColor((status.errorFlags != 0 ? Color.rgb(221, 0, 0) : Color.WHITE));

            // Charging shows the animated charging icon. Battery power picks an icon from the
            // level. Full battery shows the charging icon without animation. Any other state hides
            // the indicator.
            if (status.powerState == OMI.BATTERY_POWERSTATE_CHARGING) {
                deviceView.battery.setVisibility(View.VISIBLE);
                deviceView.battery.setBackgroundResource(R.drawable.ico_battery_charging);
                animator.add(deviceView.battery);
            } else if (status.powerState == OMI.BATTERY_POWERSTATE_BATTERY) {
                deviceView.battery.setVisibility(View.VISIBLE);
                animator.remove(deviceView.battery);
                // Levels other than 0, 1 or 2 set no background and leave the previously drawn
                // icon.
                switch (status.batteryLevel) {
                    case 0:
                        deviceView.battery.setBackgroundResource(R.drawable.ico_battery_empty);
                        break;
                    case 1:
                        deviceView.battery.setBackgroundResource(R.drawable.ico_battery_half);
                        break;
                    case 2:
                        deviceView.battery.setBackgroundResource(R.drawable.ico_battery_full);
                        break;
                }
            } else if (status.powerState == OMI.BATTERY_POWERSTATE_FULL_BATTERY){
                animator.remove(deviceView.battery);
                deviceView.battery.setBackgroundResource(R.drawable.ico_battery_charging);
                deviceView.battery.setVisibility(View.VISIBLE);
            } else {
                animator.remove(deviceView.battery);
                deviceView.battery.setVisibility(View.INVISIBLE);
            }

            // Set MAC address of the handle
            deviceView.macAddress = status.getMacAddress();
        }
    }

    /**
     * Swaps the image to the disconnected icon but leaves its visibility unchanged, and blanks
     * macAddress so later taps pass "".
     */
    private void clearStatus(DeviceView deviceView) {
        deviceView.view.setImageDrawable(ContextCompat.getDrawable(this.getActivity(), R.drawable.ico_disconnected_device));
        deviceView.name.setVisibility(View.INVISIBLE);
        deviceView.battery.setVisibility(View.INVISIBLE);
        deviceView.macAddress = "";
    }

    /**
     * Slots follow list order, so if a handle disappears, the others move up a slot. Entries
     * beyond the third are never drawn, and each slot without an entry is cleared.
     */
    private void updateUI() {
        ArrayList<DeviceStatus> deviceStatusList = DeviceDiscoverService.sharedService().getStatusForDevices();
        if ( deviceStatusList.size() > 0 ) {
            updateDeviceStatus(firstDevice, deviceStatusList.get(0));
            if ( deviceStatusList.size() > 1 ) {
                updateDeviceStatus(secondDevice, deviceStatusList.get(1));
                if ( deviceStatusList.size() > 2 ) {
                    updateDeviceStatus(thirdDevice, deviceStatusList.get(2));
                } else {
                    clearStatus(thirdDevice);
                }
            } else {
                clearStatus(secondDevice);
                clearStatus(thirdDevice);
            }
        } else
        {
            clearStatus(firstDevice);
            clearStatus(secondDevice);
            clearStatus(thirdDevice);
        }
    }
}
