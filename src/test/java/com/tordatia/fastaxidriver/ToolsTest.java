/*
 * Robolectric tests of the app's network and GPS check dialogs, its toolbar indicators and the
 * move from the first dispatch server to the second. Each test logs in through Harness, and run
 * then turns the service the app queued with startService into a live one, while network and the
 * LocationManager shadow feed it conditions. open clicks a toolbar view and returns the dialog of
 * the activity that opens, and Harness.waitFor waits, up to the given limit, until the service's
 * work shows. TordaTiaDriver keeps its server index and network flag in statics, so reset puts
 * them back after every test.
 */
package com.tordatia.fastaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.widget.TextView;

import com.tordatia.fastaxidriver.activity.ActivityApplication;
import com.tordatia.fastaxidriver.dialogs.DialogGpsTest;
import com.tordatia.fastaxidriver.dialogs.DialogNetTest;
import com.tordatia.fastaxidriver.services.ServiceGpsData;
import com.tordatia.fastaxidriver.services.ServiceNetData;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /** The app's statics outlive a test: back to the first server, no network known. */
    @After
    public void reset() {
        TordaTiaDriver.setServerIndex(0);
        TordaTiaDriver.setNetworkConnected(false);
        Harness.reset();
    }

    @Test
    public void netTestShowsNetworkServersAndPingAsTheyChange() throws Exception {
        ActivityApplication main = Harness.loginToMainScreen();
        run(ServiceNetData.class);
        network(wifi());
        Dialog d = open(main, R.id.internetL, DialogNetTest.class);
        // The other fields are asserted only once both servers read yes, so they are read after
        // the reachability results have arrived.
        Harness.waitFor("servers reachable", 20000, () -> text(d, R.id.connectionSrv1Tv).equals(main.getString(R.string.yes))
                && text(d, R.id.connectionSrv2Tv).equals(main.getString(R.string.yes)));
        assertEquals(main.getString(R.string.enabled), text(d, R.id.netStateTv));
        assertEquals("WIFI", text(d, R.id.networkTypeTv));
        assertEquals(color(R.color.colorGreen), ((TextView) d.findViewById(R.id.networkTypeTv)).getCurrentTextColor());
        // The expected ping uses the configuration's locale and two decimals, so a ping of 12.3456
        // must show as 12.35, or as 12,35 under a decimal-comma locale.
        assertEquals(String.format(main.getResources().getConfiguration().locale, "%.2f", TordaTiaDriver.getPing()), text(d, R.id.responseTimeTv));
        assertEquals(color(R.color.colorGreen), ((TextView) d.findViewById(R.id.responseTimeTv)).getCurrentTextColor());
        // null clears the active network, and then the dialog must turn to disabled and the main
        // screen's net icon to grey.
        network(null);
        Harness.waitFor("network lost", 2000, () -> text(d, R.id.netStateTv).equals(main.getString(R.string.disabled)));
        assertEquals(R.drawable.icon_net_grey, shadowOf(main.findViewById(R.id.internetImg).getBackground()).getCreatedFromResId());
    }

    @Test
    public void serverOneThatNeverAnswersCountsAsUnreachable() throws Exception {
        Harness.loginToMainScreen();
        run(ServiceNetData.class);
        network(wifi());
        Harness.waitFor("server 1 reachable", 20000, TordaTiaDriver::isServer1Reachable);
        DispatchServer.stop();
        // Takes the connection on server 1's HTTP port and never answers.
        try (ServerSocket silent = new ServerSocket(80, 50, InetAddress.getByName(Harness.IP1))) {
            // The socket never calls accept, so a connection finishes its handshake in the backlog
            // of 50 but gets no reply, and server 1 can be judged only by waiting. The try block
            // holds port 80 until the flag turns false.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("DISCONNECT"));
            Harness.waitFor("server 1 unreachable", 20000, () -> !TordaTiaDriver.isServer1Reachable());
        }
    }

    @Test
    public void gpsTestAndIndicatorShowTheFix() throws Exception {
        ActivityApplication main = Harness.loginToMainScreen();
        run(ServiceGpsData.class);
        Dialog d = open(main, R.id.gpsL, DialogGpsTest.class);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Nine satellites are in view and seven are used in the fix, so the dialog should show 9
        // and 7 and the main screen's counter 7.
        shadowOf(lm).simulateGnssStatus(satellites(9, 7));
        shadowOf(lm).simulateLocation(location(47.1234, 28.5678));
        Harness.waitFor("position", 2000, () -> text(d, R.id.latitudeTv).equals("47.1234"));
        assertEquals("28.5678", text(d, R.id.longitudeTv));
        // location sets speed 10 (m/s), and 36.0000 is 10 × 3.6, so the dialog is expected to show
        // km/h with four decimals.
        assertEquals("36.0000", text(d, R.id.speedTv));
        assertEquals("5.0000", text(d, R.id.accuracyTv));
        assertEquals("9", text(d, R.id.satellitesInViewTv));
        assertEquals("7", text(d, R.id.satellitesInUseTv));
        assertEquals(color(R.color.colorGreen), ((TextView) d.findViewById(R.id.satellitesInUseTv)).getCurrentTextColor());
        assertEquals(main.getString(R.string.enabled), text(d, R.id.gpsStateTv));
        assertEquals(R.drawable.icon_gps_green, shadowOf(main.findViewById(R.id.gpsImg).getBackground()).getCreatedFromResId());
        assertEquals("7", ((TextView) main.findViewById(R.id.satellitesCountTv)).getText().toString());
    }

    @Test
    public void gpsSwitchedOffShowsDisabledAndGreyIndicator() throws Exception {
        ActivityApplication main = Harness.loginToMainScreen();
        run(ServiceGpsData.class);
        Dialog d = open(main, R.id.gpsL, DialogGpsTest.class);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Harness.waitFor("GPS disabled", 2000, () -> text(d, R.id.gpsStateTv).equals(main.getString(R.string.disabled)));
        assertEquals(R.drawable.icon_gps_grey, shadowOf(main.findViewById(R.id.gpsImg).getBackground()).getCreatedFromResId());
    }

    @Test
    public void failedRequestSwitchesToServerTwo() throws Exception {
        ActivityApplication main = Harness.loginToMainScreen();
        run(ServiceNetData.class);
        network(wifi());
        Harness.waitFor("net indicator", 20000, () -> shadowOf(main.findViewById(R.id.internetImg).getBackground()).getCreatedFromResId() == R.drawable.icon_net_green);
        // DispatchServer restarts with only Harness.IP2 among its addresses, so a request to
        // server 1 goes unanswered and the first SOS fails.
        DispatchServer.start("stubs/server/seed.json", new String[]{Harness.IP2}, 7001, 7002, 80, 5000);
        sos(main);
        Harness.waitFor("server 2 chosen", 20000, () -> TordaTiaDriver.getServers()[TordaTiaDriver.getServerIndex()].equals(Harness.IP2));
        // The second SOS goes to server 2 and must bring up the sosSuccessfully text in the newest
        // dialog.
        sos(main);
        Harness.waitFor("SOS answered", 20000, () -> Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.sosSuccessfully)));
        Dialog d = open(main, R.id.internetL, DialogNetTest.class);
        assertEquals(main.getString(R.string.no), text(d, R.id.connectionSrv1Tv));
        assertEquals(main.getString(R.string.yes), text(d, R.id.connectionSrv2Tv));
    }

    private static void sos(ActivityApplication main) throws Exception {
        main.findViewById(R.id.sosButton).performClick();
        // Harness.idle lets the click's work run, so getLatestDialog then finds the confirmation
        // AlertDialog, whose positive button sends the SOS.
        Harness.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Creates and starts the service the app asked for with startService, as the system would. */
    private static <T extends Service> T run(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService removes each intent it returns, so queued starts of other services
        // are dropped along the way, and a later run cannot find them.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(type.getName()))
                return Harness.track(Robolectric.buildService(type, i).create().startCommand(0, 1)).get();
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    /** The phone's network becomes the given one (null: none), and the system says so. */
    private static void network(NetworkInfo info) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // The shadow only changes what getActiveNetworkInfo returns; the broadcast is what tells
        // the app's receivers to look again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Harness.idle();
    }

    private static NetworkInfo wifi() {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // mTypeName is set by reflection so that getTypeName gives WIFI, the text the net test
        // expects in networkTypeTv.
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        return info;
    }

    private static GnssStatus satellites(int inView, int used) {
        GnssStatus.Builder b = new GnssStatus.Builder();
        for (int i = 1; i <= inView; i++)
            b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, i <= used, false, 0, false, 0);
        return b.build();
    }

    private static Location location(double lat, double lon) {
        Location l = Harness.fix(lat, lon);
        l.setSpeed(10);
        // The fix is stamped with the test clock's current elapsed time, so it is as new as the
        // clock the app reads.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Clicks the toolbar view and returns the dialog of the activity it opens. */
    private static Dialog open(ActivityApplication main, int id, Class<? extends Activity> type) throws Exception {
        main.findViewById(id).performClick();
        Activity a = Harness.next(main);
        // The activity's class is checked first, so a wrong toolbar id fails here rather than in a
        // later text lookup.
        assertEquals(type, a.getClass());
        Harness.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }
}
