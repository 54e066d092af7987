package com.prisadex.beyond.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.prisadex.beyond.HomeActivity;
import com.prisadex.beyond.R;
import com.prisadex.beyond.blemanager.DeviceDiscoverService;
import com.prisadex.beyond.blemanager.DeviceStatus;
import com.prisadex.beyond.blemanager.DeviceStatusChangeNotification;
import com.prisadex.beyond.blemanager.OMI;
import com.prisadex.beyond.model.OMIProgram;
import com.prisadex.beyond.model.SharedSessionInfo;
import com.prisadex.beyond.util.Logger;

import java.util.ArrayList;
import java.util.Set;

/**
 * Shows the program selected in the shared session and drives start, pause, resume and reset
 * through the device service. programStatus is this screen's own view of the run; only the first
 * entry of the device status list is ever read.
 */
public class ProgramRunner extends  Fragment implements View.OnClickListener {
    private View contentView = null;  // Contains all UI elements
    private ConstraintLayout layout = null;

    TextView programName = null;
    Button startButton = null;  // To start the selected program
    Button editButton = null;
    TextView frequencyInfo = null;
    TextView remainingTime = null;
    TextView remainingTimeLabel = null;
    Button pauseButton = null;
    Button resumeButton = null;
    Button resetButton = null;
    Button deleteButton = null;
    ProgressBar busyIndicator = null;

    OMIProgram omiProgram = null;
    boolean isCustomProgram = false;

