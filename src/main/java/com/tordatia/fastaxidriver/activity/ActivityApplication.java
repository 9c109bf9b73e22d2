/*
 * Runs the app's main screen: it picks a day or night theme, builds a toolbar with status, network
 * and GPS indicators, fills a five-page tab pager, posts an ongoing notification, starts the
 * background services and registers one broadcast receiver per service event. Each receiver turns
 * a broadcast into a UI change, a timer start or a tab switch. At start a status fetch runs first
 * and then chains into a current-order fetch; their parsed results go through statusCallback and
 * orderListener into the shared static state on TordaTiaDriver. An EXIT broadcast stops every
 * service and finishes the activity after a short delay, and the static busy flag is read through
 * isBusy().
 */
package com.tordatia.fastaxidriver.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.adapter.TabPagerAdapter;
import com.tordatia.fastaxidriver.callbacks.OrderUpdateListener;
import com.tordatia.fastaxidriver.callbacks.DriverStatusListener;
import com.tordatia.fastaxidriver.dialogs.DialogGpsTest;
import com.tordatia.fastaxidriver.dialogs.DialogMessage;
import com.tordatia.fastaxidriver.dialogs.DialogMessageReply;
import com.tordatia.fastaxidriver.dialogs.DialogNetTest;
import com.tordatia.fastaxidriver.dialogs.DialogOrder;
import com.tordatia.fastaxidriver.fragments.CurrentOrderFragment;
import com.tordatia.fastaxidriver.fragments.FragmentOrders;
import com.tordatia.fastaxidriver.fragments.MapFragment;
import com.tordatia.fastaxidriver.fragments.MenuFragment;
import com.tordatia.fastaxidriver.fragments.SectorsFragment;
import com.tordatia.fastaxidriver.fragments.TaximeterFragment;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.CustomViewPager;
import com.tordatia.fastaxidriver.misc.DialogHelper;
import com.tordatia.fastaxidriver.models.OrderInfo;
import com.tordatia.fastaxidriver.models.OrderState;
import com.tordatia.fastaxidriver.parser.DriverStatusParser;
import com.tordatia.fastaxidriver.parser.TripParser;
import com.tordatia.fastaxidriver.services.ServiceFreeOrders;
import com.tordatia.fastaxidriver.services.ServiceGpsData;
import com.tordatia.fastaxidriver.services.ServiceNetData;
import com.tordatia.fastaxidriver.services.ServicePlayer;
import com.tordatia.fastaxidriver.services.ServiceServerConnection;
import com.tordatia.fastaxidriver.services.ServiceTaximeter;
import com.tordatia.fastaxidriver.services.ServiceTimer;
import com.tordatia.fastaxidriver.services.ServiceTracking;
import com.tordatia.fastaxidriver.storage.DriverUtils;
import com.tordatia.fastaxidriver.storage.FilterStore;
import com.tordatia.fastaxidriver.storage.RankStore;
import com.tordatia.fastaxidriver.storage.TaximeterStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Implements the permission-result callback so that a granted location permission can start the
 * GPS and tracking services that startLocationServices could not start yet.
 */
