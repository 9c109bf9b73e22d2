/*
 * Collects the server addresses and ports, either typed by hand or fetched by entering an
 * identifier string. Text watchers copy each input into a String field. The fetch button sends the
 * identifier to a settings endpoint, and FetchSettingsTask fills the fields from the JSON reply
 * and then calls saveSettings itself. saveSettings validates the values, writes them to the
 * "general" table and to TordaTiaDriver, installs a new ServerApi as the profile and finishes with
 * RESULT_OK.
 */
package com.tordatia.fastaxidriver.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.api.ServerApi;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;
import com.tordatia.fastaxidriver.misc.DialogHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ActivityAuthIds extends Activity {

    private static final Pattern ipPattern = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
    /**
     * Used with matches(), so a port must be digits only: "8080" passes and "80a" fails.
     */
    private static final Pattern portPattern = Pattern.compile("(\\d+)");

    private EditText ip1Input;
    private EditText ip2Input;
    private EditText port1Input;
    private EditText port2Input;

    /**
     * The identifier string sent to the settings endpoint; the fetch button does nothing while it
     * is empty.
     */
    private String ids = "";
    /**
     * Mirrored from the inputs by text watchers; FetchSettingsTask also assigns these directly
     * from the server reply.
     */
    private String ip1 = "";
    private String ip2 = "";
    private String port1 = "";
    private String port2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_auth_ids);

        // No downloaded data is needed to build this form, so the views are wired at once.
        setupViews();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void setupViews() {
        EditText idsForm = (EditText) findViewById(R.id.idsForm);
        idsForm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                ids = s.toString();
            }
        });

        ip1Input = (EditText) findViewById(R.id.ip1Form);
        ip1Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                ip1 = s.toString();
            }
        });

        ip2Input = (EditText) findViewById(R.id.ip2Form);
        ip2Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                ip2 = s.toString();
            }
        });

        port1Input = (EditText) findViewById(R.id.port1Form);
        port1Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                port1 = s.toString();
            }
        });

        port2Input = (EditText) findViewById(R.id.port2Form);
        port2Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                port2 = s.toString();
            }
        });

        Button getIdsParams = (Button) findViewById(R.id.getIdsParamsButton);
        // Clearing the transformation method drops the default all-caps button styling.
        getIdsParams.setTransformationMethod(null);
        getIdsParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchSettings();
            }
        });

        Button finish = (Button) findViewById(R.id.saveSettingsButton);
        finish.setTransformationMethod(null);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });
    }

    /**
     * The identifier is passed as the task's single argument, which doInBackground reads as
     * params[0].
     */
    private void fetchSettings() {
        if (ids.isEmpty())
            return;

        try {
            if (Build.VERSION.SDK_INT > 11)
                new FetchSettingsTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, ids);
            else
                new FetchSettingsTask().execute(ids);
        } catch (RejectedExecutionException rejectedError) {
            Log.e(this.getClass().getSimpleName(), rejectedError.toString());
        }
    }

    /**
     * ip1, port1 and port2 must all be non-empty. After that, ip1 and port1 must match their
     * patterns, and then ip2, which may stay empty, and port2 are checked. The first failure shows
     * a dialog, moves the cursor to that field and saves nothing.
     */
    private void saveSettings() {
        if (ip1.isEmpty()) {
            new DialogHelper().showCustomDialog(this, getString(R.string.error), getString(R.string.requiredIpAndPortError));
            ip1Input.setSelection(0);
        } else if (port1.isEmpty()) {
            new DialogHelper().showCustomDialog(this, getString(R.string.error), getString(R.string.requiredIpAndPortError));
            port1Input.setSelection(0);
        } else if (port2.isEmpty()) {
            new DialogHelper().showCustomDialog(this, getString(R.string.error), getString(R.string.requiredIpAndPortError));
            port2Input.setSelection(0);
        } else if (!ipPattern.matcher(ip1).matches()) {
            new DialogHelper().showCustomDialog(this, getString(R.string.error), getString(R.string.invalidIp));
            ip1Input.setSelection(0);
        } else if (!portPattern.matcher(port1).matches()) {
            new DialogHelper().showCustomDialog(this, getString(R.string.error), getString(R.string.invalidPort));
            port1Input.setSelection(0);
        } else if (!ip2.isEmpty() && !ipPattern.matcher(ip2).matches()) {
            new DialogHelper().showCustomDialog(this, getString(R.string.error), getString(R.string.invalidIp));
            ip2Input.setSelection(0);
        } else if (!port2.isEmpty() && !portPattern.matcher(port2).matches()) {
            new DialogHelper().showCustomDialog(this, getString(R.string.error), getString(R.string.invalidPort));
            port2Input.setSelection(0);
        } else {
            // The update below has a null where clause, so it writes the addresses and ports into
            // every row of "general".
            DatabaseHelper dbh = new DatabaseHelper(getApplicationContext());
            SQLiteDatabase db = dbh.getWritableDatabase();
            ContentValues cv = new ContentValues();

            cv.put("ip1", ip1);
            cv.put("port1", port1);
            cv.put("port2", port2);

            // The second address falls back to the first one when left empty
            if (ip2.isEmpty())
                ip2 = ip1;
            cv.put("ip2", ip2);

            db.update("general", cv, null, null);
            db.close();

            TordaTiaDriver.setServerIp1(ip1);
            TordaTiaDriver.setServerIp2(ip2);
            TordaTiaDriver.setServerPort1(port1);
            TordaTiaDriver.setServerPort2(port2);

            // Both addresses go into the server list in order, so when ip2 is left empty the list
            // holds ip1 twice.
            String[] servers = new String[]{ip1, ip2 };
            TordaTiaDriver.setServers(servers);
            // A fresh ServerApi is installed as the profile only after the new servers have been
            // set.
            TordaTiaDriver.setProfile(new ServerApi());

            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Downloads network settings for an identifier and fills the form from the JSON reply.
     */
    private class FetchSettingsTask extends BackgroundTask<String, String, String> {

        private ProgressDialog progressDialog = null;

        @Override
        protected String doInBackground(String... params) {
            String ids = params[0];
            String result = null;
            try {
                // The identifier is URL-encoded as UTF-8, so spaces and symbols reach the server
                // as one query value.
                URL url = new URL("https://settings.dispatch.example/index.php?ids=" + URLEncoder.encode(ids, "UTF-8"));
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("GET");
                // The read timeout is 10 s and the connect timeout 15 s; when one expires an
                // IOException subclass is thrown and the task returns null.
                connection.setReadTimeout(10 * 1000);
                connection.setConnectTimeout(15 * 1000);
                connection.setDoOutput(true);
                connection.connect();

                BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder buf = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so each line gets a newline back; the JSON
                    // parser ignores this whitespace.
                    buf.append(line).append("\n");
                }
                reader.close();

                result = buf.toString();

            } catch (IOException e) {
                // Any network error leaves result null, and onPostExecute reports that as a failed
                // fetch.
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(ActivityAuthIds.this);
                progressDialog.setTitle(R.string.pleaseWait);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // A null or empty body means the download failed.
            if (result == null || result.isEmpty()) {
                new DialogHelper().showCustomDialog(
                        ActivityAuthIds.this,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.failedGetNetworkSettings)
                );
            } else {
                try {
                    JSONObject settings = new JSONObject(result);

                    // getString throws when a key is missing, so a reply lacking a key stops here:
                    // the keys read before it have already replaced their fields, but the inputs
                    // are not updated.
                    ip1 = settings.getString("ip1");
                    ip2 = settings.getString("ip2");
                    port1 = settings.getString("port1");
                    port2 = settings.getString("port2");

                    // Setting the text fires the text watchers, which store the same values again.
                    ip1Input.setText(ip1);
                    port1Input.setText(port1);
                    ip2Input.setText(ip2);
                    port2Input.setText(port2);

                    // Saving goes through the same validation as a manual save, so a valid reply
                    // finishes the activity without another tap, and an invalid one shows the
                    // usual error dialog.
                    saveSettings();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