    /**
     * Registered in onResume and removed in onPause, so device notifications only reach this
     * screen while it is resumed. msg.obj must be a DeviceStatusChangeNotification, or the cast
     * throws.
     */
    private Handler mHandlerConnectionHandler = new Handler()
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            DeviceStatusChangeNotification deviceStatus = (DeviceStatusChangeNotification)msg.obj;
            updateDeviceStatus(deviceStatus);
        }
    };


    OMIProgram.PROGRAM_STATUS programStatus = OMIProgram.PROGRAM_STATUS.Idle;


    private void resetProgram()
    {
        programStatus = OMIProgram.PROGRAM_STATUS.Idle;
        updateDeviceStatus();
        SharedSessionInfo.currentSession(getContext()).setProgramState("Idle");
    }

    @Override
    public void onResume ()
    {
        Log.i(Logger.TAG,"ProgramRunner onResume");
        super.onResume();
        loadProgram();
        // Check if all the program on handles were running before we opened the pgm runner
        ArrayList<DeviceStatus> deviceStatusList = DeviceDiscoverService.sharedService(this.getContext()).getStatusForDevices();
        // Update the UI with these values
        if ( !deviceStatusList.isEmpty() ) {
            DeviceStatus deviceStatus = deviceStatusList.get(0);
            // endSignal is checked before state, so a program that has finished resets to Idle
            // even if the handle still reports state 3.
            if ( deviceStatus.endSignal == 1 ) {
                // Program was ran but it is over end the program
                resetProgram();
            }
            // check if the program was paused
            else if ( deviceStatus.state == 3 ) {
                // The program was paused
                programStatus = OMIProgram.PROGRAM_STATUS.Paused;
                updateDeviceStatus();
                SharedSessionInfo.currentSession(getContext()).setProgramState("Running");
            }
        } else {
            // No handles known means nothing can be running, so the screen falls back to Idle.
            resetProgram();
        }

        // Add Program Runner observer
        DeviceDiscoverService.sharedService(this.getContext()).addHandleConnectionHandler(mHandlerConnectionHandler);
    }

    @Override
    public void onPause ()
    {
        Log.i(Logger.TAG,"ProgramRunner onPause");
        // Remove Program Runner Observer
        DeviceDiscoverService.sharedService(this.getContext()).removeHandleConnectionHandler(mHandlerConnectionHandler);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView = inflater.inflate(R.layout.fragment_program_runner, container, false);

        // initUI must run before loadProgram, which writes into the views it looks up.
        initUI();

        loadProgram();

        detectProgramStatus_Inner();

        return contentView;
    }

    /**
     * Reloads only when the session's program or category differs from the loaded one. A failed
     * load leaves omiProgram unchanged, so the reload is retried on every call.
     */
    public void detectProgramStatus(){
        // Get program info from the shared sessions info
        SharedSessionInfo session = SharedSessionInfo.currentSession(getContext());
        String category = session.getCategory();
        String selectedProgram = session.getProgram();

        // Reload the program if the session selection changed
        if (omiProgram == null || !omiProgram.name.equals(selectedProgram) || !omiProgram.category.equals(category)){
            loadProgram();
        }
        detectProgramStatus_Inner();

    }

    private void detectProgramStatus_Inner() {
        // Get the handle list
        ArrayList<DeviceStatus>  deviceStatusList = DeviceDiscoverService.sharedService().getStatusForDevices();

        if ( deviceStatusList != null && !deviceStatusList.isEmpty() ) {
            DeviceStatus deviceStatus = deviceStatusList.get(0);

            // Put the current state of the program if applies
            if ( deviceStatus.state == 2 || deviceStatus.state == 3 ) {
                programStatus = (deviceStatus.state == 2) ? OMIProgram.PROGRAM_STATUS.Running : OMIProgram.PROGRAM_STATUS.Paused;
                DeviceDiscoverService.sharedService().subscribeForCountdown(true);
            }
        }
        updateDeviceStatus();
    }

    private void loadProgram()
    {
        SharedSessionInfo session = SharedSessionInfo.currentSession(getContext());
        String category = session.getCategory();
        String selectedProgram = session.getProgram();

        // Get the program for the session
        OMIProgram omiProgram = session.loadProgram(getContext(), selectedProgram, category);
        if (omiProgram != null) {
            programName.setText(selectedProgram);
            this.omiProgram = omiProgram;
            isCustomProgram = omiProgram.category.equals("custom");
            deleteButton.setVisibility(isCustomProgram ? View.VISIBLE : View.INVISIBLE);
            // Duration is in minutes. For example, 45 becomes 2700 seconds, shown as 00:45:00.
            setRemainingTime(omiProgram.duration * 60);
            // Fixed: X Hz
            // Changing: minX - maxX Hz
            if (omiProgram.freqType == OMIProgram.FREQUENCY_TYPE.Fixed)
                frequencyInfo.setText( String.format("Fixed: %.02f Hz", Double.valueOf(this.omiProgram.freqMin)) );
            else frequencyInfo.setText( String.format("Changing: %.02f - %.02f Hz", Double.valueOf(this.omiProgram.freqMin), Double.valueOf(this.omiProgram.freqMax)) );
        }
    }

    /**
     * Leaving is blocked in Configuring, Running and Paused.
     */
    public boolean isBackAllowed() {
        return programStatus == OMIProgram.PROGRAM_STATUS.Idle;
    }

    /**
     * For example, 3725 seconds shows as 01:02:05. Hours do not wrap, so 90000 shows 25:00:00.
     * This also resets the label, replacing "Computing Program Settings".
     */
    private void setRemainingTime(int seconds) {
        int hours = seconds / 3600;
        int mins = (seconds % 3600) / 60;
        int secs = (seconds % 60);
        remainingTime.setText(String.format("%02d:%02d:%02d", hours, mins, secs));
        remainingTimeLabel.setText("Remaining Time");
    }

    /**
     * Resulting layout: Idle shows Start, Edit, and Delete for custom programs. Configuring shows
     * only the spinner, frequency and label. Running adds the time, Reset and Pause. Paused shows
     * Resume instead of Pause. INVISIBLE keeps each view's layout space.
     */
    private void updateVisibility() {
        boolean isConfiguring = programStatus == OMIProgram.PROGRAM_STATUS.Configuring;
        boolean isRunning = programStatus == OMIProgram.PROGRAM_STATUS.Running;
        boolean isPaused =  programStatus == OMIProgram.PROGRAM_STATUS.Paused;
        boolean isIdle = programStatus == OMIProgram.PROGRAM_STATUS.Idle;

        // If program is configuring then just hide everything and show a spinner
        busyIndicator.setVisibility(isConfiguring ? View.VISIBLE : View.INVISIBLE);

        // Update frequency info text field
        frequencyInfo.setVisibility(!isIdle ? View.VISIBLE : View.INVISIBLE);

        // Update remaining time
        remainingTime.setVisibility(!isIdle && !isConfiguring ? View.VISIBLE : View.INVISIBLE);
        remainingTimeLabel.setVisibility(!isIdle ? View.VISIBLE : View.INVISIBLE);

        // Modify buttons according to program status
        // Reset button
        resetButton.setVisibility(!isIdle && !isConfiguring ? View.VISIBLE : View.INVISIBLE);

        // Pause button to be enabled only if the program is running
        pauseButton.setVisibility(!isIdle && !isConfiguring && !isPaused  ? View.VISIBLE : View.INVISIBLE);

        // Resume button to be enabled if the program was paused
        resumeButton.setVisibility(!isIdle && !isConfiguring && !isRunning  ? View.VISIBLE : View.INVISIBLE);

        // Program is not running so make available the start button
        // We enable it just when there are handles available of course. this will be changed based on the callbacks
        // made by the handles
        startButton.setVisibility (isIdle && !isConfiguring ? View.VISIBLE : View.INVISIBLE);

        // Edit button is available only if the program is Idle. It will be hidden for otherwise
        editButton.setVisibility (isIdle ? View.VISIBLE : View.INVISIBLE);

        // Delete button is available only if program is Idle and custom
        deleteButton.setVisibility (isIdle && !isConfiguring && isCustomProgram ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateDeviceStatus() {
        // The notification carries no device status, and deviceConnectionChanged is set to a
        // non-null false. updateUI therefore takes its connection branch: it rereads the device
        // list and refreshes the start button and visibility.
        DeviceStatusChangeNotification changes =
                new DeviceStatusChangeNotification(187, "ProgramRunner");
        changes.deviceConnectionChanged = false;
        updateDeviceStatus(changes);
    }

    private void updateDeviceStatus(DeviceStatusChangeNotification status) {
        updateUI(status);
    }

    private void updateUI(DeviceStatusChangeNotification deviceStatus) {
        if (deviceStatus == null) return;

        DeviceStatus status = deviceStatus.deviceStatus;
        if ( status != null ) {
            // Check what was changed, we may have different notifications coming from the same handle
            Set<String> changes = deviceStatus.changes;
            // A single notification can name several changed identifiers. Only the first matching
            // branch runs.
            if (changes.contains(OMI.PROGRAM_FN_REMAINING_TIME)) {
                // Configuring turns into Running only once the handle reports a non-zero remaining
                // time. Until then the full duration set on start stays visible.
                if (programStatus == OMIProgram.PROGRAM_STATUS.Configuring && status.remainingTime != 0) {
                    // Change state of the program to running
                    programStatus = OMIProgram.PROGRAM_STATUS.Running;
                }

                // A zero remaining time is ignored, so the last shown value stays.
                if (programStatus != OMIProgram.PROGRAM_STATUS.Idle && status.remainingTime != 0) {
                    // Show the remaining time reported by the handle
                    setRemainingTime(status.remainingTime);
                }

                // Update UI buttons according to the status
                updateVisibility();
            } else if ( changes.contains(OMI.PROGRAM_FN_END_SIGNAL)) {
                // Only an end signal of 1 is acted on here. The handle is then asked for its
                // status again by serial number.
                if ( status.endSignal == 1) {
                    // Program ended
                    programStatus = OMIProgram.PROGRAM_STATUS.Idle;
                    // Update UI buttons according to the status
                    updateVisibility();
                    // Get the device status again
                    DeviceDiscoverService.sharedService().queryStatusForDeviceSerial(status.serialNr);
                }
            }
        } else {
            // This is a connection/disconnection event
            if (deviceStatus.deviceConnectionChanged != null) {
                // Get current status of all the available handles
                ArrayList<DeviceStatus> deviceStatusList = DeviceDiscoverService.sharedService().getStatusForDevices();
                // Both enabled and clickable are switched so Start cannot fire without a handle.
                if (deviceStatusList.isEmpty()) {
                    // There are no handles available so program is not running anymore
                    programStatus = OMIProgram.PROGRAM_STATUS.Idle;
                    startButton.setEnabled(false); //  we need a handle to do start
                    startButton.setClickable(false);
                }
                else {
                    // at least one handle available in list
                    startButton.setEnabled(true); // we need a handle to do start
                    startButton.setClickable(true);
                    // Check if we have a remaining time-waiting for the handles already
                    int remainingTime = deviceStatusList.get(0).remainingTime;
                    // Only positive times replace the display; otherwise the earlier value stays.
                    if (remainingTime > 0) {
                        setRemainingTime(remainingTime);
                    }
                }
                updateVisibility();
            }
        }
    }

    private void initUI(){
        layout = contentView.findViewById(R.id.programsLayout);

        // Program Status UI
        programName =  contentView.findViewById(R.id.programName);
        frequencyInfo = contentView.findViewById(R.id.frequencyInfo);

        startButton = contentView.findViewById(R.id.startButton);
        editButton = contentView.findViewById(R.id.editButton);
        remainingTime = contentView.findViewById(R.id.remainingTime);
        remainingTimeLabel = contentView.findViewById(R.id.remainingTimeLabel);
        pauseButton = contentView.findViewById(R.id.pauseButton);
        resumeButton = contentView.findViewById(R.id.resumeButton);
        resetButton = contentView.findViewById(R.id.resetButton);
        deleteButton = contentView.findViewById(R.id.deleteButton);
        busyIndicator = contentView.findViewById(R.id.busyIndicator);

        startButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        resumeButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The state changes here before the handle confirms anything. Configuring becomes Running
        // only through updateUI.
        if (v.getId() == R.id.startButton) {
            // Program is started. The UI should enter in Configuring state
            DeviceDiscoverService.sharedService().startProgram(this.omiProgram);
            // Change the UI according to the program state
            programStatus = OMIProgram.PROGRAM_STATUS.Configuring;
            // Show the full program duration until the handle reports a remaining time
            setRemainingTime(omiProgram.duration * 60);
            // Replaced by "Remaining Time" the first time the handle reports a remaining time.
            remainingTimeLabel.setText("Computing Program Settings");
            // Update History
            SharedSessionInfo.currentSession(getContext()).updateHistory(getContext(), omiProgram.programId, omiProgram.category);
        } else if (v.getId() == R.id.resetButton ){
            // Program resetted so the UI will become Idle (default state)
            programStatus = OMIProgram.PROGRAM_STATUS.Idle;
            setRemainingTime(omiProgram.duration * 60);
            // Reset program
            DeviceDiscoverService.sharedService().abortProgram();
        } else if (v.getId() == R.id.resumeButton ){
            // Program resumed so switch UI to running
            programStatus = OMIProgram.PROGRAM_STATUS.Running;
            // Resume program
            DeviceDiscoverService.sharedService().resumeProgram();
        } else if (v.getId() == R.id.pauseButton ){
            // Program paused so switch UI to paused
            programStatus = OMIProgram.PROGRAM_STATUS.Paused;
            // Pause program
            DeviceDiscoverService.sharedService().pauseProgram();
        } else if (v.getId() == R.id.editButton ){
            // Open the program editor
            ((HomeActivity)getActivity()).pushFragment(new ProgramEditor());
        } else if (v.getId() == R.id.deleteButton ){
            // Returns early, so visibility is not refreshed; deleting does not change
            // programStatus.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Warning!");
            builder.setMessage("Are you sure to delete current program?");

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Delete current program
                    String selectedProgram = SharedSessionInfo.currentSession(getContext()).getProgram();
                    // Deletes the program the session points at, not necessarily omiProgram. The
                    // screen is closed only if deletion succeeded.
                    boolean deleted = SharedSessionInfo.currentSession(getContext()).deleteProgram(getContext(), selectedProgram);
                    if (deleted) ((HomeActivity)getActivity()).popFragment();
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
            return;
        }

        // Update the UI according to the status of the program
        updateVisibility();
    }
}
