/*
 * Shows one stored stimulation program in editable form, checks every value as it is typed, and
 * saves the result as a custom program. onCreateView wires the widgets in initUI and then fills
 * them from the session's current program in loadProgram; filling the fields and checking the
 * segmented controls fires the same text watchers and check listeners the user triggers. Each of
 * those listeners runs validate, which restyles every field and label and returns true on any
 * error, and enableSave turns that into the enabled state of both Save buttons. Save and Save As
 * both copy the widget values into the loaded OMIProgram, persist it through SharedSessionInfo,
 * and publish its name through the activity-scoped ProgramNameViewModel once the confirmation
 * dialog is dismissed with OK.
 */
package com.prisadex.beyond.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.prisadex.beyond.R;
import com.prisadex.beyond.Utility;
import com.prisadex.beyond.model.OMIProgram;
import com.prisadex.beyond.model.SharedSessionInfo;
import com.prisadex.beyond.util.ProgramNameViewModel;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Objects;

/**
 * One fragment instance acts as the click, touch, focus, radio-group and switch listener for all
 * of its widgets, so each callback tells its sources apart by view id.
 */
public class ProgramEditor extends Fragment implements View.OnClickListener, View.OnTouchListener, View.OnFocusChangeListener,  RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {
    private View contentView = null;
    private ConstraintLayout layout = null;

    private TextView programName = null;

    private TextView durationLabel = null;
    private EditText duration = null;

    private SegmentedGroup freqTypeSegCtrl = null;
    private TextView freqValueLabel = null;
    private EditText freqMin = null;
    private EditText freqMax = null;
    private TextView freqHoldLabel = null;
    private EditText freqHold = null;

    private SegmentedGroup intensityTypeSegCtrl = null;
    private TextView intensityValueLabel = null;
    private EditText intensityStart = null;
    private EditText intensityHalftime = null;
    private EditText intensityEnd = null;

    private SegmentedGroup waveFormSegCtrl = null;

    private Switch reversePolaritySwitch = null;
    private TextView cycleTimeLabel = null;
    private EditText cycleTime = null;

    private Button saveAsButton = null;
    private Button saveButton = null;

    /**
     * Loaded in loadProgram and then changed in place by saveProgram and askProgramName; every
     * save writes this same object, so a Save As after a Save starts from the already modified
     * copy.
     */
    OMIProgram omiProgram = null;
    OMIProgram.PROGRAM_STATUS programStatus = OMIProgram.PROGRAM_STATUS.Idle;

    /**
     * Obtained from the activity's ViewModelProvider, so any other fragment of the same activity
     * that asks for ProgramNameViewModel sees the name published here.
     */
    private ProgramNameViewModel programNameViewModel;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout is inflated without attaching it to the container, because the fragment
        // returns it from this method.
        contentView = inflater.inflate(R.layout.fragment_program_edit, container, false);

        programNameViewModel = new ViewModelProvider(requireActivity()).get(ProgramNameViewModel.class);

        // initUI must come before loadProgram, since loadProgram writes into the widget fields
        // that initUI looks up and would otherwise find them still null.
        initUI();

        loadProgram();

