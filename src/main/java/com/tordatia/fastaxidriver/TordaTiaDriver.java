/*
 * Holds process-wide state in static fields behind plain getters and setters, so any component can
 * read what another one wrote without passing objects around. The only logic is onCreate, which
 * captures the application context, and isNetworkAvailable, which asks the system's connectivity
 * service through that context. Nothing here synchronizes access or persists values, so after a
 * process restart every field is back at its Java default (null, 0, false), except
 * notificationsEnabled, which starts true. Setters store the given reference as is, so a caller
 * that later changes a list it passed in also changes the shared state.
 */
package com.tordatia.fastaxidriver;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tordatia.fastaxidriver.api.ServerApi;
import com.tordatia.fastaxidriver.models.AdditionalPrices;
import com.tordatia.fastaxidriver.models.DriverProfile;
import com.tordatia.fastaxidriver.models.DriverSettings;
import com.tordatia.fastaxidriver.models.HolidayPrice;
import com.tordatia.fastaxidriver.models.LookupEntry;
import com.tordatia.fastaxidriver.models.ChatMessage;
import com.tordatia.fastaxidriver.models.OrderDetails;
import com.tordatia.fastaxidriver.models.OrderInfo;
import com.tordatia.fastaxidriver.models.OrderState;
import com.tordatia.fastaxidriver.models.PreferencesState;
import com.tordatia.fastaxidriver.models.PriceItem;
import com.tordatia.fastaxidriver.models.PriceRange;

import java.util.ArrayList;

/**
 * The Application and the app's shared state. Several names are odd but set and read
 * consistently: pageIndex = driver id, searchQuery = token,
 * currentFilter/savedFilter = current/metered order, orders = zones, sectors = prices,
 * carTypes = price steps, cityInfo = preferences, routeInfo = driver settings,
 * settings = order filter/state.
 */
public class TordaTiaDriver extends Application {

    /** Held by this app alone (signature level): its receivers take the app's own broadcasts only. */
    public static final String BROADCAST_PERMISSION = "com.tordatia.fastaxidriver.permission.BROADCAST";

    /**
     * Set only in onCreate and null until then, so getAppContext and isNetworkAvailable must not
     * run before the Application has been created.
     */
    private static Context context;

    /**
     * NetworkReceiver reads serverIp1 and serverIp2 each time a connectivity broadcast arrives and
     * probes them. If either is still null or empty at that moment, its probe reports unreachable
     * without any network call.
     */
    private static String serverIp1, serverIp2, serverPort1, serverPort2;
    /**
     * serverIndex is a plain int that is never checked against the length of servers, so code that
     * indexes the array depends on whoever sets the index keeping it in range.
     */
    private static String[] servers;
    private static int serverIndex;
    /**
     * Stored and returned exactly as set; this class never creates the ServerApi instance.
     */
    private static ServerApi profile;

    private static int pageIndex;
    private static String searchQuery, callSign, password;

    /**
     * These flags change only through their setters and are never recomputed here. They can
     * therefore disagree with isNetworkAvailable, which asks the system on every call.
     */
    private static boolean networkConnected, googleReachable, server2Reachable, server1Reachable;
    private static String networkType;
    /**
     * NetworkReceiver computes generations 0, 1 or 2, but 0 is also the unset default, so a stored
     * 0 alone cannot tell a slow mobile link from a value that was never written.
     */
    private static int networkGeneration;
    private static double ping;

    /**
     * notificationsEnabled is the only field with a non-default initial value, so notifications
     * count as on until something calls setNotificationsEnabled(false).
     */
    private static boolean gpsEnabled, sectorsLoaded, notificationsEnabled = true, blocked, busyOrdersAllowed;

    private static int currentTab, statusId, selectedIndex;
    /**
     * The two taximeter flags are independent fields. Nothing here links them, so paused can be
     * true while started is false unless callers keep them consistent.
     */
    private static boolean ordersLoaded, taximeterStarted, taximeterPaused;
    private static OrderInfo currentFilter, savedFilter;
    private static OrderDetails tariff;
    private static ArrayList<ChatMessage> messages;

    private static ArrayList<LookupEntry> orders;
    private static ArrayList<Integer> mandatoryIntervals, freeIntervals;
    private static ArrayList<PriceItem> sectors;
    private static ArrayList<PriceRange> carTypes;
    private static AdditionalPrices actions;
    private static ArrayList<HolidayPrice> holidayPrices;
    private static OrderState settings;
    private static DriverSettings routeInfo;
    private static PreferencesState cityInfo;
    private static DriverProfile currentProfile;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() { return context; }

    public static String getServerIp1() { return serverIp1; }
    public static void setServerIp1(String v) { serverIp1 = v; }
    public static String getServerIp2() { return serverIp2; }
    public static void setServerIp2(String v) { serverIp2 = v; }
    public static String getServerPort1() { return serverPort1; }
    public static void setServerPort1(String v) { serverPort1 = v; }
    public static String getServerPort2() { return serverPort2; }
    public static void setServerPort2(String v) { serverPort2 = v; }
    public static String[] getServers() { return servers; }
    public static void setServers(String[] v) { servers = v; }
    public static int getServerIndex() { return serverIndex; }
    public static void setServerIndex(int v) { serverIndex = v; }
    public static ServerApi getProfile() { return profile; }
    public static void setProfile(ServerApi v) { profile = v; }

