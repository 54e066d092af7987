/*
 * Shows the current user's profile on the home screen. From it the user can switch, rename,
 * photograph or delete profiles, or open a program list. Every user value is read from and written
 * to SharedSessionInfo.currentSession, and after each change updateUI re-reads it to redraw the
 * greeting, the current photo and the neighbouring users' photos. A tap on the photo reveals the
 * edit buttons; a tap on another button, a swipe or a touch on the background hides them again,
 * and hiding them redraws the screen. Adding a photo goes from an AlertDialog to a camera or
 * gallery activity and back through onActivityResult, which shrinks the bitmap and stores it for
 * the current user.
 */
package com.prisadex.beyond.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;

import com.makeramen.roundedimageview.RoundedImageView;
import com.prisadex.beyond.HomeActivity;
import com.prisadex.beyond.MainActivity;
import com.prisadex.beyond.R;
import com.prisadex.beyond.Utility;
import com.prisadex.beyond.model.SharedSessionInfo;
import com.prisadex.beyond.util.OnSwipeListener;

import java.io.IOException;

/**
 * The fragment is its own listener for clicks, focus changes, background touches and the
 * photo-source dialog, so each handler below tells its sources apart by view id or dialog index.
 */
public class ProfileViewFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, DialogInterface.OnClickListener {

    private View contentView = null;

    /**
     * The centre photo belongs to the current user; the previous and next views show the
     * neighbouring users' photos and are hidden when that neighbour is missing or has no photo.
     */
    private RoundedImageView userPhotoImageView = null;
    private RoundedImageView prevUserPhotoImgView = null;
    private RoundedImageView nextUserPhotoImgView = null;
    /**
     * Visible only while the next-user photo is hidden; see updateUI.
     */
    private Button addUserButton = null;
    private TextView welcomeLabelTextView = null;
    /**
     * Visible only while renaming, in place of the greeting label.
     */
    private EditText nameTextField = null;
    private ImageButton addPhotoButton = null;
    private ImageButton editNameButton = null;
    private ImageButton deleteUserButton = null;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
     * camera result from a gallery result.
     */
    private final int REQUEST_CAMERA = 0;
    private final int SELECT_FILE = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        contentView = inflater.inflate(R.layout.fragment_home, container, false);

        // A touch on the background hides the edit buttons; see onTouch.
        contentView.setOnTouchListener(this);

        welcomeLabelTextView = contentView.findViewById(R.id.userNameTextView);
        nameTextField = contentView.findViewById(R.id.userNameTextEdit);
        prevUserPhotoImgView = contentView.findViewById(R.id.prevUserPhotoImgView);
        nextUserPhotoImgView = contentView.findViewById(R.id.nextUserPhotoImgView);
        addUserButton = contentView.findViewById(R.id.addUserButton);

        userPhotoImageView = contentView.findViewById(R.id.photoImageView);

        addPhotoButton = contentView.findViewById(R.id.addPhotoButton);
        editNameButton = contentView.findViewById(R.id.editNameButton);
        deleteUserButton = contentView.findViewById(R.id.deleteUserButton);
        // These three program buttons are not kept in fields, so onClick looks them up again by id
        // to identify them.
        contentView.findViewById(R.id.frequentProgramsButton).setOnClickListener(this);
        contentView.findViewById(R.id.commonProgramsButton).setOnClickListener(this);
        contentView.findViewById(R.id.customProgramsButton).setOnClickListener(this);

        // initUI dereferences every field found above, so it must run after the lookups.
        initUI();

