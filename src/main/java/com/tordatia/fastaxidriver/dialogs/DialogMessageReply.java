/*
 * Shows one received message in a dialog and lets the driver send a reply. onCreate reads the
 * title, message, sender and order id from the intent extras. It builds a dialog with Close and
 * Reply buttons and copies the EditText contents into replyText on every edit. Reply finishes the
 * activity and, if replyText is not empty, sends it to the order chat through SendReplyToOrderTask
 * when the order id is non-zero, or to the sender through SendReplyToSenderTask otherwise. Both
 * tasks turn the server's packet code into a toast built on the application context, which is
 * still valid after this activity has finished.
 */
package com.tordatia.fastaxidriver.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.misc.BackgroundTask;

import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class DialogMessageReply extends Activity {

    /**
     * Null until the first edit; both null and empty mean that Reply sends nothing.
     */
    private String replyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is chosen before super.onCreate so the dialog window uses the day or night
        // style.
        if (TordaTiaDriver.getCityInfo().isDayTheme()) {
            setTheme(R.style.AppThemeDialogDay);
        } else {
            setTheme(R.style.AppThemeDialogNight);
        }

        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Bundle bundle = getIntent().getExtras();

        // Without extras there is nothing to show, so the activity ends before any views are
        // built.
        if (bundle == null) {
            finish();
            return;
        }

        String title = bundle.getString("title");
        String message = bundle.getString("message");
        final String from = bundle.getString("from");
        // Bundle.getInt returns 0 when the key is absent, which sends the reply to the sender
        // rather than to an order.
        final int orderId = bundle.getInt("orderId");

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_message_reply, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        TextView titleTv = new TextView(this);
        titleTv.setPadding(10, 10, 10, 10);
        titleTv.setGravity(Gravity.CENTER);

        Typeface robotoBold = TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf");
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(robotoBold);

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append(title);
        // The bold span covers the whole title, from 0 to its length.
        stringBuilder.setSpan(typefaceSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        titleTv.setText(stringBuilder, TextView.BufferType.SPANNABLE);
        titleTv.setTextSize(22);

        dialog.setCustomTitle(titleTv);
        dialog.setView(dialogView);

        DialogInterface.OnClickListener closeOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the activity finishes, so the window is not left
                // attached to a finished activity.
                dialog.dismiss();
                DialogMessageReply.this.finish();
            }
        };

        DialogInterface.OnClickListener replyOnClickListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The activity finishes before sending; the task still runs because replyText,
                // orderId and from are already in hand.
                DialogMessageReply.this.finish();

                if (replyText != null && !replyText.isEmpty()) {

                    // An order id of 0 means the message is not tied to an order, so the reply
                    // goes to whoever sent it.
                    if (orderId != 0) {
                        sendReplyToOrder(orderId, replyText);
                    } else {
                        sendReplyToSender(from, replyText);
                    }
                }
            }
        };

        dialog.setNegativeButton(R.string.close, closeOnClickListener);
        dialog.setPositiveButton(R.string.reply, replyOnClickListener);

        AlertDialog alertDialog = dialog.create();
        // The lookups below only find views once the dialog has been shown.
        alertDialog.show();

        TextView messageTv = alertDialog.findViewById(R.id.dialogTextTv);
        // The received text goes into the dialog body, below the custom title.
        messageTv.setText(message);

        EditText messageEt = alertDialog.findViewById(R.id.dialogEt);
        messageEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                replyText = s.toString();
            }
        });

        Button positiveButton = alertDialog.findViewById(android.R.id.button1);

        positiveButton.setTextSize(18);
        positiveButton.setTransformationMethod(null);
        // Colours the Reply button red so it stands apart from Close.
        positiveButton.setTextColor(getResources().getColor(R.color.colorRed));

        Button negativeButton = alertDialog.findViewById(android.R.id.button2);
        negativeButton.setTextSize(18);
        // Keeps the Close label in its written case, as is done for Reply.
        negativeButton.setTransformationMethod(null);

        Button neutralButton = alertDialog.findViewById(android.R.id.button3);
        neutralButton.setTextSize(18);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Used for messages without an order; the sender id and the text go to SendReplyToSenderTask.
     */
    private void sendReplyToSender(String from, String text) {

        try {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                // The parameter order is {text, from}, and doInBackground reads them in that
                // order.
                new SendReplyToSenderTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, text, from);
            } else {
                new SendReplyToSenderTask().execute(text, from);
            }

        } catch (RejectedExecutionException e) {
            // If the executor refuses the task, the error is logged and the reply is not sent.
            Log.e("DialogMessageReply", e.toString());
        }
    }

    /**
     * The task takes only String parameters, so the order id is passed as text and parsed back in
     * doInBackground.
     */
    private void sendReplyToOrder(int orderId, String text) {

        try {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                // For example, order 42 is passed as "42" and read back as 42 in
                // SendReplyToOrderTask.
                new SendReplyToOrderTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, String.valueOf(orderId), text);
            } else {
                new SendReplyToOrderTask().execute(String.valueOf(orderId), text);
            }

        } catch (RejectedExecutionException e) {
            Log.e("DialogMessageReply", e.toString());
        }
    }

    private class SendReplyToSenderTask extends BackgroundTask<String, String, String> {

        private ProgressDialog progressDialog = null;

        @Override
        protected String doInBackground(String... params) {

            // params[0] holds the text and params[1] holds the sender, in the order
            // sendReplyToSender passes them.
            String message = params[0];
            String from = params[1];

            // A sender of "0" gets the reply without an explicit recipient
            if (from.equals("0")) {
                return TordaTiaDriver.getProfile().sendMessageToDispatcher(message);
            } else {
                return TordaTiaDriver.getProfile().sendMessageToDriver(message, from);
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);

            // Created lazily, so there is at most one progress dialog per task.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(DialogMessageReply.this);
                progressDialog.setTitle(R.string.pleaseWait);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(String s) {

            // The progress dialog is dismissed before the answer is read, so it never stays on
            // screen after the task ends.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            try {

                JSONObject jsonObject = new JSONObject(s);

                // The "packet" field arrives as a string; for example "-1" becomes -1 and selects
                // the send-error text.
                int packet = Integer.parseInt(jsonObject.getString("packet"));

                String messageString = "";

                // Code 0 reports success, -1 a send error and -2 that the function is locked by
                // the administrator.
                switch (packet) {
                    case 0:
                        messageString = getString(R.string.messageSendSuccessfully);
                        break;
                    case -1:
                        messageString = getString(R.string.errorSendMessage);
                        break;
                    case -2:
                        messageString = getString(R.string.functionLockedByAdministrator);
                        break;
                }

                Toast toast = Toast.makeText(TordaTiaDriver.getAppContext(), messageString, Toast.LENGTH_LONG);
                // Enlarges the toast text by treating the first child of the toast's default
                // layout as the message TextView.
                LinearLayout linearLayout = (LinearLayout) toast.getView();
                View child = linearLayout.getChildAt(0);
                TextView messageTextView = (TextView) child;
                messageTextView.setTextSize(25);

                toast.show();

            } catch (JSONException e) {
                e.printStackTrace();
                // An unreadable answer may mean the reply was not delivered.
                Toast.makeText(TordaTiaDriver.getAppContext(), R.string.errorSendMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    private class SendReplyToOrderTask extends BackgroundTask<String, String, String> {

        private ProgressDialog progressDialog = null;

        @Override
        protected String doInBackground(String... params) {

            // Converts back the order id that sendReplyToOrder turned into a string.
            int orderId = Integer.parseInt(params[0]);
            String message = params[1];

            // Returns the server's raw answer, which onPostExecute reads as JSON.
            return TordaTiaDriver.getProfile().sendOrderMessage(message, orderId);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);

            // Created lazily, so there is at most one progress dialog per task.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(DialogMessageReply.this);
                progressDialog.setTitle(R.string.pleaseWait);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(String s) {

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            try {

                JSONObject jsonObject = new JSONObject(s);

                // Reads the same "packet" codes as the sender reply, so both paths report results
                // the same way.
                int packet = Integer.parseInt(jsonObject.getString("packet"));

                String messageString = "";

                switch (packet) {
                    case 0:
                        messageString = getString(R.string.messageSendSuccessfully);
                        break;
                    case -1:
                        messageString = getString(R.string.errorSendMessage);
                        break;
                    case -2:
                        messageString = getString(R.string.functionLockedByAdministrator);
                        break;
                }

                // Uses the application context because this activity has already finished when the
                // answer arrives.
                Toast toast = Toast.makeText(TordaTiaDriver.getAppContext(), messageString, Toast.LENGTH_LONG);
                LinearLayout linearLayout = (LinearLayout) toast.getView();
                View child = linearLayout.getChildAt(0);
                TextView messageTextView = (TextView) child;
                messageTextView.setTextSize(25);

                toast.show();

            } catch (JSONException e) {
                // A malformed answer is logged and then reported to the user with the same
                // send-error toast.
                e.printStackTrace();
                // An unreadable answer may mean the reply was not delivered.
                Toast.makeText(TordaTiaDriver.getAppContext(), R.string.errorSendMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
