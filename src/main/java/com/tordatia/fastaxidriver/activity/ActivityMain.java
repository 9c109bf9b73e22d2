/*
 * Launch activity that gates the driver app behind three checks, run in strict order. First come
 * the server addresses from the local "general" table, then the phone-state permission for reading
 * the device identifier, then the stored driver credentials. Missing server settings or
 * credentials send the user to ActivityAuthIds (request 1) or ActivityAuthDriver (request 2), and
 * onActivityResult resumes the chain from there. With everything present, LoginTask sends the
 * stored token, call sign and password through the profile API created in configureServer, and a
 * positive user id is written back and copied into TordaTiaDriver before ActivitySplashScreen
 * takes over. The steps pass their state through static fields.
 */
package com.tordatia.fastaxidriver.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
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
import com.tordatia.fastaxidriver.misc.DialogHelper;

import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class ActivityMain extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Device identifier used in the invalid-device message; it keeps this initial value when the
     * telephony service is unavailable.
     */
    private static String imei = "000000000000000";
    /**
     * Filled by loadServerConfig and pushed into TordaTiaDriver by configureServer; all four must
     * be non-empty before the permission and login steps run.
     */
    private static String serverIp1, serverIp2, serverPort1, serverPort2;
    /**
     * Filled by loadDriverCredentials and read both by the login request and by the offline
     * fallback in openMainOrFail.
     */
    private static String callSign, password, token;
    /**
     * Stored id from the table; zero makes openMainOrFail refuse the offline fallback. The login
     * reply is parsed into a local of the same name, so a successful login writes the new id to
     * the database but not to this field.
     */
    private static int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ActivityMain", "Application started");
        super.onCreate(savedInstanceState);
        // Must be requested before any content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        loadConfigAndStart();
    }

    /**
     * Publishes the loaded addresses to application-wide state and creates the ServerApi that
     * LoginTask later reaches through getProfile, so it must run before sendLoginRequest.
     */
    private void configureServer() {
        TordaTiaDriver.setServerIp1(serverIp1);
        TordaTiaDriver.setServerIp2(serverIp2);
        TordaTiaDriver.setServerPort1(serverPort1);
        TordaTiaDriver.setServerPort2(serverPort2);
        TordaTiaDriver.setServers(new String[]{serverIp1, serverIp2});
        TordaTiaDriver.setProfile(new com.tordatia.fastaxidriver.api.ServerApi());
    }

    private void loadConfigAndStart() {
        loadServerConfig();
        // Any empty setting means the app is not configured; a RESULT_OK from ActivityAuthIds
        // resumes at checkDriverLogin through onActivityResult.
        if (serverIp1.isEmpty() || serverIp2.isEmpty() || serverPort1.isEmpty() || serverPort2.isEmpty()) {
            startActivityForResult(new Intent(this, ActivityAuthIds.class), 1);
        } else {
            configureServer();
            requestImei();
        }
    }

    private void checkDriverLogin() {
        loadDriverCredentials();
        // Any empty credential opens the driver login screen; its RESULT_OK goes straight to the
        // splash screen without running LoginTask here.
        if (callSign.isEmpty() || password.isEmpty() || token.isEmpty()) {
            startActivityForResult(new Intent(this, ActivityAuthDriver.class), 2);
        } else {
            sendLoginRequest();
        }
    }

    public static String getImei() {
        return imei;
    }

    @SuppressLint("HardwareIds")
    private void requestImei() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1001);
            } else {
                if (telephonyManager != null) {
                    imei = telephonyManager.getDeviceId();
                }
                checkDriverLogin();
            }
        } else {
            if (telephonyManager != null) {
                imei = telephonyManager.getDeviceId();
            }
            checkDriverLogin();
        }
    }

    private void loadServerConfig() {
        SQLiteDatabase db = new DatabaseHelper(getApplicationContext()).getReadableDatabase();
        Cursor queryc = db.query("general", new String[]{"ip1", "ip2", "port1", "port2"}, null, null, null, null, null);
        // Every row is read and the last one's values win, so the table is treated as a single
        // settings row.
        while (queryc.moveToNext()) {
            serverIp1 = queryc.getString(queryc.getColumnIndex("ip1"));
            serverIp2 = queryc.getString(queryc.getColumnIndex("ip2"));
            serverPort1 = queryc.getString(queryc.getColumnIndex("port1"));
            serverPort2 = queryc.getString(queryc.getColumnIndex("port2"));
        }
        queryc.close();
        db.close();
    }

    private void loadDriverCredentials() {
        SQLiteDatabase db = new DatabaseHelper(getApplicationContext()).getReadableDatabase();
        // Credentials live in the same "general" row as the server settings.
        Cursor queryc = db.query("general", new String[]{"id", "call", "password", "token"}, null, null, null, null, null);
        while (queryc.moveToNext()) {
            userId = queryc.getInt(queryc.getColumnIndex("id"));
            callSign = queryc.getString(queryc.getColumnIndex("call"));
            password = queryc.getString(queryc.getColumnIndex("password"));
            token = queryc.getString(queryc.getColumnIndex("token"));
        }
        queryc.close();
        db.close();
    }

    /**
     * Runs the login call off the UI thread and interprets the reply on it. The reply is JSON
     * whose "packet" field holds a user id as text: -1 means a wrong call sign or password, -2
     * means the device identifier was rejected, and a positive value means success.
     */
    private class LoginTask extends BackgroundTask<String, String, String> {

        private ProgressDialog progressDialog = null;

        @Override
        protected String doInBackground(String... params) {
            // Reads the static credentials loaded by loadDriverCredentials; execute passes no
            // parameters.
            return TordaTiaDriver.getProfile().login(token, callSign, password);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // The dialog is created on the first progress update and reused for later ones.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(ActivityMain.this);
                progressDialog.setTitle(R.string.pleaseWait);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // Dismissed before any branch so no dialog outlives the activity finishing below.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // No reply, including the literal text "null", counts as a connection problem, and
            // openMainOrFail falls back to the stored credentials. Example: stored id 42 with
            // non-empty call sign, password and token still opens the splash screen.
            if (s == null || s.isEmpty() || s.equals("null")) {
                openMainOrFail();
            } else {
                try {
                    JSONObject jObject = new JSONObject(s);
                    String packet = jObject.getString("packet");
                    if (!packet.isEmpty() && !packet.equals("null")) {
                        // Example: {"packet":"57"} parses to 57 and takes the success branch,
                        // while values that match no branch, such as 0 or -3, leave the activity
                        // open with nothing shown.
                        int userId = Integer.parseInt(packet);
                        if (userId == -1) {
                            new DialogHelper().showCustomDialog(ActivityMain.this, getString(R.string.error), ActivityMain.this.getString(R.string.invalidCallOrPassword));
                            Intent intent = new Intent(ActivityMain.this, ActivityAuthDriver.class);
                            // Request code 2 again, so a successful re-login continues to the
                            // splash screen.
                            startActivityForResult(intent, 2);
                        } else if (userId == -2) {
                            // Only a message is shown; no further navigation follows.
                            new DialogHelper().showCustomDialog(ActivityMain.this, getString(R.string.error), ActivityMain.this.getString(R.string.invalidImei, getImei()));
                        } else if (userId > 0) {
                            SQLiteDatabase mDatabaseWrite = new DatabaseHelper(getApplicationContext()).getWritableDatabase();
                            ContentValues values = new ContentValues();
                            values.put("id", userId);
                            values.put("call", callSign);
                            values.put("password", password);
                            // A null where clause updates every row, which matches the single-row
                            // table; the token column keeps its value.
                            mDatabaseWrite.update("general", values, null, null);
                            mDatabaseWrite.close();
                            TordaTiaDriver.setPageIndex(userId);
                            TordaTiaDriver.setSearchQuery(token);
                            TordaTiaDriver.setCallSign(callSign);
                            TordaTiaDriver.setPassword(password);
                            Intent intent = new Intent(ActivityMain.this, ActivitySplashScreen.class);
                            // Finishing first removes this activity from the back stack, so back
                            // from the splash screen cannot return here.
                            ActivityMain.this.finish();
                            ActivityMain.this.startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged; no dialog or navigation follows.
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendLoginRequest() {
        try {
            // Above Honeycomb the task goes explicitly onto BackgroundTask's thread pool, and
            // below that execute() is used. If the pool rejects the task, the rejection is only
            // logged and no login happens.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new LoginTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            } else {
                new LoginTask().execute();
            }
        } catch (RejectedExecutionException e) {
            Log.e("ActivityMain", e.toString());
        }
    }

    private void openMainOrFail() {
        // Offline fallback needs the id plus the same three credentials that checkDriverLogin
        // required.
        if (userId != 0  && !callSign.isEmpty() && !password.isEmpty() && !token.isEmpty()) {
            TordaTiaDriver.setPageIndex(userId);
            TordaTiaDriver.setSearchQuery(token);
            TordaTiaDriver.setCallSign(callSign);
            TordaTiaDriver.setPassword(password);
            Intent intent = new Intent(this, ActivitySplashScreen.class);
            finish();
            startActivity(intent);

        } else showConnectionError();
    }

    /**
     * Builds an error dialog with a bold custom title; its only button closes the dialog and
     * finishes the activity, so the app start ends here.
     */
    private void showConnectionError() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityMain.this);
        final TextView view = new TextView(ActivityMain.this);
        view.setPadding(10, 10, 10, 10);
        view.setGravity(Gravity.CENTER);
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(ActivityMain.this.getString(R.string.error));
        // The span covers exactly the length of the error string just appended.
        ssb.setSpan(typefaceSpan, 0, ActivityMain.this.getString(R.string.error).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(ssb, TextView.BufferType.SPANNABLE);
        view.setTextSize(22);
        alertDialog.setCustomTitle(view);
        alertDialog.setMessage(getString(R.string.connectionError));
        alertDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ActivityMain.this.finish();
            }
        });
        final AlertDialog propertiesDialog = alertDialog.create();
        propertiesDialog.show();
        // Views inside the dialog exist only after show(), so they are looked up here. Buttons 2
        // and 3 are hidden because only the positive button was set.
        TextView infoMsg = (TextView) propertiesDialog.findViewById(android.R.id.message);
        infoMsg.setTextSize(18);
        Button btn1 = (Button) propertiesDialog.findViewById(android.R.id.button1);
        btn1.setTextSize(18);
        // A null transformation shows the button text in its written case.
        btn1.setTransformationMethod(null);
        Button btn2 = (Button) propertiesDialog.findViewById(android.R.id.button2);
        btn2.setTextSize(18);
        btn2.setVisibility(View.GONE);
        Button btn3 = (Button) propertiesDialog.findViewById(android.R.id.button3);
        btn3.setTextSize(18);
        btn3.setVisibility(View.GONE);
    }

    @Override
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Handles only code 1001 from requestImei. On grant it reads the identifier and continues
        // the chain. On refusal it asks again while the system still offers a rationale, and
        // otherwise finishes the activity.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    imei = telephonyManager.getDeviceId();
                }
                checkDriverLogin();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1001);
                } else finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 returns from server setup and continues at the credential check; code 2 returns
        // from driver login and goes straight to the splash screen. Any other result code finishes
        // the activity.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) checkDriverLogin();
            else finish();
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                Intent mainWindow = new Intent(this, ActivitySplashScreen.class);
                finish();
                startActivity(mainWindow);
            } else finish();
        }
    }
}
