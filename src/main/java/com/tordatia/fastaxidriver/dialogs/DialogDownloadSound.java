/*
 * Runs the driver's custom-sound setup as a dialog-only activity, either as an automatic check or
 * when opened from a menu. The automatic path reads a flag from the local database, gets
 * read-storage permission and looks in the sound directory. It asks the server only when that
 * directory is missing or empty, then prompts the driver before downloading. The menu path skips
 * the flag, the local check and the prompt, and goes straight from the server check to write
 * permission and the download. Every path ends by calling finish(), either directly or from the
 * button of an error or prompt dialog.
 */
package com.tordatia.fastaxidriver.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Implements the permission callback so the storage requests made below come back to
 * onRequestPermissionsResult, which continues the flow by request code (0 for read, 1 for write).
 */
public class DialogDownloadSound extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

  /**
   * Built once, when the class loads, from the external storage root plus a folder named after the
   * package; downloading, extracting and the local check all use this same path.
   */
  private static final String SOUND_DIR = Environment.getExternalStorageDirectory() + File.separator +
      "com.tordatia.fastaxidriver";

  /**
   * Set only in onCreateDialog when dialog id 0 is created; onProgressUpdate relies on it being
   * non-null, which holds because onPreExecute calls showDialog(0) before any progress is
   * published.
   */
  private ProgressDialog progressDialog;

  /**
   * Chooses between the two flows in onCreate and onServerChecked; it stays false when the intent
   * has no extras.
   */
  private boolean fromMenu = false;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The activity has no layout of its own, so the window title is removed and only the dialogs
    // it shows are seen.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Hardware volume keys then adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    final Bundle extras = getIntent().getExtras();
    if (extras != null) {
      fromMenu = extras.getBoolean("fromMenu", false);
    }

    // The menu path always asks the server, even when sounds already exist locally or the driver
    // chose not to be reminded.
    if (fromMenu) {
      checkSoundOnServer();
    } else {
      if (isDownloadSoundEnabled()) {
        requestReadStoragePermission();
      } else {
        // Nothing else runs after this, so no dialog appears when the driver has turned the
        // reminder off.
        finish(); // Finish here if sound download is disabled
      }
    }

  }

  @Override
  protected void attachBaseContext(final Context newBase) {
    // Wrapping the base context lets the Calligraphy library apply its fonts to views inflated by
    // this activity.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    // Only id 0, the download progress dialog, is supported; showDialog(0) and dismissDialog(0) in
    // DownloadSoundTask must use the same id.
    switch (id) {
      case 0:
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.downloadingPleaseWait));
        progressDialog.setIndeterminate(false);
        // The maximum of 100 matches the percentages that doInBackground publishes, so the value
        // sets the bar directly.
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelling only hides the dialog; nothing in this class stops the running download, and
        // onPostExecute still dismisses dialog 0 and handles the result.
        progressDialog.setCancelable(true);
        progressDialog.show();
        return progressDialog;
      default:
        return null;
    }
  }

  /**
   * Returns the download_sound value of the last row read from the general table, true for 1 and
   * false for any other value. With rows holding 1 and then 0 the result is false, and with an
   * empty table it stays true.
   */
  private boolean isDownloadSoundEnabled() {
    final DatabaseHelper dbh = new DatabaseHelper(getApplicationContext());
    final SQLiteDatabase db = dbh.getReadableDatabase();
    final Cursor cursor = db.query("general",
        new String[]{"download_sound"},
        null, null, null, null, null);

    boolean enabled = true;
    // Each row overwrites the flag, so only the final row decides the result.
    while (cursor.moveToNext()) {
      final int sound = cursor.getInt(cursor.getColumnIndex("download_sound"));
      if (sound == 1) {
        enabled = true;
      } else {
        enabled = false;
      }
    }
    // The cursor is closed before the database so neither is left open on return.
    cursor.close();
    db.close();
    return enabled;
  }

  /**
   * Written by the "don't remind" button; it sets download_sound to 0 in every row of general,
   * which makes isDownloadSoundEnabled return false on the next automatic start.
   */
  private void disableSoundDownload() {
    final DatabaseHelper dbh = new DatabaseHelper(getApplicationContext());
    final SQLiteDatabase db = dbh.getWritableDatabase();
    final ContentValues values = new ContentValues();
    values.put("download_sound", 0);
    // A null where clause updates all rows, so the value that isDownloadSoundEnabled reads last is
    // always 0 after this.
    db.update("general", values, null, null);
    db.close();
  }

  /**
   * Shown when read permission was denied and the system will no longer ask; its only button
   * closes the activity.
   */
  private void showReadStorageErrorDialog() {
    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

    final TextView title = new TextView(this);
    title.setPadding(10, 10, 10, 10);
    title.setGravity(Gravity.CENTER);
    // The bold font is applied through a span that covers the whole title string, from 0 to its
    // length.
    final CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(
        TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
    final SpannableStringBuilder ssb = new SpannableStringBuilder();
    ssb.append(getString(R.string.error));
    ssb.setSpan(typefaceSpan, 0, getString(R.string.error).length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    title.setText(ssb, TextView.BufferType.SPANNABLE);
    title.setTextSize(22);
    alertDialog.setCustomTitle(title);
    alertDialog.setMessage(getString(R.string.readStorageNotAllowedCheckSound));
    alertDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        finish();
      }
    });

    // The message and button views exist only after show(), so the lookups below must come after
    // it.
    final AlertDialog dialog = alertDialog.create();
    dialog.show();
    final TextView tv = (TextView) dialog.findViewById(android.R.id.message);
    tv.setTextSize(18);
    final Button b1 = (Button) dialog.findViewById(android.R.id.button1);
    b1.setTextSize(18);
    // A null transformation method shows the label as written instead of in the button's default
    // all-caps style.
    b1.setTransformationMethod(null);
    // button2 and button3 are the negative and neutral slots; this dialog sets no handler for
    // them, and hiding them leaves only the close button.
    final Button b2 = (Button) dialog.findViewById(android.R.id.button2);
    b2.setTextSize(18);
    b2.setVisibility(View.GONE);
    final Button b3 = (Button) dialog.findViewById(android.R.id.button3);
    b3.setTextSize(18);
    b3.setVisibility(View.GONE);
  }

  /**
   * Shown when write permission was denied and the system will no longer ask; the activity closes
   * from its button.
   */
  private void showWriteStorageErrorDialog() {
    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

    final TextView title = new TextView(this);
    title.setPadding(10, 10, 10, 10);
    title.setGravity(Gravity.CENTER);
    final CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(
        TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
    final SpannableStringBuilder ssb = new SpannableStringBuilder();
    ssb.append(getString(R.string.error));
    ssb.setSpan(typefaceSpan, 0, getString(R.string.error).length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    title.setText(ssb, TextView.BufferType.SPANNABLE);
    title.setTextSize(22);
    alertDialog.setCustomTitle(title);
    alertDialog.setMessage(getString(R.string.writeStorageNotAllowedDownloadSound));
    alertDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        finish();
      }
    });

    final AlertDialog dialog = alertDialog.create();
    dialog.show();
    final TextView tv = (TextView) dialog.findViewById(android.R.id.message);
    tv.setTextSize(18);
    final Button b1 = (Button) dialog.findViewById(android.R.id.button1);
    b1.setTextSize(18);
    b1.setTransformationMethod(null);
    final Button b2 = (Button) dialog.findViewById(android.R.id.button2);
    b2.setTextSize(18);
    b2.setVisibility(View.GONE);
    final Button b3 = (Button) dialog.findViewById(android.R.id.button3);
    b3.setTextSize(18);
    b3.setVisibility(View.GONE);
  }

  /**
   * Offered only on the automatic path once the server reports a sound archive; each of its three
   * buttons leads to one outcome: close, download or stop reminding.
   */
  private void showDownloadPromptDialog() {
    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

    final TextView title = new TextView(this);
    title.setPadding(10, 10, 10, 10);
    title.setGravity(Gravity.CENTER);
    final CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(
        TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
    final SpannableStringBuilder ssb = new SpannableStringBuilder();
    ssb.append(getString(R.string.warning));
    ssb.setSpan(typefaceSpan, 0, getString(R.string.warning).length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    title.setText(ssb, TextView.BufferType.SPANNABLE);
    title.setTextSize(22);
    alertDialog.setCustomTitle(title);
    alertDialog.setMessage(R.string.soundFoundOnServer);
    alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int id) {
        dialog.dismiss();
        finish();
      }
    });
    // Dismisses first, then asks for write permission, whose result path leads to
    // downloadSoundArchive.
    alertDialog.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int id) {
        dialog.dismiss();
        requestWriteStoragePermission();
      }
    });
    // Stores the opt-out before closing, so later automatic runs end in onCreate without asking
    // the server.
    alertDialog.setNeutralButton(R.string.dontRemind, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int id) {
        disableSoundDownload();
        dialog.dismiss();
        finish();
      }
    });

    final AlertDialog dialog = alertDialog.create();
    dialog.show();
    final TextView tv = (TextView) dialog.findViewById(android.R.id.message);
    tv.setTextSize(22);
    final Button b1 = (Button) dialog.findViewById(android.R.id.button1);
    b1.setTextSize(18);
    b1.setTransformationMethod(null);
    // button1 is the positive "download" slot; it gets red text and the neutral "don't remind"
    // button gets orange.
    b1.setTextColor(getResources().getColor(R.color.colorRed));
    final Button b2 = (Button) dialog.findViewById(android.R.id.button2);
    b2.setTextSize(18);
    b2.setTransformationMethod(null);
    final Button b3 = (Button) dialog.findViewById(android.R.id.button3);
    b3.setTextSize(18);
    b3.setTransformationMethod(null);
    b3.setTextColor(getResources().getColor(R.color.colorOrange));
  }

  /**
   * Shown only on the menu path when the server check returned false.
   */
  private void showSoundNotFoundDialog() {
    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

    final TextView title = new TextView(this);
    title.setPadding(10, 10, 10, 10);
    title.setGravity(Gravity.CENTER);
    final CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(
        TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
    final SpannableStringBuilder ssb = new SpannableStringBuilder();
    ssb.append(getString(R.string.error));
    ssb.setSpan(typefaceSpan, 0, getString(R.string.error).length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    title.setText(ssb, TextView.BufferType.SPANNABLE);
    title.setTextSize(22);
    alertDialog.setCustomTitle(title);
    alertDialog.setMessage(getString(R.string.soundNotFound));
    alertDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        finish();
      }
    });

    final AlertDialog dialog = alertDialog.create();
    dialog.show();
    final TextView tv = (TextView) dialog.findViewById(android.R.id.message);
    tv.setTextSize(18);
    final Button b1 = (Button) dialog.findViewById(android.R.id.button1);
    b1.setTextSize(18);
    b1.setTransformationMethod(null);
    final Button b2 = (Button) dialog.findViewById(android.R.id.button2);
    b2.setTextSize(18);
    b2.setVisibility(View.GONE);
    final Button b3 = (Button) dialog.findViewById(android.R.id.button3);
    b3.setTextSize(18);
    b3.setVisibility(View.GONE);
  }

  /**
   * Shown when mkdirs fails for the sound directory, either in the local check or before a
   * download.
   */
  private void showCreateDirectoryErrorDialog() {
    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

    final TextView title = new TextView(this);
    title.setPadding(10, 10, 10, 10);
    title.setGravity(Gravity.CENTER);
    final CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(
        TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
    final SpannableStringBuilder ssb = new SpannableStringBuilder();
    ssb.append(getString(R.string.error));
    ssb.setSpan(typefaceSpan, 0, getString(R.string.error).length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    title.setText(ssb, TextView.BufferType.SPANNABLE);
    title.setTextSize(22);
    alertDialog.setCustomTitle(title);
    alertDialog.setMessage(getString(R.string.createSoundDirectoryError));
    alertDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        finish();
      }
    });

    final AlertDialog dialog = alertDialog.create();
    dialog.show();
    final TextView tv = (TextView) dialog.findViewById(android.R.id.message);
    tv.setTextSize(18);
    final Button b1 = (Button) dialog.findViewById(android.R.id.button1);
    b1.setTextSize(18);
    b1.setTransformationMethod(null);
    final Button b2 = (Button) dialog.findViewById(android.R.id.button2);
    b2.setTextSize(18);
    b2.setVisibility(View.GONE);
    final Button b3 = (Button) dialog.findViewById(android.R.id.button3);
    b3.setTextSize(18);
    b3.setVisibility(View.GONE);
  }

  /**
   * Shown when the download reported success but the archive file is not at the expected path.
   */
  private void showSaveFileErrorDialog() {
    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

    final TextView title = new TextView(this);
    title.setPadding(10, 10, 10, 10);
    title.setGravity(Gravity.CENTER);
    final CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(
        TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
    final SpannableStringBuilder ssb = new SpannableStringBuilder();
    ssb.append(getString(R.string.error));
    ssb.setSpan(typefaceSpan, 0, getString(R.string.error).length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    title.setText(ssb, TextView.BufferType.SPANNABLE);
    title.setTextSize(22);
    alertDialog.setCustomTitle(title);
    alertDialog.setMessage(getString(R.string.saveFileError));
    alertDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        finish();
      }
    });

    final AlertDialog dialog = alertDialog.create();
    dialog.show();
    final TextView tv = (TextView) dialog.findViewById(android.R.id.message);
    tv.setTextSize(18);
    final Button b1 = (Button) dialog.findViewById(android.R.id.button1);
    b1.setTextSize(18);
    b1.setTransformationMethod(null);
    final Button b2 = (Button) dialog.findViewById(android.R.id.button2);
    b2.setTextSize(18);
    b2.setVisibility(View.GONE);
    final Button b3 = (Button) dialog.findViewById(android.R.id.button3);
    b3.setTextSize(18);
    b3.setVisibility(View.GONE);
  }

  /**
   * Shown when DownloadSoundTask returns anything other than the archive tag, which happens after
   * any exception during the download.
   */
  private void showDownloadFileErrorDialog() {
    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

    final TextView title = new TextView(this);
    title.setPadding(10, 10, 10, 10);
    title.setGravity(Gravity.CENTER);
    final CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(
        TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
    final SpannableStringBuilder ssb = new SpannableStringBuilder();
    ssb.append(getString(R.string.error));
    ssb.setSpan(typefaceSpan, 0, getString(R.string.error).length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    title.setText(ssb, TextView.BufferType.SPANNABLE);
    title.setTextSize(22);
    alertDialog.setCustomTitle(title);
    alertDialog.setMessage(getString(R.string.downloadFileError));
    alertDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        finish();
      }
    });

    final AlertDialog dialog = alertDialog.create();
    dialog.show();
    final TextView tv = (TextView) dialog.findViewById(android.R.id.message);
    tv.setTextSize(18);
    final Button b1 = (Button) dialog.findViewById(android.R.id.button1);
    b1.setTextSize(18);
    b1.setTransformationMethod(null);
    final Button b2 = (Button) dialog.findViewById(android.R.id.button2);
    b2.setTextSize(18);
    b2.setVisibility(View.GONE);
    final Button b3 = (Button) dialog.findViewById(android.R.id.button3);
    b3.setTextSize(18);
    b3.setVisibility(View.GONE);
  }

  /**
   * Shown when unzipArchive returns false.
   */
  private void showUnzipErrorDialog() {
    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

    final TextView title = new TextView(this);
    title.setPadding(10, 10, 10, 10);
    title.setGravity(Gravity.CENTER);
    final CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(
        TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
    final SpannableStringBuilder ssb = new SpannableStringBuilder();
    ssb.append(getString(R.string.error));
    ssb.setSpan(typefaceSpan, 0, getString(R.string.error).length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    title.setText(ssb, TextView.BufferType.SPANNABLE);
    title.setTextSize(22);
    alertDialog.setCustomTitle(title);
    alertDialog.setMessage(getString(R.string.unzipFileError));
    alertDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        finish();
      }
    });

    final AlertDialog dialog = alertDialog.create();
    dialog.show();
    final TextView tv = (TextView) dialog.findViewById(android.R.id.message);
    tv.setTextSize(18);
    final Button b1 = (Button) dialog.findViewById(android.R.id.button1);
    b1.setTextSize(18);
    b1.setTransformationMethod(null);
    final Button b2 = (Button) dialog.findViewById(android.R.id.button2);
    b2.setTextSize(18);
    b2.setVisibility(View.GONE);
    final Button b3 = (Button) dialog.findViewById(android.R.id.button3);
    b3.setTextSize(18);
    b3.setVisibility(View.GONE);
  }

  /**
   * Starts the HEAD check; a rejected submission is treated like a missing archive, so
   * onServerChecked(false) still moves the flow on.
   */
  private void checkSoundOnServer() {
    // The check runs in the background; its answer comes back to onServerChecked.
    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
      // On versions after Honeycomb the task is submitted to the shared thread pool executor;
      // older versions use plain execute().
      try {
        new ServerCheckTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
      } catch (RejectedExecutionException re) {
        Log.e("DialogDownloadSound", re.toString());
        onServerChecked(false);
      }
    } else {
      try {
        new ServerCheckTask().execute();
      } catch (RejectedExecutionException re) {
        Log.e("DialogDownloadSound", re.toString());
        onServerChecked(false);
      }
    }
  }

  /**
   * Routes the server answer: a found archive leads to the prompt (automatic) or directly to write
   * permission (menu); a missing one closes quietly (automatic) or shows an error (menu).
   */
  private void onServerChecked(final boolean result) {
    if (result) {
      if (!fromMenu) {
        showDownloadPromptDialog();
      } else {
        requestWriteStoragePermission();
      }
    } else {
      if (!fromMenu) {
        finish(); // Finish here if automatic check for sound
      } else {
        showSoundNotFoundDialog();
      }
    }
  }

  /**
   * Decides whether to contact the server. Any file in the sound directory, including a leftover
   * Sound.zip, counts as sounds being present and closes the activity.
   */
  private void checkLocalSoundDirectory() {
    final File soundDir = new File(SOUND_DIR);
    if (soundDir.exists()) {
      Log.d("DialogDownloadSound", "Sound directory exists");
      final File[] files = soundDir.listFiles();
      // listFiles returns null when the directory can't be listed, and that case is handled like
      // an empty directory.
      if (files != null && files.length > 0) {
        // Sound exists, using custom sounds
        Log.d("DialogDownloadSound", "Sound exists, using custom sounds");
        finish();
      } else {
        Log.d("DialogDownloadSound", "Sound not exists");
        checkSoundOnServer();
      }
    } else {
      Log.d("DialogDownloadSound", "Sound directory not exists");
      // A newly created directory is empty by definition, so the server check follows directly.
      if (!soundDir.mkdirs()) {
        Log.d("DialogDownloadSound", "Could not create Sounds directory");
        showCreateDirectoryErrorDialog();
      } else {
        Log.d("DialogDownloadSound", "Creating Sound directory");
        checkSoundOnServer();
      }
    }
  }

  /**
   * Before Marshmallow the permission comes with the install, so the local check runs at once;
   * from Marshmallow on, a missing grant is requested with code 0 and the flow resumes in
   * onRequestPermissionsResult.
   */
  private void requestReadStoragePermission() {
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Check if we have read permission
      int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

      if (readPermission != PackageManager.PERMISSION_GRANTED) {
        // If we don't have permission so prompt the user
        ActivityCompat.requestPermissions(
            this,
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
            0
        );
      } else {
        checkLocalSoundDirectory();
      }
    } else {
      checkLocalSoundDirectory();
    }
  }

  /**
   * Works like requestReadStoragePermission but uses request code 1 and continues with the
   * download.
   */
  private void requestWriteStoragePermission() {
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Check if we have write permission
      int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if (writePermission != PackageManager.PERMISSION_GRANTED) {
        // If we don't have permission so prompt the user
        ActivityCompat.requestPermissions(
            this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            1
        );
      } else {
        downloadSoundArchive();
      }
    } else {
      downloadSoundArchive();
    }
  }

  /**
   * Clears or creates the sound directory, then starts DownloadSoundTask with the URL, the target
   * zip path and the tag "sound_archive" that onPostExecute checks for.
   */
  private void downloadSoundArchive() {
    // Server host from the current server index plus the route's sound path; this must build the
    // same URL that ServerCheckTask checked.
    final String urlSound = "http://" + TordaTiaDriver.getServers()[TordaTiaDriver.getServerIndex()]
        + TordaTiaDriver.getRouteInfo().getSoundPath();
    final File soundDir = new File(SOUND_DIR);
    // Old files are removed before the download starts, so the new archive is extracted into a
    // directory without earlier sounds.
    if (soundDir.exists()) {
      // Remove old files
      Log.d("DialogDownloadSound", "Sound directory exists");
      final File[] files = soundDir.listFiles();
      if (files != null && files.length > 0) {
        // Only top-level entries are deleted; File.delete fails on a directory that still holds
        // files, and that is just logged.
        for (final String s : soundDir.list()) {
          boolean succ = new File(soundDir, s).delete();
          if (!succ) {
            Log.e("DialogDownloadSound", "Could not delete file");
          }
        }
      }
    } else {
      Log.d("DialogDownloadSound", "Sound directory not exists");
      if (!soundDir.mkdirs()) {
        Log.e("DialogDownloadSound", "Could not create Sounds directory");
        showCreateDirectoryErrorDialog();
      } else {
        Log.d("DialogDownloadSound", "Creating Sound directory");
      }
    }

    // This path is rebuilt in DownloadSoundTask.onPostExecute, so both must name the same file.
    final String zipSoundName = SOUND_DIR + File.separator + "Sound.zip";
    try {
      // Same executor choice by SDK level as in checkSoundOnServer.
      if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
        new DownloadSoundTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR,
            urlSound, zipSoundName, "sound_archive");
      } else {
        new DownloadSoundTask().execute(urlSound, zipSoundName, "sound_archive");
      }
    } catch (RejectedExecutionException re) {
      Log.e("DialogDownloadSound", re.toString());
    }
  }

  /**
   * Extracts every entry of the zip into SOUND_DIR, creating parent directories as needed. It
   * returns false if any exception occurs, and entries already written stay on disk.
   */
  private boolean unzipArchive(final String zipFile) {
    final int BUFFER = 8192;
    boolean result = true;
    ZipInputStream zis = null;
    try {
      zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
      ZipEntry ze;
      final byte data[] = new byte[BUFFER];
      // The trailing separator makes the prefix test below match only paths inside the directory,
      // not a sibling whose name merely starts the same.
      final String soundDirPath = new File(SOUND_DIR).getCanonicalPath() + File.separator;

      while ((ze = zis.getNextEntry()) != null) {
        final File entryFile = new File(SOUND_DIR, ze.getName());
        // Skip entries that would be extracted outside the sound directory
        if (!entryFile.getCanonicalPath().startsWith(soundDirPath)) {
          Log.e("DialogDownloadSound", "Skipping entry outside sound directory: " + ze.getName());
          continue;
        }
        // A directory entry needs itself created, while a file entry needs its parent; an entry
        // such as a/b.ogg creates a under SOUND_DIR first.
        final File dir = ze.isDirectory() ? entryFile : entryFile.getParentFile();
        // Failure here is only logged; opening the output stream afterwards then throws, and the
        // whole extraction returns false.
        if (!dir.isDirectory() && !dir.mkdirs())
          Log.e("DialogDownloadSound","Failed to ensure directory: " + dir.getAbsolutePath());
        if (ze.isDirectory()) {
          continue;
        }
        final FileOutputStream fout = new FileOutputStream(entryFile);
        int count;
        // read returns -1 at the end of the current entry, not of the archive, so each file
        // receives only its own bytes.
        while ((count = zis.read(data)) != -1) {
          fout.write(data, 0, count);
        }
        fout.close();
      }
    } catch (Exception e) {
      Log.e("DialogDownloadSound", "Failed unzip file");
      result = false;
    } finally {
      try {
        if (zis != null) {
          zis.close();
        }
      } catch (IOException ioe) {
        Log.e("DialogDownloadSound", ioe.toString());
      }
    }
    // True only when every entry was read without an exception.
    return result;
  }

  /**
   * Continues the flow after a system permission prompt; request code 0 is read access and 1 is
   * write access, matching the codes used in the request methods.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                         final int[] grantResults) {
    switch (requestCode) {
      case 0: {
        // An empty grantResults array, which occurs when the request is interrupted, is handled as
        // a denial.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          checkLocalSoundDirectory();
        } else {
          // If user deny the permission
          if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // This branch is reached only on Marshmallow and later, because permissions are
            // requested only there, so the Jelly Bean check always passes.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              // While the system still offers a rationale, a denial simply asks again; the loop
              // ends when the permission is granted or permanently refused.
              ActivityCompat.requestPermissions(
                  this,
                  new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                  0
              );
            }
          } else {
            // If user also checked "never ask again", show the error dialog
            showReadStorageErrorDialog();
          }
        }
        break;
      }
      // Same handling as the read case, but a grant continues with the download.
      case 1: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          downloadSoundArchive();
        } else {
          // If user deny the permission
          if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1
            );
          } else {
            // If user also checked "never ask again", show the error dialog
            showWriteStorageErrorDialog();
          }
        }
        break;
      }
    }
  }

  /**
   * Checks on a worker thread whether the sound archive exists on the server and delivers true or
   * false to onServerChecked on the UI thread.
   */
  private class ServerCheckTask extends BackgroundTask<String, Void, Boolean> {

    @Override
    protected Boolean doInBackground(final String... args) {
      // Without route information there is no sound path, so the check answers false without a
      // network call.
      if (TordaTiaDriver.getRouteInfo() != null) {
        final String url = "http://" + TordaTiaDriver.getServers()[TordaTiaDriver.getServerIndex()]
            + TordaTiaDriver.getRouteInfo().getSoundPath();
        try {
          // This is a static setting that applies to every HttpURLConnection created afterwards in
          // the process; with it, a redirect response is not followed and counts as not found.
          HttpURLConnection.setFollowRedirects(false);
          final HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
          // Ten seconds is the limit for connecting only; no read timeout is set here.
          con.setConnectTimeout(10000);
          // HEAD fetches only the status line and headers, so the archive body is not downloaded
          // for the check.
          con.setRequestMethod("HEAD");
          // Only a direct 200 counts as found; 404, 500 or any redirect code gives false.
          return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
          Log.d("DialogDownloadSound", "Failed to connect " + url);
          return false;
        }
      }
      return false;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
      // A driver who left while the server was checked gets no dialog from it.
      if (!isFinishing()) {
        onServerChecked(result);
      }
    }
  }

  /**
   * Downloads the archive to the path in args[1] while showing percentage progress, then on the UI
   * thread either extracts it or shows an error.
   */
  private class DownloadSoundTask extends BackgroundTask<String, String, String> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Runs on the UI thread before doInBackground, so the progress dialog exists before the
      // first progress update arrives.
      showDialog(0);
    }

    @Override
    protected String doInBackground(final String... args) {
      try {
        URL url = new URL(args[0]);
        final String outputFile = args[1];
        // The length is read from this connection, while the bytes are read through
        // url.openStream, which opens a second connection to the same URL.
        URLConnection conn = url.openConnection();
        conn.connect();

        // Taken from the Content-Length response header and used as the divisor for the
        // percentage.
        int lengthOfFile = conn.getContentLength();

        // input stream to read file - with 8k buffer
        InputStream input = new BufferedInputStream(url.openStream(), 8192);

        // Output stream to write file
        OutputStream output = new FileOutputStream(outputFile);

        // Reads go into this 1 KB array, while the buffered stream above it reads from the network
        // in 8 KB blocks.
        byte data[] = new byte[1024];

        long total = 0;
        int count;

        while ((count = input.read(data)) != -1) {
          // The running total is a long, so total*100 does not overflow an int; for example 524288
          // bytes read of 2097152 gives 52428800 / 2097152 = 25 percent.
          total += count;
          // publishing the progress
          publishProgress("" + (int) ((total * 100) / lengthOfFile));

          // writing data to file
          output.write(data, 0, count);
        }

        // Flushing and closing the output before returning makes the whole file visible to the
        // existence check and the unzip in onPostExecute.
        output.flush();
        output.close();
        input.close();

      } catch (Exception e) {
        Log.e("DialogDownloadSound", e.toString());
        // No archive name: onPostExecute shows the download error.
        return null;
      }

      // The third argument is returned unchanged as the success marker; onPostExecute compares it
      // with the same tag.
      return args[2];
    }

    @Override
    protected void onProgressUpdate(final String... progress) {
      // Progress arrives as decimal text, so it is parsed back to an int for the bar.
      progressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(String archiveName) {
      // The progress dialog is dismissed before any result dialog is shown, on success and on
      // failure alike.
      dismissDialog(0);
      if ("sound_archive".equals(archiveName)) {
        // Rebuilt here rather than taken from the task's arguments, so it must stay equal to the
        // path passed in downloadSoundArchive.
        final String zipSoundName = SOUND_DIR + File.separator + "Sound.zip";
        final File zipFile = new File(zipSoundName);
        // The file can be missing even after a successful return, for example if it was removed
        // between the write and this check.
        if (!zipFile.exists()) {
          Log.e("DialogDownloadSound", "Could not save file");
          showSaveFileErrorDialog();
        } else {
          Log.d("DialogDownloadSound", "File saved successfully. Trying to unzip.");
          // Extraction runs here on the UI thread, and the activity finishes only when every entry
          // was extracted; Sound.zip itself stays in the directory.
          boolean ok = unzipArchive(zipSoundName);
          if (!ok) {
            Log.e("DialogDownloadSound", "Failed unzip sound file");
            showUnzipErrorDialog();
          } else {
            Log.d("DialogDownloadSound", "Unzip successful");
            finish();
          }
        }
      } else {
        // Reached when doInBackground returned null after an exception.
        showDownloadFileErrorDialog();
      }
    }
  }
}
