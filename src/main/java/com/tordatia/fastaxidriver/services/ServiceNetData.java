/*
 * Keeps shared connectivity state in TordaTiaDriver current and turns it into "NET_DATA" and
 * "SOUND" broadcasts for the rest of the app. Network events arrive through the NetworkReceiver
 * callbacks. Each callback stores its value in TordaTiaDriver, most of them then call
 * updateNetButton, and each rebroadcasts the value under its own extra key. A "DISCONNECT"
 * broadcast starts fresh HTTP probes of Google and both server hosts through
 * ConnectivityCheckTask, whose results update the same reachability flags and the server index.
 * updateNetButton derives a button colour from those flags and the network generation, and plays a
 * connect or disconnect sound only when the derived server state flips.
 */
package com.tordatia.fastaxidriver.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.DialogHelper;
import com.tordatia.fastaxidriver.misc.NetworkReceiver;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.RejectedExecutionException;

public class ServiceNetData extends Service implements NetworkReceiver.NetworkListener {

    /**
     * Last server state computed by updateNetButton; comparing the new state against it is what
     * makes sounds fire only on a change.
     */
    private boolean connected;
    /**
     * Set when the balance dialog is shown and never cleared here, so the dialog appears at most
     * once per service instance.
     */
    private boolean warningShown;
    /**
     * Guards DisconnectReceiver against re-entry while it is sending the sound and submitting
     * probes.
     */
    private boolean disconnecting = false;
    /**
     * Probes one host over plain HTTP and writes the result into the TordaTiaDriver flag matched to
     * that host. It runs once per host, with the host passed as the only parameter.
     */
    private class ConnectivityCheckTask extends BackgroundTask<String, Void, String> {

        /**
         * Kept from the parameter so onPostExecute can tell which TordaTiaDriver flag to update.
         */
        private String host;
        /**
         * Written in doInBackground and read in onPostExecute.
         */
        private boolean reachable;

        @Override
        protected String doInBackground(String... params) {
            host = params[0];
            HttpURLConnection conn = null;

            try {
                URL url = new URL("http://"+host);
                conn = (HttpURLConnection) url.openConnection();
                // Asks the server not to keep the connection open after this single probe.
                conn.setRequestProperty("Connection", "Close");
                conn.setConnectTimeout(5000); //set timeout to 5 seconds
                conn.setReadTimeout(5000);
                conn.connect();
                // Any status not in the list below, such as 404 or 500, falls through to the false
                // result, the same as a failed connection.
                int statusCode = conn.getResponseCode();
                // any of these answers means the host was reached
                if (statusCode == 200 || statusCode == 403 || statusCode == 401 || statusCode == 301 || statusCode == 302) {
                    reachable = true;
                    Log.d(ServiceNetData.class.getSimpleName(), "Connected to " + host);
                    return String.valueOf(true);
                }
            } catch (SocketTimeoutException | ConnectException | UnknownHostException e) {
                // Timeouts, refused connections and unresolvable names are logged at debug level;
                // other I/O errors are logged as errors below.
                Log.d(ServiceNetData.class.getSimpleName(), "Could not connect to " + host);
            } catch (IOException e) {
                Log.e(ServiceNetData.class.getSimpleName(), e.toString());
            } finally {
                // The finally block also runs on the early true return, so the connection is
                // released on every path.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Reached for an unlisted status code or any caught exception.
            reachable = false;
            return String.valueOf(false);
        }

        @Override
        protected void onPostExecute(String result) {
            // Hosts are compared against the current values at completion time. If server IPs 1
            // and 2 are equal, only setServer1Reachable is updated.
            if(host.equals(TordaTiaDriver.getServerIp1())){
                TordaTiaDriver.setServer1Reachable(reachable);
            }
            else if(host.equals(TordaTiaDriver.getServerIp2())){
                TordaTiaDriver.setServer2Reachable(reachable);
            }
            else if(host.equals("www.google.com")){
                TordaTiaDriver.setGoogleReachable(reachable);
            }

            // The status code is recomputed after every probe from isServer1Reachable and
            // isServer2Reachable, whichever host this run checked.
            if(!TordaTiaDriver.isServer1Reachable() && TordaTiaDriver.isServer2Reachable()){
                // Example: server 1 false and server 2 true gives index 1; every other
                // combination, including both false, gives 0.
                TordaTiaDriver.setServerIndex(1);
            }
            else{
                TordaTiaDriver.setServerIndex(0);
            }

            // Flags for hosts whose probes have not finished yet still hold their earlier values
            // when this check runs.
            if(!TordaTiaDriver.isServer1Reachable() && !TordaTiaDriver.isServer2Reachable() && !TordaTiaDriver.isGoogleReachable()) {
                // getActiveNetworkInfo can return null when no network is active, which the null
                // check below handles.
                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                // The balance warning appears only on a connected mobile network.
                if(info != null && info.getState() == NetworkInfo.State.CONNECTED && info.getType() == ConnectivityManager.TYPE_MOBILE){
                    if(!warningShown) {
                        warningShown = true;
                        // The application context is used because a service has no activity window
                        // of its own.
                        new DialogHelper().showCustomDialog(getApplicationContext(), getString(R.string.warning), getString(R.string.checkYourBalance));
                    }
                }
            }
        }
    }