        return contentView;
    }

    private void loadProgram() {
        SharedSessionInfo ssi = SharedSessionInfo.currentSession(getContext());

        String category = ssi.getCategory();
        String programName = ssi.getProgram();
        // Only programs in the "custom" category can be saved in place; built-in programs hide the
        // Save button and offer only a copy through Save As.
        boolean isCustom = category.equals("custom");
        if (isCustom == true) {
            saveAsButton.setText("Save As");
            saveButton.setVisibility(View.VISIBLE);
        } else {
            saveAsButton.setText("Save As Custom");
            saveButton.setVisibility(View.GONE);
        }

        // When no program is found, the widgets keep their layout defaults and omiProgram stays
        // null.
        omiProgram = ssi.loadProgram(getContext(), programName, category);
        if (omiProgram != null) {
            // Each setText below fires an OMITextWatcher, so validation already runs while the
            // program is being loaded.
            this.programName.setText(programName);

            // duration
            duration.setText(String.format("%d",omiProgram.duration));

            // frequency hz
            OMIProgram.FREQUENCY_TYPE freqType = omiProgram.freqType;
            // Fixed uses just the minimum field, and max and hold are left unfilled.
            boolean isFixedFrequency = (freqType == OMIProgram.FREQUENCY_TYPE.Fixed);
            double minHz = omiProgram.freqMin;
            // Written with two decimals in the default locale, for example 7.5 becomes "7.50" (or
            // "7,50" where a comma is the decimal sign), which is the same locale
            // NumberFormat.getInstance later parses with.
            freqMin.setText(String.format("%.02f", minHz));
            // A Fixed program leaves the max and hold fields as they are in the layout; validation
            // and saving ignore those fields in Fixed mode.
            if(isFixedFrequency == false) {
                double maxHz = omiProgram.freqMax;
                freqMax.setText(String.format("%.02f", maxHz));

                int holdTime = omiProgram.freqHold;
                freqHold.setText(String.format("%d", holdTime));
            }

            // check() on the segmented group fires onCheckedChanged, which repeats the visibility
            // choice below and runs validation again.
            if(isFixedFrequency == true) {
                freqTypeSegCtrl.check(R.id.rbFreqFixed);
            } else if(freqType == OMIProgram.FREQUENCY_TYPE.Linear) {
                freqTypeSegCtrl.check(R.id.rbFreqLinear);
            } else {
                freqTypeSegCtrl.check(R.id.rbFreqRandom);
            }
            freqMin.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the hidden fields' space, so the rest of the
            // constraint layout does not move when the frequency type changes.
            freqMax.setVisibility(isFixedFrequency == true ? View.INVISIBLE : View.VISIBLE);
            freqHold.setVisibility(isFixedFrequency == true ? View.INVISIBLE : View.VISIBLE);
            freqHoldLabel.setVisibility(isFixedFrequency == true ? View.INVISIBLE : View.VISIBLE);

            // intensity
            OMIProgram.INTENSITY_TYPE intensityType = omiProgram.intensityType;
            boolean isFixedIntensity = (intensityType == OMIProgram.INTENSITY_TYPE.Fixed);
            int intensityStartVal = omiProgram.intensityStart;
            intensityStart.setText(String.format("%d", intensityStartVal));

            // With fixed intensity only the start value is meaningful, so halftime and end are
            // filled only for changing intensity.
            if (isFixedIntensity == false) {
                int intensityMid = omiProgram.intensityHalfTime;
                intensityHalftime.setText(String.format("%d", intensityMid));

                int intensityEndVal = omiProgram.intensityEnd;
                intensityEnd.setText(String.format("%d", intensityEndVal));
            }
            intensityTypeSegCtrl.check(isFixedIntensity ? R.id.rbIntensityFixed : R.id.rbIntensityChanging);
            intensityStart.setVisibility(View.VISIBLE);
            intensityHalftime.setVisibility(isFixedIntensity ? View.INVISIBLE : View.VISIBLE);
            intensityEnd.setVisibility(isFixedIntensity ? View.INVISIBLE : View.VISIBLE);

            // wave form
            OMIProgram.WAVEFORM waveForm = omiProgram.waveForm;
            // Any waveform other than Square or Sine selects the saw-tooth button.
            if (waveForm == OMIProgram.WAVEFORM.Square) {
                waveFormSegCtrl.check(R.id.rbWaveFormSquare);
            } else if (waveForm == OMIProgram.WAVEFORM.Sine) {
                waveFormSegCtrl.check(R.id.rbWaveFormSine);
            } else {
                waveFormSegCtrl.check(R.id.rbWaveFormSawTooth);
            }

            // reverse polarity
            int reversePolarityCycleTime = omiProgram.reversePolarityCycleTime;
            // A cycle time of 0 means reverse polarity is off, so the field is filled only for
            // positive values; for example 30 fills "30", shows the field and turns the switch on.
            if (reversePolarityCycleTime > 0) {
                cycleTime.setText(String.format("%d", reversePolarityCycleTime));
            }
            cycleTime.setVisibility(reversePolarityCycleTime != 0 ? View.VISIBLE : View.INVISIBLE);
            cycleTimeLabel.setVisibility(reversePolarityCycleTime != 0 ? View.VISIBLE : View.INVISIBLE);
            // Turning the switch on fires onCheckedChanged, which sets the same visibility and
            // validates again.
            reversePolaritySwitch.setChecked(reversePolarityCycleTime != 0);

        }
    }

    /**
     * Shared by the label-tap explanations and the custom-program limit message; the OK button has
     * an empty handler because the dialog closes by itself when a button is pressed.
     */
    private void showValidationErrorMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.setTitle("Error!");
        builder.setMessage(message);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Registered on the five value labels, not on the edit fields, so the ids tested below are the
     * label ids, for example R.id.duration is the duration label.
     */
    public boolean onTouch(View v, MotionEvent event) {
        // Only the finger-up event can open a dialog; any other action returns false and is left
        // to the view's own handling.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            TextView tv = (TextView)v;
            // A label shows the trailing "❗" only while its fields fail validation, so taps on a
            // label without it are consumed and do nothing.
            if(false == tv.getText().toString().endsWith("❗"))
                return true;

            if (v.getId() == R.id.frequencyValue) {
                showValidationErrorMessage("Only frequency values between 1.0 - 100.0 Hz are valid.");
            } else if(v.getId() == R.id.frequencyHold) {
                showValidationErrorMessage("Only frequency hold time values between 1 - 10 seconds are valid.");
            } else if(v.getId() == R.id.intensityValue) {
                showValidationErrorMessage("Only intensity values between 1 - 100 percent are valid. Mid value may be empty in case of changing intensity.");
            } else if(v.getId() == R.id.cycleTime) {
                showValidationErrorMessage("Only cycle time values between 2 - 120 seconds are valid.");
            } else if(v.getId() == R.id.duration) {
                showValidationErrorMessage("Only duration values between 1 - 360 minutes are valid.");
            }
            return true;
        }
        return false;
    }

    /**
     * Only the reverse polarity switch is registered for this callback.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.polaritySwitch) {
            cycleTime.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            cycleTimeLabel.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            // validate returns true when something is wrong, so it is negated before being passed
            // to enableSave.
            boolean valid = !validate();
            enableSave(valid);
        }
    }

    private void initUI() {
        programName = contentView.findViewById(R.id.programName);

        // duration
        durationLabel = contentView.findViewById(R.id.duration);
        durationLabel.setOnTouchListener(this);
        duration = contentView.findViewById(R.id.editDuration);
        duration.setOnFocusChangeListener(this);
        // Each watcher remembers the id of its field so its afterTextChanged can tell which field
        // changed.
        duration.addTextChangedListener(new OMITextWatcher(duration));

        // frequency
        freqTypeSegCtrl = contentView.findViewById(R.id.rbFrequency);
        freqTypeSegCtrl.setOnCheckedChangeListener(this);
        freqValueLabel = contentView.findViewById(R.id.frequencyValue);
        freqValueLabel.setOnTouchListener(this);
        freqMin = contentView.findViewById(R.id.editFrequencyMin);
        freqMax = contentView.findViewById(R.id.editFrequencyMax);
        freqHoldLabel = contentView.findViewById(R.id.frequencyHold);
        freqHoldLabel.setOnTouchListener(this);
        freqHold = contentView.findViewById(R.id.editFrequencyHold);

        freqMin.setOnFocusChangeListener(this);
        freqMax.setOnFocusChangeListener(this);
        freqHold.setOnFocusChangeListener(this);
        freqMin.addTextChangedListener(new OMITextWatcher(freqMin));
        freqMax.addTextChangedListener(new OMITextWatcher(freqMax));
        freqHold.addTextChangedListener(new OMITextWatcher(freqHold));

        // intensity
        intensityTypeSegCtrl = contentView.findViewById(R.id.rbIntensity);
        intensityTypeSegCtrl.setOnCheckedChangeListener(this);
        intensityValueLabel = contentView.findViewById(R.id.intensityValue);
        intensityValueLabel.setOnTouchListener(this);
        intensityStart = contentView.findViewById(R.id.editIntensityStart);
        intensityHalftime = contentView.findViewById(R.id.editIntensityHalfTime);
        intensityEnd = contentView.findViewById(R.id.editIntensityEnd);
        intensityStart.setOnFocusChangeListener(this);
        intensityHalftime.setOnFocusChangeListener(this);
        intensityEnd.setOnFocusChangeListener(this);
        intensityStart.addTextChangedListener(new OMITextWatcher(intensityStart));
        intensityHalftime.addTextChangedListener(new OMITextWatcher(intensityHalftime));
        intensityEnd.addTextChangedListener(new OMITextWatcher(intensityEnd));

        // wave form
        waveFormSegCtrl = contentView.findViewById(R.id.rbWaveForm);
        // The waveform group shares the radio-group listener, but onCheckedChanged has no branch
        // for it, since the waveform needs no validation.
        waveFormSegCtrl.setOnCheckedChangeListener(this);

        // reverse polarity
        reversePolaritySwitch = contentView.findViewById(R.id.polaritySwitch);
        reversePolaritySwitch.setOnCheckedChangeListener(this);
        cycleTimeLabel = contentView.findViewById(R.id.cycleTime);
        cycleTimeLabel.setOnTouchListener(this);
        cycleTime = contentView.findViewById(R.id.editCycleTime);
        cycleTime.setOnFocusChangeListener(this);
        cycleTime.addTextChangedListener(new OMITextWatcher(cycleTime));

        saveAsButton = contentView.findViewById(R.id.saveAsButton);
        saveAsButton.setOnClickListener(this);
        saveButton = contentView.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);


        // Hooks keyboard dismissal onto the activity's root content view rather than this
        // fragment's view, so the fragment must already be attached to an activity here.
        Utility.setupKeyboardAutoDismiss(getActivity().findViewById(android.R.id.content), getActivity());
    }

    /**
     * Custom programs are loaded on every click, although only Save As uses them, to enforce the
     * limit and to look up duplicate names.
     */
    public void onClick(View v) {
        SharedSessionInfo ssi = SharedSessionInfo.currentSession(getContext());
        ArrayList<OMIProgram> customPrograms = ssi.loadCustomPrograms(getContext());
        if (v.getId() == R.id.saveButton) {
            // Save keeps the current name and reuses the stored id of a custom program with that
            // name, see saveProgram.
            saveProgram(false);
            showSaveConfirmationDialog();
        } else if(v.getId() == R.id.saveAsButton) {
            // At most 15 custom programs may exist: with 14 stored the name dialog opens, with 15
            // the limit message is shown and nothing is saved.
            if (customPrograms.size() < 15) {
                askProgramName(customPrograms);
            } else {
                showValidationErrorMessage("You have reached the maximum custom programs limit. Please delete one custom program first.");
            }
        }
    }

    /**
     * The cursor is shown only in the focused one of the eight edit fields, so unfocused fields
     * never show a stale cursor.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.editDuration || v.getId() == R.id.editFrequencyMin ||
            v.getId() == R.id.editFrequencyMax || v.getId() == R.id.editFrequencyHold ||
            v.getId() == R.id.editIntensityStart || v.getId() == R.id.editIntensityHalfTime ||
            v.getId() == R.id.editIntensityEnd || v.getId() == R.id.editCycleTime) {
            EditText et = (EditText) v;
            et.setCursorVisible(hasFocus);
        }
    }

    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getId() == R.id.rbFrequency) {
            // Reads the checked id from the group, which equals checkedId at this point.
            boolean fixedFreq = group.getCheckedRadioButtonId() == R.id.rbFreqFixed;
            freqMax.setVisibility(fixedFreq ? View.INVISIBLE : View.VISIBLE);
            freqHold.setVisibility(fixedFreq ? View.INVISIBLE : View.VISIBLE);
            freqHoldLabel.setVisibility(fixedFreq ? View.INVISIBLE : View.VISIBLE);
            // Switching to Fixed frequency drops the max and hold checks, so a program that was
            // invalid only in those fields becomes savable.
            boolean valid = !validate();
            enableSave(valid);
        } else if (group.getId() == R.id.rbIntensity) {
            // Intensity has two states, so anything other than Changing hides halftime and end,
            // like Fixed.
            boolean changingIntensity = group.getCheckedRadioButtonId() == R.id.rbIntensityChanging;
            intensityHalftime.setVisibility(changingIntensity ? View.VISIBLE : View.INVISIBLE);
            intensityEnd.setVisibility(changingIntensity ? View.VISIBLE : View.INVISIBLE);
            boolean valid = !validate();
            enableSave(valid);
        }
    }

    /**
     * Every one of the eight fields triggers a full validation rather than a check of its own
     * group, because a change in one field can affect another, such as min against max frequency.
     */
    private class OMITextWatcher implements TextWatcher {
        int id = -1;
        public OMITextWatcher(EditText et) {
            id = et.getId();
        }

        /**
         * Runs after each edit and after each setText from loadProgram, keeping the Save buttons
         * in step with the current text.
         */
        public void afterTextChanged(Editable s) {
            boolean error = false;
            if (id == R.id.editDuration) {
                error = validate();
                enableSave(!error);
            } else if(id == R.id.editFrequencyMin || id == R.id.editFrequencyMax || id == R.id.editFrequencyHold) {
                error = validate();
                enableSave(!error);
            } else if(id == R.id.editIntensityStart || id == R.id.editIntensityHalfTime || id == R.id.editIntensityEnd) {
                error = validate();
                enableSave(!error);
            } else if (id == R.id.editCycleTime) {
                error = validate();
                enableSave(!error);
            }
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    }

    /**
     * Both buttons always share one enabled state; the Save button is toggled even while it is
     * hidden for non-custom programs.
     */
    private void enableSave(boolean valid) {
        saveAsButton.setEnabled(valid);
        saveButton.setEnabled(valid);
    }

    private void applyTextFieldStyle(EditText et, boolean error) {
        // Errors are shown only by swapping the background drawable; the matching label text is
        // set by the validate methods.
        et.setBackgroundResource(error == true ? R.drawable.edit_text_background_error : R.drawable.edit_text_background);
    }

    /**
     * Returns true on any frequency error. In Fixed mode only the minimum is checked; otherwise
     * min, max and hold are checked, and min must also be below max.
     */
    private boolean validateFrequency() {
        NumberFormat nf = NumberFormat.getInstance();
        double value = 0;
        double minValue = 0;

        boolean errorMin = false;
        boolean errorMax = false;
        boolean errorHold = false;

        try {
            // NumberFormat.parse throws on text with no leading number, such as an empty field,
            // and the catch of Exception turns that into an error mark.
            minValue = nf.parse(freqMin.getText().toString()).doubleValue();
            // The range is inclusive, so 1.0 and 100.0 pass while 0.5 or 100.01 fail.
            if ((1 > minValue) || (minValue > 100))
                errorMin = true;
        } catch (Exception e) {
            errorMin = true;
        }

        if (freqTypeSegCtrl.getCheckedRadioButtonId() != R.id.rbFreqFixed) {
            try {
                value = nf.parse(freqMax.getText().toString()).doubleValue();
                if ((1 > value) || (value > 100))
                    errorMax = true;
            } catch (Exception e) {
                errorMax = true;
            }

            // The order check runs only when both values parsed and are in range; min 10 with max
            // 5, or min 10 with max 10, marks both fields, since min must be strictly lower.
            if ((errorMin == false) && (errorMax == false)) {
                if (minValue >= value) {
                    errorMin = true;
                    errorMax = true;
                }
            }

            try {
                // Hold must be a whole number of seconds: "5" passes, while "5.5", "" and "11" are
                // errors.
                int hold = Integer.parseInt(freqHold.getText().toString());
                if ((1 > hold) || (hold > 10))
                    errorHold = true;
            } catch (NumberFormatException e) {
                errorHold = true;
            }
        } else {
            // In Fixed mode the max and hold fields are cleared of error marks even if they hold
            // bad text, since they are not used.
            errorMax = false;
            errorHold = false;
        }

        // One label covers both min and max, so either error adds the marker that onTouch responds
        // to.
        if ((errorMin == true) || (errorMax == true)) {
            freqValueLabel.setText("Value❗");
        } else {
            freqValueLabel.setText("Value");
        }

        applyTextFieldStyle(freqMin, errorMin);
        applyTextFieldStyle(freqMax, errorMax);

        freqHoldLabel.setText(errorHold == true ? "Hold❗" : "Hold");
        applyTextFieldStyle(freqHold, errorHold);

        return (errorMin == true || errorMax == true || errorHold == true);
    }

    /**
     * Returns true on any intensity error. All values are whole percentages parsed with
     * Integer.parseInt, so "50" passes and "50.5" is an error.
     */
    private boolean validateIntensity() {
        boolean errorStart = false;
        boolean errorHalf = false;
        boolean errorEnd = false;

        try {
            int value = Integer.parseInt(intensityStart.getText().toString());
            if ((1 > value) || (value > 100))
                errorStart = true;
        } catch (NumberFormatException e) {
            errorStart = true;
        }

        // Halftime and end are checked only when the intensity type is not Fixed.
        if (intensityTypeSegCtrl.getCheckedRadioButtonId() != R.id.rbIntensityFixed) {
            try {
                int value = Integer.parseInt(intensityEnd.getText().toString());
                if ((1 > value) || (value > 100))
                    errorEnd = true;
            } catch (NumberFormatException e) {
                errorEnd = true;
            }

            // 0 or an empty mid value means no mid value
            try {
                int value = Integer.parseInt(intensityHalftime.getText().toString());
                // Empty or non-numeric text is caught silently and 0 is accepted, so "", "0" and
                // "40" pass while "150" or "-5" mark the field.
                if (value != 0 && (value < 1 || value > 100))
                    errorHalf = true;
            } catch (NumberFormatException e) {
            }
        }

        if ((errorStart == true) || (errorHalf == true) || (errorEnd == true)) {
            intensityValueLabel.setText("Value❗");
        } else {
            intensityValueLabel.setText("Value");
        }

        applyTextFieldStyle(intensityStart, errorStart);
        applyTextFieldStyle(intensityHalftime, errorHalf);
        applyTextFieldStyle(intensityEnd, errorEnd);

        return (errorStart == true || errorHalf == true || errorEnd == true);
    }

    private boolean validateDuration() {
        // Starts as an error and is cleared only for an in-range value: "360" passes, while "0",
        // "361" and "" are errors.
        boolean error = true;
        try {
            int value = Integer.parseInt(duration.getText().toString());
            if ((1 <= value) && (value <= 360))
                error = false;
        } catch (NumberFormatException e) {
            error = true;
        }

        if (error == false) {
            durationLabel.setText("Duration");
        } else {
            durationLabel.setText("Duration❗");
        }
        applyTextFieldStyle(duration, error);
        return error;
    }

    /**
     * While the switch is off the cycle time is not used and the method returns no error without
     * changing the field's label or background.
     */
    private boolean validateCycleTime() {
        if (reversePolaritySwitch.isChecked() == false) {
            return false;
        }

        boolean error = true;
        try {
            int value = Integer.parseInt(cycleTime.getText().toString());
            // Cycle time runs from 2 to 120 seconds inclusive, so "1" is an error and "2" passes.
            if ((2 <= value) && (value <= 120))
                error = false;
        } catch (NumberFormatException e) {
            error = true;
        }

        if (error == false) {
            cycleTimeLabel.setText("Cycle Time");
        } else {
            cycleTimeLabel.setText("Cycle Time❗");
        }
        applyTextFieldStyle(cycleTime, error);
        return error;
    }

    /**
     * All four checks run before their results are combined, because each one also restyles its
     * fields and labels; combining the calls directly with || would stop at the first error and
     * leave later fields showing stale marks.
     */
    private boolean validate() {
        boolean errorDuration = validateDuration();
        boolean errorFrequency = validateFrequency();
        boolean errorIntensity = validateIntensity();
        boolean errorCycle = validateCycleTime();

        return (errorDuration == true || errorFrequency == true || errorIntensity == true || errorCycle == true);
    }

    private String generateId() {
        // Whole seconds since the epoch as text, so a clock reading of 1,234,567 ms gives "1234".
        return String.format("%d", System.currentTimeMillis() / 1000);
    }

    /**
     * Copies every widget value into omiProgram and stores it as a custom program. askId is true
     * only for Save As under a new name, which takes a fresh id; otherwise the id comes from a
     * stored program of the same name. Returns false, before anything is written, only when the
     * minimum frequency cannot be parsed.
     */
    private boolean saveProgram(boolean askId) {
        // Forcing the category turns a saved built-in program into a custom copy.
        omiProgram.category = "custom"; // make it custom program

        // duration
        int value = Integer.parseInt(duration.getText().toString());
        omiProgram.duration = value;

        // frequency hz
        int selectedFreqIndex = freqTypeSegCtrl.getCheckedRadioButtonId();
        if(selectedFreqIndex == R.id.rbFreqFixed)
            omiProgram.freqType = OMIProgram.FREQUENCY_TYPE.Fixed;
        else if(selectedFreqIndex == R.id.rbFreqLinear)
            omiProgram.freqType = OMIProgram.FREQUENCY_TYPE.Linear;
        else if(selectedFreqIndex == R.id.rbFreqRandom)
            omiProgram.freqType = OMIProgram.FREQUENCY_TYPE.Random;

        NumberFormat nf = NumberFormat.getInstance();
        try {
            Double doubleValue = nf.parse(freqMin.getText().toString()).doubleValue();
            omiProgram.freqMin = doubleValue;
        } catch (Exception e) {
            return false;
        }

        // An empty max or hold field is saved as 0, as happens for a Fixed program whose fields
        // were never filled.
        try {
            Double doubleValue = nf.parse(freqMax.getText().toString()).doubleValue();
            omiProgram.freqMax = doubleValue;
        } catch (Exception e) {
            omiProgram.freqMax = 0;
        }

        try {
            int holdValue = Integer.parseInt(freqHold.getText().toString());
            omiProgram.freqHold = holdValue;
        } catch (NumberFormatException e) {
            omiProgram.freqHold = 0;
        }

        // Intensity
        int selectedIntensityIndex = intensityTypeSegCtrl.getCheckedRadioButtonId();
        if (selectedIntensityIndex == R.id.rbIntensityFixed) {
            omiProgram.intensityType = OMIProgram.INTENSITY_TYPE.Fixed;
        } else if (selectedIntensityIndex == R.id.rbIntensityChanging) {
            omiProgram.intensityType = OMIProgram.INTENSITY_TYPE.Changing;
        }

        value = Integer.parseInt(intensityStart.getText().toString());
        omiProgram.intensityStart = value;

        // Halftime and end fall back to 0 when empty, matching validateIntensity, which treats an
        // empty or 0 halftime as no mid value.
        try {
            value = Integer.parseInt(intensityHalftime.getText().toString());
            omiProgram.intensityHalfTime = value;
        } catch (NumberFormatException e) {
            omiProgram.intensityHalfTime = 0;
        }
        try {
            value = Integer.parseInt(intensityEnd.getText().toString());
            omiProgram.intensityEnd = value;
        } catch (NumberFormatException e) {
            omiProgram.intensityEnd = 0;
        }

        // waveform
        int selectedWaveFormIndex = waveFormSegCtrl.getCheckedRadioButtonId();
        if (selectedWaveFormIndex == R.id.rbWaveFormSquare) {
            omiProgram.waveForm = OMIProgram.WAVEFORM.Square;
        } else if(selectedWaveFormIndex == R.id.rbWaveFormSine) {
            omiProgram.waveForm = OMIProgram.WAVEFORM.Sine;
        } else if(selectedWaveFormIndex == R.id.rbWaveFormSawTooth) {
            omiProgram.waveForm = OMIProgram.WAVEFORM.SawTooth;
        }


        // With the switch off the cycle time is stored as 0, which loadProgram reads back as
        // reverse polarity off.
        value = reversePolaritySwitch.isChecked() ? Integer.parseInt(cycleTime.getText().toString()) : 0;
        omiProgram.reversePolarityCycleTime = value;

        if(askId)
            omiProgram.programId = generateId();

        boolean error = false;
        SharedSessionInfo ssi = SharedSessionInfo.currentSession(getContext());
        ArrayList<OMIProgram> customPrograms = ssi.loadCustomPrograms(getContext());
        // Looks for a stored custom program with the same name; when not asking for an id, the
        // first match with a non-empty id gives its id to omiProgram, so Save and confirmed
        // overwrites reuse that id, for example a stored "Relax" with id "1234" keeps "1234".
        for (int i = 0; i < customPrograms.size(); i++) {
            OMIProgram program = customPrograms.get(i);
            if (Objects.equals(program.name, omiProgram.name)) {
                if (askId == false) {
                    if (program.programId != null && !program.programId.isEmpty()) {
                        omiProgram.programId = program.programId;
                    } else {
                        omiProgram.programId = generateId();
                    }
                }
                error = true;
            }
        }

        // Saving in place with no stored program of that name, such as the first Save of a custom
        // name, gets a fresh id; when askId is true the id was already set above and the flag is
        // not used further.
        if ((error == false) && (askId == false)) {
            omiProgram.programId = generateId();
        }

        ssi.saveCustomProgram(getContext(), omiProgram);
        return true;
    }

    private void showSaveConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The view model is updated only from the OK button, so observers learn the saved name
        // once the user dismisses this dialog.
        builder.setMessage("Program saved successfully.");
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // publish the saved program name to observers
                        programNameViewModel.setProgramName(omiProgram.name);
                    }
                });
        builder.show();
    }

    /**
     * The name is compared with stored names using String.equals, so the match is case-sensitive
     * and an empty name is accepted like any other.
     */
    private void askProgramName(ArrayList<OMIProgram> programs) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Program Name");
        alert.setMessage("Please enter custom program name");

        // Set an EditText view to get user input
        final EditText input = new EditText(getActivity());
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();

                boolean exists = false;
                for (int i = 0; i < programs.size(); i++) {
                    OMIProgram program = programs.get(i);
                    if (value.equals(program.name)) {
                        exists = true;
                        break;
                    }
                }

                // An existing name needs a second confirmation; YES saves with askId false, so the
                // stored program's id is reused.
                if (exists == true) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Warning");
                    builder.setMessage("A program with the selected name already exists. Overwrite?");
                    builder.setPositiveButton(
                            "YES",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    omiProgram.name = value;
                                    saveProgram(false);
                                    showSaveConfirmationDialog();
                                }
                            });

                    builder.setNegativeButton(
                            "NO",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                } else {
                    // A new name takes a fresh id through saveProgram(true), so the copy does not
                    // share an id with the program it was based on.
                    omiProgram.name = value;
                    saveProgram(true);
                    showSaveConfirmationDialog();
                }
            }
        });

        // Cancel only closes the dialog, leaving omiProgram's name and fields unchanged.
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }


}
