/*
 * Hosts the main screens as a stack of fragments in one container and shows handle status from the
 * discovery service. fragmentList mirrors what is shown: pushFragment and popFragment keep it and
 * the container in step, and initFragment places the profile view at the bottom. While the
 * activity is resumed, mBleHandler refreshes the connection icon, count and error mark. When a
 * device reports a running or paused program, the handler rebuilds the stack so the runner is on
 * top. A single back press pops one screen, and two presses within 300 ms ask to exit.
 */
package com.prisadex.beyond;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.snackbar.Snackbar;
import com.prisadex.beyond.blemanager.DeviceDiscoverService;
import com.prisadex.beyond.blemanager.DeviceStatus;
import com.prisadex.beyond.blemanager.DeviceStatusChangeNotification;
import com.prisadex.beyond.blemanager.OMI;
import com.prisadex.beyond.fragment.ProfileViewFragment;
import com.prisadex.beyond.fragment.ProgramCategoryFragment;
import com.prisadex.beyond.fragment.ProgramCategorySelectionFragment;
import com.prisadex.beyond.fragment.ProgramRunner;
import com.prisadex.beyond.fragment.ResetHandlesFragment;
import com.prisadex.beyond.model.OMIProgram;
import com.prisadex.beyond.model.SharedSessionInfo;
import com.prisadex.beyond.util.Logger;
import com.prisadex.beyond.util.ProgramNameViewModel;

import java.util.ArrayList;
import java.util.Set;
import java.util.Vector;

public class HomeActivity extends FragmentActivity implements View.OnClickListener {

    private final String TAG = Logger.TAG;

    /**
     * Navigation stack in push order. The last element is the fragment shown in containerLayout
     * and the first is the profile view from initFragment, which popFragment never removes.
     */
    private Vector<Fragment> fragmentList = null;

    private ImageView thirdHandleView = null;
    private TextView deviceCountLabel = null;
    private TextView errorSignalLabel = null;

    /**
     * Each name it emits rebuilds the stack through editCustomProgram to run that custom program.
     */
    private ProgramNameViewModel programNameViewModel;

    /**
     * Receives DeviceStatusChangeNotification objects while registered, between onResume and
     * onPause. Overriding dispatchMessage handles every message here, bypassing handleMessage and
     * message callbacks.
     */
    private Handler mBleHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            DeviceStatusChangeNotification status = (DeviceStatusChangeNotification)msg.obj;

