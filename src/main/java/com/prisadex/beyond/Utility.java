package com.prisadex.beyond;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.prisadex.beyond.util.Permission;

/**
 * Small helpers shared by the screens: keyboard, photo permission, photo shapes and sleeping.
 */
public class Utility {

    /**
     * Profile photos are stored as square thumbnails of this many pixels a side.
     */
    private static final int THUMBNAIL_SIZE = 256;

    private static final String[] PHOTO_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Every view below view that is not a text field hides the keyboard when touched. The touch
     * is not consumed, so clicks still reach the views.
     */
    public static void setupKeyboardAutoDismiss(View view, final Activity activity) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                View focused = activity.getCurrentFocus();
                if (focused != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
                return false;
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupKeyboardAutoDismiss(group.getChildAt(i), activity);
            }
        }
    }

    /**
     * True when the camera and the photo library may be used; otherwise they are asked for
     * (request code 2) and false is returned.
     */
    public static boolean checkPermission(Context context) {
        return Permission.checkPermission((Activity) context, 2, PHOTO_PERMISSIONS);
    }

    public static RoundedBitmapDrawable createRoundedImage(Resources res, Bitmap source) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(res, source);
        drawable.setCircular(true);
        return drawable;
    }

    /**
     * The centre square of source, scaled to THUMBNAIL_SIZE; null stays null.
     */
    public static Bitmap createThumbnail(Bitmap source) {
        if (source == null) {
            return null;
        }
        return ThumbnailUtils.extractThumbnail(source, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    public static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
