/*
 * Shows an incoming order offer and reports the driver's answer. onCreate reads the raw offer text
 * from the "data" extra. When route info enables detailed orders with intervals, it builds a
 * themed dialog from the parsed OrderData; otherwise it shows a bare take-or-reject alert. Both
 * paths end in sendChoice, which hands the chosen minutes (0 meaning reject) to the profile on a
 * background task, and then finish the activity. In the detailed dialog a countdown drains a
 * progress bar and, if nothing is chosen in time, replaces the dialog with a "not accepted"
 * message.
 */
package com.tordatia.fastaxidriver.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.callbacks.OrderOfferListener;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.models.OrderData;
import com.tordatia.fastaxidriver.parser.OrderOfferParser;

import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class DialogOrder extends Activity {

    /**
     * Created only by showOrderDialog; it stays null on the legacy path, which is why onDestroy
     * checks it before cancelling.
     */
    private CountDownTimer countDownTimer;
    /**
     * Raw offer text taken from the launching intent; null when the intent carries no extras.
     */
    private String orderData;
    /**
     * Set by the parser callback inside showOrderDialog, and read by every view binding that
     * follows the parse call.
     */
    private OrderData order;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While this activity is in front, the volume keys adjust the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            orderData = extras.getString("data");
        }

        // Both route flags must be true for the detailed dialog; if either is false, the legacy
        // alert is shown instead.
        if (TordaTiaDriver.getRouteInfo().isDetailedOrderEnabled() && TordaTiaDriver.getRouteInfo().hasOrderIntervals())
            showOrderDialog();
        else
            showLegacyDialog();
    }

    @Override
    protected void onDestroy() {
        // A countdown left running would close a gone dialog and report the order as not accepted.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to the views created by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Creates and displays new order dialog.
     */
    private void showOrderDialog() {
        // Device locale is used for number formatting, so under a comma-decimal locale a price of
        // 12.5 shows as "12,50".
        final Locale currentLocale = getResources().getConfiguration().locale;
        // The grid lists the mandatory intervals in this list's order; the click handler indexes
        // the same list by position.
        final ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, R.layout.list_item_simple, TordaTiaDriver.getMandatoryIntervals());
        // The lines after this call read order directly, so they depend on the listener having run
        // before parse returns.
        OrderOfferParser.parse(orderData, new OrderOfferListener() {
            @Override
            public void onOrderParsed(String carTypeName, boolean advanceOrder, boolean bonus, String advanceOrderText, String unusedText, boolean emptyTrunk, boolean lowLanding,
                          boolean tinted, boolean receipt, boolean conditioner, boolean terminal, boolean animals, boolean childSeat,
                          String addressTag, String entrance, String addressComment, String addressWarning, String addressFrom, String addressTo,
                          String addressTo2, String addressTo3, String addressTo4, double priceAdd, String clientNumber, float clientRating,
                          double distance, double price, String taxiName, int carTypeCode, int payType, int timeout) {
                order = new OrderData(carTypeName, advanceOrder, bonus, advanceOrderText, unusedText, emptyTrunk, lowLanding, tinted, receipt,
                        conditioner, terminal, animals, childSeat, addressTag, entrance, addressComment, addressWarning, addressFrom,
                        addressTo, addressTo2, addressTo3, addressTo4, priceAdd, clientNumber, clientRating, distance, price,
                        taxiName, carTypeCode, payType, timeout);
            }
        });

        final Dialog dialogRef;

        // City info picks the day or night dialog style.
        if (TordaTiaDriver.getCityInfo().isDayTheme())
            dialogRef = new Dialog(this, R.style.AppThemeDialogOrderDay);
        else
            dialogRef = new Dialog(this, R.style.AppThemeDialogOrderNight);

        dialogRef.setTitle(getString(R.string.takeOrderFromSector));
        dialogRef.setContentView(R.layout.dialog_take_order);
        dialogRef.show();

        // After show, the window is stretched to full screen width while its height follows the
        // content.
        Window window = dialogRef.getWindow();
        if (window != null)
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        LinearLayout carTypeLL = (LinearLayout) dialogRef.findViewById(R.id.carTypeLL);
        TextView carTypeTv = (TextView) dialogRef.findViewById(R.id.carTypeTv);
        LinearLayout payTypeLL = (LinearLayout) dialogRef.findViewById(R.id.payTypeLL);
        TextView payTypeTv = (TextView) dialogRef.findViewById(R.id.payTypeTv);
        TextView taxiNameTv = (TextView) dialogRef.findViewById(R.id.taxiNameTv);
        LinearLayout advanceOrderLL = (LinearLayout) dialogRef.findViewById(R.id.advanceOrderLL);
        TextView advanceOrderTv = (TextView) dialogRef.findViewById(R.id.advanceOrderTv);
        LinearLayout distanceLL = (LinearLayout) dialogRef.findViewById(R.id.distanceLL);
        TextView distanceTv = (TextView) dialogRef.findViewById(R.id.distanceTv);
        LinearLayout priceLL = (LinearLayout) dialogRef.findViewById(R.id.priceLL);
        TextView priceTv = (TextView) dialogRef.findViewById(R.id.priceTv);
        LinearLayout clientLL = (LinearLayout) dialogRef.findViewById(R.id.clientLL);
        TextView clientNumTv = (TextView) dialogRef.findViewById(R.id.clientNumTv);
        RatingBar clientRatingBar = (RatingBar) dialogRef.findViewById(R.id.clientRatingBar);
        LinearLayout priceAddLL = (LinearLayout) dialogRef.findViewById(R.id.priceAddLL);
        TextView priceAddTv = (TextView) dialogRef.findViewById(R.id.priceAddTv);
        TextView additionalTv = (TextView) dialogRef.findViewById(R.id.additionalTv);
        TextView bonusTv = (TextView) dialogRef.findViewById(R.id.bonusTv);
        TextView addressFromTv = (TextView) dialogRef.findViewById(R.id.addressFromTv);
        TextView addressToTv = (TextView) dialogRef.findViewById(R.id.addressToTv);
        TextView addressTo2Tv = (TextView) dialogRef.findViewById(R.id.addressTo2Tv);
        TextView addressTo3Tv = (TextView) dialogRef.findViewById(R.id.addressTo3Tv);
        TextView addressTo4Tv = (TextView) dialogRef.findViewById(R.id.addressTo4Tv);

        // Sets the car type strip colour by code: 1 to 4 each get their own colour, 5 to 7 share
        // one, 8 to 11 share another, and any other code is grey. For example, code 9 gives green.
        switch (order.getCarTypeCode()) {
            case 1:
                carTypeLL.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                break;
            case 2:
                carTypeLL.setBackgroundColor(getResources().getColor(R.color.colorBlue));
                break;
            case 3:
                carTypeLL.setBackgroundColor(getResources().getColor(R.color.colorPurple));
                break;
            case 4:
                carTypeLL.setBackgroundColor(getResources().getColor(R.color.colorRed));
                break;
            case 5:
            case 6:
            case 7:
                carTypeLL.setBackgroundColor(getResources().getColor(R.color.colorDarkBlue));
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                carTypeLL.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                break;
            default:
                carTypeLL.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                break;
        }
        carTypeTv.setText(order.getCarTypeName());

        // Pay types 0 to 3 each set both a colour and a label; any other value leaves the layout's
        // default colour and text.
        switch (order.getPayType()) {
            case 0:
                payTypeLL.setBackgroundColor(getResources().getColor(R.color.colorBrown));
                payTypeTv.setText(getString(R.string.cash));
                break;
            case 1:
                payTypeLL.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                payTypeTv.setText(getString(R.string.creditCard));
                break;
            case 2:
                payTypeLL.setBackgroundColor(getResources().getColor(R.color.colorPurple));
                payTypeTv.setText(getString(R.string.bonus));
                break;
            case 3:
                payTypeLL.setBackgroundColor(getResources().getColor(R.color.colorOrange));
                payTypeTv.setText(getString(R.string.nonCash));
                break;
        }

        taxiNameTv.setText(order.getTaxiName());

        if (!order.isAdvanceOrder()) {
            advanceOrderLL.setVisibility(View.GONE);
        } else {
            advanceOrderLL.setVisibility(View.VISIBLE);
            advanceOrderTv.setText(order.getAdvanceOrderText());
        }

        // A distance of exactly zero hides the row. Otherwise the value is shown to two decimals,
        // so 3.456 becomes "3.46".
        if (order.getDistance() == 0.0) {
            distanceLL.setVisibility(View.GONE);
        } else {
            distanceLL.setVisibility(View.VISIBLE);
            distanceTv.setText(getString(R.string.concatDistance,
                    String.format(currentLocale, "%.2f", order.getDistance())));
        }

        // A zero price hides the row; otherwise the price is formatted to two decimals and
        // followed by the route currency.
        if (order.getPrice() == 0.0) {
            priceLL.setVisibility(View.GONE);
        } else {
            priceLL.setVisibility(View.VISIBLE);
            priceTv.setText(getString(R.string.concatCurrency,
                    String.format(currentLocale, "%.2f", order.getPrice()), TordaTiaDriver.getRouteInfo().getCurrency()));
        }

        // The client block appears only when a number is present; inside it, a rating of 0 hides
        // just the rating bar.
        if (order.getClientNumber().isEmpty()) {
            clientLL.setVisibility(View.GONE);
        } else {
            clientLL.setVisibility(View.VISIBLE);
            clientNumTv.setText(order.getClientNumber());
            if (order.getClientRating() == 0) {
                clientRatingBar.setVisibility(View.GONE);
            } else {
                clientRatingBar.setVisibility(View.VISIBLE);
                clientRatingBar.setRating(order.getClientRating());
            }
        }

        // A zero surcharge hides the row; otherwise it is formatted like the price.
        if (order.getPriceAdd() == 0.0) {
            priceAddLL.setVisibility(View.GONE);
        } else {
            priceAddLL.setVisibility(View.VISIBLE);
            priceAddTv.setText(getString(R.string.concatCurrency,
                    String.format(currentLocale, "%.2f", order.getPriceAdd()), TordaTiaDriver.getRouteInfo().getCurrency()));
        }

        // Builds a comma-separated list of requested extras in a fixed order: trunk, low landing,
        // tinted, receipt, terminal, conditioner, animals, child seat. The empty check adds a
        // separator only after the first item, so trunk plus tinted gives "trunk, tinted" with no
        // leading comma.
        String additionalText = "";
        if (order.isEmptyTrunk()) {
            if (additionalText.isEmpty())
                additionalText += getString(R.string.emptyTrunk);
            else
                additionalText += ", " + getString(R.string.emptyTrunk);
        }
        if (order.isLowLanding()) {
            if (additionalText.isEmpty())
                additionalText += getString(R.string.lowLanding);
            else
                additionalText += ", " + getString(R.string.lowLanding);
        }
        if (order.isTinted()) {
            if (additionalText.isEmpty())
                additionalText += getString(R.string.tinted);
            else
                additionalText += ", " + getString(R.string.tinted);
        }
        if (order.needsReceipt()) {
            if (additionalText.isEmpty())
                additionalText += getString(R.string.receipt);
            else
                additionalText += ", " + getString(R.string.receipt);
        }
        if (order.needsTerminal()) {
            if (additionalText.isEmpty())
                additionalText += getString(R.string.terminal);
            else
                additionalText += ", " + getString(R.string.terminal);
        }
        if (order.needsConditioner()) {
            if (additionalText.isEmpty())
                additionalText += getString(R.string.conditioner);
            else
                additionalText += ", " + getString(R.string.conditioner);
        }
        if (order.allowsAnimals()) {
            if (additionalText.isEmpty())
                additionalText += getString(R.string.animals);
            else
                additionalText += ", " + getString(R.string.animals);
        }
        if (order.needsChildSeat()) {
            if (additionalText.isEmpty())
                additionalText += getString(R.string.childSeat);
            else
                additionalText += ", " + getString(R.string.childSeat);
        }
        // With no extras requested, the whole line is hidden.
        if (additionalText.isEmpty()) {
            additionalTv.setVisibility(View.GONE);
        } else {
            additionalTv.setVisibility(View.VISIBLE);
            additionalTv.setText(additionalText);
        }

        String bonusInfo = "";
        // Bonus text appears only when the order is flagged as a bonus order and the route has
        // bonuses enabled; the text itself comes from route info.
        if (order.isBonus() && TordaTiaDriver.getRouteInfo().isBonusEnabled()) {
            bonusInfo = TordaTiaDriver.getRouteInfo().getBonusText();
        }
        if (bonusInfo.isEmpty()) {
            bonusTv.setVisibility(View.GONE);
        } else {
            bonusTv.setVisibility(View.VISIBLE);
            bonusTv.setText(bonusInfo);
        }

        // Each optional part is wrapped in its own font colour tag and spacing, so the pickup line
        // reads "[tag] address entrance comment warning", with empty parts dropped.
        String tag = "";
        if (!order.getAddressTag().isEmpty())
            tag += "<font color=\"#0093f1\">[" + order.getAddressTag() + "]</font> ";
        String entrance = "";
        if (!order.getEntrance().isEmpty())
            entrance = " <font color=\"#51ba7b\">" + getString(R.string.entrance, order.getEntrance()) + "</font>";
        String comment = "";
        if (!order.getAddressComment().isEmpty())
            comment = " <font color=\"#6a3ab2\">" + order.getAddressComment() + "</font>";
        String warning = "";
        if (!order.getAddressWarning().isEmpty())
            warning = " <font color=\"#ec0828\">" + order.getAddressWarning() + "</font>";

        // fromHtml turns the font tags into coloured spans on the pickup line.
        addressFromTv.setText(Html.fromHtml(tag + order.getAddressFrom() + entrance + comment + warning));

        // Each of the four destination rows is shown or hidden on its own, so a blank first
        // destination does not hide the later ones.
        if (order.getAddressTo().isEmpty()) {
            addressToTv.setVisibility(View.GONE);
        } else {
            addressToTv.setVisibility(View.VISIBLE);
            addressToTv.setText(order.getAddressTo());
        }

        if (order.getAddressTo2().isEmpty()) {
            addressTo2Tv.setVisibility(View.GONE);
        } else {
            addressTo2Tv.setVisibility(View.VISIBLE);
            addressTo2Tv.setText(order.getAddressTo2());
        }

        if (order.getAddressTo3().isEmpty()) {
            addressTo3Tv.setVisibility(View.GONE);
        } else {
            addressTo3Tv.setVisibility(View.VISIBLE);
            addressTo3Tv.setText(order.getAddressTo3());
        }

        if (order.getAddressTo4().isEmpty()) {
            addressTo4Tv.setVisibility(View.GONE);
        } else {
            addressTo4Tv.setVisibility(View.VISIBLE);
            addressTo4Tv.setText(order.getAddressTo4());
        }

        GridView gridView = (GridView) dialogRef.findViewById(R.id.takeOrderIntervals);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps into the same list that backs the adapter, so the value sent
                // is exactly the interval the driver tapped.
                int minutes = TordaTiaDriver.getMandatoryIntervals().get(position);
                sendChoice(minutes);
                // Cancelling before dismissing stops the countdown from later firing onFinish and
                // showing "not accepted" after an answer was already sent.
                countDownTimer.cancel();
                dialogRef.dismiss();
                finish();
            }
        });
        gridView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves long presses unconsumed.
                return false;
            }
        });

        Button rejectButton = (Button) dialogRef.findViewById(R.id.rejectButton);
        // A null transformation shows the label as written instead of the button's default text
        // transformation, such as upper-casing.
        rejectButton.setTransformationMethod(null);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero is the reject value understood by sendChoice.
                sendChoice(0);
                countDownTimer.cancel();
                dialogRef.dismiss();
                finish();
            }
        });

        final ProgressBar progressBar = (ProgressBar) dialogRef.findViewById(R.id.timeoutProgressBar);
        // The bar starts full and is lowered on each tick.
        progressBar.setProgress(100);

        // One second is added to the offer timeout, so a timeout of 15 runs the countdown for 16
        // 000 ms in 1 s ticks.
        final int sec = order.getTimeout() + 1;

        countDownTimer = new CountDownTimer(sec * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Converts the time left to a percentage of sec; the division by 1000 truncates to
                // whole seconds first. For example, 12 400 ms left with sec 16 gives 12, then 1200
                // / 16 = 75.
                int per = (int) (millisUntilFinished / 1000 * 100 / sec);
                progressBar.setProgress(per);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onFinish() {
                // On timeout no answer is sent. Instead, the dialog is replaced by a message
                // activity whose title and text are both the not-accepted string;
                // FLAG_ACTIVITY_NEW_TASK lets it start in its own task.
                dialogRef.dismiss();
                final Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClass(DialogOrder.this, DialogMessage.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("title", getString(R.string.youHaveNotAcceptedOrder));
                intent.putExtra("message", getString(R.string.youHaveNotAcceptedOrder));
                startActivity(intent);
                finish();
            }
        }.start();
    }

    /**
     * Creates and displays simple order dialog without order details.
     */
    @SuppressWarnings("deprecation")
    private void showLegacyDialog() {
        // This path creates no countdown, so the alert waits until a button is pressed.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        TextView title = new TextView(this);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        // A bold Roboto span covers the whole title string, from index 0 to its length.
        CalligraphyTypefaceSpan span = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(getString(R.string.takeOrderFromSector));
        spannable.setSpan(span, 0, getString(R.string.takeOrderFromSector).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spannable, TextView.BufferType.SPANNABLE);
        title.setTextSize(22);
        alertDialogBuilder.setCustomTitle(title);
        // The message body repeats the title string.
        alertDialogBuilder.setMessage(getString(R.string.takeOrderFromSector));

        alertDialogBuilder.setPositiveButton(R.string.takeOrder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Taking the order sends the route's default interval, because this dialog offers
                // no interval choice.
                int minutes = TordaTiaDriver.getRouteInfo().getDefaultInterval();
                sendChoice(minutes);
                finish();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendChoice(0);
                finish();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // The message and button views exist only once the alert has been shown, so they are
        // looked up by the platform ids after show.
        TextView msg = (TextView) alertDialog.findViewById(android.R.id.message);
        msg.setTextSize(18);

        final Button positiveButton = (Button) alertDialog.findViewById(android.R.id.button1);
        positiveButton.setTextSize(22);
        positiveButton.setTransformationMethod(null);
        positiveButton.setTextColor(getResources().getColor(R.color.colorAccent));

        final Button negativeButton = (Button) alertDialog.findViewById(android.R.id.button2);
        negativeButton.setTextSize(18);
        negativeButton.setTransformationMethod(null);
        negativeButton.setTextColor(getResources().getColor(R.color.colorRed));

        // No neutral button is configured, so its view is hidden.
        final Button neutralButton = (Button) alertDialog.findViewById(android.R.id.button3);
        neutralButton.setTextSize(18);
        neutralButton.setVisibility(View.GONE);
    }

    /**
     * Sends the driver's answer in a background task.
     *
     * @param minutes selected time interval, or 0 to reject
     */
    private void sendChoice(int minutes) {
        try {
            // Above Honeycomb the task runs on BackgroundTask's pool executor; older versions use
            // plain execute.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
                new SendIntervalTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, String.valueOf(minutes));
            else
                new SendIntervalTask().execute(String.valueOf(minutes));
        } catch (RejectedExecutionException ree) {
            // If the executor refuses the task, the error is only logged and the answer is not
            // sent; callers still dismiss the dialog and finish.
            Log.e("DialogOrder", ree.toString());
        }
    }

    /**
     * Carries the minutes as its single string parameter and returns the profile's reply.
     */
    private class SendIntervalTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // The parameter is the String.valueOf text built in sendChoice, its only caller here,
            // so it parses back to the same integer.
            int minutes = Integer.parseInt(params[0]);
            return TordaTiaDriver.getProfile().sendOrderInterval(minutes);
        }
    }
}
