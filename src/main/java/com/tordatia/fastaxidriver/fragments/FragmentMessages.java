/*
 * Shows the driver's chat messages in a list and lets the driver send a new message, reply to a
 * received one, or delete one. Each resume starts LoadMessagesTask, whose result string
 * MessagesParser feeds into the callback. The callback rebuilds the messages field and stores it
 * in TordaTiaDriver, and displayMessages then binds that field to a new MessageAdapter. Send and
 * delete run as their own tasks. When one returns a non-empty result while the fragment is still
 * added, it starts another load so the list matches the server again.
 */
package com.tordatia.fastaxidriver.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.activity.ActivityApplication;
import com.tordatia.fastaxidriver.adapter.MessageAdapter;
import com.tordatia.fastaxidriver.callbacks.ChatListener;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.DialogHelper;
import com.tordatia.fastaxidriver.models.ChatMessage;
import com.tordatia.fastaxidriver.parser.MessagesParser;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class FragmentMessages extends ListFragment {

    /**
     * Filled by the parser callback and read by position in the click listeners, so those
     * positions match the adapter only while both refer to the same list. onParseFailed swaps in
     * another list rather than refilling this one.
     */
    private ArrayList<ChatMessage> messages = new ArrayList<>();

    /**
     * Колбеки парсера
     */
    private final ChatListener callback = new ChatListener() {
        // Runs before the first message of a parse, so every load replaces the previous contents
        // instead of appending to them.
        @Override
        public void onParseStarted() {
            // Очищаем список сообщений
            messages.clear();
        }

        // Messages are appended in the order the parser reports them, and that order is the row
        // order shown by displayMessages.
        @Override
        public void onMessageParsed(int id, String time, String sender, String recipient, String message) {
            // Добавляем сообщение в список
            messages.add(new ChatMessage(id, time, sender, recipient, message));
        }

        // Publishing the finished list gives onParseFailed a fallback: the list from the last
        // parse that reached this point.
        @Override
        public void onParseFinished() {
            // Обновляем список в памяти
            TordaTiaDriver.setMessages(messages);
        }

        // Any messages added before the failure are dropped, because the whole field is replaced.
        @Override
        public void onParseFailed() {
            // Обновляем список из памяти
            messages.clear();
            // From here the field refers to the list returned by getMessages, and the next
            // onParseStarted clears and refills that list in place.
            messages = TordaTiaDriver.getMessages();
        }
    };

    /**
     * The cast requires the hosting activity to be an ActivityApplication; any other host fails
     * with a ClassCastException here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((ActivityApplication) getActivity()).setBackListener(new ActivityApplication.BackStackHandler(getActivity()));
        // The theme wrapper is chosen from the city's day flag, so the layout's themed attributes
        // resolve to the day or the night style.
        return LayoutInflater.from(TordaTiaDriver.getCityInfo().isDayTheme() ? new ContextThemeWrapper(getActivity(), R.style.AppThemeDay) : new ContextThemeWrapper(getActivity(), R.style.AppThemeNight)).inflate(R.layout.fragment_messages, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews looks up its buttons through the activity, not the fragment view, so it can
        // only run once this fragment's layout is part of the activity's views.
        initViews();
    }

    @Override
    public void onResume() {
        // Reloading on every resume also refreshes the list when the fragment comes back from the
        // back stack.
        super.onResume();

        // Загружаем сообщения
        loadMessages();
    }

    /**
     * Метод инициализации вью-компонентов
     */
    private void initViews() {
        final Button sendBtn = (Button) getActivity().findViewById(R.id.sendMessagesButton);
        ImageButton backBtn = (ImageButton) getActivity().findViewById(R.id.backButton);

        // Back pops one back-stack entry, and does nothing when the stack is empty.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
            }
        });

        // Clearing the transformation method turns off any text transform the theme applies, such
        // as all caps, so the label shows as written in the resource.
        sendBtn.setTransformationMethod(null);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendDialog();
            }
        });
    }

    /**
     * Метод загрузки сообщений
     */
    private void loadMessages() {
        try {
            // Only API levels above 11 use executeOnExecutor with the shared thread pool, so level
            // 11 itself takes the execute branch.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new LoadMessagesTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            } else {
                new LoadMessagesTask().execute();
            }
        } catch (RejectedExecutionException e) {
            // A rejected task is only logged. The list keeps its current contents until the next
            // resume or the next send or delete that succeeds.
            Log.e("FragmentMessages", e.toString());
        }
    }

    /**
     * Метод отображения сообщений
     */
    private void displayMessages() {
        // A new adapter is built on every call instead of notifying the old one. Any exception,
        // including one from getListView, is only logged.
        try {
            final MessageAdapter adapter = new MessageAdapter(getContext(), messages);
            setListAdapter(adapter);
            final ListView listView = getListView();
            // Scrolls to the last row; with 5 messages this selects position 4.
            listView.setSelection(adapter.getCount() - 1);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final String recipient = messages.get(position).getRecipient();
                    String sender = messages.get(position).getSender();
                    // A reply is offered only for a message with an empty recipient whose sender
                    // is not the administrator string. Messages that have a recipient, or that
                    // came from the administrator, ignore taps.
                    if(recipient.isEmpty() && !sender.equals(getString(R.string.administrator))) {
                        String title;
                        String text = messages.get(position).getText();
                        // When the sender equals the operator string, the target becomes "-1",
                        // which showReplyDialog maps to type "operator". Any other sender string
                        // is passed on unchanged as the target driver.
                        if(sender.equals(getString(R.string.operator))) {
                            sender = "-1";
                            title = getString(R.string.messageFromOperator);
                        } else {
                            title = getString(R.string.messageFromDriver, sender);
                        }
                        showReplyDialog(title, text, sender);
                    }
                }
            });
            // Deletion works by the message's own id, not its list position, so the server decides
            // which message is removed.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    showDeleteDialog(messages.get(position).getId());
                    // Consumed, so the item click (and its reply dialog) does not follow.
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("FragmentMessages", e.toString());
        }
    }

    /**
     * Builds and shows the compose dialog. Anonymous listeners can capture only final locals, so
     * the one-element arrays carry the typed text, the driver field and the checked radio id from
     * the listeners to the send handler.
     */
    private void showSendDialog() {
        // These start empty, so pressing send without typing anything reports messageIsEmpty.
        final String[] message = {""};
        final String[] driver = {""};
        final int[] radio = {0};
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because the dialog supplies one when setView attaches it.
        View view = inflater.inflate(R.layout.dialog_message_send, null);

        TextView title = new TextView(getContext());
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(), "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append(getString(R.string.sendMessage));
        // The span covers the whole title. Both getString(R.string.sendMessage) calls must return the same
        // string for the length to match.
        stringBuilder.setSpan(typefaceSpan, 0, getString(R.string.sendMessage).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(stringBuilder, TextView.BufferType.SPANNABLE);
        title.setTextSize(22);
        alertDialog.setCustomTitle(title);

        alertDialog.setView(view);
        alertDialog.setCancelable(true);
        alertDialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Checks run in order: empty text, then the driver target with an empty driver field, then
        // the chosen target against the route's permissions. For example, radioDriver with driver
        // "" shows invalidDriverCall, and no send starts.
        alertDialog.setPositiveButton(R.string.sendMessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final String msg = message[0];
                final String drv = driver[0];
                final int rad = radio[0];
                if (msg.isEmpty()) {
                    new DialogHelper().showCustomDialog(getContext(), getString(R.string.error), getString(R.string.messageIsEmpty));
                } else {
                    if ((rad == R.id.radioDriver) && drv.isEmpty()) {
                        new DialogHelper().showCustomDialog(getContext(), getString(R.string.error), getString(R.string.invalidDriverCall));
                    } else {
                        // The driver value is passed for every target, but SendMessageTask uses it
                        // only for "driver". The default branch covers an id of -1, meaning no
                        // target was chosen.
                        switch (rad) {
                            case R.id.radioAll:
                                if (TordaTiaDriver.getRouteInfo().canMsgAll()) {
                                    sendMessage(msg, "all", drv);
                                } else {
                                    new DialogHelper().showCustomDialog(getContext(), getString(R.string.error), getString(R.string.functionLockedByAdministrator));
                                }
                                break;
                            case R.id.radioDriver:
                                if (TordaTiaDriver.getRouteInfo().canMsgDrivers()) {
                                    sendMessage(msg, "driver", drv);
                                } else {
                                    new DialogHelper().showCustomDialog(getContext(), getString(R.string.error), getString(R.string.functionLockedByAdministrator));
                                }
                                break;
                            case R.id.radioOperator:
                                if (TordaTiaDriver.getRouteInfo().canMsgOperator()) {
                                    sendMessage(msg, "operator", drv);
                                } else {
                                    new DialogHelper().showCustomDialog(getContext(), getString(R.string.error), getString(R.string.functionLockedByAdministrator));
                                }
                                break;
                            default:
                                new DialogHelper().showCustomDialog(getContext(), getString(R.string.error), getString(R.string.requiredAllFields));
                                break;
                        }
                        dialog.dismiss();
                    }
                }

            }
        });
        // The views are looked up only after show, because that is when the dialog installs its
        // content and buttons.
        AlertDialog dialog = alertDialog.create();
        dialog.show();

        EditText messageEt = (EditText) dialog.findViewById(R.id.messageEt);
        // Only afterTextChanged stores anything: it copies the full current text each time, so
        // message[0] always matches the field.
        messageEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                message[0] = s.toString();
            }
        });

        EditText driverEt = (EditText) dialog.findViewById(R.id.driverEt);
        // Keeps driver[0] equal to the driver field's text, which is then sent as the recipient
        // when the target is a driver.
        driverEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                driver[0] = s.toString();
            }
        });

        // radio[0] holds the id of the checked button: the one checked when the dialog opens (-1
        // for none), then the user's pick. The switch compares it against the R.id values and
        // asks for a target when none is checked.
        RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup);
        radio[0] = radioGroup.getCheckedRadioButtonId();
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                radio[0] = checkedId;
            }
        });

        // The ids button1, button2 and button3 are the dialog's positive, negative and neutral
        // buttons. They exist only after show, which is why they are styled here.
        Button positiveBtn = (Button) dialog.findViewById(android.R.id.button1);
        positiveBtn.setTextSize(18);
        positiveBtn.setTransformationMethod(null);
        positiveBtn.setTextColor(getResources().getColor(R.color.colorRed));
        Button negativeBtn = (Button) dialog.findViewById(android.R.id.button2);
        negativeBtn.setTextSize(18);
        negativeBtn.setTransformationMethod(null);
        Button neutralBtn = (Button) dialog.findViewById(android.R.id.button3);
        neutralBtn.setTextSize(18);
    }

    /**
     * Shows the received text above a reply field. to is either the sender string or "-1" for the
     * operator, and it decides both the message type and the recipient of the reply.
     */
    private void showReplyDialog(String title, final String text, final String to) {
        final String[] message = {""};
        final String[] who = {""};
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_message_reply, null);

        TextView titleTv = new TextView(getContext());
        titleTv.setPadding(10, 10, 10, 10);
        titleTv.setGravity(Gravity.CENTER);
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(), "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append(title);
        stringBuilder.setSpan(typefaceSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTv.setText(stringBuilder, TextView.BufferType.SPANNABLE);
        titleTv.setTextSize(22);
        alertDialog.setCustomTitle(titleTv);

        alertDialog.setView(view);
        alertDialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialog.setPositiveButton(R.string.reply, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // An empty reply is dropped without any error message, and the dialog simply
                // closes.
                if (message[0] != null && !message[0].isEmpty()) {
                    // "-1" marks the operator. Every other value is sent as type "driver", with to
                    // as the driver to address.
                    if(to.equals("-1")) {
                        who[0] = "operator";
                    } else {
                        who[0] = "driver";
                    }
                    sendMessage(message[0], who[0], to);
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = alertDialog.create();
        dialog.show();

        // dialogTextTv lives in the inflated reply layout, so it can only be found after show.
        TextView textTv = (TextView) dialog.findViewById(R.id.dialogTextTv);
        textTv.setText(text);

        // Stores the reply text in message[0] on every edit, which the reply button then reads.
        EditText messageEt = (EditText) dialog.findViewById(R.id.dialogEt);
        messageEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                message[0] = s.toString();
            }
        });

        Button positiveBtn = (Button) dialog.findViewById(android.R.id.button1);
        positiveBtn.setTextSize(18);
        positiveBtn.setTransformationMethod(null);
        positiveBtn.setTextColor(getResources().getColor(R.color.colorRed));
        Button negativeBtn = (Button) dialog.findViewById(android.R.id.button2);
        negativeBtn.setTextSize(18);
        negativeBtn.setTransformationMethod(null);
        Button neutralBtn = (Button) dialog.findViewById(android.R.id.button3);
        neutralBtn.setTextSize(18);
    }

    /**
     * Asks for confirmation before deleting. messageId is captured by the positive listener, so
     * the id fixed at the long press is the one removed.
     */
    private void showDeleteDialog(final int messageId) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

        TextView title = new TextView(getContext());
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(), "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append(getString(R.string.deleteMessage));
        stringBuilder.setSpan(typefaceSpan, 0, getString(R.string.deleteMessage).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(stringBuilder, TextView.BufferType.SPANNABLE);
        title.setTextSize(22);
        alertDialog.setCustomTitle(title);

        // The body uses the dialog's standard message view, which is enlarged after show through
        // android.R.id.message.
        alertDialog.setMessage(getString(R.string.deleteMessageQ));
        alertDialog.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setPositiveButton(R.string.deleteMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The delete only starts the task. The list changes after the task's reload, not
                // at this point.
                deleteMessage(messageId);
                dialog.dismiss();
            }
        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();

        // android.R.id.message is the TextView that shows the text passed to setMessage.
        TextView textTv = (TextView) dialog.findViewById(android.R.id.message);
        textTv.setTextSize(22);

        // Styled like the other dialogs: a larger label with no text transform, and a red positive
        // button.
        Button positiveBtn = (Button) dialog.findViewById(android.R.id.button1);
        positiveBtn.setTextSize(18);
        positiveBtn.setTransformationMethod(null);
        positiveBtn.setTextColor(getResources().getColor(R.color.colorRed));
        Button negativeBtn = (Button) dialog.findViewById(android.R.id.button2);
        negativeBtn.setTextSize(18);
        negativeBtn.setTransformationMethod(null);
        Button neutralBtn = (Button) dialog.findViewById(android.R.id.button3);
        neutralBtn.setTextSize(18);
    }

    /**
     * Метод отправки сообщения
     */
    private void sendMessage(String message, String type, String driver) {
        try {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                // The three strings are passed in the order message, type, driver, which is the
                // order SendMessageTask reads them by index.
                new SendMessageTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, message, type, driver);
            } else {
                new SendMessageTask().execute(message, type, driver);
            }
        } catch (RejectedExecutionException e) {
            Log.e("FragmentMessages", e.toString());
        }
    }

    /**
     * Метод удаления сообщения
     */
    private void deleteMessage(int messageId) {
        try {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                // The id is passed as a string because the task's parameters are Strings, and
                // doInBackground parses it back with Integer.parseInt.
                new DeleteMessageTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, String.valueOf(messageId));
            } else {
                new DeleteMessageTask().execute(String.valueOf(messageId));
            }
        } catch (RejectedExecutionException e) {
            Log.e("FragmentMessages", e.toString());
        }
    }

    /**
     * Таск удаления сообщения
     */
    private class DeleteMessageTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // With no network the task returns null, and onPostExecute then returns without
            // reloading.
            if (!TordaTiaDriver.isNetworkAvailable()) return null;

            int id = Integer.parseInt(params[0]);
            // The result is checked only for being non-null and non-empty; its content is not
            // inspected.
            return TordaTiaDriver.getProfile().deleteMessage(id);
        }

        @Override
        protected void onPostExecute(String result) {
            // isAdded guards against the fragment having been detached while the task ran, since
            // loading and displaying need an attached fragment and context.
            if (result == null || result.isEmpty() || !FragmentMessages.this.isAdded()) return;

            loadMessages();
        }
    }

    /**
     * Таск отправки сообщения
     */
    private class SendMessageTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            if (!TordaTiaDriver.isNetworkAvailable()) return null;

            String message = params[0];
            String who = params[1];
            String driver = params[2];
            String result = "";

            // An unknown type matches no case and leaves result "", which onPostExecute treats as
            // nothing to report.
            switch (who) {
                case "all":
                    result = TordaTiaDriver.getProfile().sendMessageToAll(message);
                    break;
                case "driver":
                    result = TordaTiaDriver.getProfile().sendMessageToDriver(message, driver);
                    break;
                case "operator":
                    result = TordaTiaDriver.getProfile().sendMessageToDispatcher(message);
                    break;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null || result.isEmpty() || !FragmentMessages.this.isAdded()) return;

            String response = "";
            try {
                JSONObject jObject = new JSONObject(result);
                // The reply is JSON whose "packet" field holds a number as a string. For example,
                // "0" maps to messageSendSuccessfully, "-1" to errorSendMessage and "-2" to
                // functionLockedByAdministrator.
                int send = Integer.parseInt(jObject.getString("packet"));

                if(send == 0) {
                    response = FragmentMessages.this.getString(R.string.messageSendSuccessfully);
                } else if (send == -1) {
                    response = FragmentMessages.this.getString(R.string.errorSendMessage);
                } else if (send == -2) {
                    response = FragmentMessages.this.getString(R.string.functionLockedByAdministrator);
                }

                Toast resultToast = Toast.makeText(FragmentMessages.this.getActivity(), response, Toast.LENGTH_LONG);
                // Enlarges the toast text by reaching into its default view. This assumes that
                // view is a LinearLayout whose first child is the message TextView.
                LinearLayout linearLayout = (LinearLayout) resultToast.getView();
                View child = linearLayout.getChildAt(0);
                TextView messageTextView = (TextView) child;
                messageTextView.setTextSize(22);
                resultToast.show();
            } catch (JSONException e) {
                // A malformed reply only produces a log entry with no toast, but the reload below
                // still runs.
                Log.e("FragmentMessages", e.toString());
            }

            // Reloads after every reply that got past the guard, whether it succeeded or failed,
            // so a sent message appears in the list.
            loadMessages();
        }
    }

    /**
     * Таск загрузки сообщений
     */
    private class LoadMessagesTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            if(!TordaTiaDriver.isNetworkAvailable()) return null;

            // Returns the raw server text, which is parsed later in onPostExecute, not inside this
            // method.
            return TordaTiaDriver.getProfile().getMessages();
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null || result.isEmpty() || !FragmentMessages.this.isAdded()) return;

            // displayMessages follows the parse and binds whatever the messages field then holds,
            // which the callbacks have just rebuilt or replaced.
            MessagesParser.parse(result, callback);
            displayMessages();
        }
    }
}
