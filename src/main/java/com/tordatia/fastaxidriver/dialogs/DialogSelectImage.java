/*
 * Lets the user take a photo or pick one from the gallery, then returns it to the calling activity
 * scaled to 128 px high. onCreate applies the day or night theme and shows a two-button dialog. On
 * Android M and later, each button first checks its runtime permission and either requests it or
 * starts the camera or picker. onRequestPermissionsResult and onActivityResult share the two
 * request codes, so a granted permission resumes the same action, and a returned image is resized
 * and placed in the "image" extra with RESULT_OK. Cancelling the dialog finishes without setting a
 * result.
 */
package com.tordatia.fastaxidriver.dialogs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.misc.DialogHelper;

import java.io.IOException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DialogSelectImage extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Both codes serve twice: as the permission request code and as the activity request code for
     * the same action.
     */
    private static final int IMAGE_CAPTURE_REQUEST_CODE = 1;
    private static final int IMAGE_PICK_REQUEST_CODE = 2;
    /**
     * Kept in a field so onActivityResult can dismiss the dialog before finishing.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private AlertDialog selectDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so it applies to this activity's windows.
        if (TordaTiaDriver.getCityInfo().isDayTheme())
            setTheme(R.style.AppThemeDialogDay);
        else
            setTheme(R.style.AppThemeDialogNight);

        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        showSelectDialog();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Creates and displays image select dialog.
     */
    private void showSelectDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null parent is passed because the AlertDialog supplies the container for this view.
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_select_image, null);
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(true);
        // Cancelling with back or an outside touch closes the activity without setting any result.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });
        selectDialog = dialogBuilder.create();
        selectDialog.show();

        Button captureImageButton = (Button) selectDialog.findViewById(R.id.captureImageButton);
        captureImageButton.setTransformationMethod(null);
        captureImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCapture();
            }
        });

        Button selectImageButton = (Button) selectDialog.findViewById(R.id.selectImageButton);
        selectImageButton.setTransformationMethod(null);
        selectImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
    }

    /**
     * Creates and starts new camera intent.
     */
    private void startCapture() {
        // Runtime permission checks run only on M and later; earlier versions go straight to the
        // camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        IMAGE_CAPTURE_REQUEST_CODE);
            } else {
                launchCamera();
            }
        } else {
            launchCamera();
        }
    }

    private void launchCamera() {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture is started only if some app handles the intent; otherwise the button press
        // does nothing.
        if (pictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(pictureIntent, IMAGE_CAPTURE_REQUEST_CODE);
        }
    }

    /**
     * Creates and starts new pick image intent.
     */
    private void pickImage() {
        Log.d("DialogSelectImage", "uploadPhoto");
        // Same permission flow as startCapture, but for reading storage before opening the image
        // picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        IMAGE_PICK_REQUEST_CODE);
            } else {
                Intent pickIntent = new Intent(Intent.ACTION_PICK);
                pickIntent.setType("image/*");
                startActivityForResult(pickIntent, IMAGE_PICK_REQUEST_CODE);
            }
        } else {
            Intent pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setType("image/*");
            startActivityForResult(pickIntent, IMAGE_PICK_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case IMAGE_CAPTURE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is re-checked with the real state before launching, even after a
                    // granted result.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    launchCamera();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            IMAGE_CAPTURE_REQUEST_CODE);
                } else {
                    // If it was denied with no rationale allowed, an error dialog is shown and the
                    // select dialog stays open.
                    DialogHelper dialogHelper = new DialogHelper();
                    dialogHelper.showCustomDialog(this, getString(R.string.error),
                            getString(R.string.cameraNotAllowed));
                }
                break;
            case IMAGE_PICK_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    Intent pickIntent = new Intent(Intent.ACTION_PICK);
                    pickIntent.setType("image/*");
                    startActivityForResult(pickIntent, IMAGE_PICK_REQUEST_CODE);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // The repeat request is made only on Jelly Bean and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                IMAGE_PICK_REQUEST_CODE);
                    }
                } else {
                    DialogHelper dialogHelper = new DialogHelper();
                    dialogHelper.showCustomDialog(this, getString(R.string.error),
                            getString(R.string.readStorageNotAllowedUploadImages));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including a cancelled camera or picker, returns early
        // and leaves the select dialog open.
        if (resultCode != RESULT_OK)
            return;
        Bitmap bitmap = null;
        if (requestCode == IMAGE_PICK_REQUEST_CODE) {
            if (data == null || data.getData() == null)
                return;
            try {
                Uri uri = data.getData();
                // A gallery image is decoded at full size through the content resolver; an
                // IOException is logged and the result is dropped.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            } catch (IOException ioe) {
                Log.e("DialogSelectImage", ioe.toString());
                return;
            }
        } else if (requestCode == IMAGE_CAPTURE_REQUEST_CODE) {
            if (data == null || data.getExtras() == null)
                return;
            // The camera result is read from the "data" extra, which holds a small bitmap when no
            // output location was given.
            bitmap = (Bitmap) data.getExtras().get("data");
        }

        if (bitmap == null)
            return;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // scale proportionally to a height of 128 px
        float scaleHeight = ((float) 128) / height;
        Matrix matrix = new Matrix();
        // Both axes use the height factor, so the aspect ratio is kept: a 480×640 image gives 128
        // / 640 = 0.2 and becomes 96×128.
        matrix.postScale(scaleHeight, scaleHeight);
        Bitmap tmpBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        // The source bitmap is recycled once the scaled copy has been made.
        bitmap.recycle();
        bitmap = tmpBitmap;

        Intent resultIntent = new Intent();
        // The scaled bitmap travels back to the caller as a Parcelable extra under the key
        // "image".
        resultIntent.putExtra("image", bitmap);
        setResult(RESULT_OK, resultIntent);
        // The dialog is dismissed before finishing, so it does not outlive the activity.
        if (selectDialog != null)
            selectDialog.dismiss();
        finish();
    }
}
