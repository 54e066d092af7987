/*
 * Robolectric tests of the program screens reached from home: category lists built from the
 * program data, the custom and frequently used lists, the runner without a controller, and back
 * navigation. setUp resets the singletons and signs in one user; no controller is powered on in
 * this class. Tests seed custom programs and history through SharedSessionInfo before opening a
 * list. They then move by tapping tiles found by their label text and check both the fragment on
 * top of the container and the rendered text.
 */
package com.prisadex.beyond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import com.prisadex.beyond.fragment.ProfileViewFragment;
import com.prisadex.beyond.fragment.ProgramCategoryFragment;
import com.prisadex.beyond.fragment.ProgramCategorySelectionFragment;
import com.prisadex.beyond.fragment.ProgramEditor;
import com.prisadex.beyond.fragment.ProgramRunner;
import com.prisadex.beyond.model.OMIProgram;
import com.prisadex.beyond.model.SharedSessionInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        home = ProfileTest.homeWith("Ann");
    }

    /**
     * Every program built here shares a linear 7.5 to 20 Hz range and a hold of 2; only name, id
     * and minutes differ. The lists render this as "12 mins" and "Range 7.50 - 20 Hz".
     */
    static OMIProgram custom(String name, String id, int minutes) {
        OMIProgram program = new OMIProgram();
        program.category = "custom";
        program.name = name;
        program.programId = id;
        program.duration = minutes;
        program.freqMin = 7.5;
        program.freqMax = 20;
        program.freqType = OMIProgram.FREQUENCY_TYPE.Linear;
        program.freqHold = 2;
        return program;
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void categoriesFromTheProgramDataOpenTheirPrograms() throws Exception {
        home.findViewById(R.id.commonProgramsButton).performClick();
        // Host.top idles first, so the fragment transaction has committed before its type is
        // checked.
        assertTrue(Host.top(home) instanceof ProgramCategorySelectionFragment);
        String categories = Host.screen(home);
        assertTrue(categories.contains("sleep") && categories.contains("recovery") && categories.contains("energy"));

        // tapTile clicks the first child of the matching label's parent, not the label itself.
        Host.tapTile(Host.top(home).getView(), "recovery");

        assertTrue(Host.top(home) instanceof ProgramCategoryFragment);
        String programs = Host.screen(home);
        assertTrue(programs.contains("TextView: Recovery"));
        // These values come from the program data: Muscle Recovery is 20 minutes over 10 to 25 Hz,
        // and Joint Relief is fixed at 12 Hz.
        assertTrue(programs.contains("Muscle Recovery") && programs.contains("20 mins") && programs.contains("Range 10 - 25 Hz"));
        assertTrue(programs.contains("Joint Relief") && programs.contains("Fixed 12 Hz"));
        // A sleep program missing from the recovery list shows the list is filtered by category.
        assertFalse(programs.contains("Deep Sleep"));
    }

    @Test
    public void customAndFrequentlyUsedListsOpenTheRunner() throws Exception {
        SharedSessionInfo session = SharedSessionInfo.currentSession(home);
        session.saveCustomProgram(home, custom("Evening", "501", 12));
        session.saveCustomProgram(home, custom("Noon", "502", 8));
        session.updateHistory(home, "2002", "recovery");
        // Advancing the clock 5 ms gives the second history entry a later time than the first.
        Host.idleFor(5);
        session.updateHistory(home, "501", "custom");

        home.findViewById(R.id.customProgramsButton).performClick();
        String customs = Host.screen(home);
        assertTrue(customs.contains("Custom Programs") && customs.contains("Evening") && customs.contains("Noon"));
        assertTrue(customs.contains("12 mins") && customs.contains("Range 7.50 - 20 Hz"));
        Host.tapTile(Host.top(home).getView(), "Noon");
        assertTrue(Host.top(home) instanceof ProgramRunner);
        assertEquals("Noon", text(R.id.programName));

        // Two pops leave the runner and the custom list, returning to the screen with the
        // Frequently Used button.
        home.popFragment(false);
        home.popFragment(false);
        Host.top(home);
        home.findViewById(R.id.frequentProgramsButton).performClick();
        String frequent = Host.screen(home);
        assertTrue(frequent.contains("Frequently Used"));
        // Evening, recorded last, must be listed above Joint Relief, which is the recovery entry
        // 2002.
        assertTrue(frequent.indexOf("Evening") < frequent.indexOf("Joint Relief"));
        Host.tapTile(Host.top(home).getView(), "Joint Relief");
        assertEquals("Joint Relief", text(R.id.programName));
        // A 25-minute program shows as 00:25:00 and a fixed 12 Hz as "Fixed: 12.00 Hz".
        assertEquals("00:25:00", text(R.id.remainingTime));
        assertEquals("Fixed: 12.00 Hz", text(R.id.frequencyInfo));
    }

    @Test
    public void runnerWithoutControllerEditsAndDeletesACustomProgram() throws Exception {
        SharedSessionInfo.currentSession(home).saveCustomProgram(home, custom("Evening", "501", 12));
        home.findViewById(R.id.customProgramsButton).performClick();
        Host.tapTile(Host.top(home).getView(), "Evening");
        // With no controller connected, start is disabled, while delete still shows for a custom
        // program.
        assertFalse(home.findViewById(R.id.startButton).isEnabled());
        assertTrue(home.findViewById(R.id.deleteButton).isShown());

        home.findViewById(R.id.editButton).performClick();
        assertTrue(Host.top(home) instanceof ProgramEditor);
        home.popFragment(false);
        assertTrue(Host.top(home) instanceof ProgramRunner);

        home.findViewById(R.id.deleteButton).performClick();
        // The negative answer keeps the program; the positive one removes it and returns to the
        // category list without it.
        Host.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, SharedSessionInfo.currentSession(home).loadCustomPrograms(home).size());
        home.findViewById(R.id.deleteButton).performClick();
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(SharedSessionInfo.currentSession(home).loadCustomPrograms(home).isEmpty());
        assertTrue(Host.top(home) instanceof ProgramCategoryFragment);
        assertFalse(Host.screen(home).contains("Evening"));
    }

    @Test
    public void backGoesOneScreenBackAfter300MillisecondsAndTwoQuickPressesAskToExit() throws Exception {
        home.findViewById(R.id.commonProgramsButton).performClick();
        Host.idle();
        // Back is pressed only after 400 ms of wall-clock time have passed since the screen
        // opened.
        Thread.sleep(400);
        home.onBackPressed();
        // At 200 ms, under 300, the selection screen is still on top; after 150 ms more, 350 in
        // total, the profile screen is back.
        Host.idleFor(200);
        assertTrue(Host.top(home) instanceof ProgramCategorySelectionFragment);
        Host.idleFor(150);
        assertTrue(Host.top(home) instanceof ProfileViewFragment);

        Thread.sleep(400);
        // At the root the first back only shows a toast; a second quick press brings up an exit
        // dialog, and confirming stops DeviceDiscoverService.
        home.onBackPressed();
        assertEquals("Press twice to exit OMI Beyond.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(com.prisadex.beyond.blemanager.DeviceDiscoverService.class.getName(),
                org.robolectric.Shadows.shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
    }
}
