/*
 * Exercises ProgramEditor through HomeActivity. Each test signs in a user, opens the editor of a
 * common or custom program, and types into its fields. It then checks labels, save buttons,
 * dialogs and the programs stored in SharedSessionInfo. An invalid field gets a warning sign on
 * its label and disables both save buttons, and a touch on the label tells the valid range. A
 * built-in program can only be copied. A custom one keeps its id on Save and asks before Save As
 * overwrites a name. At fifteen custom programs, Save As refuses.
 */
package com.prisadex.beyond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.prisadex.beyond.fragment.ProgramEditor;
import com.prisadex.beyond.fragment.ProgramRunner;
import com.prisadex.beyond.model.OMIProgram;
import com.prisadex.beyond.model.SharedSessionInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private HomeActivity home;
    private SharedSessionInfo session;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        home = ProfileTest.homeWith("Ann");
        session = SharedSessionInfo.currentSession(home);
    }

    /**
     * Custom programs have their own list; common ones sit under a category tile, so one more tap
     * is needed before the program tile.
     */
    private void openEditor(String category, String program) {
        if (category.equals("custom")) {
            home.findViewById(R.id.customProgramsButton).performClick();
        } else {
            home.findViewById(R.id.commonProgramsButton).performClick();
            Host.tapTile(Host.top(home).getView(), category);
        }
        Host.tapTile(Host.top(home).getView(), program);
        home.findViewById(R.id.editButton).performClick();
        assertTrue(Host.top(home) instanceof ProgramEditor);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) home.findViewById(id)).setText(value);
    }

    /**
     * Both buttons are read together because an invalid field disables both; on a built-in program
     * Save is hidden, but its enabled state still counts.
     */
    private boolean saveEnabled() {
        return home.findViewById(R.id.saveAsButton).isEnabled() && home.findViewById(R.id.saveButton).isEnabled();
    }

    /**
     * The label is touched by dispatching a bare ACTION_UP at (1, 1), and the dialog is dismissed
     * so the next call reads a fresh one.
     */
    private String tapLabel(int id) {
        View label = home.findViewById(id);
        long now = SystemClock.uptimeMillis();
        label.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }

    /**
     * Searches the stored custom programs by name and gives null when none matches.
     */
    private OMIProgram stored(String name) {
        for (OMIProgram program : session.loadCustomPrograms(home)) {
            if (program.name.equals(name)) {
                return program;
            }
        }
        return null;
    }

    /** Save As: types the name in the name dialog and confirms it. */
    private void saveAs(String name) {
        home.findViewById(R.id.saveAsButton).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(name);
        Host.answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void fieldsAreLoadedFromTheProgram() {
        openEditor("sleep", "Wind Down");
        assertEquals("Wind Down", text(R.id.programName));
        // Duration is in minutes, frequencies show two decimals and intensity is in percent; cycle
        // time stays hidden while polarity is off.
        assertEquals("30", text(R.id.editDuration));
        assertEquals("4.00", text(R.id.editFrequencyMin));
        assertEquals("8.00", text(R.id.editFrequencyMax));
        assertEquals("5", text(R.id.editFrequencyHold));
        assertEquals(R.id.rbFreqLinear, ((RadioGroup) home.findViewById(R.id.rbFrequency)).getCheckedRadioButtonId());
        assertEquals("60", text(R.id.editIntensityStart));
        assertEquals("40", text(R.id.editIntensityHalfTime));
        assertEquals("20", text(R.id.editIntensityEnd));
        assertEquals(R.id.rbWaveFormSine, ((RadioGroup) home.findViewById(R.id.rbWaveForm)).getCheckedRadioButtonId());
        assertFalse(home.findViewById(R.id.editCycleTime).isShown());
        assertEquals("Save As Custom", text(R.id.saveAsButton));
        assertFalse(home.findViewById(R.id.saveButton).isShown());
        assertTrue(saveEnabled());
    }

    @Test
    public void eachRangeMarksItsLabelDisablesBothSavesAndTellsTheRange() {
        openEditor("sleep", "Wind Down");

        // Range ends are inclusive: 361 fails and 360 passes.
        type(R.id.editDuration, "361");
        assertEquals("Duration❗", text(R.id.duration));
        assertFalse(saveEnabled());
        assertEquals("Only duration values between 1 - 360 minutes are valid.", tapLabel(R.id.duration));
        type(R.id.editDuration, "360");
        assertEquals("Duration", text(R.id.duration));
        assertTrue(saveEnabled());

        // The minimum must also stay below the maximum of 8: 8 is rejected and 7.99 accepted,
        // though the message states only the 1.0 to 100.0 Hz range.
        type(R.id.editFrequencyMin, "8");
        assertEquals("Value❗", text(R.id.frequencyValue));
        assertFalse(saveEnabled());
        assertEquals("Only frequency values between 1.0 - 100.0 Hz are valid.", tapLabel(R.id.frequencyValue));
        type(R.id.editFrequencyMin, "7.99");
        assertEquals("Value", text(R.id.frequencyValue));
        // A maximum above 100 fails; switching to fixed frequency hides the max field and clears
        // the mark, so only shown fields are checked.
        type(R.id.editFrequencyMax, "100.5");
        assertEquals("Value❗", text(R.id.frequencyValue));
        ((RadioGroup) home.findViewById(R.id.rbFrequency)).check(R.id.rbFreqFixed);
        assertEquals("Value", text(R.id.frequencyValue));
        assertFalse(home.findViewById(R.id.editFrequencyMax).isShown());
        ((RadioGroup) home.findViewById(R.id.rbFrequency)).check(R.id.rbFreqRandom);
        // Random frequency uses the max again, so it is set back in range before the next field.
        type(R.id.editFrequencyMax, "50");

        type(R.id.editFrequencyHold, "11");
        assertEquals("Hold❗", text(R.id.frequencyHold));
        assertEquals("Only frequency hold time values between 1 - 10 seconds are valid.", tapLabel(R.id.frequencyHold));
        type(R.id.editFrequencyHold, "10");
        assertEquals("Hold", text(R.id.frequencyHold));

        // 0 is below the intensity range, while an empty half-time value is not marked, so that
        // field may be left blank.
        type(R.id.editIntensityEnd, "0");
        assertEquals("Value❗", text(R.id.intensityValue));
        assertTrue(tapLabel(R.id.intensityValue).startsWith("Only intensity values between 1 - 100 percent"));
        type(R.id.editIntensityEnd, "1");
        type(R.id.editIntensityHalfTime, "");
        assertEquals("Value", text(R.id.intensityValue));

        ((android.widget.Switch) home.findViewById(R.id.polaritySwitch)).setChecked(true);
        // With polarity on, cycle time is checked as well: it fails at first and passes at 2, the
        // low end of 2 to 120.
        assertEquals("Cycle Time❗", text(R.id.cycleTime));
        assertFalse(saveEnabled());
        assertEquals("Only cycle time values between 2 - 120 seconds are valid.", tapLabel(R.id.cycleTime));
        type(R.id.editCycleTime, "2");
        assertEquals("Cycle Time", text(R.id.cycleTime));
        assertTrue(saveEnabled());
    }

    @Test
    public void saveAsCustomStoresACopyAndOkOpensItsRunner() {
        // Saving a built-in program as custom makes a copy with category custom and an id other
        // than 1001. It opens the copy's runner with a delete button and leaves the built-in
        // program unchanged.
        openEditor("sleep", "Deep Sleep");
        type(R.id.editDuration, "50");
        saveAs("My Sleep");
        assertEquals("Program saved successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        OMIProgram copy = stored("My Sleep");
        assertEquals("custom", copy.category);
        assertEquals(50, copy.duration);
        assertNotEquals("1001", copy.programId);
        assertTrue(Host.top(home) instanceof ProgramRunner);
        assertEquals("My Sleep", text(R.id.programName));
        assertTrue(home.findViewById(R.id.deleteButton).isShown());
        assertEquals("Deep Sleep", session.loadProgram(home, "Deep Sleep", "sleep").name);
    }

    @Test
    public void saveKeepsTheIdSaveAsOverwritesAfterAskingAndStopsAtFifteen() {
        // Starts from one stored custom program with id 777 and duration 12; a custom program
        // offers Save As without the word Custom.
        session.saveCustomProgram(home, ProgramsTest.custom("Mine", "777", 12));
        openEditor("custom", "Mine");
        assertEquals("Save As", text(R.id.saveAsButton));

        type(R.id.editDuration, "20");
        // Save confirms and rewrites the program in place, so the id stays 777.
        home.findViewById(R.id.saveButton).performClick();
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("777", stored("Mine").programId);
        assertEquals(20, stored("Mine").duration);

        assertEquals("Mine", text(R.id.programName));
        home.findViewById(R.id.editButton).performClick();
        Host.top(home);
        type(R.id.editDuration, "25");
        // Save As to an existing name asks first: the first OK accepts the overwrite and the
        // second closes the saved message. The id and the count of one stay the same.
        saveAs("Mine");
        assertEquals("A program with the selected name already exists. Overwrite?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("777", stored("Mine").programId);
        assertEquals(25, stored("Mine").duration);
        assertEquals(1, session.loadCustomPrograms(home).size());

        home.findViewById(R.id.editButton).performClick();
        Host.top(home);
        // Save As to a new name stores a second program with a new id and opens it.
        saveAs("Other");
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertNotEquals("777", stored("Other").programId);
        assertEquals("Other", text(R.id.programName));

        // Fills the store up to fifteen programs; at that count Save As refuses before asking for
        // a name, and the count stays fifteen.
        for (int i = session.loadCustomPrograms(home).size(); i < 15; i++) {
            session.saveCustomProgram(home, ProgramsTest.custom("Filler " + i, "9" + i, 5));
        }
        home.findViewById(R.id.editButton).performClick();
        Host.top(home);
        home.findViewById(R.id.saveAsButton).performClick();
        assertEquals("You have reached the maximum custom programs limit. Please delete one custom program first.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(15, session.loadCustomPrograms(home).size());
    }
}