public class ActivityApplication extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Each receiver is kept in a field so it can be unregistered later. A null field means "not
     * registered", which lets unregisterReceivers run twice without Android throwing
     * IllegalArgumentException for an unknown receiver.
     */
    private OrderReceiver orderReceiver;
    private TakenOrderReceiver takenOrderReceiver;
    private GpsReceiver gpsReceiver;
    private NetReceiver netReceiver;
    private StatusReceiver statusReceiver;
    private PingReceiver pingReceiver;
    private MessageReceiver messageReceiver;
    private RoadDataReceiver roadDataReceiver;
    private TaximeterReceiver taximeterReceiver;
    private ExitReceiver exitReceiver;

    /**
     * Static, so other code can read it through isBusy() without an activity instance.
     * updateStatus sets it true only when the status id is 2 and false for every other id.
     */
    private static boolean busy;

    /**
     * Built once in showNotification and reused: updateStatus changes its content text and
     * re-posts it under id 101. ExitReceiver cancels that same id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManagerCompat notificationManager;
    /**
     * True while the menu overlay is meant to be shown. It is flipped by openMenu and closeMenu
     * and read by the toolbar menu button to decide which of the two to call.
     */
    private boolean menuOpen;
    /**
     * Receives every back press. When it is null, back presses are ignored, because onBackPressed
     * never calls the default implementation.
     */
    private BackListener backListener;
    private Fragment menuFragment;
    private ImageView menuButton;
    private TabLayout tabLayout;
    private CustomViewPager pager;
    private ImageView internetImg;
    private ImageView gpsImg;
    private TextView pingText;
    private TextView statusText;
    private TextView satellitesText;
    /**
     * Last driver text and status message. Both updateStatus and statusCallback.onStatus write
     * them, and showDriverInfo displays them. They stay null until the first status arrives.
     */
    private String driverInfo;
    private String statusMessage;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, because views inflated
        // earlier would not pick it up.
        if (TordaTiaDriver.getCityInfo().isDayTheme())
            setTheme(R.style.AppThemeDay);
        else
            setTheme(R.style.AppThemeNight);

        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is added, so this call
        // must stay above setContentView or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_application);
        // Each creation starts from a fresh OrderState. ExitReceiver clears it to null, so it has
        // to be rebuilt here.
        TordaTiaDriver.setSettings(new OrderState());
        TordaTiaDriver.getSettings().rebuildSortedLists();
        FilterStore.loadFilter();
        // The toolbar and the notification must exist before runStatusFetch, because the fetch
        // ends in updateStatus, which writes to statusText and re-posts notificationBuilder.
        setupToolbar();
        showNotification();
        runStatusFetch();
        setupViewPager();
        // Receivers are registered only after the views and the pager exist, since their handlers
        // touch tabLayout, gpsImg, pingText and the other views.
        registerReceivers();

        // Without a GPS provider the driver only sees an error dialog, and the GPS and tracking
        // services are never started.
        if (!DriverUtils.hasGpsProvider())
            new DialogHelper().showCustomDialog(this, this.getString(R.string.error), this.getString(R.string.hasNoGPS));
        else
            startLocationServices();

        // These four services start whether or not GPS is present.
        startService(new Intent(this, ServicePlayer.class));
        startService(new Intent(this, ServiceNetData.class));
        startService(new Intent(this, ServiceServerConnection.class));
        startService(new Intent(this, ServiceFreeOrders.class));

        // The selected index is loaded from the stored orders count. checkRankPrompt below
        // compares it with 10.
        TordaTiaDriver.setSelectedIndex(RankStore.getOrdersCount());

        // If a taximeter trip was stored as running, its data is reloaded and the service is
        // restarted with needResume set to true. Otherwise the shared flag is cleared, so no stale
        // trip is assumed.
        if (TaximeterStore.isStarted()) {
            Log.d("ActivityApplication", "Loading prices");
            TaximeterStore.loadTrip();

            Intent intent = new Intent(this, ServiceTaximeter.class);
            intent.putExtra("needResume", true);
            startService(intent);
        } else {
            TordaTiaDriver.setTaximeterStarted(false);
        }

        // These checks run last because each of them may open a dialog over the finished UI.
        checkMockLocation();
        checkLicense();
        checkRankPrompt();
    }

    @Override
    public void onDestroy() {
        // The exit receiver is not handled by unregisterReceivers. It stays registered while
        // ExitReceiver unregisters the others, and is removed only here.
        if (exitReceiver != null) {
            unregisterReceiver(exitReceiver);
            exitReceiver = null;
        }
        // This is safe after ExitReceiver has already run it, because every field it clears is
        // null by then and is skipped.
        unregisterReceivers();

        Log.d("ActivityApplication", "Finished");

        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context for Calligraphy so that its custom fonts are applied to inflated
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Registers one receiver per action string. Each registration requires
     * TordaTiaDriver.BROADCAST_PERMISSION, so only senders holding that permission can reach these
     * receivers.
     */
    private void registerReceivers() {
        exitReceiver = new ExitReceiver();
        this.registerReceiver(exitReceiver, new IntentFilter("EXIT"), TordaTiaDriver.BROADCAST_PERMISSION, null);

        gpsReceiver = new GpsReceiver();
        this.registerReceiver(gpsReceiver, new IntentFilter("GPS_DATA"), TordaTiaDriver.BROADCAST_PERMISSION, null);

        netReceiver = new NetReceiver();
        this.registerReceiver(netReceiver, new IntentFilter("NET_DATA"), TordaTiaDriver.BROADCAST_PERMISSION, null);

        pingReceiver = new PingReceiver();
        this.registerReceiver(pingReceiver, new IntentFilter("PING"), TordaTiaDriver.BROADCAST_PERMISSION, null);

        statusReceiver = new StatusReceiver();
        this.registerReceiver(statusReceiver, new IntentFilter("STATUS"), TordaTiaDriver.BROADCAST_PERMISSION, null);

        messageReceiver = new MessageReceiver();
        this.registerReceiver(messageReceiver, new IntentFilter("MESSAGE"), TordaTiaDriver.BROADCAST_PERMISSION, null);

        orderReceiver = new OrderReceiver();
        this.registerReceiver(orderReceiver, new IntentFilter("ORDER"), TordaTiaDriver.BROADCAST_PERMISSION, null);

        takenOrderReceiver = new TakenOrderReceiver();
        this.registerReceiver(takenOrderReceiver, new IntentFilter("TAKEN_ORDER"), TordaTiaDriver.BROADCAST_PERMISSION, null);

        roadDataReceiver = new RoadDataReceiver();
        this.registerReceiver(roadDataReceiver, new IntentFilter("ROAD_DATA"), TordaTiaDriver.BROADCAST_PERMISSION, null);

        taximeterReceiver = new TaximeterReceiver();
        this.registerReceiver(taximeterReceiver, new IntentFilter("START_TAXIMETER"), TordaTiaDriver.BROADCAST_PERMISSION, null);
    }

    /**
     * Unregisters every receiver except the exit receiver and nulls each field afterwards, so a
     * second call does nothing.
     */
    private void unregisterReceivers() {
        if (taximeterReceiver != null) {
            this.unregisterReceiver(taximeterReceiver);
            taximeterReceiver = null;
        }

        if (roadDataReceiver != null) {
            this.unregisterReceiver(roadDataReceiver);
            roadDataReceiver = null;
        }

        if (messageReceiver != null) {
            this.unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }

        if (orderReceiver != null) {
            this.unregisterReceiver(orderReceiver);
            orderReceiver = null;
        }

        if (takenOrderReceiver != null) {
            this.unregisterReceiver(takenOrderReceiver);
            takenOrderReceiver = null;
        }

        if (gpsReceiver != null) {
            this.unregisterReceiver(gpsReceiver);
            gpsReceiver = null;
        }

        if (netReceiver != null) {
            this.unregisterReceiver(netReceiver);
            netReceiver = null;
        }

        if (pingReceiver != null) {
            this.unregisterReceiver(pingReceiver);
            pingReceiver = null;
        }

        if (statusReceiver != null) {
            this.unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    /**
     * Order matters here: the adapter must be set before setupWithViewPager, so that the tabs are
     * created from its five pages, and setupTabIcons must run after that, because getTabAt needs
     * those tabs.
     */
    private void setupViewPager() {
        pager = (CustomViewPager) findViewById(R.id.pager);
        setupPagerAdapter(pager);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(pager);
        setupTabIcons();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                // Page 1 is the map. Swiping between pages is turned off while it is shown and
                // turned back on for every other page.
                if (pos == 1)
                    pager.setPagingEnabled(false);
                else
                    pager.setPagingEnabled(true);
                // The global current tab is what TaximeterReceiver and RoadDataReceiver check
                // before they switch tabs.
                TordaTiaDriver.setCurrentTab(pos);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
            }
        });
        // A limit of 7 is more than the five pages, so every fragment stays created and keeps its
        // state while it is off screen.
        pager.setOffscreenPageLimit(7);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // openMenu hides the pager, so picking a tab first closes the menu; otherwise the
                // chosen page would stay invisible.
                if (menuFragment != null && menuFragment.isAdded())
                    closeMenu();
                pager.setCurrentItem(tab.getPosition());

                // Opening the sectors tab broadcasts a request for fresh sector positions. Tab 2
                // instead asks the free orders list to apply its pending changes.
                if (tab.getPosition() == 0) {
                    // request sector positions
                    Intent sectorsData = new Intent();
                    // FLAG_INCLUDE_STOPPED_PACKAGES exists only from API 12 (HONEYCOMB_MR1), hence
                    // the version check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                        sectorsData.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    sectorsData.setAction("POSITIONS_DATA");
                    sectorsData.putExtra("POSITIONS_DATA", "sectors");
                    sendBroadcast(sectorsData);
                } else if (tab.getPosition() == 2) {
                    // the free orders list takes the changes that came while it was not shown
                    sendBroadcast(new Intent("FREE_ORDERS").putExtra("FREE_ORDERS", "update"));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (menuFragment != null && menuFragment.isAdded())
                    closeMenu();
            }
        });
    }

    /**
     * Gives each tab a custom label with its icon above the text. The indices 0 to 4 must match
     * the order of the pages in setupPagerAdapter.
     */
    private void setupTabIcons() {
        TextView sectors = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_item, null);
        sectors.setText(getString(R.string.sectors));
        sectors.setTextColor(getResources().getColor(R.color.colorOrange));
        sectors.setGravity(Gravity.CENTER_HORIZONTAL);
        sectors.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_sectors, 0, 0);
        tabLayout.getTabAt(0).setCustomView(sectors);

        TextView map = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_item, null);
        map.setText(getString(R.string.map));
        map.setTextColor(getResources().getColor(R.color.colorBlue));
        map.setGravity(Gravity.CENTER_HORIZONTAL);
        map.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_map, 0, 0);
        tabLayout.getTabAt(1).setCustomView(map);

        TextView orders = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_item, null);
        orders.setText(getString(R.string.orders));
        orders.setTextColor(getResources().getColor(R.color.colorRed));
        orders.setGravity(Gravity.CENTER_HORIZONTAL);
        orders.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_orders, 0, 0);
        tabLayout.getTabAt(2).setCustomView(orders);

        TextView currentOrder = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_item, null);
        currentOrder.setText(getString(R.string.currentOrder));
        currentOrder.setTextColor(getResources().getColor(R.color.colorGreen));
        currentOrder.setGravity(Gravity.CENTER_HORIZONTAL);
        currentOrder.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_current_order, 0, 0);
        tabLayout.getTabAt(3).setCustomView(currentOrder);

        TextView taximeter = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_item, null);
        taximeter.setText(getString(R.string.taximeter));
        taximeter.setTextColor(getResources().getColor(R.color.colorYellow));
        taximeter.setGravity(Gravity.CENTER_HORIZONTAL);
        taximeter.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_taximeter, 0, 0);
        tabLayout.getTabAt(4).setCustomView(taximeter);
        // Tab 4 additionally gets the taximeter drawable as its tab icon, on top of the custom
        // view.
        tabLayout.getTabAt(4).setIcon(getResources().getDrawable(R.drawable.icon_taximeter));
    }

    /**
     * The order of these calls fixes the page positions used throughout the class: 0 sectors, 1
     * map, 2 orders, 3 current order, 4 taximeter.
     */
    private void setupPagerAdapter(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new SectorsFragment(), getString(R.string.sectors));
        adapter.addFragment(new MapFragment(), getString(R.string.map));
        adapter.addFragment(new FragmentOrders(), getString(R.string.orders));
        adapter.addFragment(new CurrentOrderFragment(), getString(R.string.currentOrder));
        adapter.addFragment(new TaximeterFragment(), getString(R.string.taximeter));
        viewPager.setAdapter(adapter);
    }

    /**
     * Binds the toolbar's click handlers and stores the indicator views that the status, ping,
     * network and GPS updates write to later.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Only the custom toolbar layout is shown; the default title is hidden.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((ImageButton) toolbar.findViewById(R.id.sosButton)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSosDialog();
            }
        });
        statusText = ((TextView) toolbar.findViewById(R.id.statusButton));
        // A TextView has to be selected for a marquee ellipsize to scroll, so long status texts
        // can run across the bar.
        statusText.setSelected(true);
        statusText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDriverInfo();
            }
        });

        LinearLayout button = (LinearLayout) toolbar.findViewById(R.id.internetL);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openNetTest();
            }
        });
        button = (LinearLayout) toolbar.findViewById(R.id.gpsL);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openGpsTest();
            }
        });
        internetImg = (ImageView) toolbar.findViewById(R.id.internetImg);
        gpsImg = (ImageView) toolbar.findViewById(R.id.gpsImg);
        pingText = (TextView) toolbar.findViewById(R.id.pingTv);
        satellitesText = (TextView) toolbar.findViewById(R.id.satellitesCountTv);

        // Shows a grey 0 until the first GPS broadcast reports a satellite count.
        satellitesText.setText("0");
        satellitesText.setTextColor(getResources().getColor(R.color.colorGrey));

        // The menu button is looked up in the activity layout, not in the toolbar, and is then
        // stored in an ImageView field.
        menuButton = (ImageButton) findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onMenuButtonClick();
            }
        });
    }

    /**
     * Posts the ongoing notification under id 101. Tapping it brings back this activity: CLEAR_TOP
     * together with SINGLE_TOP reuses the running instance instead of stacking a new one.
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent for request code 0.
     */
    private void showNotification() {
        Context mContext = getApplicationContext();

        notificationBuilder = new NotificationCompat.Builder(this);

        Intent resultIntent = new Intent(mContext, ActivityApplication.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        notificationBuilder.setContentIntent(resultPendingIntent)
                .setSmallIcon(R.drawable.ic_notification);

        // update notification
        notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(101, notificationBuilder.build());
    }

    /**
     * Toggles the menu. Closing happens only when the fragment is still attached, since closeMenu
     * removes menuFragment.
     */
    private void onMenuButtonClick() {
        if (!menuOpen)
            openMenu();
        else if (menuFragment != null && menuFragment.isAdded())
            closeMenu();
    }

    /**
     * Removes the menu fragment with the slide animation and restores the menu icon. The pager is
     * made visible again only after 500 ms, so it reappears once the removal has had time to
     * animate.
     */
    public void closeMenu() {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_down, R.anim.slide_up);
        transaction.remove(menuFragment);
        transaction.commit();
        menuButton.setImageResource(R.drawable.icon_menu);
        menuOpen = false;

        Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable() {

            public void run() {
                pager.setVisibility(View.VISIBLE);
            }
        }, 500L);
    }

    /**
     * Reuses a fragment already sitting in the container (for example, one restored after
     * recreation) and adds a new MenuFragment only when none exists. The pager is hidden at once
     * so the menu gets the whole screen.
     */
    public void openMenu() {
        menuFragment = getSupportFragmentManager()
                .findFragmentById(R.id.container);

        menuButton.setImageResource(R.drawable.icon_up_arrow);
        pager.setVisibility(View.GONE);

        if (menuFragment == null) {
            menuFragment = new MenuFragment();
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_down, R.anim.slide_up);
            transaction.add(R.id.container, menuFragment);
            transaction.commit();
        }

        menuOpen = true;
    }

    /**
     * True only while the last status passed to updateStatus had id 2.
     */
    public static boolean isBusy() {
        return busy;
    }

    /**
     * The status string chooses the GPS icon; unknown strings leave the icon as it is. The count
     * is coloured only when it is known (not -1), but the text is always set. For example, "green"
     * with 7 shows a green icon and a green "7", while "red" with -1 shows a red icon and the text
     * "-1" in the previous colour.
     */
    private void updateGpsStatus(String status, int satellitesInUse) {
        switch (status) {
            case "yellow":
                gpsImg.setBackgroundResource(R.drawable.icon_gps_yellow);
                if (satellitesInUse != -1)
                    satellitesText.setTextColor(getResources().getColor(R.color.colorYellow));
                break;

            case "green":
                gpsImg.setBackgroundResource(R.drawable.icon_gps_green);
                if (satellitesInUse != -1)
                    satellitesText.setTextColor(getResources().getColor(R.color.colorGreen));
                break;

            case "grey":
                gpsImg.setBackgroundResource(R.drawable.icon_gps_grey);
                if (satellitesInUse != -1)
                    satellitesText.setTextColor(getResources().getColor(R.color.colorGrey));
                break;

            case "red":
                gpsImg.setBackgroundResource(R.drawable.icon_gps_red);
                if (satellitesInUse != -1)
                    satellitesText.setTextColor(getResources().getColor(R.color.colorRed));
                break;
        }

        satellitesText.setText(String.valueOf(satellitesInUse));
    }

    /**
     * Maps the colour name to a network icon. Grey also resets the ping text to a grey 0, because
     * no ping is meaningful without a connection.
     */
    private void updateNetStatus(String status) {
        switch (status) {
            case "yellow":
                internetImg.setBackgroundResource(R.drawable.icon_net_yellow);
                break;

            case "green":
                internetImg.setBackgroundResource(R.drawable.icon_net_green);
                break;

            case "grey":
                internetImg.setBackgroundResource(R.drawable.icon_net_grey);
                break;

            case "red":
                internetImg.setBackgroundResource(R.drawable.icon_net_red);
                break;
        }

        if (status.equals("grey")) {
            pingText.setText("0");
            pingText.setTextColor(this.getResources().getColor(R.color.colorGrey));
        }
    }

    /**
     * Offline, the ping shows a grey 0 whatever value arrived. Online, it shows two decimals in
     * the device locale, coloured green below 1, yellow below 3 and red otherwise. For example,
     * 2.5 becomes "2.50" (or "2,50" in a comma locale) in yellow.
     */
    private void updatePingText(double ping) {
        if (!TordaTiaDriver.isNetworkConnected()) {
            pingText.setText("0");
            pingText.setTextColor(getResources().getColor(R.color.colorGrey));
        } else {
            pingText.setText(String.format(getResources().getConfiguration().locale, "%.2f", ping));

            if (ping < 1)
                pingText.setTextColor(getResources().getColor(R.color.colorGreen));
            else if (ping < 3)
                pingText.setTextColor(getResources().getColor(R.color.colorYellow));
            else
                pingText.setTextColor(getResources().getColor(R.color.colorRed));
        }
    }

    /**
     * The busy flag is set at once on the calling thread, while the view and notification changes
     * are posted to the UI thread. Both info and msg must be non-null, because they are trimmed.
     * The toolbar shows "info: msg", and the same text becomes the notification's content.
     */
    private void updateStatus(final int statusId, final String info, final String msg) {
        busy = statusId == 2;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String status = info.trim() + ": " + msg.trim();
                driverInfo = info.trim();
                statusMessage = msg.trim();
                statusText.setText(status);

                // The status id chooses the label colour: 2 orange, 4 purple, 5 blue, 6 and 7
                // green, 8 to 11 red, and 1, 3 and 12 white. Any other id, including 0, keeps
                // whatever colour was set last.
                switch (statusId) {
                    case 1:
                        statusText.setTextColor(getResources().getColor(R.color.colorWhite));
                        break;

                    case 2:
                        statusText.setTextColor(getResources().getColor(R.color.colorOrange));
                        break;

                    case 3:
                        statusText.setTextColor(getResources().getColor(R.color.colorWhite));
                        break;

                    case 5:
                        statusText.setTextColor(getResources().getColor(R.color.colorBlue));
                        break;

                    case 6:
                    case 7:
                        statusText.setTextColor(getResources().getColor(R.color.colorGreen));
                        break;

                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        statusText.setTextColor(getResources().getColor(R.color.colorRed));
                        break;

                    case 12:
                        statusText.setTextColor(getResources().getColor(R.color.colorWhite));
                        break;

                    case 4:
                        statusText.setTextColor(getResources().getColor(R.color.colorPurple));
                        break;
                }

                notificationBuilder.setContentText(status);

                // update notification
                notificationManager.notify(101, notificationBuilder.build());
            }
        });
    }

    /**
     * Shows the last stored driver text and status message. Before the first status arrives, both
     * are null.
     */
    private void showDriverInfo() {
        DialogHelper helper = new DialogHelper();
        helper.showCustomDialog(this, driverInfo, statusMessage);
    }

    /**
     * Asks for confirmation before sending an SOS; only the positive button starts runSosRequest.
     * The title uses a bold Roboto span across the whole SOS string.
     */
    private void showSosDialog() {
        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
        TextView title = new TextView(this);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);

        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(this.getString(R.string.sos));
        ssb.setSpan(
                typefaceSpan,
                0,
                getString(R.string.sos).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        title.setText(ssb, TextView.BufferType.SPANNABLE);
        title.setTextSize(22);
        dialogbuilder.setCustomTitle(title);

        dialogbuilder.setMessage(R.string.sosConfirmation);
        dialogbuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialogbuilder.setPositiveButton(R.string.sos, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                runSosRequest();
            }

        });

        // The message and button views exist only after show(), so all restyling below has to come
        // after this call.
        final AlertDialog dialog = dialogbuilder.create();
        dialog.show();

        TextView mView = (TextView) dialog.findViewById(android.R.id.message);
        mView.setTextSize(18);

        Button b = (Button) dialog.findViewById(android.R.id.button1);
        b.setTextSize(18);
        b.setTransformationMethod(null);
        b.setTextColor(getResources().getColor(R.color.colorRed));

        b = (Button) dialog.findViewById(android.R.id.button2);
        b.setTextSize(18);
        b.setTransformationMethod(null);

        b = (Button) dialog.findViewById(android.R.id.button3);
        b.setTextSize(18);
    }

    /**
     * Starts the GPS test screen as its own activity, launched from this context.
     */
    private void openGpsTest() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(this, DialogGpsTest.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(intent);
    }

    /**
     * Starts the network test screen as its own activity, the same way as the GPS test.
     */
    private void openNetTest() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(this, DialogNetTest.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(intent);
    }

    /**
     * Offers three choices. Rank marks the prompt as reminded and opens the app's store page.
     * Close only marks it as reminded. Remind later does nothing, so checkRankPrompt shows the
     * dialog again on the next creation while the count is still 10 or more.
     */
    private void showRankDialog() {
        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
        TextView title = new TextView(this);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);

        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(this.getString(R.string.rankApplication));
        ssb.setSpan(
                typefaceSpan,
                0,
                getString(R.string.rankApplication).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        title.setText(ssb, TextView.BufferType.SPANNABLE);
        title.setTextSize(22);
        dialogbuilder.setCustomTitle(title);

        dialogbuilder.setMessage(R.string.rankApplicationText);
        dialogbuilder.setPositiveButton(R.string.rankText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                RankStore.markReminded();
                dialog.dismiss();

                final String appPackageName = getPackageName();
                // If no app handles the market: scheme, ActivityNotFoundException is thrown, and
                // the same page is opened as a web address instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }

        });

        dialogbuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                RankStore.markReminded();
                dialog.dismiss();
            }
        });

        dialogbuilder.setNeutralButton(R.string.remindLater, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = dialogbuilder.create();
        dialog.show();

        TextView mView = (TextView) dialog.findViewById(android.R.id.message);
        mView.setTextSize(18);

        Button b = (Button) dialog.findViewById(android.R.id.button1);
        b.setTextSize(18);
        b.setTransformationMethod(null);
        b.setTextColor(getResources().getColor(R.color.colorRed));

        b = (Button) dialog.findViewById(android.R.id.button2);
        b.setTextSize(18);
        b.setTransformationMethod(null);

        b = (Button) dialog.findViewById(android.R.id.button3);
        b.setTextSize(18);
        b.setTransformationMethod(null);
        b.setTextColor(getResources().getColor(R.color.colorOrange));
    }

    /**
     * Returns the whole seconds from now until a "dd-MM-yyyy HH:mm:ss" time, parsed in the device
     * locale. Times in the past give negative values. For example, a time 90.5 s ahead gives 90,
     * because the cast cuts the fraction. If parsing fails, the target becomes the current time,
     * so the result is about 0.
     */
    private int secondsUntil(String date) {
        Date curDate;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", getResources().getConfiguration().locale);

        try {
            curDate = simpleDateFormat.parse(date);
        } catch (ParseException e) {
            Log.e("ActivityApplication", e.toString());
            curDate = new Date();
        }

        Date endDate = new Date();

        // Subtracts the current time from the parsed target time, in milliseconds.
        float timeDiff = curDate.getTime() - endDate.getTime();
        return (int) (timeDiff / 1000);
    }

    /**
     * Reads the system "allow mock locations" setting. "0" sets the sectors-loaded flag to false.
     * Any other value sets it to true and also shows the GPS emulation warning.
     */
    private void checkMockLocation() {
        if (Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION).equals("0")) {
            TordaTiaDriver.setSectorsLoaded(false);
        } else {
            TordaTiaDriver.setSectorsLoaded(true);
            new DialogHelper().showCustomDialog(this, getString(R.string.gpsEmulation), getString(R.string.gpsEmulationMessage));
        }
    }

    /**
     * A negative number of days left turns off notifications and shows the expired dialog. From 0
     * to 3 days it shows a warning with the count, so 2 becomes "2" in the message. More than 3
     * days shows nothing.
     */
    private void checkLicense() {
        int daysLeft = TordaTiaDriver.getCurrentProfile().getDaysLeft();

        if (daysLeft < 0) {
            TordaTiaDriver.setNotificationsEnabled(false);
            new DialogHelper().showCustomDialog(this, this.getString(R.string.license), this.getString(R.string.licenseExpired));
        } else if (daysLeft <= 3)
            new DialogHelper().showCustomDialog(this, this.getString(R.string.license), this.getString(R.string.licenseExpiredInDays, String.valueOf(daysLeft)));
    }

    /**
     * Prompts for a rating only when the selected index (loaded from RankStore.getOrdersCount in
     * onCreate) is at least 10 and the driver has not already chosen rank or close.
     */
    private void checkRankPrompt() {
        if (TordaTiaDriver.getSelectedIndex() >= 10 && !RankStore.isReminded())
            showRankDialog();
    }

    /**
     * On Android 6 and above the fine location permission must be granted at runtime. When it is
     * missing, the services wait for onRequestPermissionsResult, which matches on request code 0.
     * Below Android 6 the permission is granted at install, so the services start at once.
     */
    private void startLocationServices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            else {
                startService(new Intent(this, ServiceGpsData.class));
                startService(new Intent(this, ServiceTracking.class));
            }
        } else {
            startService(new Intent(this, ServiceGpsData.class));
            startService(new Intent(this, ServiceTracking.class));
        }
    }

    /**
     * Above API 11 the task runs on the shared thread pool, so it can run in parallel with other
     * tasks; otherwise the plain execute is used. If the executor refuses the task, the failure is
     * only logged and no order fetch happens.
     */
    private void runOrderFetch() {
        try {
            if (Build.VERSION.SDK_INT > 11)
                new OrderFetchTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[0]);
            else
                new OrderFetchTask().execute(new String[0]);
        } catch (RejectedExecutionException ex) {
            Log.e("ActivityApplication", ex.toString());
        }
    }

    /**
     * Starts the status-then-order chain: StatusFetchTask calls runOrderFetch when it finishes.
     */
    private void runStatusFetch() {
        try {
            if (Build.VERSION.SDK_INT > 11)
                new StatusFetchTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[0]);
            else
                new StatusFetchTask().execute(new String[0]);
        } catch (RejectedExecutionException ex) {
            Log.e("ActivityApplication", ex.toString());
        }
    }

    /**
     * Sends the SOS in the background in the same way as the fetches. A rejected task is only
     * logged, and the driver sees no dialog.
     */
    private void runSosRequest() {
        try {
            if (Build.VERSION.SDK_INT > 11)
                new SosTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[0]);
            else
                new SosTask().execute(new String[0]);
        } catch (RejectedExecutionException ex) {
            Log.e("ActivityApplication", ex.toString());
        }
    }

    /**
     * Only one listener is kept; each call replaces the previous one.
     */
    public void setBackListener(BackListener listener) {
        backListener = listener;
    }

    /**
     * If the permission is granted, the GPS and tracking services start. If it is denied but a
     * rationale may still be shown, the request is made again. If it is denied for good, nothing
     * happens and location services stay off.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startService(new Intent(this, ServiceGpsData.class));
                startService(new Intent(this, ServiceTracking.class));
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
    }

    /**
     * super.onBackPressed is never called, so back never finishes the activity by default; the
     * listener alone decides what happens.
     */
    @Override
    public void onBackPressed() {
        if (backListener != null)
            backListener.onBack();
    }

    /**
     * Callback that receives back presses once registered through setBackListener.
     */
    interface BackListener {
        void onBack();
    }

    /**
     * A back handler that empties the given activity's whole fragment back stack on every back
     * press.
     */
    public static class BackStackHandler
            implements BackListener {
        private final FragmentActivity activity;

        public BackStackHandler(FragmentActivity activity) {
            this.activity = activity;
        }

        /**
         * A null name together with POP_BACK_STACK_INCLUSIVE pops every entry, not just the top
         * one.
         */
        @Override
        public void onBack() {
            // pop the whole back stack
            activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Shows a wait dialog, stops UI updates by unregistering the other receivers, stops every
     * service and clears the settings. After 5 seconds it cancels notification 101, dismisses the
     * dialog and finishes. A failure while stopping services is only logged, and the delayed
     * finish still runs.
     */
    private class ExitReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            final ProgressDialog progressDialog = new ProgressDialog(ActivityApplication.this);
            progressDialog.setTitle(R.string.pleaseWait);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

            unregisterReceivers();

            try {
                stopService(new Intent(ActivityApplication.this, ServiceTaximeter.class));
                stopService(new Intent(ActivityApplication.this, ServiceTimer.class));
                stopService(new Intent(ActivityApplication.this, ServiceTracking.class));
                stopService(new Intent(ActivityApplication.this, ServiceGpsData.class));
                stopService(new Intent(ActivityApplication.this, ServiceNetData.class));
                stopService(new Intent(ActivityApplication.this, ServiceFreeOrders.class));
                stopService(new Intent(ActivityApplication.this, ServicePlayer.class));
                stopService(new Intent(ActivityApplication.this, ServiceServerConnection.class));

                // Cleared only after the services are stopped. onCreate builds a new OrderState
                // the next time the screen starts.
                TordaTiaDriver.setSettings(null);
            } catch (Exception e) {
                Log.e("ActivityApplication", e.toString());
            }

            new Handler().postDelayed(new Runnable() {

                public void run() {
                    if (notificationManager != null)
                        notificationManager.cancel(101);

                    progressDialog.dismiss();

                    ActivityApplication.this.finish();
                }
            }, 5000L);
        }
    }

    /**
     * Brings the taximeter tab (4) to the front unless it is already the current one. Selecting it
     * runs onTabSelected, which also closes an open menu.
     */
    private class TaximeterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent arg1) {
            if (TordaTiaDriver.getCurrentTab() != 4) {
                TabLayout.Tab tab = tabLayout.getTabAt(4);
                if (tab != null)
                    tab.select();
            }
        }
    }

    /**
     * Reads "status", "queue" and "statusId" (0 if absent) and stores the id globally. Id 6 stops
     * the timer service. Id 5 restarts it as a wait timer when the current order has a wait time:
     * it stops the service, waits one second, then starts it with minutes × 60 seconds, so 3
     * minutes becomes "180".
     */
    private class StatusReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent arg1) {
            try {
                String status = arg1.getStringExtra("status");
                String msg = arg1.getStringExtra("queue");
                int statusId = arg1.getIntExtra("statusId", 0);
                TordaTiaDriver.setStatusId(statusId);

                switch (statusId) {
                    case 6:
                        stopService(new Intent(ActivityApplication.this, ServiceTimer.class));
                        break;

                    case 5:
                        if (TordaTiaDriver.getCurrentFilter().hasWaitTime()) {
                            stopService(new Intent(ActivityApplication.this, ServiceTimer.class));
                            Thread.sleep(1000);

                            Intent intent = new Intent(ActivityApplication.this, ServiceTimer.class);
                            intent.putExtra("type", "waitTimer");
                            intent.putExtra("init_time", String.valueOf(TordaTiaDriver.getCurrentFilter().getWaitMinutes() * 60));
                            startService(intent);
                        }

                        break;
                }

                // The "status" extra becomes the driver text and "queue" becomes the message in
                // the toolbar label.
                updateStatus(statusId, status, msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing "ping" extra counts as 0.0, which shows as a green "0.00" while connected.
     */
    private class PingReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent arg1) {
            try {
                double ping = arg1.getDoubleExtra("ping", 0.0);
                updatePingText(ping);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A "netEnabled" of "false" opens the network-disabled dialog; an absent extra is ignored. A
     * non-empty "netButton" colour updates the network icon.
     */
    private class NetReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent arg1) {
            try {
                String info = arg1.getStringExtra("netEnabled");
                if (info != null && !Boolean.parseBoolean(info)) {
                    DialogHelper helper = new DialogHelper();
                    helper.showNetDisabledDialog(ActivityApplication.this);
                }

                String status = arg1.getStringExtra("netButton");
                if (status != null && !status.isEmpty())
                    updateNetStatus(status);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A "gpsEnabled" extra sets the global GPS flag, and "false" also opens the GPS-disabled
     * dialog. When "satellitesInUse" is absent the count stays -1. A non-numeric count throws
     * inside the try, so that broadcast's icon update is skipped.
     */
    private class GpsReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent arg1) {
            try {
                String info = arg1.getStringExtra("gpsEnabled");
                if (info != null) {
                    if (!Boolean.parseBoolean(info)) {
                        TordaTiaDriver.setGpsEnabled(false);
                        DialogHelper helper = new DialogHelper();
                        helper.showGpsDisabledDialog(ActivityApplication.this);
                    } else
                        TordaTiaDriver.setGpsEnabled(true);
                }

                String status = arg1.getStringExtra("gpsButton");
                String satellitesInUseStr = arg1.getStringExtra("satellitesInUse");

                int satellitesInUse = -1;
                if (satellitesInUseStr != null)
                    satellitesInUse = Integer.parseInt(satellitesInUseStr);

                if (status != null && !status.isEmpty())
                    updateGpsStatus(status, satellitesInUse);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Brings the map tab (1) to the front unless it is already the current one.
     */
    private class RoadDataReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent arg1) {
            if (TordaTiaDriver.getCurrentTab() != 1) {
                TabLayout.Tab tab = tabLayout.getTabAt(1);
                if (tab != null)
                    tab.select();
            }
        }
    }

    /**
     * Runs when an order is taken. It parses the trip through orderListener, starts the order
     * timer counting down to the current order's accept time, and shows the current-order tab (3).
     * It then broadcasts ORDER_DATA, followed by clear requests for the orders and free-orders
     * lists.
     */
    private class TakenOrderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent arg1) {
            try {
                String data = arg1.getStringExtra("data");
                TripParser.parse(data, orderListener);

                Intent intent = new Intent(ActivityApplication.this, ServiceTimer.class);
                intent.putExtra("type", "orderTimer");
                // Reads the accept time from getCurrentFilter(), which orderListener replaces when
                // the parser reports the order, so parsing has to come first.
                intent.putExtra("init_time", String.valueOf(secondsUntil(TordaTiaDriver.getCurrentFilter().getAcceptTime())));
                startService(intent);

                TabLayout.Tab tab = tabLayout.getTabAt(3);
                if (tab != null)
                    tab.select();

                // notify about current order data
                Intent orderData = new Intent();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                    orderData.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                orderData.setAction("ORDER_DATA");

                sendBroadcast(orderData);

                // clear orders data
                Intent ordersData = new Intent();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                    ordersData.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                ordersData.setAction("ORDERS_DATA");
                ordersData.putExtra("ORDERS_DATA", "clear");

                sendBroadcast(ordersData);

                // clear free orders data
                Intent freeOrders = new Intent();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                    freeOrders.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                freeOrders.setAction("FREE_ORDERS");
                freeOrders.putExtra("FREE_ORDERS", "clear");

                sendBroadcast(freeOrders);
            } catch (Exception e) {
                Log.e("ActivityApplication", e.toString());
            }
        }
    }

    /**
     * Opens the order dialog screen and passes it the raw "data" string unchanged.
     */
    private class OrderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent arg1) {
            try {
                String data = arg1.getStringExtra("data");

                Intent myIntent = new Intent(Intent.ACTION_MAIN);
                myIntent.setClass(ActivityApplication.this, DialogOrder.class);
                arg1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                myIntent.putExtra("data", data);
                startActivity(myIntent);
            } catch (Exception e) {
                Log.e("ActivityApplication", e.toString());
            }
        }
    }

    /**
     * An "isReply" of "true" opens the reply dialog with the sender and the order id (0 if
     * absent); any other value opens the plain message dialog. A missing "isReply" throws inside
     * the try and is only logged, so no dialog opens.
     */
    private class MessageReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent arg1) {
            try {
                String isReplyStr = arg1.getStringExtra("isReply");
                String title = arg1.getStringExtra("title");
                String msg = arg1.getStringExtra("message");
                String fromStr = arg1.getStringExtra("from");

                if (isReplyStr.equals("true")) {
                    Intent myIntent = new Intent(Intent.ACTION_MAIN);
                    myIntent.setClass(ActivityApplication.this, DialogMessageReply.class);
                    arg1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    myIntent.putExtra("title", title);
                    myIntent.putExtra("message", msg);
                    // String.valueOf turns a missing sender into the text "null" instead of
                    // passing a null extra.
                    myIntent.putExtra("from", String.valueOf(fromStr));
                    myIntent.putExtra("orderId", arg1.getIntExtra("orderId", 0));
                    startActivity(myIntent);
                } else {
                    Intent myIntent = new Intent(Intent.ACTION_MAIN);
                    myIntent.setClass(ActivityApplication.this, DialogMessage.class);
                    arg1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    myIntent.putExtra("title", title);
                    myIntent.putExtra("message", msg);
                    startActivity(myIntent);
                }
            } catch (Exception e) {
                Log.e("ActivityApplication", e.toString());
            }
        }
    }

    /**
     * Returns null when there is no network, and in that case no dialog appears. Otherwise the
     * server reply's "packet" field is read as an integer: 0 shows the success dialog and any
     * other number shows the failure dialog.
     */
    private class SosTask
            extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            if (!TordaTiaDriver.isNetworkAvailable())
                return null;

            return TordaTiaDriver.getProfile().sendSos();
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && !result.isEmpty())
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    String packetStatus = jsonObj.getString("packet");

                    int code = Integer.parseInt(packetStatus);
                    if (code == 0)
                        new DialogHelper().showCustomDialog(ActivityApplication.this, getString(R.string.sos), getString(R.string.sosSuccessfully));
                    else
                        new DialogHelper().showCustomDialog(ActivityApplication.this, getString(R.string.sos), getString(R.string.sosFailed));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Parses the driver status into statusCallback, then always starts the order fetch, even when
     * the status fetch returned nothing. The order fetch depends on the status id set here.
     */
    private class StatusFetchTask
            extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            if (!TordaTiaDriver.isNetworkAvailable())
                return null;

            return TordaTiaDriver.getProfile().getDriverStatus();
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && !result.isEmpty())
                DriverStatusParser.parse(result, statusCallback);

            runOrderFetch();
        }
    }

    /**
     * Parses the "packet" field of the reply into the current order. Status 4 starts an order
     * timer to the accept time. Status 5 starts a wait timer of minutes × 60 seconds when the
     * order has a wait time, and an order timer otherwise. Other statuses start no timer.
     * ORDER_DATA is then broadcast so that listeners reload the order.
     */
    private class OrderFetchTask
            extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            if (!TordaTiaDriver.isNetworkAvailable())
                return null;

            return TordaTiaDriver.getProfile().getCurrentOrder();
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && !result.isEmpty())
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    String card = jsonObj.getString("packet");
                    TripParser.parse(card, orderListener);

                    // The status id read here was set by the status fetch that ran just before in
                    // the chain.
                    if (TordaTiaDriver.getStatusId() == 4) {
                        Intent intent = new Intent(ActivityApplication.this, ServiceTimer.class);
                        intent.putExtra("type", "orderTimer");
                        intent.putExtra("init_time", String.valueOf(secondsUntil(TordaTiaDriver.getCurrentFilter().getAcceptTime())));
                        startService(intent);
                    } else if (TordaTiaDriver.getStatusId() == 5) {
                        if (TordaTiaDriver.getCurrentFilter().hasWaitTime()) {
                            Intent intent = new Intent(ActivityApplication.this, ServiceTimer.class);
                            intent.putExtra("type", "waitTimer");
                            intent.putExtra("init_time", String.valueOf(TordaTiaDriver.getCurrentFilter().getWaitMinutes() * 60));
                            startService(intent);
                        } else {
                            Intent intent = new Intent(ActivityApplication.this, ServiceTimer.class);
                            intent.putExtra("type", "orderTimer");
                            intent.putExtra("init_time", String.valueOf(secondsUntil(TordaTiaDriver.getCurrentFilter().getAcceptTime())));
                            startService(intent);
                        }
                    }

                    // notify about current order data
                    Intent orderData = new Intent();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                        orderData.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    orderData.setAction("ORDER_DATA");
                    sendBroadcast(orderData);
                } catch (JSONException e) {
                    Log.e("ActivityApplication", e.toString());
                }
        }
    }

    /**
     * Parser callback. onStatus only stores the values: the id goes into statusCode and the global
     * status, and the text into the activity fields. onStatusRefresh later pushes those stored
     * values to the toolbar through updateStatus.
     */
    private final DriverStatusListener statusCallback = new DriverStatusListener() {
        private int statusCode;

        @Override
        public void onStatus(int statusId, String custName, String phoneInfo, String taxiInfo, String msg) {
            statusCode = statusId;
            TordaTiaDriver.setStatusId(statusId);
            // Joins the three parts with single spaces; for example, "A", "B" and "C" become "A B
            // C".
            driverInfo = custName + " " + phoneInfo + " " + taxiInfo;
            statusMessage = msg;
        }

        @Override
        public void onStatusRefresh() {
            updateStatus(statusCode, driverInfo, statusMessage);
        }
    };

    /**
     * Parser callback that packs every reported value into a new OrderInfo and stores it as the
     * current order, replacing the previous one.
     */
    private OrderUpdateListener orderListener = new OrderUpdateListener() {
        @Override
        public void onOrderUpdate(String custName, boolean isPayEnabled, boolean isPromoCode, int queue,
                                  String car, int orderId, String phone, boolean hasTariff, boolean hasTime,
                                  boolean hasDistance, boolean hasComment, boolean hasBills, boolean hasAddons,
                                  boolean hasSpeed, boolean hasOutcity, String acceptTime, String waitTime,
                                  float speed, double timeTariff, double distanceTariff, String srcConfirmed,
                                  String srcHouse, String srcNumber, String destConfirmed, String destHouse,
                                  String destNumber, String screenText, double srcLat, double srcLon,
                                  double destLat, double destLon, double plow, double winter, double fastDriving,
                                  double parking, double serviceRate, double oversizeRate, String deliverInfo,
                                  String crossInfo, double trainRate, double rangeRate, double stop, double min,
                                  double day, double night, double base, double km, double waiting, double flag,
                                  double pp, double taxi, int drops, boolean fixedTariff, double fixedStop,
                                  double fixedWaiting, boolean fixedStopManual, boolean tariffStop,
                                  boolean fixedBordersEnabled, double fixedStopStart, double fixedStopEnd,
                                  boolean confirmEnabled, String withdrawReason, double pz, double pizt,
                                  double ptaxi, double pt, double bordersDay, double bordersNight, double bordersKm,
                                  double bordersPlow, double bordersFast, double increase, double irt,
                                  double prt, double ppp, double mtt, double mcp, double mpt,
                                  double mpp, double iat, double ircp, double ithp, double injit, double saturday,
                                  double fly, double rrf, double fp, String cardTariffType,
                                  boolean speedCameras, String requestType, int requestId, int orderState,
                                  int orderId1) {
            // Arguments are passed strictly by position, and many share the same type. A
            // reordering here or in OrderInfo's constructor would still compile but would put
            // values into the wrong fields.
            TordaTiaDriver.setCurrentFilter(new OrderInfo(custName, isPayEnabled, isPromoCode, queue, car,
                  orderId, phone, hasTariff, hasTime, hasDistance, hasComment, hasBills, hasAddons, hasSpeed,
                  hasOutcity, acceptTime, waitTime, speed, timeTariff, distanceTariff, srcConfirmed,
                  srcHouse, srcNumber, destConfirmed, destHouse, destNumber, screenText, srcLat, srcLon,
                  destLat, destLon, plow, winter, fastDriving, parking, serviceRate, oversizeRate,
                  deliverInfo, crossInfo, trainRate, rangeRate, stop, min, day, night, base, km, waiting, flag,
                  pp, taxi, drops, fixedTariff, fixedStop,
                  fixedWaiting, fixedStopManual, tariffStop, fixedBordersEnabled, fixedStopStart,
                  fixedStopEnd, confirmEnabled, withdrawReason, pz, pizt, ptaxi, pt, bordersDay, bordersNight,
                  bordersKm, bordersPlow, bordersFast, increase, irt, prt, ppp, mtt, mcp, mpt, mpp,
                  iat, ircp, ithp, injit, saturday, fly, rrf, fp, cardTariffType,
                  speedCameras, requestType, requestId, orderState, orderId1));
        }
    };
}
