/*
 * Runs the sign-in and profile creation screen that opens the app. onCreate asks for all
 * permissions under request code 1. Once that request is settled, either at once or through
 * onRequestPermissionsResult, continueActivity starts the device service, and startProgram may go
 * straight to HomeActivity. Otherwise the user types a name and picks a photo from the camera or
 * the gallery. The photo arrives through onActivityResult into imageData, and onSignin signs the
 * user up or logs them in before opening the home screen.
 */
package com.prisadex.beyond;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.zenrelia.util.dbmanaer.DBManager;
import com.makeramen.roundedimageview.RoundedImageView;
import com.prisadex.beyond.blemanager.DeviceDiscoverService;
import com.prisadex.beyond.model.SharedSessionInfo;
import com.prisadex.beyond.util.Logger;
import com.prisadex.beyond.util.Permission;

import java.io.IOException;

public class MainActivity extends Activity implements  View.OnFocusChangeListener, View.OnClickListener,  DialogInterface.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback{

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    private final int REQUEST_CAMERA = 0;
    private final int SELECT_FILE = 1;
    /**
     * Most recently chosen photo. Sign-up is refused while it is null.
     */
    private Bitmap imageData = null;
    /**
     * Read from the wizardMode extra, default true. When true and users already exist, startup
     * skips to the home screen. When false, back reopens HomeActivity.
     */
    private boolean wizardMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            wizardMode = intent.getExtras().getBoolean("wizardMode", true);
        }

        setContentView(R.layout.activity_main);

        View signInButton = findViewById(R.id.signinButton);
        signInButton.setOnClickListener(this);

        RoundedImageView profileImageView = findViewById(R.id.profilePhotoImageView);
        profileImageView.setBorderWidth(0.0F);
        profileImageView.setOnClickListener(this);

        loginName = findViewById(R.id.loginNameEditText);
        loginName.setOnFocusChangeListener(this);
        loginName.requestFocus();

        Utility.setupKeyboardAutoDismiss(findViewById(android.R.id.content), this);

        // Permission request code 1
        if (Permission.checkPermission(this, 1, Permission.ALL_PERMISSIONS) == true) {
            continueActivity();
        }
    }

    /**
     * Starts DeviceDiscoverService, as a foreground service from Android O on, and then continues
     * startup. It runs once the permission request is settled.
     */
    private void continueActivity() {
        Intent deviceService = new Intent(this, DeviceDiscoverService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompatHelper.startForegroundService(this, deviceService);
        } else {
            this.startService(deviceService);
        }
        startProgram();
    }

    /**
     * The database manager is set up before the session queries it. With saved users and
     * wizardMode on, the appropriate user is chosen and home opens. Otherwise the form stays.
     */
    protected void startProgram() {
        DBManager.initSharedInstance(this);

        Log.i(Logger.TAG, "*********** OMIBeyond Log Started " + SharedSessionInfo.getAppVersionNumber(this) + " **************");
        if (SharedSessionInfo.currentSession(this).isEmptyDatabase() == false && wizardMode) {
            SharedSessionInfo.currentSession(this).selectAppropiateUser(this);
            jumpToMainScreen();
        }
    }

    @Override
    public void onBackPressed() {
        // The default handling closes this screen. Outside wizard mode the home screen opens in
        // its place.
        super.onBackPressed();

        if (wizardMode != true) {
            Intent intent = new Intent(MainActivity.this, HomeActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        //// Cursor invisible
        if (view.getId() == R.id.loginNameEditText) {
            ((EditText) view).setCursorVisible(hasFocus);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.signinButton) {
            onSignin();
        }
        else if (v.getId() == R.id.profilePhotoImageView) {
            addPhoto();
        }
    }

    EditText loginName = null;

    /**
     * finish takes the sign-in screen off the back stack, so going back from home does not return
     * here.
     */
    public void jumpToMainScreen() {
        Intent intent = new Intent(MainActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Rejects an empty name or a missing photo with a toast. A new name is signed up and given the
     * photo. A refused name is tried as an existing login, which opens home directly. Returns true
     * once both inputs are present, whatever the outcome.
     */
    private boolean tryLoginUser() {
        final String name = loginName.getText().toString();
        if (name.equals("")) {
            Toast.makeText(this, "Please enter your name.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (imageData == null) {
            Toast.makeText(this, "Please create or select a photo for your profile image.", Toast.LENGTH_LONG).show();
            return false;
        }

        boolean bAdd = SharedSessionInfo.currentSession(this).signupUser(name, true, this);
        if (bAdd == false) {
            boolean bExist = SharedSessionInfo.currentSession(this).tryLoginUser(name, this);
            if (bExist == true) {
                jumpToMainScreen();
            }
        } else {
            if (imageData != null) {
                SharedSessionInfo.currentSession(this).setUserPhoto(imageData);
            }
        }

        return true;
    }

    private void onSignin() {
        boolean ret = tryLoginUser();
        // An existing user's login has already opened the home screen.
        if (ret == true && !isFinishing()) {
            jumpToMainScreen();
        }
    }

    /**
     * Skips the request when no app can handle image capture.
     */
    private void cameraIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_CAMERA);
        }
    }

    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
    }

    /**
     * The list depends on whether any camera exists. onClick builds it again and matches by text,
     * so an index names the same item both times. Without a camera, index 0 is "Choose from
     * Library".
     */
    CharSequence [] getDialogItems() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) { // Has a Camera
            return new CharSequence[] {"Take Photo", "Choose from Library", "Cancel"};
        } else {
            return new CharSequence[] {"Choose from Library", "Cancel"};
        }
    }

    private void addPhoto(){
        AlertDialog.Builder builder  = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(getDialogItems(), this);
        builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {

        boolean result = Utility.checkPermission(this);
        if (result == false) {
            dialog.dismiss();
        }

        CharSequence [] dialogItems = getDialogItems();
        if (dialogItems[item].equals("Take Photo")) {
            cameraIntent();
        } else if (dialogItems[item].equals("Choose from Library")) {
            galleryIntent();
        }
        else if (dialogItems[item].equals("Cancel")){
            dialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick leaves the current photo as it was.
        if(resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE)
                onSelectFromGalleryResult(data);
            else if (requestCode == REQUEST_CAMERA)
                onCaptureImageResult(data);
        }
    }


    /**
     * Stores the photo and shows it rounded with border width 2 instead of the 0 set in onCreate.
     * A null bitmap leaves both unchanged.
     */
    private void updatePhoto(Bitmap source) {
        if (source == null) {
            return;
        }

        imageData = source;
        Resources res = getResources();

        RoundedBitmapDrawable imageDrawable = Utility.createRoundedImage(res, source);

        RoundedImageView previewImage = findViewById(R.id.profilePhotoImageView);
        previewImage.setImageDrawable(imageDrawable);
        previewImage.setBorderWidth(2.0F);
    }

    private void onCaptureImageResult(Intent data) {
        if (data != null) {
            // With no output location given, the camera app returns a small bitmap in the "data"
            // extra, which is cut down to a thumbnail here.
            Bitmap bitMapImage = (Bitmap) data.getExtras().get("data");
            bitMapImage = Utility.createThumbnail(bitMapImage);
            updatePhoto(bitMapImage);
        }
    }

    private void onSelectFromGalleryResult(Intent data) {
        if (data != null) {
            Bitmap bitMapImage;
            try {
                // Decodes the chosen content URI. A read failure is printed, and the photo stays
                // as it was.
                bitMapImage = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                bitMapImage = Utility.createThumbnail(bitMapImage);
                updatePhoto(bitMapImage);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 1 comes from onCreate. Denied permissions are logged one by one and startup
        // continues anyway. Only a length mismatch between the permission and result arrays ends
        // the app. For example, results granted and denied for two permissions log both lines and
        // still call continueActivity.
        if (requestCode == 1) {
            if (Permission.allPermissionsGranted(grantResults) == false) {
                if (permissions.length == grantResults.length) {
                    for (int i = 0; i < permissions.length; ++i) {
                        Log.i(Logger.TAG, String.format("%s %s", permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "NOT GRANTED" ));
                    }
                }
                else {
                    finishAffinity();
                    System.exit(0);
                }
            }
            continueActivity();
        }
    }
}