        return contentView;
    }

    private void initUI() {
        nameTextField.setOnFocusChangeListener(this);

        addPhotoButton.setOnClickListener(this);
        editNameButton.setOnClickListener(this);
        deleteUserButton.setOnClickListener(this);

        prevUserPhotoImgView.setOnClickListener(this);
        nextUserPhotoImgView.setOnClickListener(this);
        addUserButton.setOnClickListener(this);

        userPhotoImageView.setOnClickListener(this);

        // Swiping the photo steps through users: a swipe right goes to the previous user and a
        // swipe left to the next one.
        userPhotoImageView.setOnTouchListener(new OnSwipeListener(getActivity()) {
            @Override
            public void onSwipeRight() {
                // Hiding the edit buttons already redraws the screen; selectPrevUser redraws again
                // only if a previous user exists.
                setUserEditControlsVisibility(View.INVISIBLE);
                selectPrevUser();
            }

            @Override
            public void onSwipeTop() {

            }

            @Override
            public void onSwipeBottom() {

            }

            @Override
            public void onSwipeLeft() {
                setUserEditControlsVisibility(View.INVISIBLE);
                selectNextUser();
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lifting the finger reveals the edit buttons. This runs before super.onTouch, so
                // any swipe callback that super fires for the same event runs afterwards and can
                // hide them again.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    setUserEditControlsVisibility(View.VISIBLE);
                }
                return super.onTouch(v, event);
            }
        });

        updateUI();
    }

    /**
     * Full refresh that also hides the edit buttons; it is called after every change to the
     * session.
     */
    private void updateUI() {
        updateUI(true);
    }

    /**
     * Copies the session into the views. With hideEditControls true it ends by calling
     * setUserEditControlsVisibility(INVISIBLE), which calls back here with false, so there is
     * exactly one extra pass.
     */
    private void updateUI(boolean hideEditControls){
        welcomeLabelTextView.setText("Hi "+ SharedSessionInfo.currentSession(getActivity()).getUserName());
        nameTextField.setText(SharedSessionInfo.currentSession(getActivity()).getUserName());

        int userId = SharedSessionInfo.currentSession(getActivity()).getUserId();
        // With no selected user (-1), only the name is set; the photos and visibilities keep their
        // previous state.
        if(userId == -1)
            return;

        // A user with no stored photo gets the default profile drawable.
        Bitmap img = SharedSessionInfo.currentSession(contentView.getContext()).getPhotoForUserId(userId);
        if(img!=null){
            RoundedBitmapDrawable circularBitmapDrawable = Utility.createRoundedImage(getResources(), img);
            userPhotoImageView.setImageDrawable(circularBitmapDrawable);
        } else {
            userPhotoImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img_defaultprofile));
        }


        // A neighbour photo is shown only if the neighbour exists and has a photo. For example, a
        // previous user with id 3 and no photo leaves the left image hidden.
        int visibilityForImg = View.INVISIBLE;
        int previousUserId = SharedSessionInfo.currentSession(getContext()).getPreviousUserId();
        if(previousUserId != -1) {
            img = SharedSessionInfo.currentSession(getContext()).getPhotoForUserId(previousUserId);
            if(img!=null) {
                RoundedBitmapDrawable circularBitmapDrawable = Utility.createRoundedImage(getResources(), img);
                prevUserPhotoImgView.setImageDrawable(circularBitmapDrawable);

                visibilityForImg = View.VISIBLE;
            }
        }
        prevUserPhotoImgView.setVisibility(visibilityForImg);

        visibilityForImg = View.INVISIBLE;
        int nextUserId = SharedSessionInfo.currentSession(getContext()).getNextUserId();
        if(nextUserId != -1) {
            img = SharedSessionInfo.currentSession(getContext()).getPhotoForUserId(nextUserId);
            if(img!=null) {
                RoundedBitmapDrawable circularBitmapDrawable = Utility.createRoundedImage(getResources(), img);
                nextUserPhotoImgView.setImageDrawable(circularBitmapDrawable);

                visibilityForImg = View.VISIBLE;
            }
        }
        nextUserPhotoImgView.setVisibility(visibilityForImg);
        // The add-user button takes the place of the next-user photo and shows whenever that photo
        // is hidden, for example on a user with no next user.
        addUserButton.setVisibility(visibilityForImg == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);

        if(hideEditControls) {
            setUserEditControlsVisibility(View.INVISIBLE);
        }
        // Any refresh leaves name-editing mode by swapping the text field back for the greeting.
        nameTextField.setVisibility(View.INVISIBLE);
        welcomeLabelTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Showing the edit buttons hides the user navigation buttons so the two sets never overlap.
     * Hiding them calls updateUI(false), which restores the navigation buttons from the session.
     */
    private void setUserEditControlsVisibility(int visibility) {
        addPhotoButton.setVisibility(visibility);
        editNameButton.setVisibility(visibility);
        deleteUserButton.setVisibility(visibility);
        if(visibility == View.VISIBLE){
            setUserButtonsVisibility(View.INVISIBLE);
        } else {
            updateUI(false);
        }
    }

    private void setUserButtonsVisibility(int visibility) {
        prevUserPhotoImgView.setVisibility(visibility);
        nextUserPhotoImgView.setVisibility(visibility);
        addUserButton.setVisibility(visibility);
    }

    /**
     * The typed name is saved only when the field loses focus, in onFocusChange.
     */
    private void changeName() {
        welcomeLabelTextView.setVisibility(View.INVISIBLE);
        nameTextField.setVisibility(View.VISIBLE);
        nameTextField.setText(SharedSessionInfo.currentSession(getActivity()).getUserName());

        nameTextField.requestFocus();
        // showSoftInput acts on a focused view, hence the requestFocus call just before it.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(nameTextField, 0);
    }

    /**
     * If no installed app handles ACTION_IMAGE_CAPTURE, resolveActivity returns null and the tap
     * does nothing.
     */
    private void cameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    /**
     * The chooser lists every app that can supply an image; its result comes back to
     * onActivityResult under SELECT_FILE.
     */
    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
    }

    /**
     * Cancel is always the last item, and the camera item appears only when the device reports
     * FEATURE_CAMERA. onClick(DialogInterface, int) rebuilds this same array to map the tapped
     * index back to its label.
     */
    CharSequence[] getDialogItems() {
        if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return new CharSequence[]{"Take Photo", "Choose from Library", "Cancel"};
        } else {
            return new CharSequence[]{"Choose from Library", "Cancel"};
        }

    }


    /**
     * Opens AlertDialog to add user image
     */
    private void addPhoto() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Add Photo!");
        // Item taps arrive in this fragment's onClick(DialogInterface, int).
        builder.setItems(getDialogItems(),this);
        builder.show();
    }

    /**
     * Opens AlertDialog to Confirm delete User
     */
    private void askDeleteUser(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle("Confirmation");
        alertDialog.setMessage("Are you sure you want to delete this user?");
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        // Only the positive button deletes; the negative button just closes the dialog.
        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteUser();
            }
        });
        alertDialog.setNegativeButton(android.R.string.no, null);
        alertDialog.show();
    }

    /**
     * Deletes user
     */
    private void deleteUser(){
        // Removes the session's current user; afterwards either a new user is created or another
        // user is selected and shown.
        SharedSessionInfo.currentSession(getContext()).deleteUser();
        setUserEditControlsVisibility(View.INVISIBLE);

        // With no users left, MainActivity is opened to create one; otherwise the session chooses
        // which remaining user to show.
        if(SharedSessionInfo.currentSession(getContext()).isEmptyDatabase()) {
            addUser();
        } else {
            SharedSessionInfo.currentSession(getContext()).selectAppropiateUser(getContext());
            updateUI();
        }
    }

    /**
     * Selects previous user and updates UI
     */
    private void selectPrevUser(){
        int previousUserId = SharedSessionInfo.currentSession(getContext()).getPreviousUserId();
        // An id of -1 means there is no previous user, so the swipe or tap changes nothing.
        if(previousUserId != -1){
            SharedSessionInfo.currentSession(getContext()).selectUserWithId(getContext(), previousUserId);
            updateUI();
        }
    }

    /**
     * Selects next user and updates UI
     */
    private void selectNextUser(){
        int nextUserId = SharedSessionInfo.currentSession(getContext()).getNextUserId();
        if(nextUserId != -1){
            SharedSessionInfo.currentSession(getContext()).selectUserWithId(getContext(), nextUserId);
            updateUI();
        }
    }

    @Override
    public void onClick(View view) {
        // A tap on the photo is the only click that shows the edit buttons. Every other click
        // hides them first and then runs its own action.
        if(view.getId() == R.id.photoImageView) {
            setUserEditControlsVisibility(View.VISIBLE);
        }
        else {
            setUserEditControlsVisibility(View.INVISIBLE);

            if (view.getId() == editNameButton.getId()) {
                changeName();
            } else if (view.getId() == addPhotoButton.getId()) {
                addPhoto();
            } else if (view.getId() == deleteUserButton.getId()) {
                askDeleteUser();
            } else if(view.getId() == addUserButton.getId()){
                addUser();
            } else if(view.getId() == prevUserPhotoImgView.getId()){
                selectPrevUser();
            } else if(view.getId() == nextUserPhotoImgView.getId()){
                selectNextUser();
            } else if(view.getId() == this.contentView.findViewById(R.id.frequentProgramsButton).getId()) {
                SharedSessionInfo.currentSession(getContext()).setCategory("history");
                ((HomeActivity) getActivity()).pushFragment(new ProgramCategoryFragment());
            } else if(view.getId() == this.contentView.findViewById(R.id.commonProgramsButton).getId()) {
                ((HomeActivity) getActivity()).pushFragment(new ProgramCategorySelectionFragment());
            } else if(view.getId() == this.contentView.findViewById(R.id.customProgramsButton).getId()) {
                SharedSessionInfo.currentSession(getContext()).setCategory("custom");
                ((HomeActivity) getActivity()).pushFragment(new ProgramCategoryFragment());
            }
        }
    }

    @Override
    public void onResume() {
        // Redraws whenever the screen returns, for example after MainActivity has added a user.
        super.onResume();
        updateUI();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Leaving the name field commits the typed text as the user name and redraws the screen,
        // which hides the field again.
        if(view.getId() == R.id.userNameTextEdit) {
            if (!hasFocus) {
                EditText text = (EditText) view;
                SharedSessionInfo.currentSession(getContext()).changeUsername(text.getText().toString(), getContext());
                updateUI();
            }

            ((EditText) view).setCursorVisible(hasFocus);
        }
    }

    /**
     * i indexes the array from getDialogItems. For example, on a device without a camera the items
     * are Choose from Library and Cancel, so i = 0 opens the gallery.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        if (!Utility.checkPermission(getContext()))
            dialogInterface.dismiss();

        CharSequence[] items = getDialogItems();
        if (items[i].equals("Take Photo")) {
            cameraIntent();
        } else if (items[i].equals("Choose from Library")) {
            galleryIntent();
        } else {
            dialogInterface.dismiss();
        }
    }

    /**
     * Returning false leaves the touch unconsumed, so other handling of the event still runs.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
            setUserEditControlsVisibility(View.INVISIBLE);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and the photo stays unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE)
                onSelectFromGalleryResult(data);
            else if (requestCode == REQUEST_CAMERA)
                onCaptureImageResult(data);
        }
    }

    /**
     * Opens MainActivity with wizardMode false to create another user; onResume redraws this
     * screen when the user comes back.
     */
    private void addUser(){
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("wizardMode", false);
        startActivity(intent);
    }

    /**
     * Updates user photo
     * @param img the photo
     */
    private void updatePhoto(Bitmap img){
        // A null bitmap leaves the stored photo untouched.
        if(img == null)
            return;

        SharedSessionInfo.currentSession(getContext()).setUserPhoto(img);
        updateUI();
    }

    private void onCaptureImageResult(Intent data) {
        if(data != null){
            // Without an output location, the camera app returns a small preview bitmap in the
            // data extra; createThumbnail shrinks it further before it is saved.
            Bitmap img = (Bitmap) data.getExtras().get("data");
            img = Utility.createThumbnail(img);
            updatePhoto(img);
        }
    }

    private void onSelectFromGalleryResult(Intent data) {
        if(data != null){
            try {
                // Decodes the picked content Uri into a bitmap. On an IOException the stack trace
                // is printed and the photo stays as it was.
                Bitmap bm=MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
                bm = Utility.createThumbnail(bm);
                updatePhoto(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