    /**
     * Handles "DISCONNECT" broadcasts from holders of the broadcast permission: it sends a
     * disconnect sound and then probes Google and both server hosts.
     */
    private class DisconnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(disconnecting)
                return;

            disconnecting = true;

            // FLAG_INCLUDE_STOPPED_PACKAGES exists only from API 12 (HONEYCOMB_MR1), hence the
            // guard; it lets the broadcast reach receivers in stopped packages.
            Intent disconnectSound = new Intent();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                disconnectSound.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            disconnectSound.setAction("SOUND");
            disconnectSound.putExtra("type", "disconnectServer");
            disconnectSound.putExtra("sound", "");
            sendBroadcast(disconnectSound);

            try{
                // SDK_INT > 11 is the same test as >= 12; on those versions the three probes are
                // submitted to the thread pool so they can overlap, and older versions use plain
                // execute.
                if(Build.VERSION.SDK_INT>11){
                    new ConnectivityCheckTask().executeOnExecutor(ConnectivityCheckTask.THREAD_POOL_EXECUTOR, "www.google.com");
                    new ConnectivityCheckTask().executeOnExecutor(ConnectivityCheckTask.THREAD_POOL_EXECUTOR, TordaTiaDriver.getServerIp1());
                    new ConnectivityCheckTask().executeOnExecutor(ConnectivityCheckTask.THREAD_POOL_EXECUTOR, TordaTiaDriver.getServerIp2());
                }
                else{
                    new ConnectivityCheckTask().execute("www.google.com");
                    new ConnectivityCheckTask().execute(TordaTiaDriver.getServerIp1());
                    new ConnectivityCheckTask().execute(TordaTiaDriver.getServerIp2());
                }
            }catch (RejectedExecutionException e) {
                Log.e(ServiceNetData.class.getSimpleName(), e.toString());
            }
            // The probes run asynchronously, so the guard is cleared once they are submitted, not
            // when they finish.
            disconnecting = false;
        }
    }

    private NetworkReceiver networkReceiver;
    private DisconnectReceiver disconnectReceiver;

    @Override
    public void onCreate(){
        super.onCreate();
        Log.d(ServiceNetData.class.getSimpleName(), "Started");

        // The null checks keep each receiver from being registered twice.
        if(this.networkReceiver == null){
            this.networkReceiver = new NetworkReceiver();
            networkReceiver.addListener(this);
            registerReceiver(this.networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        if(this.disconnectReceiver == null){
            this.disconnectReceiver = new DisconnectReceiver();
            // Only senders holding TordaTiaDriver.BROADCAST_PERMISSION can trigger the probes; the
            // null handler makes onReceive run on the main thread.
            registerReceiver(this.disconnectReceiver, new IntentFilter("DISCONNECT"), TordaTiaDriver.BROADCAST_PERMISSION, null);
        }
    }

    @Override
    public void onDestroy(){
        if(this.networkReceiver != null){
            // The fields are nulled after unregistering, so a later onCreate registers fresh
            // receivers.
            this.networkReceiver.removeListener(this);
            unregisterReceiver(this.networkReceiver);
            this.networkReceiver = null;
        }
        if(this.disconnectReceiver != null){
            unregisterReceiver(this.disconnectReceiver);
            this.disconnectReceiver = null;
        }

        Log.d(ServiceNetData.class.getSimpleName(), "Finished");

        super.onDestroy();
    }

    /**
     * Derives the button colour from the TordaTiaDriver flags, broadcasts it as "netButton" and
     * updates connected. Example: network on, Google reachable, server 2 reachable and generation
     * 2 give "green" and connectedToServer true; if connected was false, the connect sound plays.
     */
    private void updateNetButton(){
        boolean connectedToServer = false;

        // Without a network the button is always grey and the state counts as disconnected.
        // onConnected sets the connected flag before calling this, so that order must be kept.
        if(!TordaTiaDriver.isNetworkConnected()){
            Intent netButtonIntent = new Intent();
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
                netButtonIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            netButtonIntent.setAction("NET_DATA");
            netButtonIntent.putExtra("netButton", "grey");
            sendBroadcast(netButtonIntent);

            // Losing the network while the server counted as connected plays the disconnect sound
            // once.
            if(connected)
                playDisconnectSound();
            connected = false;
            return;
        }

        // The server counts as connected only when isGoogleReachable is true and either
        // isServer1Reachable or isServer2Reachable is also true.
        if(TordaTiaDriver.isGoogleReachable() && (TordaTiaDriver.isServer1Reachable() || TordaTiaDriver.isServer2Reachable())){
            connectedToServer = true;

            String color;
            // Network generation 1 gives yellow and 2 gives green. Zero and every other value, such as
            // 3 or -1, give red.
            switch(TordaTiaDriver.getNetworkGeneration()){
                case 0:
                default:
                    color = "red";
                    break;
                case 1:
                    color = "yellow";
                    break;
                case 2:
                    color = "green";
                    break;
            }

            Intent netButtonIntent = new Intent();
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
                netButtonIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            netButtonIntent.setAction("NET_DATA");
            netButtonIntent.putExtra("netButton", color);
            sendBroadcast(netButtonIntent);
        }
        else{
            // The network is up but the Google and server checks failed, so the colour is red and
            // connectedToServer stays false.
            Intent netButtonIntent = new Intent();
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
                netButtonIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            netButtonIntent.setAction("NET_DATA");
            netButtonIntent.putExtra("netButton", "red");
            sendBroadcast(netButtonIntent);
        }

        // Sounds play only on transitions; repeated updates with the same state are silent.
        if(connectedToServer && !connected)
            playConnectSound();
        else if(!connectedToServer && connected)
            playDisconnectSound();
        connected = connectedToServer;
    }

    /**
     * Returns false when the SIM is not ready. Otherwise it reads the "mobile_data" setting, from
     * Settings.Global on API 17 and later and from Settings.Secure before that, and treats a
     * missing value as enabled because the default is 1.
     */
    private boolean isMobileDataEnabled() {
        if (((TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimState() == TelephonyManager.SIM_STATE_READY) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                return Settings.Global.getInt(getApplicationContext().getContentResolver(), "mobile_data", 1) == 1;
            else
                return Settings.Secure.getInt(getApplicationContext().getContentResolver(), "mobile_data", 1) == 1;
        }
        return false;
    }

    /**
     * Sends a "SOUND" broadcast of type "connectServer" with an empty "sound" extra; the receiver
     * of the broadcast does the playing.
     */
    private void playConnectSound(){
        Intent sound = new Intent();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
            sound.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sound.setAction("SOUND");
        sound.putExtra("type", "connectServer");
        sound.putExtra("sound", "");
        sendBroadcast(sound);
    }

    /**
     * Same as playConnectSound, but with type "disconnectServer", the same values
     * DisconnectReceiver sends.
     */
    private void playDisconnectSound(){
        Intent sound = new Intent();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
            sound.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sound.setAction("SOUND");
        sound.putExtra("type", "disconnectServer");
        sound.putExtra("sound", "");
        sendBroadcast(sound);
    }

    //Broadcast receiver events
    @Override
    public void onConnected() {
        // The connected flag must be set before updateNetButton runs, or the button would be sent grey.
        TordaTiaDriver.setNetworkConnected(true);
        updateNetButton();
        // After the button update, connection status is sent as its own "netConnected" broadcast.
        Intent connected = new Intent();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
            connected.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        connected.setAction("NET_DATA");
        connected.putExtra("netConnected", String.valueOf(true));
        sendBroadcast(connected);
    }

    @Override
    public void onDisconnected() {
        // updateNetButton is not called here, so the connected field is left as it was and no
        // sound plays; grey is sent directly in the same intent.
        TordaTiaDriver.setNetworkConnected(false);
        Intent disconnected = new Intent();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
            disconnected.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        disconnected.setAction("NET_DATA");
        // "netEnabled" false is added only when mobile data appears off; otherwise the extra is
        // absent.
        if(!isMobileDataEnabled())
            disconnected.putExtra("netEnabled", String.valueOf(false));
        disconnected.putExtra("netConnected", String.valueOf(false));
        disconnected.putExtra("netButton", "grey");
        sendBroadcast(disconnected);
    }

    @Override
    public void onNetworkType(String data) {
        // The type string is stored and then rebroadcast unchanged as "networkType".
        TordaTiaDriver.setNetworkType(data);
        updateNetButton();

        Intent type = new Intent();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
            type.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        type.setAction("NET_DATA");
        type.putExtra("networkType", data);
        sendBroadcast(type);
    }

    @Override
    public void onNetworkGeneration(int data) {
        // The generation picks the button colour in updateNetButton.
        TordaTiaDriver.setNetworkGeneration(data);

        // No updateNetButton call here, so a new generation shows in the colour only on the next
        // update from another callback.
        Intent generation = new Intent();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
            generation.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        generation.setAction("NET_DATA");
        generation.putExtra("networkQuality", String.valueOf(data));
        sendBroadcast(generation);
    }

    @Override
    public void onGoogleReachable(boolean data) {
        // The flag is stored before updateNetButton so the colour uses the new value; the extra
        // carries "true" or "false" as a string.
        TordaTiaDriver.setGoogleReachable(data);
        updateNetButton();

        Intent reachable = new Intent();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
            reachable.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        reachable.setAction("NET_DATA");
        reachable.putExtra("googleAvail", String.valueOf(data));
        sendBroadcast(reachable);
    }

    @Override
    public void onHostOneReachable(boolean data) {
        // Same pattern as onGoogleReachable, for server 1 under the "Srv1Avail" key.
        TordaTiaDriver.setServer1Reachable(data);
        updateNetButton();

        Intent reachable = new Intent();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
            reachable.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        reachable.setAction("NET_DATA");
        reachable.putExtra("Srv1Avail", String.valueOf(data));
        sendBroadcast(reachable);
    }

    @Override
    public void onHostTwoReachable(boolean data) {
        // Same pattern for server 2 under the "Srv2Avail" key.
        TordaTiaDriver.setServer2Reachable(data);
        updateNetButton();

        Intent reachable = new Intent();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
            reachable.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        reachable.setAction("NET_DATA");
        reachable.putExtra("Srv2Avail", String.valueOf(data));
        sendBroadcast(reachable);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only used in started mode.
        return null;
    }
}
