/*
 * Handles each connectivity broadcast in two stages. First it tells registered listeners straight
 * away whether a network is up and, if so, its type name and a coarse generation. Then it probes
 * three hosts over HTTP on a new thread and posts the results back to the main thread. Listeners
 * are kept in a plain list and each callback loop iterates over a copy, so a listener may remove
 * itself during a callback.
 */
package com.tordatia.fastaxidriver.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.tordatia.fastaxidriver.TordaTiaDriver;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** Connectivity changes: tells listeners the network state, type, quality and which hosts answer. */
public class NetworkReceiver extends BroadcastReceiver {

    public interface NetworkListener {
        void onConnected();
        void onDisconnected();
        void onNetworkType(String type);
        void onNetworkGeneration(int generation);
        void onGoogleReachable(boolean reachable);
        void onHostOneReachable(boolean reachable);
        void onHostTwoReachable(boolean reachable);
    }

    /**
     * The list is not synchronized: changes and callbacks all happen on the main thread, where
     * onReceive and the posted probe results run.
     */
    private final ArrayList<NetworkListener> listeners = new ArrayList<>();
    /**
     * Posts the probe results to the main looper, so those callbacks run on the same thread as the
     * immediate ones.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void addListener(NetworkListener listener) { listeners.add(listener); }

    public void removeListener(NetworkListener listener) { listeners.remove(listener); }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // With no active network, or one that is not connected, only onDisconnected fires and no
        // probe runs.
        if (info == null || !info.isConnected()) {
            for (NetworkListener l : new ArrayList<>(listeners)) l.onDisconnected();
            return;
        }
        // Non-mobile networks such as Wi-Fi count as generation 2, the same as LTE. For example, a
        // connected EDGE link gives 0 and an HSPA link gives 1.
        int generation = info.getType() == ConnectivityManager.TYPE_MOBILE ? generation(info.getSubtype()) : 2;
        for (NetworkListener l : new ArrayList<>(listeners)) {
            l.onConnected();
            l.onNetworkType(info.getTypeName());
            l.onNetworkGeneration(generation);
        }
        // The hosts are read here on the main thread, so the probes use the values that are
        // current when this broadcast arrives.
        final String host1 = TordaTiaDriver.getServerIp1(), host2 = TordaTiaDriver.getServerIp2();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The probes run one after another, each allowed up to 5 s to connect and 5 s to
                // read, so results can take up to about 30 s. Results from an earlier broadcast
                // may arrive after those of a later one.
                final boolean google = probe("www.google.com"), one = probe(host1), two = probe(host2);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (NetworkListener l : new ArrayList<>(listeners)) {
                            l.onGoogleReachable(google);
                            l.onHostOneReachable(one);
                            l.onHostTwoReachable(two);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Maps a mobile subtype to 0 for the listed 2G-class types, 2 for LTE or NR, and 1 for
     * everything else, including unknown subtypes.
     */
    private static int generation(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 0;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 2;
            default:
                return 1;
        }
    }

    private static boolean probe(String host) {
        // A null or empty host counts as unreachable without any network call.
        if (host == null || host.isEmpty()) return false;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("http://" + host).openConnection();
            conn.setRequestProperty("Connection", "Close");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            int code = conn.getResponseCode();
            // Any of these codes means a server answered, so a host that replies with 401 or 403
            // still counts as reachable. Other codes, such as 404 or 500, report false.
            return code == 200 || code == 301 || code == 302 || code == 401 || code == 403;
        } catch (Exception e) {
            // Timeouts, DNS failures and malformed host strings all end up here as unreachable.
            return false;
        } finally {
            // Runs on every path, including the early returns, so each probe releases its
            // connection.
            if (conn != null) conn.disconnect();
        }
    }
}
