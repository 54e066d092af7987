/*
 * Checks the user and history rules of SharedSessionInfo against the shared DBManager database
 * under Robolectric. Before each test, Host.reset() runs, then the shared DBManager is
 * initialised, then the session is fetched. Each test signs users up through that session and
 * checks which user is selected and who its neighbours are. It also checks that a version-4
 * database file keeps its users and gains working history, and how the frequently-used program
 * list is ordered.
 */
package com.prisadex.beyond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.prisadex.beyond.model.OMIProgram;
import com.prisadex.beyond.model.SharedSessionInfo;
import com.zenrelia.util.dbmanaer.DBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    private final Context context = Host.app();
    private SharedSessionInfo session;

    @Before
    public void setUp() throws Exception {
        // Order matters: the reset comes first, then the database is opened, and only then is the
        // session that every test method uses taken from the context.
        Host.reset();
        DBManager.initSharedInstance(context);
        session = SharedSessionInfo.currentSession(context);
    }

    /**
     * Returns the session's current id straight after signupUser, so the tests rely on a new
     * sign-up becoming the selected user.
     */
    private int signUp(String name) {
        session.signupUser(name, true, context);
        return session.getUserId();
    }

    @Test
    public void previousNextAndSavedUserFollowTheStoredOrder() {
        int ann = signUp("Ann");
        int ben = signUp("Ben");
        int cid = signUp("Cid");
        // Cid, signed up last, is now selected: its previous neighbour is Ben and it has no next
        // one, which the session reports as -1.
        assertEquals(ben, session.getPreviousUserId());
        assertEquals(-1, session.getNextUserId());

        session.selectUserWithId(context, ann);
        // The first stored user has no previous neighbour, so -1 comes back here too.
        assertEquals(-1, session.getPreviousUserId());
        assertEquals(ben, session.getNextUserId());

        session.selectUserWithId(context, cid);
        session.changeUsername("Cy", context);
        session.selectUserWithId(context, ben);
        session.changeUsername("Bo", context);
        // Expects Ben, the user selected and renamed last, rather than Ann, who comes first both
        // by id and by name (Ann, Bo, Cy).
        session.selectAppropiateUser(context);
        assertEquals(ben, session.getUserId());

        // Deletes Ben, the selected user; the next selection is expected to fall back to Ann.
        session.deleteUser();
        session.selectAppropiateUser(context);
        assertEquals(ann, session.getUserId());
    }

    @Test
    public void deletingTheLastUserLeavesTheGuest() {
        signUp("Ann");
        session.deleteUser();
        // With the only user gone, the database counts as empty and selection yields the guest: id
        // -1 and an empty name.
        assertTrue(session.isEmptyDatabase());
        session.selectAppropiateUser(context);
        assertEquals(-1, session.getUserId());
        assertEquals("", session.getUserName());
    }

    @Test
    public void aDatabaseFromBeforeVersion5KeepsItsUsers() {
        // The shared connection is closed first so the file can be deleted and rebuilt with the
        // old layout.
        DBManager.sharedInstance().close();
        File file = new File(context.getExternalFilesDir(null), "OMIBeyond.db");
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE tbl_user(`user_id` INTEGER PRIMARY KEY AUTOINCREMENT,`name` TEXT,`picture` BLOB)");
        old.execSQL("INSERT INTO tbl_user(name) VALUES ('Ann')");
        // Version 4 with only tbl_user in place means reopening goes through the upgrade from that
        // version.
        old.setVersion(4);
        old.close();

        DBManager.initSharedInstance(context);
        assertTrue(session.tryLoginUser("Ann", context));
        // Writing history and reading it back only works if the upgrade created whatever history
        // needs while keeping Ann.
        session.updateHistory(context, "1001", session.findProgramById(context, "1001").category);
        assertEquals("1001", session.loadFrequentPrograms(context).get(0).programId);
    }

    @Test
    public void frequentlyUsedIsTheLatestThenTheFourMostUsed() throws InterruptedException {
        signUp("Ann");
        // Pairs of program id and the number of times it is used, in the order the uses happen.
        String[][] uses = {{"1001", "3"}, {"1002", "1"}, {"2001", "5"}, {"2002", "2"}, {"3001", "4"}, {"3002", "1"}};
        for (String[] use : uses) {
            for (int i = 0; i < Integer.parseInt(use[1]); i++) {
                String category = session.findProgramById(context, use[0]).category;
                session.updateHistory(context, use[0], category);
                Thread.sleep(5); // history dates come from the real clock
            }
        }
        ArrayList<String> ids = new ArrayList<>();
        for (OMIProgram program : session.loadFrequentPrograms(context)) {
            ids.add(program.programId);
        }
        // 3002 was used last, so it leads; the next four are by count: 2001 (5), 3001 (4), 1001
        // (3), 2002 (2); 1002, used once, is left out.
        assertEquals(java.util.Arrays.asList("3002", "2001", "3001", "1001", "2002"), ids);
    }
}
