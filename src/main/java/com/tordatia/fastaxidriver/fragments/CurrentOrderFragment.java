/*
 * Shows the driver's current order and the action buttons for its stage, and passes the driver's
 * actions to the server, to local services and to other apps. Views are looked up through the
 * hosting activity and filled from the global current order, or from the saved order when there is
 * no current one. The global status id chooses which buttons are shown. Clicks open confirmation
 * dialogs whose positive buttons start background tasks. Each task calls a profile method in
 * doInBackground and shows the packet result only while the fragment is still added. Receivers
 * registered in onStart refresh the order, the buttons, the timer label and the theme.
 */
package com.tordatia.fastaxidriver.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.dialogs.DialogFinishTaximeter;
import com.tordatia.fastaxidriver.dialogs.DialogMessageOrder;
import com.tordatia.fastaxidriver.models.OrderDetails;
import com.tordatia.fastaxidriver.models.OrderInfo;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.BitmapUtils;
import com.tordatia.fastaxidriver.misc.DialogHelper;
import com.tordatia.fastaxidriver.services.ServiceTaximeter;
import com.tordatia.fastaxidriver.services.ServiceTimer;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Every view field below stays null until onActivityCreated runs setupViews. The click handlers,
 * the receivers and the state methods all assume that binding has already happened.
 */
public class CurrentOrderFragment extends Fragment {

    /**
     * A receiver field also tells whether that receiver is registered: non-null means it is
     * registered with the activity. The explicit null on themeReceiver has the same effect as the
     * default null of the other three.
     */
    private OrderReceiver orderReceiver;
    private StatusReceiver statusReceiver;
    private TimerReceiver timerReceiver;
    private ThemeReceiver themeReceiver = null;

    private LinearLayout mainButtonsLayout;
    private LinearLayout navigationButtonsLayout;
    private LinearLayout clientButtonsLayout;
    private LinearLayout dispatcherButtonsLayout;

    private RelativeLayout atAddressButton;
    private RelativeLayout startTravelButton;
    private RelativeLayout finishTravelButton;
    private RelativeLayout lateButton;
    private RelativeLayout notComeOutButton;
    private RelativeLayout transferButton;
    private RelativeLayout cancelButton;

    /**
     * Each of these flags is flipped only by its own toggle method. A flag therefore keeps its
     * last value even after another toggle has hidden its panel; toggleNavigation has a worked
     * trace.
     */
    private boolean clientExpanded = false;
    private boolean dispatcherExpanded = false;
    private boolean navigationExpanded = false;

    /**
     * Used by callClient. updateOrder overwrites it only when an order exists, so when both order
     * slots are null it keeps the previous order's phone. It starts empty, so callClient returns
     * at once until an order has been shown.
     */
    private String clientPhone = "";

    private LinearLayout orderLayout;
    private TextView missingLastOrderText;

    private LinearLayout carTypeLayout;
    private LinearLayout payTypeLayout;
    private LinearLayout advanceOrderLayout;
    private LinearLayout priceLayout;
    private LinearLayout clientLayout;
    private LinearLayout priceAddLayout;

    private TextView carTypeText;
    private TextView payTypeText;
    private TextView taxiNameText;
    private TextView advanceOrderText;
    private TextView priceText;
    private TextView clientNumberText;
    private TextView priceAddText;
    private TextView additionalText;
    private TextView discountText;
    private TextView addressFromText;
    private TextView addressToText;
    private TextView addressTo2Text;
    private TextView addressTo3Text;
    private TextView addressTo4Text;
    private TextView clientPhoneText;
    private TextView clientNameText;
    private RatingBar clientRatingBar;
    private ImageView clientPhotoImage;

    /**
     * Written only by TimerReceiver. setupViews finds it through the activity, the same way as
     * every other view here.
     */
    private TextView timerText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater wraps the activity in the day or night theme chosen from the city info, so
        // the layout takes that theme's attributes whatever theme the activity itself uses. When
        // ThemeReceiver detaches and re-attaches the fragment, this method runs again and reads
        // the current setting.
        LayoutInflater inf = LayoutInflater.from(TordaTiaDriver.getCityInfo().isDayTheme()?new ContextThemeWrapper(getActivity(), R.style.AppThemeDay):new ContextThemeWrapper(getActivity(), R.style.AppThemeNight));
        return inf.inflate(R.layout.fragment_current_order, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views are found with getActivity().findViewById, which only sees the fragment's layout
        // once it is part of the activity's view tree, as it is by this callback. updateOrder must
        // come after setupViews because it writes into the views that setupViews binds.
        super.onActivityCreated(savedInstanceState);
        setupViews();
        updateOrder();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Each receiver is registered only while its field is null. The matching code in onDestroy()
        // unregisters it and clears the field, so repeated calls never register a receiver twice.
        if (statusReceiver==null) {
            statusReceiver=new StatusReceiver();
            // Passing TordaTiaDriver.BROADCAST_PERMISSION as the broadcast permission means only
            // senders that hold that permission can deliver to this receiver. The same applies to
            // the three registrations below.
            getActivity().registerReceiver(statusReceiver, new IntentFilter("STATUS"), TordaTiaDriver.BROADCAST_PERMISSION, null);
        }
        if (timerReceiver==null) {
            timerReceiver=new TimerReceiver();
            getActivity().registerReceiver(timerReceiver, new IntentFilter("TIMER_DATA"), TordaTiaDriver.BROADCAST_PERMISSION, null);
        }
        if (orderReceiver==null) {
            orderReceiver=new OrderReceiver();
            getActivity().registerReceiver(orderReceiver, new IntentFilter("ORDER_DATA"), TordaTiaDriver.BROADCAST_PERMISSION, null);
        }
        if (themeReceiver==null) {
            themeReceiver=new ThemeReceiver();
            getActivity().registerReceiver(themeReceiver,new IntentFilter("THEME"), TordaTiaDriver.BROADCAST_PERMISSION, null);
        }
    }