    public static int getPageIndex() { return pageIndex; }
    public static void setPageIndex(int v) { pageIndex = v; }
    public static String getSearchQuery() { return searchQuery; }
    public static void setSearchQuery(String v) { searchQuery = v; }
    public static String getCallSign() { return callSign; }
    public static void setCallSign(String v) { callSign = v; }
    public static String getPassword() { return password; }
    public static void setPassword(String v) { password = v; }

    public static boolean isNetworkConnected() { return networkConnected; }
    public static void setNetworkConnected(boolean v) { networkConnected = v; }
    public static boolean isGoogleReachable() { return googleReachable; }
    public static void setGoogleReachable(boolean v) { googleReachable = v; }
    public static boolean isServer2Reachable() { return server2Reachable; }
    public static void setServer2Reachable(boolean v) { server2Reachable = v; }
    public static boolean isServer1Reachable() { return server1Reachable; }
    public static void setServer1Reachable(boolean v) { server1Reachable = v; }
    public static String getNetworkType() { return networkType; }
    public static void setNetworkType(String v) { networkType = v; }
    public static int getNetworkGeneration() { return networkGeneration; }
    public static void setNetworkGeneration(int v) { networkGeneration = v; }
    public static double getPing() { return ping; }
    public static void setPing(double v) { ping = v; }

    /**
     * Queries the system on each call rather than reading the cached networkConnected flag. It
     * returns true only when an active network reports isConnected, and false when there is none.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager yields a null info instead of a NullPointerException, so it
        // is treated the same as having no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isGpsEnabled() { return gpsEnabled; }
    public static void setGpsEnabled(boolean v) { gpsEnabled = v; }
    public static boolean isSectorsLoaded() { return sectorsLoaded; }
    public static void setSectorsLoaded(boolean v) { sectorsLoaded = v; }
    public static boolean isNotificationsEnabled() { return notificationsEnabled; }
    public static void setNotificationsEnabled(boolean v) { notificationsEnabled = v; }
    public static boolean isBlocked() { return blocked; }
    public static boolean isBusyOrdersAllowed() { return busyOrdersAllowed; }

    public static int getCurrentTab() { return currentTab; }
    public static void setCurrentTab(int v) { currentTab = v; }
    public static int getStatusId() { return statusId; }
    public static void setStatusId(int v) { statusId = v; }
    public static int getSelectedIndex() { return selectedIndex; }
    public static void setSelectedIndex(int v) { selectedIndex = v; }
    public static boolean isOrdersLoaded() { return ordersLoaded; }
    public static void setOrdersLoaded(boolean v) { ordersLoaded = v; }
    public static boolean isTaximeterStarted() { return taximeterStarted; }
    public static void setTaximeterStarted(boolean v) { taximeterStarted = v; }
    public static boolean isTaximeterPaused() { return taximeterPaused; }
    public static void setTaximeterPaused(boolean v) { taximeterPaused = v; }
    public static OrderInfo getCurrentFilter() { return currentFilter; }
    public static void setCurrentFilter(OrderInfo v) { currentFilter = v; }
    public static OrderInfo getSavedFilter() { return savedFilter; }
    public static void setSavedFilter(OrderInfo v) { savedFilter = v; }
    public static OrderDetails getTariff() { return tariff; }
    public static void setTariff(OrderDetails v) { tariff = v; }
    public static ArrayList<ChatMessage> getMessages() { return messages; }
    public static void setMessages(ArrayList<ChatMessage> v) { messages = v; }

    /**
     * Like every object field here, these lists are null until their setter runs, so readers must
     * handle null as well as empty.
     */
    public static ArrayList<LookupEntry> getOrders() { return orders; }
    public static void setOrders(ArrayList<LookupEntry> v) { orders = v; }
    public static ArrayList<Integer> getMandatoryIntervals() { return mandatoryIntervals; }
    public static void setMandatoryIntervals(ArrayList<Integer> v) { mandatoryIntervals = v; }
    public static ArrayList<Integer> getFreeIntervals() { return freeIntervals; }
    public static void setFreeIntervals(ArrayList<Integer> v) { freeIntervals = v; }
    public static ArrayList<PriceItem> getSectors() { return sectors; }
    public static void setSectors(ArrayList<PriceItem> v) { sectors = v; }
    public static ArrayList<PriceRange> getCarTypes() { return carTypes; }
    public static void setCarTypes(ArrayList<PriceRange> v) { carTypes = v; }
    public static AdditionalPrices getActions() { return actions; }
    public static void setActions(AdditionalPrices v) { actions = v; }
    public static ArrayList<HolidayPrice> getHolidayPrices() { return holidayPrices; }
    public static void setHolidayPrices(ArrayList<HolidayPrice> v) { holidayPrices = v; }
    public static OrderState getSettings() { return settings; }
    public static void setSettings(OrderState v) { settings = v; }
    public static DriverSettings getRouteInfo() { return routeInfo; }
    public static void setRouteInfo(DriverSettings v) { routeInfo = v; }
    public static PreferencesState getCityInfo() { return cityInfo; }
    public static void setCityInfo(PreferencesState v) { cityInfo = v; }
    public static DriverProfile getCurrentProfile() { return currentProfile; }
    public static void setCurrentProfile(DriverProfile v) { currentProfile = v; }
}
