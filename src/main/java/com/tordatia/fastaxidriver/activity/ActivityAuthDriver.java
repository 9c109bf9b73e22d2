/*
 * Signs a driver in: on creation it downloads a list of taxi services, fills a spinner with their
 * names, and only then wires the call-sign and password fields and the submit button. Text
 * watchers and the spinner listener copy the input into the call, password and taxiCode fields.
 * validateAndSubmit checks those fields before AuthorizeTask sends them to the server through
 * TordaTiaDriver.getProfile(). A positive driver id in the reply is written to the "general" table
 * and to TordaTiaDriver, and the activity finishes with RESULT_OK; the known error codes show a
 * dialog and keep the activity open.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;
import com.tordatia.fastaxidriver.misc.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ActivityAuthDriver extends Activity {

    /**
     * Used with matches(), so the whole call sign must be digits: "042" passes, while "42a" and "
     * 42" fail.
     */
    private static final Pattern digitsPattern = Pattern.compile("(\\d+)");

    /**
     * Maps a taxi service name to its code and is filled by LoadTaxisTask. A repeated name keeps
     * only the last code seen, while taxiNames lists that name twice, so both spinner entries give
     * the last code.
     */
    private HashMap<String, String> taxiCodes = new HashMap<>();
    /**
     * Backs the spinner adapter in display order; a spinner position is an index into this list,
     * and the name found there is the key into taxiCodes.
     */
    private ArrayList<String> taxiNames = new ArrayList<>();

    private EditText callInput;
    private EditText passwordInput;

    /**
     * These fields mirror the input fields through text watchers, so validation and the background
     * task read plain strings and not the views; they start empty, so an untouched form fails the
     * empty checks.
     */
    private String call = "";
    private String password = "";
    /**
     * Code of the selected taxi service; it is sent with the login and stored as "token" on
     * success.
     */
    private String taxiCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_auth_driver);

        // Views are not wired here: LoadTaxisTask.onPostExecute calls setupViews once the list
        // arrives, so the form has no listeners until then.
        loadTaxis();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Runs only after the taxi list load has finished, so the adapter is built over the filled
     * taxiNames list; it is called even when loading failed, which leaves an empty spinner.
     */
    private void setupViews() {
        callInput = (EditText) findViewById(R.id.driverCallForm);
        callInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                call = s.toString();
            }
        });

        passwordInput = (EditText) findViewById(R.id.driverPasswordForm);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                password = s.toString();
            }
        });

        Button submitButton = (Button) findViewById(R.id.authButton);
        // Clearing the transformation method drops the button's default all-caps styling, so the
        // label shows as written.
        submitButton.setTransformationMethod(null);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });

        final Spinner taxiListSpinner = (Spinner) findViewById(R.id.taxiListSpinner);
        ArrayAdapter<String> taxiArrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, taxiNames);
        taxiArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        taxiListSpinner.setAdapter(taxiArrayAdapter);

        taxiListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes taxiNames, and that name is looked up in taxiCodes; for
                // example, position 2 holding "B" sets taxiCode to taxiCodes.get("B").
                taxiCode = taxiCodes.get(taxiNames.get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                taxiCode = taxiCodes.get(taxiNames.get(0));
            }
        });


    }

    /**
     * Checks run in order and stop at the first failure: empty call sign, empty password, then a
     * call sign that is not all digits. Only a form that passes all three starts AuthorizeTask;
     * each failure shows an error dialog and moves the cursor to the start of the field at fault.
     */
    private void validateAndSubmit() {
        if (call.isEmpty()) {
            new DialogHelper().showCustomDialog(this, getString(R.string.error), getString(R.string.requiredAllFields));
            callInput.setSelection(0);
        } else if (password.isEmpty()) {
            new DialogHelper().showCustomDialog(this, getString(R.string.error), getString(R.string.requiredAllFields));
            passwordInput.setSelection(0);
        }else if (!digitsPattern.matcher(call).matches()) {
            new DialogHelper().showCustomDialog(this, getString(R.string.error), getString(R.string.invalidDriverCall));
            callInput.setSelection(0);
        } else {
            authorize();
        }
    }

    private class LoadTaxisTask extends BackgroundTask<String, String, String> {

        private ProgressDialog progressDialog = null;

        @Override
        protected String doInBackground(String... args) {
            return TordaTiaDriver.getProfile().fetchSettings();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // The null check makes the dialog appear once, however many progress updates arrive.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(ActivityAuthDriver.this);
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

            // A null or empty reply, or the literal text "null", counts as a connection failure.
            if (result == null || result.isEmpty() || result.equals("null")) {
                new DialogHelper().showCustomDialog(ActivityAuthDriver.this,
                        getString(R.string.error), getString(R.string.connectionError));

            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The "packet" value is itself a JSON array encoded as a string, so it is
                    // parsed a second time.
                    String taxiSettings = jsonObject.getString("packet");
                    JSONArray taxiSettingsJSON = new JSONArray(taxiSettings);

                    String name;
                    String code;
                    for (int i = 0; i < taxiSettingsJSON.length(); i++) {
                        JSONObject taxi = taxiSettingsJSON.getJSONObject(i);
                        // optString returns an empty string for a missing key, so an entry without
                        // "f1" or "f2" adds an empty name or code and the loop goes on.
                        name = taxi.optString("f1");
                        code = taxi.optString("f2");

                        taxiCodes.put(name, code);
                        taxiNames.add(name);
                    }

                } catch (JSONException e) {
                    // A malformed reply keeps any entries parsed before the error, and control
                    // still goes on to setupViews.
                    e.printStackTrace();
                }
            }

            setupViews();
        }
    }

    /**
     * Sends the selected taxi code, call sign and password to the server and acts on the number
     * carried in the reply's "packet".
     */
    private class AuthorizeTask extends BackgroundTask<String, String, String> {

        private ProgressDialog progressDialog = null;

        @Override
        protected String doInBackground(String... args) {
            return TordaTiaDriver.getProfile().login(taxiCode, call, password);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(ActivityAuthDriver.this);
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

            if (result == null || result.isEmpty() || result.equals("null")) {
                new DialogHelper().showCustomDialog(
                        ActivityAuthDriver.this,
                        getString(R.string.error),
                        getString(R.string.connectionError)
                );
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String packet = jsonObject.getString("packet");

                    // An empty packet, or the text "null", passes through with no dialog and no
                    // change.
                    if (!packet.isEmpty() && !packet.equals("null")) {

                        // A positive value is the driver id, negative values are error codes
                        int driverId = Integer.parseInt(packet);

                        // Each known error code shows its own dialog and returns, which leaves the
                        // form open for another try.
                        if (driverId == -1) {
                            new DialogHelper().showCustomDialog(
                                    ActivityAuthDriver.this,
                                    getString(R.string.error),
                                    getString(R.string.invalidCallOrPassword)
                            );
                            return;
                        }

                        // The invalidImei message is formatted with the value from
                        // ActivityMain.getImei().
                        if (driverId == -2) {
                            new DialogHelper().showCustomDialog(
                                    ActivityAuthDriver.this,
                                    getString(R.string.error),
                                    getString(R.string.invalidImei, ActivityMain.getImei())
                            );
                            return;
                        }

                        // Zero and any negative code other than -1 and -2 are ignored, so the
                        // activity stays open with no message.
                        if (driverId > 0) {
                            DatabaseHelper dbh = new DatabaseHelper(getApplicationContext());
                            SQLiteDatabase db = dbh.getWritableDatabase();
                            ContentValues cv = new ContentValues();

                            cv.put("id", driverId);
                            cv.put("call", call);
                            cv.put("password", password);
                            cv.put("token", taxiCode);

                            // A null where clause updates every row of "general" with the id, the
                            // credentials and the taxi code.
                            db.update("general", cv, null, null);
                            db.close();

                            // The same values go to TordaTiaDriver: the driver id to setPageIndex,
                            // the taxi code to setSearchQuery, and the call sign and password to
                            // their own setters.
                            TordaTiaDriver.setPageIndex(driverId);
                            TordaTiaDriver.setSearchQuery(taxiCode);
                            TordaTiaDriver.setCallSign(call);
                            TordaTiaDriver.setPassword(password);

                            Intent intent = new Intent();
                            // RESULT_OK tells the calling activity that the login succeeded; the
                            // empty intent carries no extras.
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    new DialogHelper().showCustomDialog(ActivityAuthDriver.this, getString(R.string.error), getString(R.string.connectionError));
                }
            }
        }
    }

    private void loadTaxis() {
        try {
            // Above API level 11 the task runs on the BackgroundTask thread pool executor; lower
            // levels use execute().
            if (Build.VERSION.SDK_INT > 11)
                new LoadTaxisTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            else
                new LoadTaxisTask().execute();
        } catch (RejectedExecutionException rejectedError) {
            // A rejected task is only logged, so in that case setupViews is never reached.
            Log.e(this.getClass().getSimpleName(), rejectedError.toString());
        }
    }

    /**
     * Starts AuthorizeTask the same way loadTaxis starts its task; if the executor rejects it, the
     * failure is logged and the tap shows nothing.
     */
    private void authorize() {
        try {
            if (Build.VERSION.SDK_INT > 11)
                new AuthorizeTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            else
                new AuthorizeTask().execute();
        } catch (RejectedExecutionException rejectedError) {
            Log.e(this.getClass().getSimpleName(), rejectedError.toString());
        }
    }

}