    @Override
    public void onDestroy(){
        // Fields are nulled after unregistering, so the next call to onStart() registers fresh
        // receivers. A second pass through here does not unregister the same receiver twice.
        if (themeReceiver!=null) {
            getActivity().unregisterReceiver(themeReceiver);
            themeReceiver = null;
        }
        if (orderReceiver!=null) {
            getActivity().unregisterReceiver(orderReceiver);
            orderReceiver=null;
        }
        if (statusReceiver!=null) {
            getActivity().unregisterReceiver(statusReceiver);
            statusReceiver=null;
        }
        if (timerReceiver!=null) {
            getActivity().unregisterReceiver(timerReceiver);
            timerReceiver=null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    private void setupViews (){
        bindButtons();
        bindOrderViews();
        timerText=(TextView) getActivity().findViewById(R.id.timerTv);
        // Status ids 4, 5 and 6 each select one button set. Any other id, including 0, hides every
        // button. OrderReceiver and StatusReceiver contain the same switch, so a new status must
        // be handled in all three places.
        switch (TordaTiaDriver.getStatusId()) {
            case 4:
                showAssignedLayout();
                break;
            case 5:
                showTravelLayout();
                break;
            case 6:
                showFinishLayout();
                break;
            default:
                hideAllLayouts();
                break;
        }
    }

    /**
     * Looks up each action button and attaches its click handler. Buttons whose visibility depends
     * on the status are kept in fields. The panel toggles, call, conference, message and
     * navigation buttons are locals, because only their listeners need them. If an id is missing
     * from the activity, findViewById returns null and the following setOnClickListener throws.
     */
    private void bindButtons (){
        mainButtonsLayout=(LinearLayout) getActivity().findViewById(R.id.mainButtonsL);
        clientButtonsLayout=(LinearLayout) getActivity().findViewById(R.id.clientButtonsL);
        dispatcherButtonsLayout=(LinearLayout) getActivity().findViewById(R.id.dispatcherButtonsL);
        navigationButtonsLayout=(LinearLayout) getActivity().findViewById(R.id.navigationButtonsL);
        atAddressButton=(RelativeLayout) getActivity().findViewById(R.id.atAddressButton);
        atAddressButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showAtAddressDialog();
            }
        });
        startTravelButton=(RelativeLayout) getActivity().findViewById(R.id.startTravelButton);
        startTravelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showStartTravelDialog();
            }
        });
        finishTravelButton=(RelativeLayout) getActivity().findViewById(R.id.finishTravelButton);
        finishTravelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showCloseOrderDialog();
            }
        });
        RelativeLayout navigationButton=(RelativeLayout) getActivity().findViewById(R.id.navigationButton);
        navigationButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                toggleNavigation();
            }
        });
        RelativeLayout clientButton=(RelativeLayout) getActivity().findViewById(R.id.clientButton);
        clientButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                toggleClient();
            }
        });
        RelativeLayout dispatcherButton=(RelativeLayout) getActivity().findViewById(R.id.dispatcherButton);
        dispatcherButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                toggleDispatcher();
            }
        });
        RelativeLayout callButton=(RelativeLayout) getActivity().findViewById(R.id.callButton);
        callButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                callClient();
            }
        });
        RelativeLayout conferenceButton=(RelativeLayout) getActivity().findViewById(R.id.conferenceButton);
        conferenceButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                requestConference();
            }
        });
        RelativeLayout messageButton=(RelativeLayout) getActivity().findViewById(R.id.messageButton);
        messageButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                sendMessage();
            }
        });
        lateButton=(RelativeLayout) getActivity().findViewById(R.id.lateButton);
        lateButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showLateDialog();
            }
        });
        notComeOutButton=(RelativeLayout) getActivity().findViewById(R.id.notComeOutButton);
        notComeOutButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                notComeOut();
            }
        });
        transferButton=(RelativeLayout) getActivity().findViewById(R.id.transferButton);
        transferButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showTransferDialog();
            }
        });
        cancelButton=(RelativeLayout) getActivity().findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showCancelDialog();
            }
        });
        // This button broadcasts the order's coordinates for other components to receive. The next
        // three buttons each launch an external navigation app, and each targets the pickup point.
        RelativeLayout navigationOwnButton=(RelativeLayout) getActivity().findViewById(R.id.navigationOwnButton);
        navigationOwnButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                sendRoadData();
            }
        });
        RelativeLayout navigationCityGuideButton=(RelativeLayout) getActivity().findViewById(R.id.navigationCityGuideButton);
        navigationCityGuideButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                openCityGuide();
            }
        });
        RelativeLayout navigationNavitelButton=(RelativeLayout) getActivity().findViewById(R.id.navigationNavitelButton);
        navigationNavitelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                openNavitel();
            }
        });
        RelativeLayout navigationYandexButton=(RelativeLayout) getActivity().findViewById(R.id.navigationYandexButton);
        navigationYandexButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                openYandexNavi();
            }
        });
    }

    /**
     * Binds the detail views that fillOrder writes. Every lookup searches the activity's whole
     * view tree, so an id repeated elsewhere in that tree returns its first match.
     */
    private void bindOrderViews(){
        orderLayout=(LinearLayout) getActivity().findViewById(R.id.orderL);
        missingLastOrderText=(TextView) getActivity().findViewById(R.id.missingLastOrderTv);
        carTypeLayout=(LinearLayout) getActivity().findViewById(R.id.carTypeLL);
        payTypeLayout=(LinearLayout) getActivity().findViewById(R.id.payTypeLL);
        advanceOrderLayout=(LinearLayout)getActivity().findViewById(R.id.advanceOrderLL);
        priceLayout=(LinearLayout)getActivity().findViewById(R.id.priceLL);
        clientLayout=(LinearLayout)getActivity().findViewById(R.id.clientLL);
        priceAddLayout=(LinearLayout)getActivity().findViewById(R.id.priceAddLL);
        carTypeText=(TextView)getActivity().findViewById(R.id.carTypeTv);
        payTypeText=(TextView)getActivity().findViewById(R.id.payTypeTv);
        taxiNameText=(TextView)getActivity().findViewById(R.id.taxiNameTv);
        advanceOrderText=(TextView)getActivity().findViewById(R.id.advanceOrderTv);
        priceText=(TextView)getActivity().findViewById(R.id.priceTv);
        clientNumberText=(TextView)getActivity().findViewById(R.id.clientNumTv);
        priceAddText=(TextView)getActivity().findViewById(R.id.priceAddTv);
        additionalText=(TextView)getActivity().findViewById(R.id.additionalTv);
        discountText=(TextView)getActivity().findViewById(R.id.discountTV);
        addressFromText=(TextView)getActivity().findViewById(R.id.addressFromTv);
        addressToText=(TextView)getActivity().findViewById(R.id.addressToTv);
        addressTo2Text=(TextView)getActivity().findViewById(R.id.addressTo2Tv);
        addressTo3Text=(TextView)getActivity().findViewById(R.id.addressTo3Tv);
        addressTo4Text=(TextView)getActivity().findViewById(R.id.addressTo4Tv);
        clientPhoneText=(TextView)getActivity().findViewById(R.id.clientPhoneTv);
        clientNameText=(TextView)getActivity().findViewById(R.id.clientNameTv);
        clientRatingBar=(RatingBar) getActivity().findViewById(R.id.clientRatingBar);
        clientPhotoImage=(ImageView) getActivity().findViewById(R.id.clientPhotoImg);
    }

    private void updateOrder(){
        OrderInfo order=null;
        // The current order takes priority over the saved one. sendStartTravel moves the current
        // order into the saved slot, so during travel this shows the saved order. When neither
        // slot is set, the missing-order text replaces the order block.
        if (TordaTiaDriver.getCurrentFilter()!=null)
            order= TordaTiaDriver.getCurrentFilter();
        else
        if (TordaTiaDriver.getSavedFilter()!=null)
            order=TordaTiaDriver.getSavedFilter();
        if (order != null) {
            clientPhone=order.getClientPhone();
            missingLastOrderText.setVisibility(View.GONE);
            orderLayout.setVisibility(View.VISIBLE);
            fillOrder(order);
        }
        else {
            orderLayout.setVisibility(View.GONE);
            missingLastOrderText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nearly every view is set on both branches, either made visible with new text or hidden,
     * because the same views are reused on every updateOrder call. A branch that only set text
     * would leave the previous order's value on screen. Two cases keep old content: a pay type
     * outside 0 to 3 leaves the old text and color, and a hidden photo keeps its old bitmap.
     */
    private void fillOrder (OrderInfo driver_order){
        String navLowLanding="";
        String navReceipt="";
        String navEntrance="";
        String navZone="";
        String orderNote="";
        // Decimals follow the device's configured locale. For example, 125.5 is formatted as
        // "125.50" in a dot locale or as "125,50" in a comma locale.
        Locale locale = getResources().getConfiguration().locale;
        // Car classes map to background colors by range. Classes 1 to 4 each get their own color,
        // 5 to 7 share one, and 8 to 11 share another. Any other value, including 0 or a negative
        // number, falls to colorGrey. The label text comes from getCarType, separately from this
        // mapping.
        switch (driver_order.getCarClass()) {
            case 1:
                carTypeLayout.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                break;
            case 2:
                carTypeLayout.setBackgroundColor(getResources().getColor(R.color.colorBlue));
                break;
            case 3:
                carTypeLayout.setBackgroundColor(getResources().getColor(R.color.colorPurple));
                break;
            case 4:
                carTypeLayout.setBackgroundColor(getResources().getColor(R.color.colorRed));
                break;
            case 5:
            case 6:
            case 7:
                carTypeLayout.setBackgroundColor(getResources().getColor(R.color.colorDarkBlue));
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                carTypeLayout.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                break;
            default:
                carTypeLayout.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                break;
        }
        carTypeText.setText(driver_order.getCarType());
        // Pay types 0 to 3 each set a color and a string resource together. Any other value falls
        // through with no default, leaving whatever the previous order set.
        switch (driver_order.getPayType()) {
            case 0:
                payTypeLayout.setBackgroundColor(getResources().getColor(R.color.colorBrown));
                payTypeText.setText(getString(R.string.cash));
                break;
            case 1:
                payTypeLayout.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                payTypeText.setText(getString(R.string.creditCard));
                break;
            case 2:
                payTypeLayout.setBackgroundColor(getResources().getColor(R.color.colorPurple));
                payTypeText.setText(getString(R.string.bonus));
                break;
            case 3:
                payTypeLayout.setBackgroundColor(getResources().getColor(R.color.colorOrange));
                payTypeText.setText(getString(R.string.nonCash));
                break;
        }
        taxiNameText.setText(driver_order.getTaxiName());
        // The advance-order row appears only for advance orders, and its text comes from
        // getAdvanceText.
        if (!driver_order.isAdvanceOrder())
            advanceOrderLayout.setVisibility(View.GONE);
        else {
            advanceOrderLayout.setVisibility(View.VISIBLE);
            advanceOrderText.setText(driver_order.getAdvanceText());
        }
        // Only a price of exactly 0 hides the row; any other value, including a negative one, is
        // shown. For a price of 125.5 the text is concatCurrency filled with "125.50" and the
        // route's currency.
        if (driver_order.getPrice()==0)
            priceLayout.setVisibility(View.GONE);
        else {
            priceLayout.setVisibility(View.VISIBLE);
            priceText.setText(getString(R.string.concatCurrency, String.format(locale, "%.2f", driver_order.getPrice()), TordaTiaDriver.getRouteInfo().getCurrency()));
        }
        // An empty client number hides the whole client block, rating bar included, so a rating is
        // only ever shown next to a number. Even when the number is shown, a rating of 0 hides the
        // bar.
        if (driver_order.getClientNumber().isEmpty())
            clientLayout.setVisibility(View.GONE);
        else {
            clientLayout.setVisibility(View.VISIBLE);
            clientNumberText.setText(driver_order.getClientNumber());
            if (driver_order.getClientRating()==0)
                clientRatingBar.setVisibility(View.GONE);
            else {
                clientRatingBar.setVisibility(View.VISIBLE);
                clientRatingBar.setRating(driver_order.getClientRating());
            }
        }
        // Uses the same rule and format as the price row: exactly 0 hides it, and any other value
        // is shown with two decimals and the route's currency.
        if (driver_order.getPriceAdd()==0)
            priceAddLayout.setVisibility(View.GONE);
        else {
            priceAddLayout.setVisibility(View.VISIBLE);
            priceAddText.setText(getString(R.string.concatCurrency, String.format(locale, "%.2f", driver_order.getPriceAdd()), TordaTiaDriver.getRouteInfo().getCurrency()));
        }
        // The selected options are joined with ", " in a fixed order, and the separator is added
        // only once tmp is non-empty. With only low landing and terminal set, the result is the
        // lowLanding string, then ", ", then the terminal string. With no option set, the line is
        // hidden.
        String tmp="";
        if (driver_order.isEmptyTrunk()) {
            tmp+=tmp.isEmpty() ? getString(R.string.emptyTrunk) : ", " + getString(R.string.emptyTrunk);
        }
        if (driver_order.isLowLanding()) {
            navLowLanding = getString(R.string.lowLanding);
            tmp+=tmp.isEmpty() ? navLowLanding : ", " + navLowLanding;
        }
        if (driver_order.isTinted()) {
            tmp+=tmp.isEmpty() ? getString(R.string.tinted) : ", " + getString(R.string.tinted);
        }
        if (driver_order.isReceipt()) {
            navReceipt = getString(R.string.receipt);
            tmp+=tmp.isEmpty() ? navReceipt : ", " + navReceipt;
        }
        if (driver_order.isTerminal()) {
            tmp+=tmp.isEmpty() ? getString(R.string.terminal) : ", " + getString(R.string.terminal);
        }
        if (driver_order.isConditioner()) {
            tmp+=tmp.isEmpty() ? getString(R.string.conditioner) : ", " + getString(R.string.conditioner);
        }
        if (driver_order.isAnimals()) {
            tmp+=tmp.isEmpty() ? getString(R.string.animals) : ", " + getString(R.string.animals);
        }
        if (driver_order.isChildSeat()) {
            tmp+=tmp.isEmpty() ? getString(R.string.childSeat) : ", " + getString(R.string.childSeat);
        }
        if (tmp.isEmpty())
            additionalText.setVisibility(View.GONE);
        else {
            additionalText.setVisibility(View.VISIBLE);
            additionalText.setText(tmp);
        }
        // tmp is reused here for the discount line. The amount and the percent each appear only
        // when greater than 0, each with a leading minus. With amount 10 and percent 5, the line
        // is "-" plus concatCurrency of "10.00", then ", -" plus concatPercent of "5.00". The
        // route's discount prefix and a space are added in front only when the line is non-empty,
        // so a prefix never shows alone.
        tmp="";
        if (driver_order.getDiscountAmount() > 0)
            tmp += "-" + getResources().getString(R.string.concatCurrency, String.format(locale, "%.2f", driver_order.getDiscountAmount()), TordaTiaDriver.getRouteInfo().getCurrency());
        if (driver_order.getDiscountPercent() > 0)
            tmp += tmp.isEmpty() ? "-" + getResources().getString(R.string.concatPercent, String.format(locale, "%.2f", driver_order.getDiscountPercent())) : ", -" + getResources().getString(R.string.concatPercent, String.format(locale, "%.2f", driver_order.getDiscountPercent()));
        if (!TordaTiaDriver.getRouteInfo().getDiscountPrefix().isEmpty()&&!tmp.isEmpty())
            tmp=TordaTiaDriver.getRouteInfo().getDiscountPrefix()+" "+tmp;
        if (tmp.isEmpty())
            discountText.setVisibility(View.GONE);
        else {
            discountText.setVisibility(View.VISIBLE);
            discountText.setText(tmp);
        }
        // The pickup address is built as HTML. An optional zone name in brackets goes before it,
        // and an optional entrance and note go after it. Each part has its own font color and a
        // space on the side facing the address. Html.fromHtml turns the font tags into color spans
        // in a single TextView.
        if (!driver_order.getZoneName().isEmpty())
            navZone = "<font color=\"#0093f1\">[" + driver_order.getZoneName() + "]</font> ";
        if (!driver_order.getEntrance().isEmpty())
            navEntrance = " <font color=\"#51ba7b\">" + getString(R.string.entrance, driver_order.getEntrance()) + "</font>";
        if (!driver_order.getNote().isEmpty())
            orderNote = " <font color=\"#6a3ab2\">" + driver_order.getNote() + "</font>";
        addressFromText.setText(Html.fromHtml(navZone + driver_order.getAddressFrom()+navEntrance+orderNote));
        // Each of the up to four destination rows is hidden when its address string is empty, so
        // the gaps between visible rows collapse.
        if (driver_order.getAddressTo().isEmpty())
            addressToText.setVisibility(View.GONE);
        else {
            addressToText.setVisibility(View.VISIBLE);
            addressToText.setText(driver_order.getAddressTo());
        }
        if (driver_order.getAddressTo2().isEmpty())
            addressTo2Text.setVisibility(View.GONE);
        else {
            addressTo2Text.setVisibility(View.VISIBLE);
            addressTo2Text.setText(driver_order.getAddressTo2());
        }
        if (driver_order.getAddressTo3().isEmpty())
            addressTo3Text.setVisibility(View.GONE);
        else {
            addressTo3Text.setVisibility(View.VISIBLE);
            addressTo3Text.setText(driver_order.getAddressTo3());
        }
        if (driver_order.getAddressTo4().isEmpty())
            addressTo4Text.setVisibility(View.GONE);
        else {
            addressTo4Text.setVisibility(View.VISIBLE);
            addressTo4Text.setText(driver_order.getAddressTo4());
        }
        if (driver_order.getClientName().isEmpty())
            clientNameText.setVisibility(View.GONE);
        else {
            clientNameText.setVisibility(View.VISIBLE);
            clientNameText.setText(driver_order.getClientName());
        }
        if (driver_order.getClientPhone().isEmpty())
            clientPhoneText.setVisibility(View.GONE);
        else {
            clientPhoneText.setVisibility(View.VISIBLE);
            // The mask is applied only when it has exactly the phone's length; otherwise the raw
            // phone is shown. A non-X mask character replaces the phone character at its position
            // instead of being inserted. For example, mask "XXX-XX" with phone "123456" gives
            // "123-56", and the '4' is dropped.
            String phoneNumberMask=TordaTiaDriver.getRouteInfo().getPhonePattern();
            String phoneNumber=driver_order.getClientPhone();
            StringBuilder phoneNumberMasked=new StringBuilder();
            // 'X' in the mask shows the phone digit at that position, any other char is shown as is
            if (!phoneNumberMask.isEmpty()&&phoneNumberMask.length()==phoneNumber.length()) {
                for (int i = 0; i < phoneNumberMask.length(); i++) {
                    char c=phoneNumberMask.charAt(i);
                    if (c!='X') {
                        phoneNumberMasked.append(c);
                    }
                    else {
                        phoneNumberMasked.append(phoneNumber.charAt(i));
                    }
                }
            }
            else
                phoneNumberMasked=new StringBuilder(phoneNumber);
            clientPhoneText.setText(phoneNumberMasked.toString());
        }
        // A null or an empty photo string both hide the image. Otherwise the string is
        // Base64-decoded and passed to BitmapUtils.fromBytes. Malformed Base64 makes Base64.decode
        // throw IllegalArgumentException, and nothing in this method catches it.
        if (driver_order.getClientPhotoBase64() != null && !driver_order.getClientPhotoBase64().isEmpty()) {
            clientPhotoImage.setVisibility(View.VISIBLE);
            Bitmap bitmap=BitmapUtils.fromBytes(Base64.decode(driver_order.getClientPhotoBase64(),Base64.NO_CLOSE));
            clientPhotoImage.setImageBitmap(bitmap);
        }
        else
            clientPhotoImage.setVisibility(View.GONE);
    }

    /**
     * Opening a panel hides the other two, and closing one hides all three. The three flags are
     * separate. After opening the client panel and then this one, clientExpanded is still true
     * while its panel is hidden. The next client tap then flips it to false and hides every panel
     * instead of opening the client one.
     */
    private void toggleNavigation() {
        navigationExpanded = !navigationExpanded;
        if (navigationExpanded) {
            dispatcherButtonsLayout.setVisibility(View.GONE);
            clientButtonsLayout.setVisibility(View.GONE);
            navigationButtonsLayout.setVisibility(View.VISIBLE);
        }
        else {
            dispatcherButtonsLayout.setVisibility(View.GONE);
            clientButtonsLayout.setVisibility(View.GONE);
            navigationButtonsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Follows the same pattern as toggleNavigation, with the client panel as the one shown.
     */
    private void toggleClient() {
        clientExpanded = !clientExpanded;
        if (clientExpanded) {
            dispatcherButtonsLayout.setVisibility(View.GONE);
            navigationButtonsLayout.setVisibility(View.GONE);
            clientButtonsLayout.setVisibility(View.VISIBLE);
        }
        else {
            dispatcherButtonsLayout.setVisibility(View.GONE);
            navigationButtonsLayout.setVisibility(View.GONE);
            clientButtonsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Follows the same pattern as toggleNavigation, with the dispatcher panel as the one shown.
     */
    private void toggleDispatcher() {
        dispatcherExpanded = !dispatcherExpanded;
        if (dispatcherExpanded){
            navigationButtonsLayout.setVisibility(View.GONE);
            clientButtonsLayout.setVisibility(View.GONE);
            dispatcherButtonsLayout.setVisibility(View.VISIBLE);
        }
        else {
            navigationButtonsLayout.setVisibility(View.GONE);
            clientButtonsLayout.setVisibility(View.GONE);
            dispatcherButtonsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the driver to confirm arrival, and the positive button runs sendAtAddress. The neutral
     * button goes straight to the start-travel confirmation, so travel can be started from here
     * without sending the arrival request first.
     */
    private void showAtAddressDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        TextView title=new TextView(getContext());
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        // A custom title TextView carries a bold font, loaded from the app's assets, as a span
        // over the whole title. The span's end is the length of a second getString call, which
        // returns the same text as the first.
        SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder();
        CalligraphyTypefaceSpan typefaceSpan=new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(),"fonts/Roboto-Bold.ttf"));
        spannableStringBuilder.append(getString(R.string.atAddress));
        spannableStringBuilder.setSpan(typefaceSpan,0,getString(R.string.atAddress).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        title.setTextSize(22.0f);
        builder.setCustomTitle(title);
        builder.setMessage(getString(R.string.atAddressQ));
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.atAddress), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendAtAddress();
            }
        });
        builder.setNeutralButton(getString(R.string.start), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showStartTravelDialog();
            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
        // The message and button views exist only after show(), so all styling must come after
        // that call. android.R.id.button1, button2 and button3 are the positive, negative and
        // neutral buttons. setTransformationMethod(null) removes the default transformation, so
        // the labels keep their own letter case.
        TextView dialogTextView=(TextView) dialog.findViewById(android.R.id.message);
        dialogTextView.setTextSize(22.0f);
        Button posBtn= (Button) dialog.findViewById(android.R.id.button1);
        posBtn.setTextSize(18);
        posBtn.setTransformationMethod(null);
        posBtn.setTextColor(getResources().getColor(R.color.colorRed));
        Button negBtn= (Button) dialog.findViewById(android.R.id.button2);
        negBtn.setTextSize(18);
        negBtn.setTransformationMethod(null);
        negBtn.setTextColor(getResources().getColor(R.color.colorGreen));
        Button neutBtn= (Button) dialog.findViewById(android.R.id.button3);
        neutBtn.setTextSize(18);
        neutBtn.setTransformationMethod(null);
        neutBtn.setTextColor(getResources().getColor(R.color.colorOrange));
    }

    /**
     * Built like the arrival dialog, but with no neutral button. The positive button runs
     * sendStartTravel, which starts or stops the taximeter service depending on whether it is
     * already running.
     */
    private void showStartTravelDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        TextView title=new TextView(getContext());
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder();
        CalligraphyTypefaceSpan typefaceSpan=new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(),"fonts/Roboto-Bold.ttf"));
        spannableStringBuilder.append(getString(R.string.startTravel));
        spannableStringBuilder.setSpan(typefaceSpan,0,getString(R.string.startTravel).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        title.setTextSize(22.0f);
        builder.setCustomTitle(title);
        builder.setMessage(getString(R.string.startTravelQ));
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.startTravel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendStartTravel();
            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
        TextView dialogTextView=(TextView) dialog.findViewById(android.R.id.message);
        dialogTextView.setTextSize(22.0f);
        Button posBtn= (Button) dialog.findViewById(android.R.id.button1);
        posBtn.setTextSize(18);
        posBtn.setTransformationMethod(null);
        posBtn.setTextColor(getResources().getColor(R.color.colorRed));
        Button negBtn= (Button) dialog.findViewById(android.R.id.button2);
        negBtn.setTextSize(18);
        negBtn.setTransformationMethod(null);
        Button neutBtn= (Button) dialog.findViewById(android.R.id.button3);
        neutBtn.setTextSize(18);
    }

    /**
     * The positive button runs sendCloseOrder, which stops the taximeter service and then opens
     * the finishing screen.
     */
    private void showCloseOrderDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        TextView title=new TextView(getContext());
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder();
        CalligraphyTypefaceSpan typefaceSpan=new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(),"fonts/Roboto-Bold.ttf"));
        spannableStringBuilder.append(getString(R.string.closeOrder));
        spannableStringBuilder.setSpan(typefaceSpan,0,getString(R.string.closeOrder).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        title.setTextSize(22.0f);
        builder.setCustomTitle(title);
        builder.setMessage(getString(R.string.closeOrderQ));
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.closeOrder), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendCloseOrder();
            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
        TextView dialogTextView=(TextView) dialog.findViewById(android.R.id.message);
        dialogTextView.setTextSize(22.0f);
        Button posBtn= (Button) dialog.findViewById(android.R.id.button1);
        posBtn.setTextSize(18);
        posBtn.setTransformationMethod(null);
        posBtn.setTextColor(getResources().getColor(R.color.colorRed));
        Button negBtn= (Button) dialog.findViewById(android.R.id.button2);
        negBtn.setTextSize(18);
        negBtn.setTransformationMethod(null);
        Button neutBtn= (Button) dialog.findViewById(android.R.id.button3);
        neutBtn.setTextSize(18);
    }

    /**
     * Broadcasts the order's pickup point and up to four destinations as string extras under the
     * ROAD_DATA action. Each value goes through String.valueOf, so a destination stored as 0
     * arrives as "0.0". Nothing is sent when neither order slot is set.
     */
    private void sendRoadData(){
        boolean ordersLoaded= TordaTiaDriver.isOrdersLoaded();
        OrderInfo order=null;
        if (TordaTiaDriver.getCurrentFilter()!=null)
            order= TordaTiaDriver.getCurrentFilter();
        else
        if (TordaTiaDriver.getSavedFilter()!=null)
            order=TordaTiaDriver.getSavedFilter();
        if (order != null) {
            if (!ordersLoaded) {
                // send an empty request first, then the coordinates after a delay
                Intent intent = new Intent();
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in apps that
                // are in the stopped state. The flag exists only from HONEYCOMB_MR1 on, which is
                // why every broadcast in this class repeats the version check.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.setAction("ROAD_DATA");
                getActivity().sendBroadcast(intent);
                // order1 is a final copy so the delayed Runnable reads the order chosen now, even
                // if the global slots change during the 2000 ms wait. The Handler posts to the
                // looper of the thread that created it, which here is the thread running the click
                // handler.
                final OrderInfo order1=order;
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
                            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        intent.setAction("ROAD_DATA");
                        intent.putExtra("latFrom", String.valueOf(order1.getLatFrom()));
                        intent.putExtra("lonFrom", String.valueOf(order1.getLonFrom()));
                        intent.putExtra("latTo", String.valueOf(order1.getLatTo()));
                        intent.putExtra("lonTo", String.valueOf(order1.getLonTo()));
                        intent.putExtra("latTo2", String.valueOf(order1.getLatTo2()));
                        intent.putExtra("lonTo2", String.valueOf(order1.getLonTo2()));
                        intent.putExtra("latTo3", String.valueOf(order1.getLatTo3()));
                        intent.putExtra("lonTo3", String.valueOf(order1.getLonTo3()));
                        intent.putExtra("latTo4", String.valueOf(order1.getLatTo4()));
                        intent.putExtra("lonTo4", String.valueOf(order1.getLonTo4()));
                        CurrentOrderFragment.this.getActivity().sendBroadcast(intent);
                    }
                }, 2000);
            }
            else {
                Intent intent = new Intent();
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.setAction("ROAD_DATA");
                intent.putExtra("latFrom", String.valueOf(order.getLatFrom()));
                intent.putExtra("lonFrom", String.valueOf(order.getLonFrom()));
                intent.putExtra("latTo", String.valueOf(order.getLatTo()));
                intent.putExtra("lonTo", String.valueOf(order.getLonTo()));
                intent.putExtra("latTo2", String.valueOf(order.getLatTo2()));
                intent.putExtra("lonTo2", String.valueOf(order.getLonTo2()));
                intent.putExtra("latTo3", String.valueOf(order.getLatTo3()));
                intent.putExtra("lonTo3", String.valueOf(order.getLonTo3()));
                intent.putExtra("latTo4", String.valueOf(order.getLatTo4()));
                intent.putExtra("lonTo4", String.valueOf(order.getLonTo4()));
                getActivity().sendBroadcast(intent);
            }
        }
    }

    /**
     * Starts the view intent only when some activity can handle the URL. Otherwise nothing
     * happens, and the driver sees no message.
     */
    private void openUrl(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
        if (browserIntent.resolveActivity(getActivity().getPackageManager())!=null) {
            startActivity(browserIntent);
        }
    }

    /**
     * Only the current order slot is read, so once sendStartTravel has moved the order to the
     * saved slot this returns without doing anything. The pickup coordinates are formatted to four
     * decimals and any comma becomes a dot. For example, 50.45012 in a comma locale gives
     * "50,4501" and then "50.4501".
     */
    private void openCityGuide() {
        if (TordaTiaDriver.getCurrentFilter()==null) return;
        double latFrom = TordaTiaDriver.getCurrentFilter().getLatFrom();
        double lonFrom = TordaTiaDriver.getCurrentFilter().getLonFrom();
        Locale locale = getResources().getConfiguration().locale;
        String latStr = String.format(locale, "%.4f", latFrom).replace(',', '.');
        String lonStr = String.format(locale, "%.4f", lonFrom).replace(',', '.');
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
        intent.setPackage("cityguide.probki.net");
        // When no activity in the target package handles this send intent, the market: link is
        // tried. If nothing handles that either, the ActivityNotFoundException leads to the web
        // store page through openUrl.
        if (intent.resolveActivity(getActivity().getPackageManager())==null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "cityguide.probki.net")));
            } catch (android.content.ActivityNotFoundException anfe) {
                openUrl("https://play.google.com/store/apps/details?id=" + "cityguide.probki.net");
            }
        }
        else {
            // The command text carries the pickup point twice; the remaining tokens are passed
            // unchanged.
            intent.putExtra(Intent.EXTRA_TEXT, "cgcmd delroute setroute 1 " + latStr + " " + lonStr + " view " + latStr + " " + lonStr + " 361 -1 100000");
            startActivity(intent);
        }
    }

    /**
     * Builds a navigation URI for the pickup point and pins it to one package, with the same store
     * fallback as openCityGuide. Like the other launchers it needs the current order slot and
     * returns silently without it.
     */
    private void openNavitel() {
        if (TordaTiaDriver.getCurrentFilter() == null) return;
        double lat = TordaTiaDriver.getCurrentFilter().getLatFrom();
        double lon = TordaTiaDriver.getCurrentFilter().getLonFrom();
        Locale locale = getResources().getConfiguration().locale;
        String latStr = String.format(locale, "%.4f", lat).replace(',', '.');
        String lonStr = String.format(locale, "%.4f", lon).replace(',', '.');
        Uri locationUrl = Uri.parse("google.navigation:ll=" + latStr + "," + lonStr);
        Intent intent = new Intent(Intent.ACTION_VIEW, locationUrl);
        intent.setPackage("com.navitel");
        if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.navitel")));
            } catch (android.content.ActivityNotFoundException anfe) {
                openUrl("https://play.google.com/store/apps/details?id=" + "com.navitel");
            }
        } else
            startActivity(intent);
    }

    /**
     * Looks for a handler with queryIntentActivities instead of resolveActivity, and a null or
     * empty list leads to the store fallback. Despite their names, latTo and lonTo hold the pickup
     * coordinates. They are put as double extras, unlike the string extras in sendRoadData.
     */
    private void openYandexNavi(){
        if (TordaTiaDriver.getCurrentFilter()==null) return;
        double latTo = TordaTiaDriver.getCurrentFilter().getLatFrom();
        double lonTo = TordaTiaDriver.getCurrentFilter().getLonFrom();

        Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
        intent.setPackage("ru.yandex.yandexnavi");

        PackageManager manager = getActivity().getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        if (infos == null || infos.size() == 0) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "ru.yandex.yandexnavi")));
            }
            catch (android.content.ActivityNotFoundException anfe) {
                openUrl("https://play.google.com/store/apps/details?id="+"ru.yandex.yandexnavi");
            }
        }
        else {
            intent.putExtra("lat_to", latTo);
            intent.putExtra("lon_to", lonTo);
            startActivity(intent);
        }
    }

    /**
     * Returns at once when no phone is known. When the route info allows calls, the number is
     * shown in a dialog with a call button. Otherwise AskPhoneTask sends a request to the server,
     * and its outcome is shown in a dialog.
     */
    private void callClient() {
        if (clientPhone.isEmpty()) return;
        if (TordaTiaDriver.getRouteInfo().canCallPassenger()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            TextView title = new TextView(getContext());
            title.setPadding(10, 10, 10, 10);
            title.setGravity(Gravity.CENTER);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(), "fonts/Roboto-Bold.ttf"));
            spannableStringBuilder.append(getString(R.string.passengerPhone));
            spannableStringBuilder.setSpan(typefaceSpan, 0, getString(R.string.passengerPhone).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
            title.setTextSize(22.0f);
            builder.setCustomTitle(title);
            builder.setMessage(clientPhone);
            builder.setPositiveButton(getString(R.string.makeCall), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only a phone of exactly ten ASCII digits is dialed, for example
                    // "1234567890". A number with a plus sign, spaces or another length makes the
                    // button only close the dialog. ACTION_CALL dials directly and throws
                    // SecurityException without the call permission; the catch below prints that
                    // exception.
                    if (!clientPhone.matches("^[0-9]{10}$")) return;
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("tel:" + clientPhone));
                        CurrentOrderFragment.this.startActivity(intent);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            TextView dialogTextView = (TextView) dialog.findViewById(android.R.id.message);
            dialogTextView.setTextSize(22.0f);
            Button posBtn = (Button) dialog.findViewById(android.R.id.button1);
            posBtn.setTextSize(18);
            posBtn.setTransformationMethod(null);
            posBtn.setTextColor(getResources().getColor(R.color.colorRed));
            Button negBtn = (Button) dialog.findViewById(android.R.id.button2);
            negBtn.setTextSize(18);
            negBtn.setTransformationMethod(null);
            Button neutBtn = (Button) dialog.findViewById(android.R.id.button3);
            neutBtn.setTextSize(18);
        }
        else
            try {
                // Above HONEYCOMB the task is submitted to BackgroundTask.THREAD_POOL_EXECUTOR;
                // older versions use execute(). A RejectedExecutionException is only logged, so
                // the request is dropped without telling the driver. Every other action in this
                // class starts its task the same way.
                if (Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB)
                    new AskPhoneTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
                else
                    new AskPhoneTask().execute();
            } catch (RejectedExecutionException e) {
                Log.e("FragmentCurrentOrder", e.toString());
            }
    }

    private void requestConference() {
        // When the route info disallows conferences, an error dialog is shown and no request is
        // made. Otherwise the positive button starts ConferenceTask and then dismisses the dialog.
        if (!TordaTiaDriver.getRouteInfo().canConference()) {
            new DialogHelper().showCustomDialog(getContext(), getString(R.string.error), getString(R.string.functionLockedByAdministrator));
            return;
        }
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        TextView title=new TextView(getContext());
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder();
        CalligraphyTypefaceSpan typefaceSpan=new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(),"fonts/Roboto-Bold.ttf"));
        spannableStringBuilder.append(getString(R.string.conference));
        spannableStringBuilder.setSpan(typefaceSpan,0,getString(R.string.conference).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        title.setTextSize(22.0f);
        builder.setCustomTitle(title);
        builder.setMessage(getString(R.string.conferenceCallQ));
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.conference), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB)
                        new ConferenceTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
                    else
                        new ConferenceTask().execute();
                }
                catch (RejectedExecutionException e) {
                    Log.e("FragmentCurrentOrder", e.toString());
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
        TextView dialogTextView=(TextView) dialog.findViewById(android.R.id.message);
        dialogTextView.setTextSize(22.0f);
        Button posBtn= (Button) dialog.findViewById(android.R.id.button1);
        posBtn.setTextSize(18);
        posBtn.setTransformationMethod(null);
        posBtn.setTextColor(getResources().getColor(R.color.colorRed));
        Button negBtn= (Button) dialog.findViewById(android.R.id.button2);
        negBtn.setTextSize(18);
        negBtn.setTransformationMethod(null);
        Button neutBtn= (Button) dialog.findViewById(android.R.id.button3);
        neutBtn.setTextSize(18);
    }

    private void sendMessage() {
        // Gated by the same canCallPassenger flag as callClient, but with no fallback: a locked
        // function only shows the error dialog. Otherwise the message screen opens as its own
        // activity.
        if (!TordaTiaDriver.getRouteInfo().canCallPassenger()) {
            new DialogHelper().showCustomDialog(getContext(), getString(R.string.error), getString(R.string.functionLockedByAdministrator));
        }
        else startActivity(new Intent(getActivity(), DialogMessageOrder.class));
    }

    @SuppressLint("InflateParams")
    private void showLateDialog (){
        if (!TordaTiaDriver.getRouteInfo().canLate()) {
            new DialogHelper().showCustomDialog(getContext(), getString(R.string.error), getString(R.string.functionLockedByAdministrator));
            return;
        }
        // The late minutes live in a one-element array so that the text watcher and the two
        // buttons, all anonymous classes, can change the value the positive button later sends.
        // The value starts at 2.
        final int[] lateMinutes = {2};
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView=null;
        // Inflating with a null parent is why the InflateParams lint warning is suppressed. If no
        // inflater service is returned, the dialog is built without the custom view.
        if (inflater!=null) dialogView=inflater.inflate(R.layout.dialog_increment_decrement, null);
        TextView title=new TextView(getContext());
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder();
        CalligraphyTypefaceSpan typefaceSpan=new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(), "fonts/Roboto-Bold.ttf"));
        spannableStringBuilder.append(getString(R.string.imLate));
        spannableStringBuilder.setSpan(typefaceSpan, 0, getString(R.string.imLate).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        title.setTextSize(22.0f);
        builder.setCustomTitle(title);
        builder.setView(dialogView);
        builder.setCancelable(true);
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.imLate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The minutes are sent as a string, and LateOrderTask parses them back with
                    // Integer.parseInt.
                    if (Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB)
                        new LateOrderTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, String.valueOf(lateMinutes[0]));
                    else
                        new LateOrderTask().execute(String.valueOf(lateMinutes[0]));
                }
                catch (RejectedExecutionException e) {
                    Log.e("FragmentCurrentOrder", e.toString());
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
        Button posBtn=(Button)dialog.findViewById(android.R.id.button1);
        posBtn.setTextSize(18);
        posBtn.setTransformationMethod(null);
        posBtn.setTextColor(getResources().getColor(R.color.colorRed));
        Button negBtn=(Button)dialog.findViewById(android.R.id.button2);
        negBtn.setTextSize(18);
        negBtn.setTransformationMethod(null);
        Button neutBtn=(Button)dialog.findViewById(android.R.id.button3);
        neutBtn.setTextSize(18);
        // These views belong to the custom layout and, like the buttons, can only be found after
        // show() has built the dialog. The field starts out showing the initial 2.
        TextView textIntervalValue=(TextView)dialog.findViewById(R.id.lateOrderTextTv);
        final EditText editIntervalValue=(EditText)dialog.findViewById(R.id.lateOrderTimeEt);
        textIntervalValue.setText(getString(R.string.imLateQ));
        editIntervalValue.setText(String.valueOf(lateMinutes[0]));
        editIntervalValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    lateMinutes[0]=Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    // keep the last valid value while the field is empty or not a number
                }
            }
        });
        // Decrement stops at 2, so 3 becomes 2 and 2 stays 2. Increment has no upper limit. Typed
        // text bypasses the floor of 2, because only this button checks it. Setting the text fires
        // afterTextChanged, which parses the same number back into lateMinutes[0].
        Button decrementButton= (Button)dialog.findViewById(R.id.decrementButton);
        decrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lateMinutes[0]>2) lateMinutes[0]--;
                editIntervalValue.setText(String.valueOf(lateMinutes[0]));
            }
        });
        Button incrementButton= (Button)dialog.findViewById(R.id.incrementButton);
        incrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lateMinutes[0]++;
                editIntervalValue.setText(String.valueOf(lateMinutes[0]));
            }
        });
    }

    /**
     * Sends the request without any confirmation dialog, unlike most actions here. The outcome is
     * reported by NotComeOutTask.
     */
    private void notComeOut() {
        try {
            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB)
                new NotComeOutTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            else
                new NotComeOutTask().execute();
        }
        catch (RejectedExecutionException e) {
            Log.e("FragmentCurrentOrder", e.toString());
        }
    }

    @SuppressLint("InflateParams")
    private void showTransferDialog (){
        // reason[0] follows the EditText through the watcher and starts empty, so confirming
        // without typing sends an empty string to transferOrder.
        final String[] reason={""};
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView=null;
        if (inflater!=null) dialogView=inflater.inflate(R.layout.dialog_reason, null);
        TextView title=new TextView(getContext());
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder();
        CalligraphyTypefaceSpan typefaceSpan=new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(), "fonts/Roboto-Bold.ttf"));
        spannableStringBuilder.append(getString(R.string.transferOrder));
        spannableStringBuilder.setSpan(typefaceSpan, 0, getString(R.string.transferOrder).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        title.setTextSize(22.0f);
        builder.setCustomTitle(title);
        builder.setView(dialogView);
        builder.setCancelable(true);
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.transferOrder), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB)
                        new TransferOrderTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, reason[0]);
                    else
                        new TransferOrderTask().execute(reason[0]);
                }
                catch (RejectedExecutionException e) {
                    Log.e("FragmentCurrentOrder", e.toString());
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
        Button posBtn=(Button)dialog.findViewById(android.R.id.button1);
        posBtn.setTextSize(18);
        posBtn.setTransformationMethod(null);
        posBtn.setTextColor(getResources().getColor(R.color.colorRed));
        Button negBtn=(Button)dialog.findViewById(android.R.id.button2);
        negBtn.setTextSize(18);
        negBtn.setTransformationMethod(null);
        Button neutBtn=(Button)dialog.findViewById(android.R.id.button3);
        neutBtn.setTextSize(18);
        // The shared dialog_reason layout gets its prompt text here. showCancelDialog reuses the
        // same layout with a different prompt.
        TextView dialogTextView=(TextView)dialog.findViewById(R.id.dialogTextTv);
        EditText editReason=(EditText)dialog.findViewById(R.id.dialogReasonEt);
        dialogTextView.setText(getString(R.string.transferOrderQ));
        editReason.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                reason[0]=s.toString();
            }
        });
    }

    @SuppressLint("InflateParams")
    private void showCancelDialog (){
        // Follows the same structure as showTransferDialog: the latest typed reason, possibly
        // empty, goes to CancelOrderTask.
        final String[] reason={""};
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView=null;
        if (inflater!=null) dialogView=inflater.inflate(R.layout.dialog_reason, null);
        TextView title=new TextView(getContext());
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder();
        CalligraphyTypefaceSpan typefaceSpan=new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(), "fonts/Roboto-Bold.ttf"));
        spannableStringBuilder.append(getString(R.string.cancelOrder));
        spannableStringBuilder.setSpan(typefaceSpan, 0, getString(R.string.cancelOrder).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        title.setTextSize(22.0f);
        builder.setCustomTitle(title);
        builder.setView(dialogView);
        builder.setCancelable(true);
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.cancelOrder), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB)
                        new CancelOrderTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, reason[0]);
                    else
                        new CancelOrderTask().execute(reason[0]);
                }
                catch (RejectedExecutionException e) {
                    Log.e("FragmentCurrentOrder", e.toString());
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
        Button posBtn=(Button)dialog.findViewById(android.R.id.button1);
        posBtn.setTextSize(18);
        posBtn.setTransformationMethod(null);
        posBtn.setTextColor(getResources().getColor(R.color.colorRed));
        Button negBtn=(Button)dialog.findViewById(android.R.id.button2);
        negBtn.setTextSize(18);
        negBtn.setTransformationMethod(null);
        Button neutBtn=(Button)dialog.findViewById(android.R.id.button3);
        neutBtn.setTextSize(18);
        TextView textView=(TextView)dialog.findViewById(R.id.dialogTextTv);
        EditText editReason=(EditText)dialog.findViewById(R.id.dialogReasonEt);
        textView.setText(getString(R.string.cancelOrderQ));
        editReason.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                reason[0]=s.toString();
            }
        });
    }

    private void sendAtAddress() {
        // A current order whose first destination is exactly 0,0 counts as having no destination,
        // and a CLEAR_ROUTE broadcast is sent. A running taximeter service is stopped before the
        // request goes out. These local steps run whatever the server later answers in
        // AtAddressTask.
        if (TordaTiaDriver.getCurrentFilter()!=null&&TordaTiaDriver.getCurrentFilter().getLatTo()==0&&TordaTiaDriver.getCurrentFilter().getLonTo()==0) {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setAction("CLEAR_ROUTE");
            getActivity().sendBroadcast(intent);
        }
        if(TordaTiaDriver.isTaximeterStarted())
            getActivity().stopService(new Intent(getContext(), ServiceTaximeter.class));
        try {
            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB)
                new AtAddressTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            else
                new AtAddressTask().execute();
        }
        catch (RejectedExecutionException e) {
            Log.e("FragmentCurrentOrder", e.toString());
        }
    }

    private void sendStartTravel() {
        // Works as a toggle on the taximeter service. If the service is stopped, the current order
        // moves into the saved slot, copyOrder builds the global tariff from it, and the service
        // starts. If the service is already running, it is stopped.
        if (!TordaTiaDriver.isTaximeterStarted()) {
            if (TordaTiaDriver.getCurrentFilter()!=null) {
                // setSavedFilter must run before copyOrder, which reads the saved slot. If the
                // current slot was already empty, no tariff is built here, and the service starts
                // with whatever tariff was set before.
                TordaTiaDriver.setSavedFilter(TordaTiaDriver.getCurrentFilter());
                TordaTiaDriver.setCurrentFilter(null);
                copyOrder();
            }
            Intent serviceIntent= new Intent(getContext(), ServiceTaximeter.class);
            // isResume is put as the String "false", not as a boolean extra.
            serviceIntent.putExtra("isResume","false");
            getActivity().startService(serviceIntent);
        }
        else
            getActivity().stopService(new Intent(getContext(), ServiceTaximeter.class));
        // The saved slot is checked here because the start branch above has just cleared the
        // current one.
        if (TordaTiaDriver.getSavedFilter()!=null&&TordaTiaDriver.getSavedFilter().getLatTo()==0&&TordaTiaDriver.getSavedFilter().getLonTo()==0) {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setAction("CLEAR_ROUTE");
            getActivity().sendBroadcast(intent);
        }
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("CLEAR_ROUTE");
        getActivity().sendBroadcast(intent);
    }

    private void sendCloseOrder() {
        // The order id comes from the saved slot, or 0 when nothing is saved. The taximeter
        // service is stopped before the finishing screen opens. That screen receives the id as the
        // orderId extra. Because NEW_TASK is combined with MULTIPLE_TASK, it starts in a new task
        // even when one already exists for it.
        int orderId=0;
        if (TordaTiaDriver.getSavedFilter()!=null)
            orderId= TordaTiaDriver.getSavedFilter().getOrderId();
        getActivity().stopService(new Intent(getContext(), ServiceTaximeter.class));
        Intent taximeterIntent = new Intent(Intent.ACTION_MAIN);
        taximeterIntent.setClass(getActivity(), DialogFinishTaximeter.class);
        taximeterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        taximeterIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        taximeterIntent.putExtra("orderId",orderId);
        startActivity(taximeterIntent);
    }

    private void copyOrder (){
        // Copies the saved order's fare settings, option flags and running totals into a new
        // OrderDetails and sets it as the global tariff. Callers must have set the saved slot
        // first. If it is null, the first getter throws.
        OrderInfo order=TordaTiaDriver.getSavedFilter();
        int idOrder=order.getId();
        double idStart=order.getStartPrice();
        double id1Km=order.getPricePerKm();
        double id1Min=order.getPricePerMinute();
        double idMin=order.getPrice();
        double idWait=order.getWaitPrice();
        double idStartKm=order.getFreeDistance();
        double idCityKm=order.getCityRate();
        double idOutKm=order.getOutCityRate();
        double idOutKm2=order.getExtraRate();
        double idOutKm1=order.getExtraDistance();
        int carCount=order.getCarCount();
        double percentDiscount=order.getDiscountRate();
        double moneyRounding=order.getRoundStep();
        double vipFee=order.getFixedFee();
        double ownerFee=order.getFixedFee2();
        double nightRate=order.getNightRate();
        double weekendRate=order.getNightRate2();
        boolean applyNight=order.isNightTariff();
        boolean applyWeekend=order.isDayTariff();
        double halfWait=order.getWaitMinutes();
        double halfWaitStep=order.getWaitRate();
        boolean emptyTrunk=order.isEmptyTrunk();
        boolean lowLanding=order.isLowLanding();
        boolean tinted=order.isTinted();
        boolean receipt=order.isReceipt();
        boolean terminal=order.isTerminal();
        boolean conditioner=order.isConditioner();
        boolean animals=order.isAnimals();
        boolean childSeat=order.isChildSeat();
        double rtVipFee=order.getStartFee();
        double rtOwnerFee=order.getTravelFee();
        double rt1KmSum=order.getKmFee();
        double rt1MinSum=order.getMinuteFee();
        double rt1HalfMinSum=order.getWaitFee();
        double rtSubTotal1=order.getBaseFee();
        double rtCityKmSum=order.getCityFee();
        double rtOutKmSum=order.getExtraFee();
        double rtSubTotal2=order.getTotalBase();
        double rtSubTotal3=order.getTotalExtra();
        double rtDiscount=order.getTotalDiscount();
        double rtVATAmount=order.getTotalTax();
        double rtTotalAmount=order.getTotalCity();
        double rtKmSum=order.getTotalKm();
        double rtMinSum=order.getTotalWait();
        double rtHalfMinSum=order.getTotalFinal();
        double sumForZone=order.getPriceAdd();
        boolean alreadyCounted=order.isRoundTrip();
        boolean orderPaid=order.isPrepaid();
        boolean sendToCorporate=order.isCorporate();
        double discountMoney=order.getBonusAmount();
        double discountPercent=order.getBonusPercent();
        String currency=order.getCurrencyCode();
        boolean preOrders=order.isAdvanceOrder();
        double clientPaid=order.getPaidAmount();
        double gainMoney=order.getDiscountAmount();
        double gainPercent=order.getDiscountPercent();
        double otherDiscounts=order.getOtherDiscounts();
        double clientPrepaid=order.getClientPrepaid();
        String phone=order.getClientPhone();
        // An empty client number becomes 0 and "42" becomes 42. Any non-numeric text makes
        // Integer.parseInt throw NumberFormatException, which is not caught here.
        int clientNumber=order.getClientNumber().isEmpty()?0:Integer.parseInt(order.getClientNumber());
        // The constructor is positional, with long runs of doubles, so the argument order must
        // match OrderDetails exactly; swapping two doubles still compiles. Positions with no
        // matching getter receive literal false, "", 0, 0.0 or 0L values.
        OrderDetails savedTariff=new OrderDetails(idOrder, idStart, id1Km, id1Min, idMin, idWait, idStartKm,
                idCityKm, idOutKm, idOutKm2, idOutKm1, carCount,
                percentDiscount, moneyRounding, false, vipFee, ownerFee,
                "", "", false, nightRate, weekendRate,
                "", "", applyNight, applyWeekend, halfWait, halfWaitStep, emptyTrunk,
                lowLanding, tinted, receipt, conditioner, terminal, animals, childSeat,
                rtVipFee, rtOwnerFee, rt1KmSum, rt1MinSum, rt1HalfMinSum, rtSubTotal1,
                rtCityKmSum, rtOutKmSum, rtSubTotal2, rtSubTotal3, rtDiscount, rtVATAmount,
                rtTotalAmount, rtKmSum, rtMinSum, rtHalfMinSum, 0, 0, sumForZone, alreadyCounted,
                orderPaid, sendToCorporate, false, false, discountMoney, discountPercent,
                currency, preOrders, clientPaid, gainMoney, gainPercent, 0.0, 0.0, 0.0, 0.0, 0L,
                0L, 0, 0.0, otherDiscounts, clientPrepaid, phone, clientNumber);
        TordaTiaDriver.setTariff(savedTariff);
    }

    /* States visibility */
    private void showAssignedLayout(){
        // Each state method sets every panel and action button explicitly, so switching states
        // never leaves a button from the previous state visible. Status id 4 uses this method:
        // arrival, late and transfer are shown, and all panels start closed.
        mainButtonsLayout.setVisibility(View.VISIBLE);
        navigationButtonsLayout.setVisibility(View.GONE);
        clientButtonsLayout.setVisibility(View.GONE);
        dispatcherButtonsLayout.setVisibility(View.GONE);
        atAddressButton.setVisibility(View.VISIBLE);
        startTravelButton.setVisibility(View.GONE);
        finishTravelButton.setVisibility(View.GONE);
        lateButton.setVisibility(View.VISIBLE);
        notComeOutButton.setVisibility(View.GONE);
        transferButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
    }

    private void showTravelLayout(){
        // Used for status id 5: start travel, not come out and cancel are shown, while arrival,
        // late and transfer are hidden.
        mainButtonsLayout.setVisibility(View.VISIBLE);
        navigationButtonsLayout.setVisibility(View.GONE);
        clientButtonsLayout.setVisibility(View.GONE);
        dispatcherButtonsLayout.setVisibility(View.GONE);
        atAddressButton.setVisibility(View.GONE);
        startTravelButton.setVisibility(View.VISIBLE);
        finishTravelButton.setVisibility(View.GONE);
        lateButton.setVisibility(View.GONE);
        notComeOutButton.setVisibility(View.VISIBLE);
        transferButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    private void showFinishLayout(){
        // Used for status id 6: of the action buttons, only the finish button remains visible.
        mainButtonsLayout.setVisibility(View.VISIBLE);
        navigationButtonsLayout.setVisibility(View.GONE);
        clientButtonsLayout.setVisibility(View.GONE);
        dispatcherButtonsLayout.setVisibility(View.GONE);
        atAddressButton.setVisibility(View.GONE);
        startTravelButton.setVisibility(View.GONE);
        finishTravelButton.setVisibility(View.VISIBLE);
        lateButton.setVisibility(View.GONE);
        notComeOutButton.setVisibility(View.GONE);
        transferButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    private void hideAllLayouts(){
        // Used for any other status. The main button bar itself is hidden along with every panel,
        // so no action can be started.
        mainButtonsLayout.setVisibility(View.GONE);
        navigationButtonsLayout.setVisibility(View.GONE);
        clientButtonsLayout.setVisibility(View.GONE);
        dispatcherButtonsLayout.setVisibility(View.GONE);
        atAddressButton.setVisibility(View.GONE);
        startTravelButton.setVisibility(View.GONE);
        finishTravelButton.setVisibility(View.GONE);
        lateButton.setVisibility(View.GONE);
        notComeOutButton.setVisibility(View.GONE);
        transferButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    /* Tasks */
    private class CancelOrderTask extends BackgroundTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // Returns null without contacting the server when no network is available.
            // onPostExecute ignores null and empty answers, so in that case the driver sees
            // nothing. strings[0] is the typed reason, which may be empty.
            if (!TordaTiaDriver.isNetworkAvailable()) return null;
            String answer;
            answer=TordaTiaDriver.getProfile().cancelOrder(strings[0]);
            return answer;
        }

        @Override
        protected void onPostExecute(String s) {
            // The isAdded check avoids building dialogs for a fragment that was detached while the
            // request ran, since getContext and getString need an attached fragment. The packet
            // field is read as a string and parsed. A non-numeric value throws
            // NumberFormatException, which the JSONException catch does not cover. Packets 0, -1
            // and -2 each have a message; any other value shows nothing.
            if (s!=null&&!s.isEmpty())
                if (CurrentOrderFragment.this.isAdded()) {
                    try {
                        JSONObject json=new JSONObject(s);
                        int result=Integer.parseInt(json.getString("packet"));
                        if (result==0) {
                            new DialogHelper().showCustomDialog(CurrentOrderFragment.this.getContext(), CurrentOrderFragment.this.getString(R.string.cancelOrder), CurrentOrderFragment.this.getString(R.string.cancelOrderSuccessfully));
                        }
                        else
                        if (result==-1) {
                            new DialogHelper().showCustomDialog(CurrentOrderFragment.this.getContext(), CurrentOrderFragment.this.getString(R.string.cancelOrder), CurrentOrderFragment.this.getString(R.string.cancelOrderFailed));
                        }
                        else
                        if (result==-2) {
                            new DialogHelper().showCustomDialog(CurrentOrderFragment.this.getContext(), CurrentOrderFragment.this.getString(R.string.cancelOrder), CurrentOrderFragment.this.getString(R.string.notPressedAtAddress));
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    private class TransferOrderTask extends BackgroundTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // Sends the typed reason, possibly empty, and returns null when offline, the same as
            // CancelOrderTask.
            if (!TordaTiaDriver.isNetworkAvailable()) return null;
            String answer;
            answer=TordaTiaDriver.getProfile().transferOrder(strings[0]);
            return answer;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s!=null && !s.isEmpty())
                if (CurrentOrderFragment.this.isAdded()) {
                    try {
                        JSONObject json=new JSONObject(s);
                        int result=Integer.parseInt(json.getString("packet"));
                        // Any non-zero packet counts as failure here, unlike CancelOrderTask,
                        // which shows nothing for unknown values.
                        if (result==0) {
                            new DialogHelper().showCustomDialog(CurrentOrderFragment.this.getContext(), CurrentOrderFragment.this.getString(R.string.transferOrder), CurrentOrderFragment.this.getString(R.string.transferOrderSuccessfully));
                        }
                        else {
                            new DialogHelper().showCustomDialog(CurrentOrderFragment.this.getContext(), CurrentOrderFragment.this.getString(R.string.transferOrder), CurrentOrderFragment.this.getString(R.string.transferOrderFailed));
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    private class NotComeOutTask extends BackgroundTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // The task is started with no arguments, so strings is empty and is not read.
            if (!TordaTiaDriver.isNetworkAvailable()) return null;
            String answer;
            answer=TordaTiaDriver.getProfile().notComeOut();
            return answer;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s!=null&&!s.isEmpty())
                if (CurrentOrderFragment.this.isAdded()) {
                    try {
                        JSONObject json=new JSONObject(s);
                        String packet=json.getString("packet");
                        int result=Integer.parseInt(packet);
                        if(result==0) {
                            new DialogHelper().showCustomDialog(CurrentOrderFragment.this.getContext(), CurrentOrderFragment.this.getString(R.string.notComeOut), CurrentOrderFragment.this.getString(R.string.notComeOutSuccessfully));
                        } else
                        if(result==-1) {
                            new DialogHelper().showCustomDialog(CurrentOrderFragment.this.getContext(), CurrentOrderFragment.this.getString(R.string.notComeOut), CurrentOrderFragment.this.getString(R.string.notComeOutFailed));
                        } else
                        if(result==-2) {
                            new DialogHelper().showCustomDialog(CurrentOrderFragment.this.getContext(), CurrentOrderFragment.this.getString(R.string.notComeOut), CurrentOrderFragment.this.getString(R.string.notPressedAtAddress));
                        } else
                        if (result>0) {
                            new DialogHelper().showCustomDialog(CurrentOrderFragment.this.getContext(), CurrentOrderFragment.this.getString(R.string.notComeOut), CurrentOrderFragment.this.getString(R.string.notComeOutWait, String.valueOf(result)));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    private class LateOrderTask extends BackgroundTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            if (!TordaTiaDriver.isNetworkAvailable()) return null;
            String answer;
            // The string always comes from String.valueOf(lateMinutes[0]), and that value is only
            // ever set from a parsed int or by the buttons, so the parse here gets a valid
            // integer.
            answer=TordaTiaDriver.getProfile().lateForOrder(Integer.parseInt(strings[0]));
            return answer;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s!=null&&!s.isEmpty())
                if (CurrentOrderFragment.this.isAdded()) {
                    try {
                        JSONObject jObj=new JSONObject(s);
                        String packet=jObj.getString("packet");
                        int result=Integer.parseInt(packet);
                        // Packets 0, -1 and 1 each map to a message; any other value shows
                        // nothing.
                        if (result == 0) {
                            new DialogHelper().showCustomDialog(CurrentOrderFragment.this.getContext(), CurrentOrderFragment.this.getString(R.string.imLate), CurrentOrderFragment.this.getString(R.string.lateForOrderSuccessfully));
                        } else
                        if (result == -1) {
                            new DialogHelper().showCustomDialog(CurrentOrderFragment.this.getContext(), CurrentOrderFragment.this.getString(R.string.imLate), CurrentOrderFragment.this.getString(R.string.lateForOrderFailed));
                        } else
                        if (result == 1) {
                            new DialogHelper().showCustomDialog(CurrentOrderFragment.this.getContext(), CurrentOrderFragment.this.getString(R.string.imLate), CurrentOrderFragment.this.getString(R.string.lateForOrderInTime));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    private class ConferenceTask extends BackgroundTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            if (!TordaTiaDriver.isNetworkAvailable()) return null;
            String answer;
            // Sends the conference request with no arguments from the dialog.
            answer=TordaTiaDriver.getProfile().conference();
            return answer;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s!=null&&!s.isEmpty())
                if (CurrentOrderFragment.this.isAdded()) {
                    try {
                        JSONObject json=new JSONObject(s);
                        int packet = Integer.parseInt(json.getString("packet"));
                        // Only a packet of 0 counts as success; every other value shows the
                        // failure text.
                        if (packet == 0)
                            new DialogHelper().showCustomDialog(CurrentOrderFragment.this.getContext(), CurrentOrderFragment.this.getString(R.string.conference), CurrentOrderFragment.this.getString(R.string.conferenceSuccessfully));
                        else
                            new DialogHelper().showCustomDialog(CurrentOrderFragment.this.getContext(), CurrentOrderFragment.this.getString(R.string.conference), CurrentOrderFragment.this.getString(R.string.conferenceFailed));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    private class AskPhoneTask extends BackgroundTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            if (!TordaTiaDriver.isNetworkAvailable()) return null;
            String answer;
            // Used by callClient when the route info does not allow a direct call, so the phone
            // number itself never reaches this side. A packet of 0 shows the success text, and any
            // other value shows the failure text.
            answer = TordaTiaDriver.getProfile().askPhone();
            return answer;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s!=null&&!s.isEmpty())
                if (CurrentOrderFragment.this.isAdded()) {
                    try {
                        JSONObject json=new JSONObject(s);
                        int packet=Integer.parseInt(json.getString("packet"));
                        if (packet == 0)
                            new DialogHelper().showCustomDialog(CurrentOrderFragment.this.getContext(), CurrentOrderFragment.this.getString(R.string.passengerPhone), CurrentOrderFragment.this.getString(R.string.askPhoneSuccessfully));
                        else
                            new DialogHelper().showCustomDialog(CurrentOrderFragment.this.getContext(), CurrentOrderFragment.this.getString(R.string.passengerPhone), CurrentOrderFragment.this.getString(R.string.askPhoneFailed));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    private class AtAddressTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            if (!TordaTiaDriver.isNetworkAvailable()) return null;
            String answer;
            answer=TordaTiaDriver.getProfile().atAddress();
            return answer;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s!=null&&!s.isEmpty())
                if (CurrentOrderFragment.this.isAdded()) {
                    try {
                        JSONObject json=new JSONObject(s);
                        String packet=json.getString("packet");
                        int result=Integer.parseInt(packet);
                        // Success is shown as a long toast instead of a dialog. Packets -1 and -2
                        // open dialogs, and other values show nothing.
                        if(result==0) {
                            Toast toast=Toast.makeText(CurrentOrderFragment.this.getContext(), CurrentOrderFragment.this.getString(R.string.atAddressSuccessfully), Toast.LENGTH_LONG);
                            // The message is enlarged by treating the default toast view as a
                            // LinearLayout whose first child is the message TextView.
                            LinearLayout linearLayout = (LinearLayout)toast.getView();
                            TextView messageTextView = (TextView)linearLayout.getChildAt(0);
                            messageTextView.setTextSize(22);
                            toast.show();
                        }
                        else
                        if(result==-1) {
                            new DialogHelper().showCustomDialog(CurrentOrderFragment.this.getContext(), CurrentOrderFragment.this.getString(R.string.atAddress), CurrentOrderFragment.this.getString(R.string.atAddressFailed));
                        }
                        else
                        if(result==-2) {
                            new DialogHelper().showCustomDialog(CurrentOrderFragment.this.getContext(), CurrentOrderFragment.this.getString(R.string.atAddress), CurrentOrderFragment.this.getString(R.string.atAddressTooFar));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    /* Receivers */
    private class OrderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the order details, then picks the button set from the global status id. The
            // intent's extras are not read.
            updateOrder();
            switch (TordaTiaDriver.getStatusId()){
                case 4:
                    showAssignedLayout();
                    break;
                case 5:
                    showTravelLayout();
                    break;
                case 6:
                    showFinishLayout();
                    break;
                default:
                    hideAllLayouts();
                    break;
            }
        }
    }

    private class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                // A missing statusId extra reads as 0 and is ignored. Status ids 4, 5 and 6 only
                // swap the button set and leave the order details as they are. Any other id also
                // reloads the order before hiding all buttons.
                int statusId=intent.getIntExtra("statusId",0);
                if (statusId==0) return;
                switch (statusId){
                    case 4:
                        showAssignedLayout();
                        break;
                    case 5:
                        showTravelLayout();
                        break;
                    case 6:
                        showFinishLayout();
                        break;
                    default:
                        updateOrder();
                        hideAllLayouts();
                        break;
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    private class TimerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The label is hidden when there is no time string or GPS is off. For the order timer,
            // a non-negative time is drawn in colorOrange and a negative one in colorRed, except
            // at status id 5, where the timer service is replaced. Any other timer type is drawn
            // in colorAccent below zero and colorBlue otherwise.
            int time=intent.getIntExtra("time",0);
            String timeString=intent.getStringExtra("timeString");
            String timerType=intent.getStringExtra("type");
            try {
                if (timeString == null || timeString.isEmpty() || !TordaTiaDriver.isGpsEnabled())
                    timerText.setVisibility(View.GONE);
                else {
                    timerText.setVisibility(View.VISIBLE);
                    timerText.setText(timeString);
                    if (timerType.equals("orderTimer")) {
                        if (time < 0) {
                            if (TordaTiaDriver.getStatusId() != 5)
                                timerText.setTextColor(CurrentOrderFragment.this.getResources().getColor(R.color.colorRed));
                            else {
                                // order time is over while waiting: switch to the wait timer
                                CurrentOrderFragment.this.getActivity().stopService(new Intent(CurrentOrderFragment.this.getActivity(), ServiceTimer.class));
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    Log.e("FragmentCurrentOrder", e.toString());
                                }
                                Intent intent2 = new Intent(CurrentOrderFragment.this.getActivity(), ServiceTimer.class);
                                intent2.putExtra("type", "waitTimer");
                                intent2.putExtra("init_time", String.valueOf(TordaTiaDriver.getCurrentFilter().getWaitInit()));
                                CurrentOrderFragment.this.getActivity().startService(intent2);
                            }
                        }
                        else
                            timerText.setTextColor(CurrentOrderFragment.this.getResources().getColor(R.color.colorOrange));
                    }
                    else
                    if (time < 0)
                        timerText.setTextColor(CurrentOrderFragment.this.getResources().getColor(R.color.colorAccent));
                    else
                    timerText.setTextColor(CurrentOrderFragment.this.getResources().getColor(R.color.colorBlue));
                }
            }
            catch (Exception e){
                Log.e("FragmentCurrentOrder", e.toString());
            }
        }
    }

    private class ThemeReceiver extends BroadcastReceiver {

        /**
         * commit() schedules the detach and attach rather than running them at once. The view is
         * rebuilt on a later main-thread pass, and onCreateView then reads the day-theme flag
         * again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // detach and re-attach the fragment so the new theme is applied
            CurrentOrderFragment.this.getFragmentManager().beginTransaction().detach(CurrentOrderFragment.this).attach(CurrentOrderFragment.this).commit();
        }
    }
}
