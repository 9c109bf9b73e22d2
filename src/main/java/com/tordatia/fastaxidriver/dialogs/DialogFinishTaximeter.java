/*
 * Shows the end-of-trip screen for the taximeter, reading every figure from the tariff and route
 * info held statically by TordaTiaDriver. When a tariff is present, onCreate clears the taximeter
 * flags, hands a trip report to a background task, resets TaximeterStore and then shows a summary
 * dialog. Buttons on that dialog lead to an SMS receipt, a withdrawal request, a tariff breakdown,
 * a payment web page or a printer error message. A withdrawal is sent by WithdrawalTask, and the
 * status in the server's JSON reply picks which result dialog appears. Cancelling or closing the
 * summary finishes the activity, and each onDestroy adds one to the RankStore order count.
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.DialogHelper;
import com.tordatia.fastaxidriver.storage.RankStore;
import com.tordatia.fastaxidriver.storage.TaximeterStore;
import com.tordatia.fastaxidriver.storage.TrackStore;

import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Implements the permission callback so that the result of the SEND_SMS request made in
 * checkSmsPermissionAndSend comes back to onRequestPermissionsResult on this activity.
 */
public class DialogFinishTaximeter extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Order id taken from the launching intent. It stays at the field default 0 when the intent
     * has no extras bundle, and getInt also gives 0 when the "orderId" key is missing. Only
     * WithdrawalTask reads it, passing it along with the balance change.
     */
    private int orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be chosen before super.onCreate, so that the dialogs and views created
        // afterwards pick up the day or night dialog style set for the current city.
        if (TordaTiaDriver.getCityInfo().isDayTheme())
        {
            setTheme(R.style.AppThemeDialogDay);
        }
        else
        {
            setTheme(R.style.AppThemeDialogNight);
        }
        super.onCreate(savedInstanceState);

        // The hardware volume keys adjust the music stream while this activity is in front, not
        // the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // getExtras can return null when the intent carries no extras, so the guard keeps orderId
        // at 0 in that case.
        final Bundle extra = getIntent().getExtras();
        if (extra != null) {
            orderId = extra.getInt("orderId", 0);
        }

        // Everything below reads TordaTiaDriver.getTariff() directly, so with no tariff onCreate
        // does nothing more and no dialog is shown.
        if (TordaTiaDriver.getTariff() != null) {
            // The taximeter paused and started flags go off before the report is sent or the summary
            // is shown.
            TordaTiaDriver.setTaximeterPaused(false);
            TordaTiaDriver.setTaximeterStarted(false);

            // sendTaximeterReport formats all of its strings on this thread before the task
            // starts, so the report holds the values as they were before TaximeterStore.resetState
            // runs on the next line.
            sendTaximeterReport();
            TaximeterStore.resetState();
            showFinishDialog();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context with Calligraphy lets the fonts set through that library apply
        // to views inflated by this activity and its dialogs.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    @Override
    protected void onDestroy() {
        // Each time the activity is destroyed, one order is added to the count in RankStore,
        // whichever button led here.
        RankStore.incrementOrdersCount();
        super.onDestroy();
    }

    @SuppressLint("InflateParams")
    private void showFinishDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater != null ? inflater.inflate(R.layout.dialog_taximeter_finish, null) : null;
        dialogBuilder.setView(dialogView);
        // Cancelling by the back key or a tap outside goes to the listener below, which finishes
        // the activity the same way the close row does.
        dialogBuilder.setCancelable(true);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            // Setting the layout after show() widens the dialog to the full screen width. The
            // dialog would otherwise keep its default narrower width.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        TextView distanceTv = (TextView) dialog.findViewById(R.id.finishTaximeterDistanceTv);
        distanceTv.setText(getDistanceText());

        TextView timeTv = (TextView) dialog.findViewById(R.id.finishTaximeterTimeTv);
        timeTv.setText(getTimeText());

        TextView discountTv = (TextView) dialog.findViewById(R.id.finishTaximeterDiscountTv);
        // The discount row is hidden only when both the amount and the percent are exactly zero.
        // getDiscountText prints only the parts that are greater than zero.
        if ((TordaTiaDriver.getTariff().getDiscountAmount() == 0) && (TordaTiaDriver.getTariff().getDiscountPercent() == 0)) {
            discountTv.setVisibility(View.GONE);
        } else {
            discountTv.setVisibility(View.VISIBLE);
            discountTv.setText(getDiscountText());
        }

        TextView priceTv = (TextView) dialog.findViewById(R.id.finishTaximeterPriceTv);
        priceTv.setText(getPriceText());

        RelativeLayout creditCard = (RelativeLayout) dialog.findViewById(R.id.taximeterCloseCreditCard);
        creditCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens a fixed payment web page in the browser (see openPaymentSite).
                openPaymentSite();
            }
        });
        RelativeLayout bonus = (RelativeLayout) dialog.findViewById(R.id.taximeterCloseBonus);
        bonus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the withdrawal dialog. That method returns without showing anything when
                // there is no tariff or the withdrawable amount is zero.
                showWithdrawalDialog();
            }
        });
        RelativeLayout close = (RelativeLayout) dialog.findViewById(R.id.taximeterClose);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The dialog is dismissed before finish() so that it is closed before the activity
                // ends.
                dialog.dismiss();
                finish();
            }
        });
        RelativeLayout sms = (RelativeLayout) dialog.findViewById(R.id.taximeterCloseSms);
        sms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // On newer Android versions the SMS dialog appears only once SEND_SMS is granted,
                // either right away or later from onRequestPermissionsResult.
                checkSmsPermissionAndSend();
            }
        });
        RelativeLayout receipt = (RelativeLayout) dialog.findViewById(R.id.taximeterCloseReceipt);
        receipt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The receipt row only reports that no Bluetooth printer was found. Nothing in
                // this class looks for a printer.
                showPrinterError();
            }
        });
        RelativeLayout details = (RelativeLayout) dialog.findViewById(R.id.taximeterDetails);
        details.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showDetailsDialog();
            }
        });

        // The additional section starts hidden. Tapping the "more" row hides that row and shows
        // the section, and nothing here swaps them back.
        final LinearLayout additionalL = (LinearLayout) dialog.findViewById(R.id.additionalL);
        additionalL.setVisibility(View.GONE);
        final LinearLayout moreL = (LinearLayout) dialog.findViewById(R.id.moreL);
        moreL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                moreL.setVisibility(View.GONE);
                additionalL.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * From API 23 on, SEND_SMS is a runtime permission. Request code 0 here must match the case in
     * onRequestPermissionsResult, which opens the dialog once the user grants it. Below API 23 the
     * permission is granted at install time, so the dialog opens directly.
     */
    private void checkSmsPermissionAndSend() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, 0);
            } else {
                showSmsDialog();
            }
        } else {
            showSmsDialog();
        }
    }

    /**
     * Asks for a phone number and texts the trip summary to it with SmsManager. The field is
     * pre-filled with the client's phone from the tariff when there is one. A number left blank
     * shows a toast and sends nothing.
     */
    private void showSmsDialog() {
        String phoneNumber = "";

        if (TordaTiaDriver.getTariff() != null) {
            // getClientPhone is called with isEmpty, so it has to return a non-null string here.
            // When it is empty, the field stays blank.
            if (!TordaTiaDriver.getTariff().getClientPhone().isEmpty()) {
                phoneNumber = TordaTiaDriver.getTariff().getClientPhone();
            }
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        TextView title = new TextView(this);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        // The title is a TextView with a bold Roboto span across the whole string. The withdrawal
        // and details dialogs build their titles the same way, each with its own string resource.
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder newTitle = new SpannableStringBuilder();
        newTitle.append(getString(R.string.phoneNumber));
        newTitle.setSpan(typefaceSpan, 0, getString(R.string.phoneNumber).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(newTitle, TextView.BufferType.SPANNABLE);
        title.setTextSize(22);
        dialogBuilder.setCustomTitle(title);

        final EditText et = new EditText(this);
        et.setTextSize(20);
        et.setHeight(100);
        et.setWidth(340);
        et.setGravity(Gravity.START);

        // TYPE_CLASS_PHONE brings up the phone keypad, and IME_ACTION_DONE labels the enter key
        // "Done". Neither one checks the number's format.
        et.setInputType(InputType.TYPE_CLASS_PHONE);
        et.setImeOptions(EditorInfo.IME_ACTION_DONE);

        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            et.setText(phoneNumber);
        }

        dialogBuilder.setView(et);

        dialogBuilder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String number = et.getText().toString();

                // The only check is that the field is not empty. Any other text, letters or
                // symbols included, is passed to SmsManager as the destination.
                if (number.isEmpty()) {
                    Toast toast = Toast.makeText(DialogFinishTaximeter.this, getString(R.string.invalidPhoneNumber), Toast.LENGTH_LONG);
                    // Enlarging the toast text takes the first child of the toast's view and casts
                    // it to TextView. This relies on the default toast layout being a LinearLayout
                    // with the message as its first child. The same steps repeat for the success
                    // and error toasts.
                    LinearLayout linearLayout = (LinearLayout) toast.getView();
                    View child = linearLayout.getChildAt(0);
                    TextView messageTextView = (TextView) child;
                    messageTextView.setTextSize(25);
                    toast.show();
                } else {
                    // The message is built from the same getDistanceText, getTimeText and
                    // getPriceText used on screen, so the SMS matches the figures in the summary
                    // dialog. The taxi name from route info is placed in quotes after the
                    // R.string.taxi label.
                    String message = getString(R.string.taxi) + "\"" + TordaTiaDriver.getRouteInfo().getTaxiName() + "\":" + getDistanceText() + ", " + getTimeText() + ", " + getString(R.string.price) + getPriceText();

                    try {
                        SmsManager smsManager = SmsManager.getDefault();
                        // With both PendingIntent arguments null there is no sent or delivery
                        // callback. The success toast below means only that sendTextMessage
                        // returned without throwing.
                        smsManager.sendTextMessage(number, null, message, null, null);

                        Toast toast = Toast.makeText(DialogFinishTaximeter.this, getString(R.string.messageSendSuccessfully), Toast.LENGTH_LONG);
                        LinearLayout linearLayout = (LinearLayout) toast.getView();
                        View child = linearLayout.getChildAt(0);
                        TextView messageTextView = (TextView) child;
                        messageTextView.setTextSize(25);
                        toast.show();
                    } catch (Exception e) {
                        Log.d("DialogFinishTaximeter", e.toString());

                        Toast toast = Toast.makeText(DialogFinishTaximeter.this, getString(R.string.errorSendMessage), Toast.LENGTH_LONG);
                        LinearLayout linearLayout = (LinearLayout) toast.getView();
                        View child = linearLayout.getChildAt(0);
                        TextView messageTextView = (TextView) child;
                        messageTextView.setTextSize(25);
                        toast.show();
                    }

                    // An AlertDialog closes itself after a button's listener returns, so the
                    // dialog also closes in the empty-number case, once the toast is shown.
                    dialog.dismiss();
                }
            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // The buttons exist only after show(). Passing null to setTransformationMethod turns off
        // the default all-caps styling, and the positive Send button is coloured red.
        Button btn1 = (Button) dialog.findViewById(android.R.id.button1);
        btn1.setTextSize(18);
        btn1.setTransformationMethod(null);
        btn1.setTextColor(getResources().getColor(R.color.colorRed));
        Button btn2 = (Button) dialog.findViewById(android.R.id.button2);
        btn2.setTextSize(18);
        btn2.setTransformationMethod(null);
        Button btn3 = (Button) dialog.findViewById(android.R.id.button3);
        btn3.setTextSize(18);
    }

    private void openPaymentSite() {
        // The fixed URL is opened with ACTION_VIEW, so any browser that handles the link can show
        // the page.
        String url = "https://sendmoney.privatbank.ua/ua/";
        Uri webSite = Uri.parse(url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, webSite);
        // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application
        // context, not from this activity.
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TordaTiaDriver.getAppContext().startActivity(browserIntent);
    }

    /**
     * Lets the driver request a withdrawal against the current order's withdrawable amount. The
     * amount field is pre-filled with the rounded trip price, and confirming sends the
     * withdrawable amount and the typed amount to WithdrawalTask.
     */
    private void showWithdrawalDialog() {
        if (TordaTiaDriver.getTariff() == null) {
            return;
        }

        // With a withdrawable amount of zero the bonus row does nothing. No dialog or message is
        // shown.
        if (TordaTiaDriver.getTariff().getWithdrawableAmount() == 0) {
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        TextView title = new TextView(this);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder newTitle = new SpannableStringBuilder();
        newTitle.append(getString(R.string.withdrawal));
        newTitle.setSpan(typefaceSpan, 0, getString(R.string.withdrawal).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(newTitle, TextView.BufferType.SPANNABLE);
        title.setTextSize(22);
        dialogBuilder.setCustomTitle(title);

        final EditText et = new EditText(DialogFinishTaximeter.this);
        et.setTextSize(22);
        et.setHeight(100);
        et.setWidth(100);
        et.setGravity(Gravity.START);

        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Pre-fills the field with the total price rounded half up, so 57.5 gives "58" and 57.4
        // gives "57". A price that rounds to zero or below gives "0".
        if (getWithdrawalAmount() > 0) {
            et.setText(String.valueOf(getWithdrawalAmount()));
        } else {
            et.setText("0");
        }

        dialogBuilder.setView(et);
        // The question shows the withdrawable amount as its plain int value, without a currency.
        dialogBuilder.setMessage(getString(R.string.withdrawalQ, String.valueOf(TordaTiaDriver.getTariff().getWithdrawableAmount())));

        dialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialogBuilder.setPositiveButton(getString(R.string.withdrawal), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // An empty field skips the request entirely. The dialog still closes after this
                // listener returns.
                String amountString = et.getText().toString();
                if (!amountString.isEmpty()) {
                    int amount;
                    try {
                        // The field allows a decimal point, but Integer.parseInt takes only whole
                        // numbers, so "120" becomes 120.
                        amount = Integer.parseInt(amountString);
                    } catch (NumberFormatException e) {
                        // Ignore input that is not a whole number
                        return;
                    }
                    // The withdrawable amount is read again when the button is tapped, not taken
                    // from the value shown in the question, so it reflects the tariff at the
                    // moment of confirmation.
                    int withdrawableAmount = TordaTiaDriver.getTariff().getWithdrawableAmount();
                    dialog.dismiss();
                    // Both ints are passed to the task as strings and parsed back in
                    // doInBackground.
                    sendWithdrawal(withdrawableAmount, amount);
                }
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // The message TextView can be looked up because setMessage was called on the builder. Its
        // text is enlarged to match the title size.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        message.setTextSize(22);
        Button btn1 = (Button) dialog.findViewById(android.R.id.button1);
        btn1.setTextSize(18);
        btn1.setTransformationMethod(null);
        btn1.setTextColor(getResources().getColor(R.color.colorRed));
        Button btn2 = (Button) dialog.findViewById(android.R.id.button2);
        btn2.setTextSize(18);
        btn2.setTransformationMethod(null);
        Button btn3 = (Button) dialog.findViewById(android.R.id.button3);
        btn3.setTextSize(18);
    }

    private void showPrinterError() {
        // DialogHelper shows a title and message dialog with this activity as its context.
        new DialogHelper().showCustomDialog(this, getString(R.string.error), getString(R.string.bluetoothPrinterNotFound));
    }

    @SuppressLint("InflateParams")
    private void showDetailsDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = null;
        if (inflater != null) {
            dialogView = inflater.inflate(R.layout.dialog_taximeter_details, null);
        }

        TextView title = new TextView(this);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder newTitle = new SpannableStringBuilder();
        newTitle.append(getString(R.string.details));
        newTitle.setSpan(typefaceSpan, 0, getString(R.string.details).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(newTitle, TextView.BufferType.SPANNABLE);
        title.setTextSize(22);
        dialogBuilder.setCustomTitle(title);

        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // detailsTv and totalTv come from the inflated layout, so they can be found only after
        // show() has installed that view.
        TextView detailsTv = (TextView) dialog.findViewById(R.id.detailsTv);
        detailsTv.setText(buildDetailsText());

        TextView totalTv = (TextView) dialog.findViewById(R.id.totalTv);
        totalTv.setText(getPriceText());

        Button btn1 = (Button) dialog.findViewById(android.R.id.button1);
        btn1.setTextSize(18);
        btn1.setTransformationMethod(null);
        Button btn2 = (Button) dialog.findViewById(android.R.id.button2);
        btn2.setTextSize(18);
        Button btn3 = (Button) dialog.findViewById(android.R.id.button3);
        btn3.setTextSize(18);
    }

    /**
     * Builds the multi-line tariff breakdown for the details dialog. Every optional part is either
     * an empty string or a string that starts with "\n", so absent parts leave no blank lines.
     * Only the first line, in-city distance, has no leading newline. Which rate lines appear
     * depends on whether the route has out-of-city distance, whether the out-of-city tariff covers
     * the whole route, and how the total distance compares with the included kilometres.
     */
    private String buildDetailsText() {
        // Total distance is the in-city distance plus all three out-of-city distances. It is
        // compared with the included kilometre limits below.
        double distance = TordaTiaDriver.getTariff().getDistanceInCity() + TordaTiaDriver.getTariff().getOutOfCityDistance1() + TordaTiaDriver.getTariff().getOutOfCityDistance2() + TordaTiaDriver.getTariff().getOutOfCityDistance3();

        String tariffName = "";
        // The tariff name comes from the first sector whose id equals the tariff id. With no
        // match, no tariff line is added.
        for (int i = 0; i < TordaTiaDriver.getSectors().size(); i++) {
            if (TordaTiaDriver.getSectors().get(i).getId() == TordaTiaDriver.getTariff().getTariffId()) {
                tariffName = "\n" + getString(R.string.tariff) + ": " + TordaTiaDriver.getSectors().get(i).getName();
                break;
            }
        }

        String distanceInCityStr = getString(R.string.distanceInCityConcat, String.valueOf(TordaTiaDriver.getTariff().getDistanceInCity()));

        String distanceOutOfCityStr = "\n" + getString(R.string.distanceOutOfCityConcat, String.valueOf(TordaTiaDriver.getTariff().getOutOfCityDistance1() + TordaTiaDriver.getTariff().getOutOfCityDistance2() + TordaTiaDriver.getTariff().getOutOfCityDistance3()));

        String timeStr = "\n" + getTimeText();

        String includedKmInCityStr = "";
        String pricePerKmInCityStr = "";
        String minPriceInCityStr = "";
        String includedKmOutOfCityStr = "";
        String pricePerKmOutOfCityStr = "";
        String minPriceOutOfCityStr = "";
        String endCityStr = "";

        // Out-of-city tariff applied to the whole route: only out-of-city rates are listed
        if (TordaTiaDriver.getRouteInfo().isOutOfCityTariffForWholeRoute() && ((TordaTiaDriver.getTariff().getOutOfCityDistance1() > 0) || (TordaTiaDriver.getTariff().getOutOfCityDistance2() > 0) || (TordaTiaDriver.getTariff().getOutOfCityDistance3() > 0))) {
            // When the distance reaches the out-of-city included kilometres, the per-km line shows
            // the base out-of-city rate, unless the tariff is fixed in city or has a
            // finish-out-of-city addition, in which case it shows the "Add" rate. For example,
            // with 10 km included, a 12 km route, no fixed in-city price and no finish addition,
            // the base rate is listed.
            if (distance >= TordaTiaDriver.getTariff().getIncludedKmOutOfCity()) {
                if (!TordaTiaDriver.getTariff().isFixedInCity() && !TordaTiaDriver.getTariff().hasFinishOutOfCityAdd()) {
                    minPriceOutOfCityStr = "\n" + getString(R.string.priceMinOut) + ": " + String.valueOf(TordaTiaDriver.getTariff().getMinPriceOutOfCity()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
                    includedKmOutOfCityStr = "\n" + getString(R.string.kmIncluded) + ": " + getString(R.string.km, String.valueOf(TordaTiaDriver.getTariff().getIncludedKmOutOfCity()));
                    pricePerKmOutOfCityStr = "\n" + getString(R.string.pricePerKmOut) + ": " + String.valueOf(TordaTiaDriver.getTariff().getPricePerKmOutOfCity()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
                } else {
                    minPriceOutOfCityStr = "\n" + getString(R.string.priceMinOut) + ": " + String.valueOf(TordaTiaDriver.getTariff().getMinPriceOutOfCity()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
                    includedKmOutOfCityStr = "\n" + getString(R.string.kmIncluded) + ": " + getString(R.string.km, String.valueOf(TordaTiaDriver.getTariff().getIncludedKmOutOfCity()));
                    pricePerKmOutOfCityStr = "\n" + getString(R.string.pricePerKmOut) + ": " + String.valueOf(TordaTiaDriver.getTariff().getPricePerKmOutOfCityAdd()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
                }

                // The finish-out-of-city addition gets its own line only when the tariff has one,
                // and only once the included out-of-city kilometres are reached.
                if (TordaTiaDriver.getTariff().hasFinishOutOfCityAdd()) {
                    endCityStr = "\n" + getString(R.string.priceFinishOutAdd) + ": " + String.valueOf(TordaTiaDriver.getTariff().getFinishOutOfCityAdd()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
                }
            } else {
                // Below the included out-of-city kilometres, the "Add" per-km rate is listed
                // instead of the base one.
                minPriceOutOfCityStr = "\n" + getString(R.string.priceMinOut) + ": " + String.valueOf(TordaTiaDriver.getTariff().getMinPriceOutOfCity()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
                includedKmOutOfCityStr = "\n" + getString(R.string.kmIncluded) + ": " + getString(R.string.km, String.valueOf(TordaTiaDriver.getTariff().getIncludedKmOutOfCity()));
                pricePerKmOutOfCityStr = "\n" + getString(R.string.pricePerKmOut) + ": " + String.valueOf(TordaTiaDriver.getTariff().getPricePerKmOutOfCityAdd()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
            }
        } else if (!TordaTiaDriver.getRouteInfo().isOutOfCityTariffForWholeRoute() && ((TordaTiaDriver.getTariff().getOutOfCityDistance1() > 0) || (TordaTiaDriver.getTariff().getOutOfCityDistance2() > 0) || (TordaTiaDriver.getTariff().getOutOfCityDistance3() > 0))) {
            // When the route is shorter than both included limits, only one set of rates is shown:
            // out-of-city if the in-city price is fixed, otherwise in-city. For example, with 5 km
            // included in city, 8 km included out of city and a 4 km route, only one block
            // appears.
            if (distance < TordaTiaDriver.getTariff().getIncludedKmInCity() && distance < TordaTiaDriver.getTariff().getIncludedKmOutOfCity()) {
                if (TordaTiaDriver.getTariff().isFixedInCity()) {
                    minPriceOutOfCityStr = "\n" + getString(R.string.priceMinOut) + ": " + String.valueOf(TordaTiaDriver.getTariff().getMinPriceOutOfCity()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
                    includedKmOutOfCityStr = "\n" + getString(R.string.kmIncluded) + ": " + getString(R.string.km, String.valueOf(TordaTiaDriver.getTariff().getIncludedKmOutOfCity()));
                    pricePerKmOutOfCityStr = "\n" + getString(R.string.pricePerKmOut) + ": " + String.valueOf(TordaTiaDriver.getTariff().getPricePerKmOutOfCityAdd()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
                } else {
                    minPriceInCityStr = "\n" + getString(R.string.priceMinIn) + ": " + String.valueOf(TordaTiaDriver.getTariff().getMinPriceInCity()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
                    includedKmInCityStr = "\n" + getString(R.string.kmIncluded) + ": " + getString(R.string.km, String.valueOf(TordaTiaDriver.getTariff().getIncludedKmInCity()));
                    pricePerKmInCityStr = "\n" + getString(R.string.pricePerKmIn) + ": " + String.valueOf(TordaTiaDriver.getTariff().getPricePerKmInCity()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
                }
            } else {
                // Once the route reaches either included limit, both the in-city and the
                // out-of-city rate blocks are listed, with the out-of-city per-km line using the
                // "Add" rate.
                minPriceInCityStr = "\n" + getString(R.string.priceMinIn) + ": " + String.valueOf(TordaTiaDriver.getTariff().getMinPriceInCity()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
                includedKmInCityStr = "\n" + getString(R.string.kmIncluded) + ": " + getString(R.string.km, String.valueOf(TordaTiaDriver.getTariff().getIncludedKmInCity()));
                pricePerKmInCityStr = "\n" + getString(R.string.pricePerKmIn) + ": " + String.valueOf(TordaTiaDriver.getTariff().getPricePerKmInCity()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();

                minPriceOutOfCityStr = "\n" + getString(R.string.priceMinOut) + ": " + String.valueOf(TordaTiaDriver.getTariff().getMinPriceOutOfCity()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
                includedKmOutOfCityStr = "\n" + getString(R.string.kmIncluded) + ": " + getString(R.string.km, String.valueOf(TordaTiaDriver.getTariff().getIncludedKmOutOfCity()));
                pricePerKmOutOfCityStr = "\n" + getString(R.string.pricePerKmOut) + ": " + String.valueOf(TordaTiaDriver.getTariff().getPricePerKmOutOfCityAdd()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
            }
        } else {
            // This branch is reached when none of the three out-of-city distances is above zero,
            // so only in-city rates are listed. The car-type ranges are checked only once the
            // route reaches the included in-city kilometres.
            if (distance >= TordaTiaDriver.getTariff().getIncludedKmInCity()) {
                // Price per km of the distance range the route falls into, if any
                double cost = 0.0;
                for (int k = 0; k < TordaTiaDriver.getCarTypes().size(); k++) {
                    // Each range includes its minimum and excludes its maximum, and the first
                    // matching car type wins. For example, a 7.5 km route with a 5 to 10 km range
                    // priced at 8 lists 8. A 10 km route would fall into the next range instead.
                    if ((distance >= TordaTiaDriver.getCarTypes().get(k).getMinDistance()) && distance < TordaTiaDriver.getCarTypes().get(k).getMaxDistance()) {
                        cost = TordaTiaDriver.getCarTypes().get(k).getPricePerKm();
                        break;
                    }
                }

                minPriceInCityStr = "\n" + getString(R.string.priceMinIn) + ": " + String.valueOf(TordaTiaDriver.getTariff().getMinPriceInCity()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
                includedKmInCityStr = "\n" + getString(R.string.kmIncluded) + ": " + getString(R.string.km, String.valueOf(TordaTiaDriver.getTariff().getIncludedKmInCity()));
                // A matched range price of zero, or no matching range at all, leaves cost at 0.0.
                // The tariff's own in-city per-km price is listed in that case.
                if (cost > 0) {
                    pricePerKmInCityStr = "\n" + getString(R.string.pricePerKmIn) + ": " + String.valueOf(cost) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
                } else {
                    pricePerKmInCityStr = "\n" + getString(R.string.pricePerKmIn) + ": " + String.valueOf(TordaTiaDriver.getTariff().getPricePerKmInCity()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
                }
            } else {
                minPriceInCityStr = "\n" + getString(R.string.priceMinIn) + ": " + String.valueOf(TordaTiaDriver.getTariff().getMinPriceInCity()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
                includedKmInCityStr = "\n" + getString(R.string.kmIncluded) + ": " + getString(R.string.km, String.valueOf(TordaTiaDriver.getTariff().getIncludedKmInCity()));
                pricePerKmInCityStr = "\n" + getString(R.string.pricePerKmIn) + ": " + String.valueOf(TordaTiaDriver.getTariff().getPricePerKmInCity()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
            }
        }

        // The per-minute stay price is always listed, even when it is zero.
        String stayStr = "\n" + getString(R.string.stayPrice) + ": " + String.valueOf(TordaTiaDriver.getTariff().getStayPrice()) + " " + TordaTiaDriver.getRouteInfo().getCurrency() + " " + getString(R.string.perMinute);

        String startSectorStr = "";
        // Sector surcharges are listed only when non-zero, with a "+" in front of the value and
        // the currency after it.
        if (TordaTiaDriver.getTariff().getStartSectorSurcharge() != 0) {
            startSectorStr = "\n" + getString(R.string.startSector) + ": +" + String.valueOf(TordaTiaDriver.getTariff().getStartSectorSurcharge()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
        }

        String endSectorStr = "";
        if (TordaTiaDriver.getTariff().getEndSectorSurcharge() != 0) {
            endSectorStr = "\n" + getString(R.string.endSector) + ": +" + String.valueOf(TordaTiaDriver.getTariff().getEndSectorSurcharge()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
        }

        String emptyTrunkSurchargeStr = "";
        String emptyTrunkCoefficientStr = "";
        // Each optional extra below follows the same rule. It is checked only when the tariff
        // flags the option, it adds a surcharge line when the surcharge is non-zero, and it adds a
        // coefficient line when the coefficient is not exactly 1.
        if (TordaTiaDriver.getTariff().hasEmptyTrunk()) {
            if (TordaTiaDriver.getTariff().getEmptyTrunkSurcharge() != 0) {
                emptyTrunkSurchargeStr = "\n" + getString(R.string.emptyTrunk) + ": +" + String.valueOf(TordaTiaDriver.getTariff().getEmptyTrunkSurcharge()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
            }

            if (TordaTiaDriver.getTariff().getEmptyTrunkCoefficient() != 1) {
                emptyTrunkCoefficientStr = "\n" + getString(R.string.emptyTrunk) + ": " + getString(R.string.coefficient) + " " + String.valueOf(TordaTiaDriver.getTariff().getEmptyTrunkCoefficient());
            }
        }

        String lowLandingSurchargeStr = "";
        String lowLandingCoefficientStr = "";
        if (TordaTiaDriver.getTariff().hasLowLanding()) {
            if (TordaTiaDriver.getTariff().getLowLandingSurcharge() != 0) {
                lowLandingSurchargeStr = "\n" + getString(R.string.lowLanding) + ": +" + String.valueOf(TordaTiaDriver.getTariff().getLowLandingSurcharge()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
            }

            if (TordaTiaDriver.getTariff().getLowLandingCoefficient() != 1) {
                lowLandingCoefficientStr = "\n" + getString(R.string.lowLanding) + ": " + getString(R.string.coefficient) + " " + String.valueOf(TordaTiaDriver.getTariff().getLowLandingCoefficient());
            }
        }

        String tintedSurchargeStr = "";
        String tintedCoefficientStr = "";
        if (TordaTiaDriver.getTariff().hasTinted()) {
            if (TordaTiaDriver.getTariff().getTintedSurcharge() != 0) {
                tintedSurchargeStr = "\n" + getString(R.string.tinted) + ": +" + String.valueOf(TordaTiaDriver.getTariff().getTintedSurcharge()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
            }

            if (TordaTiaDriver.getTariff().getTintedCoefficient() != 1) {
                tintedCoefficientStr = "\n" + getString(R.string.tinted) + ": " + getString(R.string.coefficient) + " " + String.valueOf(TordaTiaDriver.getTariff().getTintedCoefficient());
            }
        }

        String receiptSurchargeStr = "";
        String receiptCoefficientStr = "";
        if (TordaTiaDriver.getTariff().hasReceipt()) {
            if (TordaTiaDriver.getTariff().getReceiptSurcharge() != 0) {
                receiptSurchargeStr = "\n" + getString(R.string.receipt) + ": +" + String.valueOf(TordaTiaDriver.getTariff().getReceiptSurcharge()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
            }

            if (TordaTiaDriver.getTariff().getReceiptCoefficient() != 1) {
                receiptCoefficientStr = "\n" + getString(R.string.receipt) + ": " + getString(R.string.coefficient) + " " + String.valueOf(TordaTiaDriver.getTariff().getReceiptCoefficient());
            }
        }

        String terminalSurchargeStr = "";
        String terminalCoefficientStr = "";
        if (TordaTiaDriver.getTariff().hasTerminal()) {
            if (TordaTiaDriver.getTariff().getTerminalSurcharge() != 0) {
                terminalSurchargeStr = "\n" + getString(R.string.terminal) + ": +" + String.valueOf(TordaTiaDriver.getTariff().getTerminalSurcharge()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
            }

            if (TordaTiaDriver.getTariff().getTerminalCoefficient() != 1) {
                terminalCoefficientStr = "\n" + getString(R.string.terminal) + ": " + getString(R.string.coefficient) + " " + String.valueOf(TordaTiaDriver.getTariff().getTerminalCoefficient());
            }
        }

        String conditionerSurchargeStr = "";
        String conditionerCoefficientStr = "";
        if (TordaTiaDriver.getTariff().hasConditioner()) {
            if (TordaTiaDriver.getTariff().getConditionerSurcharge() != 0) {
                conditionerSurchargeStr = "\n" + getString(R.string.conditioner) + ": +" + String.valueOf(TordaTiaDriver.getTariff().getConditionerSurcharge()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
            }

            if (TordaTiaDriver.getTariff().getConditionerCoefficient() != 1) {
                conditionerCoefficientStr = "\n" + getString(R.string.conditioner) + ": " + getString(R.string.coefficient) + " " + String.valueOf(TordaTiaDriver.getTariff().getConditionerCoefficient());
            }
        }

        String animalsSurchargeStr = "";
        String animalsCoefficientStr = "";
        if (TordaTiaDriver.getTariff().hasAnimals()) {
            if (TordaTiaDriver.getTariff().getAnimalsSurcharge() != 0) {
                animalsSurchargeStr = "\n" + getString(R.string.animals) + ": +" + String.valueOf(TordaTiaDriver.getTariff().getAnimalsSurcharge()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
            }

            if (TordaTiaDriver.getTariff().getAnimalsCoefficient() != 1) {
                animalsCoefficientStr = "\n" + getString(R.string.animals) + ": " + getString(R.string.coefficient) + " " + String.valueOf(TordaTiaDriver.getTariff().getAnimalsCoefficient());
            }
        }

        String childSeatSurchargeStr = "";
        String childSeatCoefficientStr = "";
        if (TordaTiaDriver.getTariff().hasChildSeat()) {
            if (TordaTiaDriver.getTariff().getChildSeatSurcharge() != 0) {
                childSeatSurchargeStr = "\n" + getString(R.string.childSeat) + ": +" + String.valueOf(TordaTiaDriver.getTariff().getChildSeatSurcharge()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
            }

            if (TordaTiaDriver.getTariff().getChildSeatCoefficient() != 1) {
                childSeatCoefficientStr = "\n" + getString(R.string.childSeat) + ": " + getString(R.string.coefficient) + " " + String.valueOf(TordaTiaDriver.getTariff().getChildSeatCoefficient());
            }
        }

        String nightTimeSurchargeStr = "";
        String nightTimeCoefficientStr = "";
        if (TordaTiaDriver.getTariff().hasNight()) {
            if (TordaTiaDriver.getTariff().getNightSurcharge() != 0) {
                nightTimeSurchargeStr = "\n" + getString(R.string.night) + ": +" + String.valueOf(TordaTiaDriver.getTariff().getNightSurcharge()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
            }

            if (TordaTiaDriver.getTariff().getNightCoefficient() != 1) {
                nightTimeCoefficientStr = "\n" + getString(R.string.night) + ": " + getString(R.string.coefficient) + " " + String.valueOf(TordaTiaDriver.getTariff().getNightCoefficient());
            }
        }

        String rushHourSurchargeStr = "";
        String rushHourCoefficientStr = "";
        if (TordaTiaDriver.getTariff().hasRushHour()) {
            if (TordaTiaDriver.getTariff().getRushHourSurcharge() != 0) {
                rushHourSurchargeStr = "\n" + getString(R.string.rushHour) + ": +" + String.valueOf(TordaTiaDriver.getTariff().getRushHourSurcharge()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
            }

            if (TordaTiaDriver.getTariff().getRushHourCoefficient() != 1) {
                rushHourCoefficientStr = "\n" + getString(R.string.rushHour) + ": " + getString(R.string.coefficient) + " " + String.valueOf(TordaTiaDriver.getTariff().getRushHourCoefficient());
            }
        }

        String holidayNameStr = "";
        String holidaySurchargeStr = "";
        String holidayCoefficientStr = "";
        if (TordaTiaDriver.getTariff().hasHoliday()) {
            // The holiday name is listed only when it is non-empty and the holiday actually
            // changes the price, through a non-zero surcharge or a coefficient other than 1.
            if (!TordaTiaDriver.getTariff().getHolidayName().isEmpty() && ((TordaTiaDriver.getTariff().getHolidaySurcharge() != 0) || (TordaTiaDriver.getTariff().getHolidayCoefficient() != 1))) {
                holidayNameStr = "\n" + getString(R.string.holiday) + ": " + TordaTiaDriver.getTariff().getHolidayName();
            }
            if (TordaTiaDriver.getTariff().getHolidaySurcharge() != 0) {
                holidaySurchargeStr = "\n" + getString(R.string.holiday) + ": +" + String.valueOf(TordaTiaDriver.getTariff().getHolidaySurcharge()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
            }

            if (TordaTiaDriver.getTariff().getHolidayCoefficient() != 1) {
                holidayCoefficientStr = "\n" + getString(R.string.holiday) + ": " + getString(R.string.coefficient) + " " + String.valueOf(TordaTiaDriver.getTariff().getHolidayCoefficient());
            }
        }

        String weatherSurchargeStr = "";
        String weatherCoefficientStr = "";
        // Unlike the other extras, weather is not gated by a flag on the tariff, and its surcharge
        // line has no "+" sign.
        if (TordaTiaDriver.getTariff().getWeatherSurcharge() != 0) {
            weatherSurchargeStr = "\n" + getString(R.string.weather) + ": " + String.valueOf(TordaTiaDriver.getTariff().getWeatherSurcharge()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
        }
        if (TordaTiaDriver.getTariff().getWeatherCoefficient() != 1) {
            weatherCoefficientStr = "\n" + getString(R.string.weather) + ": " + getString(R.string.coefficient) + " " + String.valueOf(TordaTiaDriver.getTariff().getWeatherCoefficient());
        }

        String coefficientStr = "";
        // The tariff's overall coefficient is listed only when it differs from 1. Its label is the
        // capitalised R.string.Coefficient resource.
        if (TordaTiaDriver.getTariff().getCoefficient() != 1) {
            coefficientStr = "\n" + getString(R.string.Coefficient) + ": " + String.valueOf(TordaTiaDriver.getTariff().getCoefficient());
        }

        String addPriceStr = "";
        if (TordaTiaDriver.getTariff().getClientSurcharge() != 0) {
            // The client's surcharge is printed as the raw number, without the currency the other
            // amounts carry.
            addPriceStr = "\n" + getString(R.string.surchargeFromClient) + ": " + String.valueOf(TordaTiaDriver.getTariff().getClientSurcharge());
        }

        // The concatenation order is the line order shown in the dialog, so a new line must be
        // inserted here at the position where it should appear.
        return distanceInCityStr + distanceOutOfCityStr + timeStr + tariffName + minPriceInCityStr + includedKmInCityStr + pricePerKmInCityStr + minPriceOutOfCityStr
                + includedKmOutOfCityStr + pricePerKmOutOfCityStr + endCityStr + stayStr + startSectorStr + endSectorStr + emptyTrunkSurchargeStr + emptyTrunkCoefficientStr + lowLandingSurchargeStr
                + lowLandingCoefficientStr + tintedSurchargeStr + tintedCoefficientStr + receiptSurchargeStr + receiptCoefficientStr + terminalSurchargeStr + terminalCoefficientStr
                + conditionerSurchargeStr + conditionerCoefficientStr + animalsSurchargeStr + animalsCoefficientStr + childSeatSurchargeStr + childSeatCoefficientStr + nightTimeSurchargeStr
                + nightTimeCoefficientStr + rushHourSurchargeStr + rushHourCoefficientStr + holidayNameStr + holidaySurchargeStr + holidayCoefficientStr + weatherSurchargeStr + weatherCoefficientStr
                + coefficientStr + addPriceStr;
    }

    private String getDistanceText() {
        // The total of the four distances is formatted to two decimals in the device locale. For
        // example, 3.5 km in city plus 1.25 km out of city gives "4.75", or "4,75" in a locale
        // that uses a decimal comma.
        double distance = TordaTiaDriver.getTariff().getDistanceInCity() + TordaTiaDriver.getTariff().getOutOfCityDistance1() + TordaTiaDriver.getTariff().getOutOfCityDistance3() + TordaTiaDriver.getTariff().getOutOfCityDistance2();

        return getString(R.string.distance) + ": " + getString(R.string.km, String.format(getResources().getConfiguration().locale, "%.2f", distance));
    }

    /**
     * Formats the trip duration as H:MM:SS behind the time label. For example, 45 s gives
     * "00:00:45", 125 s gives "00:02:05" and 3725 s gives "1:02:05". Hours are not zero-padded, so
     * 36000 s gives "10:00:00".
     */
    private String getTimeText() {
        Locale locale = getResources().getConfiguration().locale;

        String time = "";
        int durationSeconds = TordaTiaDriver.getTariff().getDurationSeconds();
        if (durationSeconds < 60) {
            time = "00:00:" + String.format(locale, "%02d", durationSeconds);
        } else if (durationSeconds < 3600) {
            int minutes = durationSeconds / 60;
            int seconds = durationSeconds % 60;
            time = "00:" + String.format(locale, "%02d", minutes) + ":" + String.format(locale, "%02d", seconds);
        } else {
            int hours = durationSeconds / 3600;
            int minutes = (durationSeconds % 3600) / 60;
            int seconds = (durationSeconds % 3600) % 60;
            time = String.valueOf(hours) + ":" + String.format(locale, "%02d", minutes) + ":" + String.format(locale, "%02d", seconds);
        }

        return getString(R.string.time) + ": " + time;
    }

    /**
     * Only parts greater than zero are printed, each to two decimals. For example, an amount of 20
     * and a percent of 5 give "20.00 <currency>; 5.00%". The "; " separator is used only when both
     * parts are present.
     */
    private String getDiscountText() {
        Locale locale = getResources().getConfiguration().locale;

        String discountAmount = "";
        String discountPercent = "";

        if (TordaTiaDriver.getTariff().getDiscountAmount() > 0) {
            discountAmount = String.format(locale, "%.2f", TordaTiaDriver.getTariff().getDiscountAmount()) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
        }

        if (TordaTiaDriver.getTariff().getDiscountPercent() > 0) {
            discountPercent = String.format(locale, "%.2f", TordaTiaDriver.getTariff().getDiscountPercent()) + "%";
        }

        String deliminator = "";
        if (!discountAmount.isEmpty() && !discountPercent.isEmpty()) {
            deliminator = "; ";
        }

        return getString(R.string.discount) + ": " + discountAmount + deliminator + discountPercent;
    }

    /**
     * Without float prices, priceRound picks the rounding: 0 rounds half up, 1 truncates and 2
     * rounds up, and any other value behaves like 0. For example, a price of 57.4 shows as 57, 57
     * and 58 in the three modes. With float prices, two decimals are shown in the device locale.
     */
    private String getPriceText() {
        double price = TordaTiaDriver.getTariff().getTotalPrice();
        boolean isFloatPrices = TordaTiaDriver.getRouteInfo().isFloatPrices();
        int priceRound = TordaTiaDriver.getRouteInfo().getPriceRound();

        String priceStr;
        if (!isFloatPrices) {
            switch (priceRound) {
                case 0:
                    priceStr = String.valueOf((int) Math.round(price));
                    break;
                case 1:
                    priceStr = String.valueOf((int) price);
                    break;
                case 2:
                    priceStr = String.valueOf((int) Math.ceil(price));
                    break;
                default:
                    priceStr = String.valueOf((int) Math.round(price));
                    break;
            }
        } else {
            priceStr = String.format(getResources().getConfiguration().locale, "%.2f", price);
        }

        return getString(R.string.price) + ": " + priceStr + " " + TordaTiaDriver.getRouteInfo().getCurrency();
    }

    /**
     * Gives the total price rounded half up, or 0 when there is no tariff. The withdrawal dialog
     * uses it only to pre-fill the amount field.
     */
    private int getWithdrawalAmount() {
        double amount = TordaTiaDriver.getTariff() != null ? TordaTiaDriver.getTariff().getTotalPrice() : 0;

        return (int) Math.round(amount);
    }

    /**
     * Formats the trip figures the same way the dialog text does, but without labels or currency,
     * and starts a ReportTask with them. The argument order here (in-city distance, out-of-city
     * distance, time, price, track) is the order ReportTask reads back by index. Distances use the
     * device locale, so the decimal separator in the report follows that locale.
     */
    private void sendTaximeterReport() {
        Locale locale = getResources().getConfiguration().locale;

        String distanceInCity = String.format(locale, "%.2f", TordaTiaDriver.getTariff().getDistanceInCity());
        String distanceOutOfCity = String.format(locale, "%.2f", TordaTiaDriver.getTariff().getOutOfCityDistance1() + TordaTiaDriver.getTariff().getOutOfCityDistance3() + TordaTiaDriver.getTariff().getOutOfCityDistance2());

        double price = TordaTiaDriver.getTariff().getTotalPrice();
        boolean isFloatPrices = TordaTiaDriver.getRouteInfo().isFloatPrices();
        int priceRound = TordaTiaDriver.getRouteInfo().getPriceRound();
        // This price rounding repeats getPriceText, so the reported price matches the price the
        // driver sees on screen.
        String priceStr;
        if (!isFloatPrices) {
            switch (priceRound) {
                case 0:
                    priceStr = String.valueOf((int) Math.round(price));
                    break;
                case 1:
                    priceStr = String.valueOf((int) price);
                    break;
                case 2:
                    priceStr = String.valueOf((int) Math.ceil(price));
                    break;
                default:
                    priceStr = String.valueOf((int) Math.round(price));
                    break;
            }
        } else {
            priceStr = String.format(locale, "%.2f", price);
        }

        String time = "";
        int durationSeconds = TordaTiaDriver.getTariff().getDurationSeconds();
        if (durationSeconds < 60) {
            time = "00:00:" + String.format(locale, "%02d", durationSeconds);
        } else if (durationSeconds < 3600) {
            int minutes = durationSeconds / 60;
            int seconds = durationSeconds % 60;
            time = "00:" + String.format(locale, "%02d", minutes) + ":" + String.format(locale, "%02d", seconds);
        } else {
            int hours = durationSeconds / 3600;
            int minutes = (durationSeconds % 3600) / 60;
            int seconds = (durationSeconds % 3600) % 60;
            time = String.valueOf(hours) + ":" + String.format(locale, "%02d", minutes) + ":" + String.format(locale, "%02d", seconds);
        }

        // The track string comes from a new TrackStore, read before TaximeterStore.resetState runs
        // in onCreate.
        String track = new TrackStore().getTrackString();

        try {
            // Above HONEYCOMB (API 12 and later) the task runs on BackgroundTask's thread-pool
            // executor, and on older versions through execute(). If the executor refuses the task,
            // the error is only logged and no report is sent.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new ReportTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, distanceInCity, distanceOutOfCity, time, priceStr, track);
            } else {
                new ReportTask().execute(distanceInCity, distanceOutOfCity, time, priceStr, track);
            }
        } catch (RejectedExecutionException e) {
            Log.e("DialogFinishTaximeter", e.toString());
        }
    }

    /**
     * Starts WithdrawalTask with both amounts converted to strings, using the same executor choice
     * as sendTaximeterReport. A rejected task is only logged, so the driver sees no result dialog.
     */
    private void sendWithdrawal(int withdrawableAmount, int withdrawalAmount) {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {

                new WithdrawalTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, String.valueOf(withdrawableAmount), String.valueOf(withdrawalAmount));
            } else {
                new WithdrawalTask().execute(String.valueOf(withdrawableAmount), String.valueOf(withdrawalAmount));
            }
        } catch (RejectedExecutionException e) {
            Log.e("DialogFinishTaximeter", e.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] results) {
        // Request code 0 is the one used for SEND_SMS in checkSmsPermissionAndSend. Other codes
        // are ignored.
        switch (requestCode) {
            case 0: {
                // An empty results array, which can occur when the request is interrupted, counts
                // as not granted.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    showSmsDialog();
                } else {
                    // After a denial, the request is repeated only while the system still allows a
                    // rationale for the permission. Otherwise nothing more happens and no SMS
                    // dialog appears.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS)) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, 0);
                    }
                }
            }
        }
    }

    /**
     * Sends the trip report through the profile on a background thread. The five parameters must
     * arrive in the order sendTaximeterReport passes them. The returned string is not used, as
     * there is no onPostExecute.
     */
    private class ReportTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String distanceInCity = params[0];
            String distanceOutOfCity = params[1];
            String time = params[2];
            String price = params[3];
            String track = params[4];
            return TordaTiaDriver.getProfile().sendTripReport(distanceInCity, distanceOutOfCity, time, price, track);
        }
    }

    /**
     * Sends the balance change for this order on a background thread, then shows a dialog chosen
     * by the status in the server's reply.
     */
    private class WithdrawalTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Both amounts arrive as strings from sendWithdrawal and are parsed back to ints.
            // Index 0 is the withdrawable amount and index 1 is the requested amount.
            int withdrawableAmount = Integer.parseInt(params[0]);
            int withdrawalAmount = Integer.parseInt(params[1]);
            // The false argument and the orderId field are passed to sendBalanceChange exactly as
            // they are.
            return TordaTiaDriver.getProfile().sendBalanceChange(withdrawableAmount, withdrawalAmount, false, orderId);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jObject = new JSONObject(result);
                String packet = jObject.getString("packet");

                // The check compares with the four-letter text "null", as the packet is read with
                // getString. In that case no dialog is shown.
                if (!packet.equals("null")) {
                    JSONArray packetArray = new JSONArray(packet);
                    JSONObject packetObject = packetArray.getJSONObject(0);

                    String status = packetObject.getString("f1");
                    String newBalance = packetObject.getString("f2");
                    String amount = packetObject.getString("f3");
                    String oldBalance = packetObject.getString("f4");

                    DialogHelper dialogHelper = new DialogHelper();
                    // Each known status maps to one titled dialog. A status not listed here shows
                    // nothing. Amounts are shown with the route's currency, and balances are used
                    // as the server sent them.
                    switch (status) {
                        case "success_withdrawal":
                            dialogHelper.showCustomDialog(DialogFinishTaximeter.this, getString(R.string.withdrawal), getString(R.string.withdrawalSuccessfully, amount + " " + TordaTiaDriver.getRouteInfo().getCurrency(), newBalance));
                            break;
                        case "not_enough":
                            // This message gets the new balance, the requested amount with
                            // currency and the old balance with currency, in that order.
                            dialogHelper.showCustomDialog(DialogFinishTaximeter.this, getString(R.string.withdrawal), getString(R.string.withdrawalNotEnoughMoney, newBalance, amount + " " + TordaTiaDriver.getRouteInfo().getCurrency(), oldBalance + " " + TordaTiaDriver.getRouteInfo().getCurrency()));
                            break;
                        case "success_replenishment":
                            dialogHelper.showCustomDialog(DialogFinishTaximeter.this, getString(R.string.replenishment), getString(R.string.replenishmentSuccessfully, amount + " " + TordaTiaDriver.getRouteInfo().getCurrency(), newBalance));
                            break;
                        case "not_permitted":
                            dialogHelper.showCustomDialog(DialogFinishTaximeter.this, getString(R.string.error), getString(R.string.functionLockedByAdministrator));
                            break;
                        case "not_allowed":
                            dialogHelper.showCustomDialog(DialogFinishTaximeter.this, getString(R.string.error), getString(R.string.changeBalanceThisClientNotAllowed));
                            break;
                        case "withdrawal_limit":
                            dialogHelper.showCustomDialog(DialogFinishTaximeter.this, getString(R.string.error), getString(R.string.withdrawalLimit, amount));
                            break;
                        case "replenishment_limit":
                            dialogHelper.showCustomDialog(DialogFinishTaximeter.this, getString(R.string.error), getString(R.string.replenishmentLimit, amount));
                            break;
                    }
                }
            } catch (JSONException e) {
                // A malformed reply, a missing field or an empty array is only logged, so the
                // driver sees no result dialog.
                Log.e("DialogFinishTaximeter", e.toString());
            }
        }
    }
}
