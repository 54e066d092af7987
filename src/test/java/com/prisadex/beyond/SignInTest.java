/*
 * Drives the MainActivity sign-in screen through the Host helpers and checks its outcomes. The
 * first launch must request BLUETOOTH_SCAN among its permissions and start DeviceDiscoverService.
 * A name plus a photo from the library or the camera stores the user and opens a HomeActivity that
 * greets them. An empty name, a missing photo or a cancelled pick is refused with a toast and
 * nothing is stored. A returning user skips sign-in, an existing name reuses that user, and a
 * touch outside the name field hides the soft keyboard.
 */
package com.prisadex.beyond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.prisadex.beyond.blemanager.DeviceDiscoverService;
import com.prisadex.beyond.model.SharedSessionInfo;
import com.zenrelia.util.dbmanaer.DBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from Host.reset(); the tests below also call it mid-test to simulate
        // the app starting again.
        Host.reset();
    }

    @Test
    public void firstSignInAsksPermissionsStartsServiceAndStoresUserWithPhoto() throws Exception {
        MainActivity signIn = Host.launch();
        // Only the permissions of the last request are looked at, and BLUETOOTH_SCAN must be one
        // of them.
        assertTrue(Arrays.asList(shadowOf(signIn).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.BLUETOOTH_SCAN));
        assertNotNull(DeviceDiscoverService.sharedService());

        // Host.signIn fills in the name and a red photo, presses sign-in and hands back the
        // HomeActivity that was opened.
        HomeActivity home = Host.signIn(signIn, "Ann", Color.RED);

        // The sign-in screen finishes itself, so back from home does not return to it.
        assertTrue(signIn.isFinishing());
        assertEquals("Ann", DBManager.sharedInstance().fetchUserList().get(0).userName);
        int id = SharedSessionInfo.currentSession(home).getUserId();
        assertNotNull(SharedSessionInfo.currentSession(home).getPhotoForUserId(id));
        assertTrue(Host.screen(home).contains("Hi Ann"));
    }

    @Test
    public void cameraPhotoSignsInToo() throws Exception {
        // The camera is installed before launch; the test then expects the Take Photo choice to
        // ask for ACTION_IMAGE_CAPTURE.
        Host.installCamera();
        MainActivity signIn = Host.launch();
        ((EditText) signIn.findViewById(R.id.loginNameEditText)).setText("Ben");
        signIn.findViewById(R.id.profilePhotoImageView).performClick();
        Host.chooseItem("Take Photo");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(signIn).peekNextStartedActivityForResult().intent.getAction());
        // Host.takePhoto answers the pending capture request with a blue picture.
        Host.takePhoto(signIn, Color.BLUE);

        signIn.findViewById(R.id.signinButton).performClick();

        assertEquals(HomeActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        int id = SharedSessionInfo.currentSession(signIn).getUserId();
        // Expects the stored photo to be 256 pixels wide, whatever size the camera returned.
        assertEquals(256, SharedSessionInfo.currentSession(signIn).getPhotoForUserId(id).getWidth());
    }

    @Test
    public void emptyNameOrMissingPhotoIsRefused() throws Exception {
        MainActivity signIn = Host.launch();
        // With both name and photo missing, the name is checked first, so only the name toast
        // shows.
        signIn.findViewById(R.id.signinButton).performClick();
        assertEquals("Please enter your name.", ShadowToast.getTextOfLatestToast());

        ((EditText) signIn.findViewById(R.id.loginNameEditText)).setText("Ann");
        signIn.findViewById(R.id.signinButton).performClick();
        assertEquals("Please create or select a photo for your profile image.", ShadowToast.getTextOfLatestToast());

        signIn.findViewById(R.id.profilePhotoImageView).performClick();
        Host.chooseItem("Choose from Library");
        // A library pick answered with RESULT_CANCELED and no data must leave the screen without a
        // photo.
        shadowOf(signIn).receiveResult(shadowOf(signIn).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        signIn.findViewById(R.id.signinButton).performClick();
        // Still refused after the cancelled pick: the screen stays open and no user row is
        // written.
        assertEquals("Please create or select a photo for your profile image.", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());
        assertTrue(DBManager.sharedInstance().fetchUserList().isEmpty());
    }

    @Test
    public void returningUserSkipsSignInWithTheLastUserSelected() throws Exception {
        HomeActivity home = Host.signIn(Host.launch(), "Ann", Color.RED);
        // addUserButton is expected to start MainActivity again, which Host.startNext launches so
        // Ben can sign in.
        home.findViewById(R.id.addUserButton).performClick();
        Host.signIn((MainActivity) Host.startNext(home), "Ben", Color.BLUE);
        // The users are expected to outlive this reset, so the next launch finds them.
        Host.reset();

        MainActivity again = Host.launch();

        // With stored users, MainActivity finishes at once and starts HomeActivity for the last
        // selected user, Ben, not the first one, Ann.
        assertTrue(again.isFinishing());
        HomeActivity next = (HomeActivity) Host.startNext(again);
        assertTrue(Host.screen(next).contains("Hi Ben"));
    }

    @Test
    public void anExistingNameSignsThatUserInWithOneHomeScreen() throws Exception {
        HomeActivity home = Host.signIn(Host.launch(), "Ann", Color.RED);
        home.findViewById(R.id.addUserButton).performClick();
        MainActivity addUser = (MainActivity) Host.startNext(home);
        HomeActivity again = Host.signIn(addUser, "Ann", Color.BLUE);
        // Every intent still queued by the add-user screen must have no component, so apart from
        // the home screen Host.signIn returned, no further explicit activity was started.
        for (Intent other = shadowOf(addUser).getNextStartedActivity(); other != null; other = shadowOf(addUser).getNextStartedActivity()) {
            assertNull(other.getComponent());
        }
        assertTrue(Host.screen(again).contains("Hi Ann"));
        // Signing in as Ann a second time reuses her row instead of adding one.
        assertEquals(1, DBManager.sharedInstance().fetchUserList().size());
    }

    @Test
    public void touchOutsideTheNameFieldHidesTheKeyboard() throws Exception {
        MainActivity signIn = Host.launch();
        EditText name = signIn.findViewById(R.id.loginNameEditText);
        InputMethodManager keyboard = (InputMethodManager) signIn.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(name, 0);
        // The shadow's current focus is set by hand so the activity sees the name field as focused
        // when the touch arrives.
        shadowOf(signIn).setCurrentFocus(name);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN at (5, 5) in the sign-in button's own coordinates, away from the name
        // field.
        signIn.findViewById(R.id.signinButton).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));

        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