            DeviceStatus deviceStatus = status.deviceStatus;
            if (deviceStatus != null) {
                HomeActivity.this.updateUI(deviceStatus);
                Set<String> changes = status.changes;
                if (changes != null) {
                    // A change in device state or program name can mean a program started or
                    // stopped on the handle, so the program is looked up again.
                    if (changes.contains(OMI.DEVINFO_FN_STATE) || changes.contains(OMI.PROGRAM_FN_NAME)) {
                        detectDeviceProgram(deviceStatus);
                    }
                }
                updateUI(null);
            }
            else if (status.deviceConnectionChanged != null) {
                updateUI(null);
            }
        }
    };
    /**
     * Summarizes all devices only when called with null. For example, three devices, two of them
     * connected and one with errorFlags 4, give the connected icon, a visible "(2)" and a visible
     * error mark. A single connected device hides the count.
     */
    private void updateUI(DeviceStatus formStatus) {
        if (formStatus == null) {
            ArrayList<DeviceStatus> deviceList = DeviceDiscoverService.sharedService().getStatusForDevices();
            int connectedCount = 0;
            boolean errorsFound = false;
            for (int i = 0; i < deviceList.size(); i++) {
                DeviceStatus status = deviceList.get(i);
                if (status.connected) {
                    connectedCount++;
                }
                // Only positive flag values count as errors. After the first one, later devices
                // still add to the count but are no longer tested.
                if (!errorsFound && status.errorFlags > 0) {
                    errorsFound = true;
                }
            }

            int handleImage = connectedCount > 0 ? R.drawable.ico_device_connected : R.drawable.ico_device_disconnected;
            thirdHandleView.setImageResource(handleImage);

            deviceCountLabel.setVisibility(connectedCount > 1 ? View.VISIBLE : View.INVISIBLE);
            deviceCountLabel.setText(String.format("(%d)", connectedCount));

            errorSignalLabel.setVisibility(errorsFound ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_home);

        // Both the handle icon and the error mark lead to the reset-handles screen through
        // onClick.
        thirdHandleView = findViewById(R.id.thirdHandleImageView);
        thirdHandleView.setOnClickListener(this);

        errorSignalLabel = findViewById(R.id.errorLabel);
        errorSignalLabel.setText("\u2757"); // heavy exclamation mark
        errorSignalLabel.setOnClickListener(this);

        deviceCountLabel = findViewById(R.id.deviceCountLabel);

        // fragmentList must hold the profile view before the scan starts and before the observer
        // below is attached, because later handlers read its last element.
        initFragment();

        DeviceDiscoverService.sharedService(this).startScanHandles();

        programNameViewModel = new ViewModelProvider(this).get(ProgramNameViewModel.class);
        programNameViewModel.getProgramName().observe(this, name -> {
            editCustomProgram(name);
        });
        // An adapter that exists but is off gets an indefinite snackbar that opens the system
        // enable request. A device without an adapter gets no prompt.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            View mainLayout = this.findViewById(android.R.id.content);
            Snackbar.make(
                    mainLayout,
                    "Bluetooth is required for OMI Beyond to conenct to controllers.",
                    Snackbar.LENGTH_INDEFINITE
            ).setAction("Enable", (v) -> {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Without the connect permission the enable request is skipped.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                this.startActivity(enableBtIntent, null);
            }).show();

        }
    }

    private void initFragment() {
        fragmentList = new Vector<Fragment>();

        ProfileViewFragment profileViewFragment = new ProfileViewFragment();
        fragmentList.add(profileViewFragment);
        getSupportFragmentManager().beginTransaction().replace(R.id.containerLayout, profileViewFragment).commit();
    }

    /**
     * The fragment goes on the stack before the commit, so lastElement reflects it at once even
     * though the transaction runs later. Screens replace each other instead of joining the
     * FragmentManager back stack, so back handling relies only on fragmentList.
     */
    public void pushFragment(Fragment fragment, boolean animate) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        fragmentList.addElement(fragment);
        if (animate) {
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_in_left);
        }
        ft.replace(R.id.containerLayout, fragment, "fragment");
        ft.commit();
    }

    public void pushFragment(Fragment fragment) {
        pushFragment(fragment, true);
    }

    public boolean popFragment() {
        return popFragment(true);
    }

    /**
     * Returns true, changing nothing, when one fragment or none remains. Otherwise it drops the
     * top, shows the one beneath and returns false. For example, [profile, selection, category]
     * shows selection and returns false, while [profile] returns true.
     */
    public boolean popFragment(boolean commitWithAnimation) {
        int count = fragmentList.size();
        if (count <= 1) {
            return true;
        }
        fragmentList.removeElementAt(count - 1);
        count = fragmentList.size();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fragmentList.get(count - 1);

        if (commitWithAnimation) {
            ft.setCustomAnimations(R.anim.slide_out_left, R.anim.slide_out_right);
        }

        ft.replace(R.id.containerLayout, fragment, "fragment");
        ft.commit();

        return false;
    }

    /**
     * Returns whether the back press may go on. A ProgramRunner on top decides this itself.
     * Otherwise one screen is popped, and at the root the task moves to the background instead of
     * closing.
     */
    private boolean onBack() {
        // HACK: Check if the user is during run to disable back button
        Fragment topFragment = fragmentList.lastElement();
        boolean isBackAllowed = true;
        if (topFragment.getClass().equals(ProgramRunner.class)) {
            isBackAllowed = ((ProgramRunner)topFragment).isBackAllowed();
        }

        if (isBackAllowed && popFragment()) {
            Boolean result = moveTaskToBack(true);
            Log.i(TAG, "moving task to back, success = " + result.toString());
        }

        return isBackAllowed;
    }

    //// Handle device view click action
    @Override
    public void onClick(View v) {
        // Handle screens open only while the session program state is "Idle". A tap pushes
        // ResetHandlesFragment unless it is already on top, so repeated taps add no duplicates.
        String programState = SharedSessionInfo.currentSession(this).getProgramState();
        if ("Idle".equals(programState)) {
            if (v.getId() == R.id.thirdHandleImageView || v.getId() == R.id.errorLabel) {
                Fragment topFragment = fragmentList.lastElement();
                if (!topFragment.getClass().equals(ResetHandlesFragment.class)) {
                    pushFragment(new ResetHandlesFragment());
                }
            }
        } else {
            Log.i(TAG, "Handles view disabled, app level program state: " + programState);
        }
    }


    /**
     * Time in milliseconds of the back press that opened the current double-press window.
     */
    long lastPressTime = 0;

    /**
     * Runs 300 ms after a single back press. The system back handling follows only when onBack
     * allows it.
     */
    private void onBackPressedDelayed() {
        if (this.onBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // For example, presses at 1000 and 1200 ms ask to exit, and one at 1400 ms opens a new
        // window. A second press leaves lastPressTime as it was, so a third press at 1250 ms would
        // also ask.
        long clickTime = System.currentTimeMillis();
        if (clickTime - lastPressTime < 300) {
            if (SharedSessionInfo.currentSession(this).getProgramState().equals("Running")) {
                Log.i(TAG, "Double back prohibited while program state is running");
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Warning!");
            builder.setMessage("Are you sure you want to exit OMI Beyond?");

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // Stops the discovery service as well as removing the task, so the confirmed
                    // exit also ends the device service.
                    stopService(new Intent(HomeActivity.this, DeviceDiscoverService.class));
                    finishAndRemoveTask();
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();

        } else {
            // On the profile view a first press only warns. On other screens the pop waits the
            // same 300 ms as the double-press window.
            lastPressTime = clickTime;

            Fragment lastFragment = fragmentList.lastElement();
            if (lastFragment.getClass().equals(ProfileViewFragment.class)) {
                Toast.makeText(this, "Press twice to exit OMI Beyond.", Toast.LENGTH_SHORT).show();
            }
            else {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onBackPressedDelayed();
                    }
                }, 300);
            }
        }
    }

    //// life cycle methods
    @Override
    public void onResume() {
        super.onResume();

        // Status messages reach mBleHandler only while the activity is in the foreground. onPause
        // removes it again, after pausing the service.
        Log.i("omiBluetoothConnection", "addHandleConnectionHandler HomeActivity");
        DeviceDiscoverService.sharedService(this).addHandleConnectionHandler(mBleHandler);
        DeviceDiscoverService.sharedService(this).onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i("omiBluetoothConnection", "removeHandleConnectionHandler HomeActivity onPause");
        DeviceDiscoverService.sharedService(this).onPause();
        DeviceDiscoverService.sharedService(this).removeHandleConnectionHandler(mBleHandler);
    }

    @Override
    public void finish() {
        Log.i("omiBluetoothConnection", "HomeActivity finish");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch down outside the focused text field's on-screen rectangle clears its focus and
        // hides the keyboard. The event is still dispatched, so the touched view receives it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( event );
    }

    /**
     * A null name or the placeholder text means no program is loaded. States 2 and 3 both set the
     * session to "Running". An id the session cannot find is aborted on the device, and a known
     * one becomes the selected category and program.
     */
    private void detectDeviceProgram(DeviceStatus status) {
        if (status.programName == null || status.programName.equals("Volatile application name container.")) {
            return;
        }

        OMIProgram program = SharedSessionInfo.currentSession(this).findProgramById(this, status.programName);
        if (status.state == 2 || status.state == 3) { // running or paused
            String state = status.state == 2 ? "running" : (status.state == 3 ? "paused" : "idle");
            Log.i(TAG, String.format("program %s detected in %s state on device [%s/%s]",
                                                    program != null ? program.name : "unknown",
                                                    state,
                                                    status.name,
                                                    status.serialNr));
            SharedSessionInfo.currentSession(this).setProgramState("Running");
            if (program == null) {
                Log.i(TAG, "aborting unknown program");
                DeviceDiscoverService.sharedService().abortProgram();
            } else if (fragmentList.size() > 0) {
                SharedSessionInfo.currentSession(this).setCategory(program.category);
                SharedSessionInfo.currentSession(this).setProgram(program.name);

                Fragment topFragment = fragmentList.lastElement();
                // Unless the runner is already shown, the stack is rebuilt as profile, selection,
                // category, runner. An existing runner only refreshes its status.
                if (!topFragment.getClass().equals(ProgramRunner.class)) {

                    //// Return to the profile screen, then push selection and category screens before the runner
                    boolean ret = false;
                    // topFragment is not reassigned here. Unless the profile view was already on
                    // top, the loop pops until popFragment reports the root.
                    while (!ret && !topFragment.getClass().equals(ProfileViewFragment.class)) {
                        ret = popFragment(false);
                    }
                    // The intermediate screens go in without animation, and only the runner slides
                    // in.
                    pushFragment(new ProgramCategorySelectionFragment(), false);
                    pushFragment(new ProgramCategoryFragment(), false);
                    pushFragment(new ProgramRunner());
                } else {
                    ((ProgramRunner) topFragment).detectProgramStatus();
                }
            }
        } else {
            Log.i(TAG, String.format("program %s detected in unknown state on device [%s/%s]",
                                      program != null ? program.name : "unknown",
                                      status.name,
                                      status.serialNr));
        }
    }

    /**
     * Finds the lowest profile view on the stack and does nothing if there is none. It then pops
     * every screen above it and pushes the category and runner screens. For example, [profile,
     * selection, category] becomes [profile, category, runner].
     */
    private void editCustomProgram(String customProgramName) {
        if (fragmentList.size() <= 0) {
            return;
        }
        int index = 0;
        while (index < fragmentList.size()) {
            if (fragmentList.get(index).getClass().equals(ProfileViewFragment.class)) {
                break;
            }
            ++index;
        }
        if (index >= fragmentList.size()) {
            return;
        }
        SharedSessionInfo.currentSession(this).setCategory("custom");
        SharedSessionInfo.currentSession(this).setProgram(customProgramName);

        while (fragmentList.size() > index + 1) {
            popFragment();
        }

        pushFragment(new ProgramCategoryFragment(), false);
        pushFragment(new ProgramRunner(), false);
    }
}
