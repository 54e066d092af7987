/*
 * Robolectric tests of user profiles on the home screen: signing in several users, switching by
 * tap and swipe, renaming, changing the photo and deleting users. setUp calls Host.reset, so no
 * session, database or discovery service singleton carries over between tests. homeWith creates
 * users through the real sign-in flow and is reused by the other test classes. Results are checked
 * on the rendered screen through Host.screen and in the DBManager or SharedSessionInfo stores.
 */
package com.prisadex.beyond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.prisadex.beyond.model.SharedSessionInfo;
import com.zenrelia.util.dbmanaer.DBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /** Signs in each name in turn through Add User; the home screen of the last one is returned. */
    static HomeActivity homeWith(String... names) throws Exception {
        // names[0] must exist, so calling with no names throws ArrayIndexOutOfBoundsException.
        HomeActivity home = Host.signIn(Host.launch(), names[0], Color.RED);
        for (int i = 1; i < names.length; i++) {
            home.findViewById(R.id.addUserButton).performClick();
            // Add User starts MainActivity again; startNext builds it and grants its permissions.
            MainActivity addUser = (MainActivity) Host.startNext(home);
            // Each later user gets a distinct photo colour: i = 1 gives rgb(0, 40, 200), i = 2
            // gives rgb(0, 80, 200).
            home = Host.signIn(addUser, names[i], Color.rgb(0, 40 * i, 200));
        }
        return home;
    }

    @Test
    public void greetingPhotosAndSwitchingUsersByTapAndSwipe() throws Exception {
        // After three sign-ins Cid is current and last, so only the previous arrow shows.
        HomeActivity home = homeWith("Ann", "Ben", "Cid");
        View prev = home.findViewById(R.id.prevUserPhotoImgView);
        View next = home.findViewById(R.id.nextUserPhotoImgView);
        assertTrue(Host.screen(home).contains("Hi Cid"));
        assertTrue(prev.isShown());
        assertFalse(next.isShown());
        assertTrue(home.findViewById(R.id.addUserButton).isShown());

        // From Cid the previous user is Ben, in the middle, so both arrows show.
        prev.performClick();
        assertTrue(Host.screen(home).contains("Hi Ben"));
        assertTrue(prev.isShown() && next.isShown());

        View photo = home.findViewById(R.id.photoImageView);
        // A right-to-left swipe (300 to 20) moves forward to Cid; the two left-to-right swipes
        // below step back twice to Ann.
        Host.swipe(photo, 300, 20);
        assertTrue(Host.screen(home).contains("Hi Cid"));
        Host.swipe(photo, 20, 300);
        Host.swipe(photo, 20, 300);
        assertTrue(Host.screen(home).contains("Hi Ann"));
        // Switching by swipe also updates the saved login, not just the greeting.
        assertEquals("Ann", SharedSessionInfo.currentSession(home).getSavedUserLogin(home));
    }

    @Test
    public void renameIsSavedWhenATouchOutsideTakesTheFocusAndHidesTheKeyboard() throws Exception {
        HomeActivity home = homeWith("Ann");
        home.findViewById(R.id.photoImageView).performClick();
        home.findViewById(R.id.editNameButton).performClick();
        EditText field = home.findViewById(R.id.userNameTextEdit);
        assertTrue(field.isShown() && field.hasFocus());
        InputMethodManager keyboard = (InputMethodManager) home.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        field.setText("Anna");
        // Makes the activity's getCurrentFocus return the field when the touch below arrives.
        shadowOf(home).setCurrentFocus(field);

        Rect outside = new Rect();
        field.getGlobalVisibleRect(outside);
        long now = SystemClock.uptimeMillis();
        // The touch lands 5 px inside the field's left edge and 200 px below its bottom. For a
        // field at (0,100)-(300,150) that is (5, 350), outside the field's rectangle.
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, outside.left + 5, outside.bottom + 200, 0));

        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // The rename reaches the database's first user as well as the greeting.
        assertEquals("Anna", DBManager.sharedInstance().fetchUserList().get(0).userName);
        assertTrue(Host.screen(home).contains("Hi Anna"));
        assertFalse(field.isShown());
    }

    @Test
    public void changePhotoStoresTheNewPhoto() throws Exception {
        // Adds the camera features and a resolver for ACTION_IMAGE_CAPTURE, so Take Photo has an
        // activity to start.
        Host.installCamera();
        // The user is created directly in the store rather than through sign-in, so no photo
        // exists yet.
        DBManager.initSharedInstance(Host.app());
        SharedSessionInfo session = SharedSessionInfo.currentSession(Host.app());
        session.signupUser("Ann", true, Host.app());
        // With a user already signed up, the MainActivity that launch returns goes on to start
        // HomeActivity itself.
        HomeActivity home = (HomeActivity) Host.startNext(Host.launch());
        assertNull(session.getPhotoForUserId(session.getUserId()));

        home.findViewById(R.id.photoImageView).performClick();
        home.findViewById(R.id.addPhotoButton).performClick();
        Host.chooseItem("Take Photo");
        Host.takePhoto(home, Color.GREEN);

        assertNotNull(session.getPhotoForUserId(session.getUserId()));
    }

    @Test
    public void deleteAfterConfirmationSelectsAnotherUserAndTheLastLeadsToSignIn() throws Exception {
        // With two users Ben is current. The negative answer keeps both; the positive one deletes
        // Ben and shows Ann.
        HomeActivity home = homeWith("Ann", "Ben");
        home.findViewById(R.id.photoImageView).performClick();
        home.findViewById(R.id.deleteUserButton).performClick();
        Host.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, DBManager.sharedInstance().fetchUserList().size());

        home.findViewById(R.id.deleteUserButton).performClick();
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, DBManager.sharedInstance().fetchUserList().size());
        assertTrue(Host.screen(home).contains("Hi Ann"));

        home.findViewById(R.id.photoImageView).performClick();
        home.findViewById(R.id.deleteUserButton).performClick();
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(DBManager.sharedInstance().fetchUserList().isEmpty());
        Intent signIn = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), signIn.getComponent().getClassName());
        // The default passed is true, so a missing wizardMode extra would also fail this check.
        assertFalse(signIn.getBooleanExtra("wizardMode", true));
    }
}
