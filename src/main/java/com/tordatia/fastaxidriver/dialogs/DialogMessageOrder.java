/*
 * Shows the messages of a single order as a dialog-styled activity and lets the driver post new
 * ones. onCreate takes the order id from the current filter, or from the saved filter if there is
 * none. It builds an AlertDialog titled with that id and starts LoadMessagesTask. That task
 * fetches the order's messages in the background and passes the response through MessagesParser
 * into messageCallback, which rebuilds the messages list; showMessages then binds that list to the
 * ListView. The send button runs SendMessageTask with the text tracked by the EditText watcher,
 * and a success code from the server triggers a fresh load.
 */
package com.tordatia.fastaxidriver.dialogs;

import android.annotation.SuppressLint;
import android.app.ActionBar;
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
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.adapter.MessageAdapter;
import com.tordatia.fastaxidriver.callbacks.ChatListener;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.models.ChatMessage;
import com.tordatia.fastaxidriver.parser.MessagesParser;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class DialogMessageOrder extends Activity {

    /**
     * Stays 0 until onCreate reads it from a filter; it is used in the title and in both
     * background tasks.
     */
    private int orderId = 0;
    /**
     * Mirrors the EditText contents after every edit; while it is empty the send button does
     * nothing.
     */
    private String message = "";
    /**
     * Found inside the dialog's view after the dialog is shown, not in the activity's own content
     * view.
     */
    private ListView messageListView;

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate so the window is created with the day or
        // night dialog style.
        if (TordaTiaDriver.getCityInfo().isDayTheme()) {
            setTheme(R.style.AppThemeDialogDay);
        } else {
            setTheme(R.style.AppThemeDialogNight);
        }

        super.onCreate(savedInstanceState);

        // While this screen is showing, the volume keys adjust the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (TordaTiaDriver.getCurrentFilter() == null && TordaTiaDriver.getSavedFilter() == null) {
            finish();
        }

        // The current filter takes precedence; the saved filter is only a fallback.
        if (TordaTiaDriver.getCurrentFilter() != null) {
            orderId = TordaTiaDriver.getCurrentFilter().getOrderId();
        } else if (TordaTiaDriver.getSavedFilter() != null) {
            orderId = TordaTiaDriver.getSavedFilter().getOrderId();
        } else {
            finish();
        }

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = null;

        // If no inflater is returned, dialogView stays null and the dialog gets no custom body.
        if (inflater != null) {
            dialogView = inflater.inflate(R.layout.dialog_message_order, null);
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        TextView titleTv = new TextView(this);
        titleTv.setPadding(10, 10, 10, 10);
        titleTv.setGravity(Gravity.CENTER);

        Typeface robotoBold = TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf");
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(robotoBold);

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // The formatted title is built a second time on the next line only to get its length, so
        // the bold span covers exactly the appended text.
        stringBuilder.append(getString(R.string.concatOrder, String.valueOf(orderId)));
        stringBuilder.setSpan(typefaceSpan, 0, getString(R.string.concatOrder, String.valueOf(orderId)).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        titleTv.setText(stringBuilder, TextView.BufferType.SPANNABLE);
        titleTv.setTextSize(22);

        dialog.setCustomTitle(titleTv);
        dialog.setView(dialogView);


        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Pressing the button dismisses the dialog and also finishes the activity, so no
                // empty activity is left behind.
                finish();
            }
        };

        dialog.setPositiveButton(R.string.close, dialogOnClickListener);

        AlertDialog alertDialog = dialog.create();

        // The dialog must be shown before the findViewById calls below, because its content views
        // are only installed once it is created and shown.
        alertDialog.show();

        final Window window = alertDialog.getWindow();
        if (window != null) {
            // Widens the dialog to the full screen width; this takes effect only after show().
            window.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        }

        // Back presses or outside touches cancel the dialog, and that also finishes the activity.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // button1, button2 and button3 are the platform ids for the positive, negative and neutral
        // buttons; only the positive one is given a label here.
        Button positiveButton = alertDialog.findViewById(android.R.id.button1);

        positiveButton.setTextSize(18);
        // A null transformation method keeps the label's case as written instead of forcing all
        // caps.
        positiveButton.setTransformationMethod(null);

        Button negativeButton = alertDialog.findViewById(android.R.id.button2);
        negativeButton.setTextSize(18);

        Button neutralButton = alertDialog.findViewById(android.R.id.button3);
        neutralButton.setTextSize(18);

        Button sendMessagesButton = alertDialog.findViewById(R.id.sendMessagesButton);
        sendMessagesButton.setTransformationMethod(null);
        sendMessagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text is not cleared after sending, so pressing the button again sends the
                // same text again.
                if (!message.isEmpty()) {
                    sendMessage(message);
                }
            }
        });

        EditText messageEt = alertDialog.findViewById(R.id.messageEt);
        messageEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                message = s.toString();
            }
        });

        messageListView = alertDialog.findViewById(R.id.messageLv);

        // The first load runs as soon as the views are bound; later loads come only after a
        // successful send.
        requestMessages();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Shared by messageCallback and the adapter; onParseFailed replaces this reference with the
     * list from TordaTiaDriver.
     */
    private ArrayList<ChatMessage> messages = new ArrayList<>();

    private void showMessages() {

        try {

            // A new adapter is created on every refresh over the current messages reference, so a
            // list swapped in by onParseFailed is picked up.
            MessageAdapter messageAdapter = new MessageAdapter(this, messages);
            messageListView.setAdapter(messageAdapter);
            // Selecting the last index scrolls to the newest message; for example, with 5 messages
            // row 4 is selected.
            messageListView.setSelection(messageAdapter.getCount() - 1);

        } catch (Exception e) {
            // Failures while binding are only logged, and the list keeps its previous contents.
            Log.e("DialogMessageOrder", e.toString());
        }
    }

    private void requestMessages() {

        try {

            // Above Honeycomb the task runs on BackgroundTask's thread-pool executor; older levels
            // use plain execute().
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new LoadMessagesTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            } else {
                new LoadMessagesTask().execute();
            }

        } catch (RejectedExecutionException e) {
            // If the executor refuses the task, the error is logged and this load is skipped.
            Log.e("DialogMessageOrder", e.toString());
        }
    }

    private class LoadMessagesTask extends BackgroundTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // Without a network connection the task returns null, and onPostExecute then leaves
            // the displayed list as it is.
            if (!TordaTiaDriver.isNetworkAvailable())
                return null;

            return TordaTiaDriver.getProfile().getOrderMessages(orderId);
        }

        @Override
        protected void onPostExecute(String result) {

            // An empty or null response skips both parsing and redrawing.
            if (result == null || result.isEmpty()) {
                return;
            }

            MessagesParser.parse(result, messageCallback);

            // Runs after parse returns, so the adapter sees the list as the callbacks left it.
            showMessages();
        }
    }

    // Collects the parsed order messages into the list shown by the adapter
    private final ChatListener messageCallback = new ChatListener() {

        @Override
        public void onParseStarted() {
            // Clearing at the start makes each load replace the list instead of appending to it.
            messages.clear();
        }

        @Override
        public void onMessageParsed(int id, String date, String from, String to, String text) {
            messages.add(new ChatMessage(id, date, from, to, text));
        }

        @Override
        public void onParseFinished() {
            // Publishes the completed list through TordaTiaDriver.
            TordaTiaDriver.setMessages(messages);
        }

        @Override
        public void onParseFailed() {
            // Restore swaps in the list held by TordaTiaDriver in place of the parsed one.
            messages.clear();
            messages = TordaTiaDriver.getMessages();
        }
    };

    private void sendMessage(String newMessage) {

        try {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new SendMessageTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, newMessage);
            } else {
                new SendMessageTask().execute(newMessage);
            }

        } catch (RejectedExecutionException e) {
            Log.e("DialogMessageOrder", e.toString());
        }
    }

    private class SendMessageTask extends BackgroundTask<String, String, String> {

        private ProgressDialog progressDialog = null;

        @Override
        protected String doInBackground(String... params) {

            // params[0] is the text passed in by sendMessage.
            String message = params[0];

            // Returns the server's raw answer, which onPostExecute reads as JSON.
            return TordaTiaDriver.getProfile().sendOrderMessage(message, orderId);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);

            // Created lazily, so there is at most one progress dialog per task.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(DialogMessageOrder.this);
                progressDialog.setTitle(R.string.pleaseWait);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(String s) {

            // The progress dialog is dismissed before the answer is read, whatever the outcome.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            try {

                JSONObject jsonObject = new JSONObject(s);

                // The server sends "packet" as a string; for example "0" becomes 0 and starts a
                // reload.
                int packet = Integer.parseInt(jsonObject.getString("packet"));

                switch (packet) {
                    case 0:
                        // On success the list is reloaded from the server, so the sent message
                        // appears the same way the others do.
                        requestMessages();
                        break;
                    case -1:
                        Toast toast;
                        toast = Toast.makeText(TordaTiaDriver.getAppContext(), getString(R.string.errorSendMessage), Toast.LENGTH_LONG);
                        // Enlarges the toast text by taking the first child of the toast's default
                        // layout and treating it as the message TextView.
                        LinearLayout linearLayout = (LinearLayout) toast.getView();
                        View child = linearLayout.getChildAt(0);
                        TextView messageTextView = (TextView) child;
                        messageTextView.setTextSize(25);

                        toast.show();
                        break;
                    case -2:
                        // Code -2 shows the administrator-lock message with the same enlarged
                        // text; any other code shows nothing.
                        toast = Toast.makeText(TordaTiaDriver.getAppContext(), getString(R.string.functionLockedByAdministrator), Toast.LENGTH_LONG);
                        linearLayout = (LinearLayout) toast.getView();
                        child = linearLayout.getChildAt(0);
                        messageTextView = (TextView) child;
                        messageTextView.setTextSize(25);

                        toast.show();
                        break;
                }

            } catch (JSONException e) {
                // A malformed answer is only logged, and the user gets no toast.
                Log.e("DialogMessageOrder", e.toString());
            }
        }
    }
}
