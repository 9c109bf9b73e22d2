/*
 * Robolectric tests for the sector queues and the map tab, run against a scripted dispatch server.
 * start can store list mode in the preferences table before login, and then it polls services(),
 * which starts only the connection and GPS services and counts them in started, until both run,
 * the auth response is logged and three sectors are listed. Sector rows are read as text built
 * from fresh adapter views, menus are opened by clicking the matching row, and
 * DispatchServer.queue changes the queues. The map tests feed GPS fixes through the
 * LocationManager shadow and inspect the osmdroid overlays, and spoken prompts are counted from
 * SOUND broadcasts.
 */
package com.tordatia.fastaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordatia.fastaxidriver.activity.ActivityApplication;
import com.tordatia.fastaxidriver.fragments.MapFragment;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;
import com.tordatia.fastaxidriver.services.ServiceGpsData;
import com.tordatia.fastaxidriver.services.ServiceServerConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.DispatchServer;

/** Sectors and map (issue 14): queues, give way, radius, position, zones, address route with prompts, nearby drivers. */
@RunWith(RobolectricTestRunner.class)
public class SectorsMapTest {
    /**
     * Set by start or by the test itself; sectors, row, openMenu and the map helpers all read it,
     * so it must be set before any of them run.
     */
    private ActivityApplication app;

    @After
    public void tearDown() {
        Harness.reset();
    }

    /** The main screen (grid or, as saved in the preferences, list) with its services running and the sectors shown. */
    private ActivityApplication start(boolean asList) throws Exception {
        if (asList) {
            ContentValues v = new ContentValues();
            v.put("sectors_view_mode", 1);
            // An update with no where clause changes every preferences row, and mode 1 makes the
            // sectors open as a list.
            new DatabaseHelper(TordaTiaDriver.getAppContext()).getWritableDatabase().update("preferences", v, null, null);
        }
        app = Harness.loginToMainScreen();
        // services() drains new start requests on every poll, because the app may ask for its
        // services only after login.
        Harness.waitFor("the services, the persistent login and the sectors", 15000, () -> services() && sectors().getCount() == 3);
        return app;
    }

    /**
     * JUnit makes a new instance for every test, so the count starts at zero in each one and adds
     * up across polls.
     */
    private int started;

    /** Starts the persistent connection and GPS services the app asked for, as the system would; true once both run and the login is answered. */
    private boolean services() throws Exception {
        Application a = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(a).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            // Start requests for other services are removed from the queue and dropped without
            // running.
            if (name.equals(ServiceServerConnection.class.getName()) || name.equals(ServiceGpsData.class.getName())) {
                Service s = Harness.track(Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create()).get();
                // onStartCommand is called on the created service itself with flags 0 and start id
                // 1.
                s.onStartCommand(i, 0, 1);
                started++;
            }
        }
        boolean auth = false;
        // The |= keeps auth true once any PacketsParser line is exactly PACKET_AUTH_RESPONSE.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("PacketsParser")) auth |= l.msg.equals("PACKET_AUTH_RESPONSE");
        // True only when exactly two services have been started so far and the auth response is
        // seen.
        return started == 2 && auth;
    }

    private AbsListView sectors() {
        View list = app.findViewById(R.id.listView);
        // The list view when it is visible, otherwise the grid; which one shows depends on the
        // saved view mode.
        return (AbsListView) (list.getVisibility() == View.VISIBLE ? list : app.findViewById(R.id.gridView));
    }

    /** The row of the named sector: "name count place". */
    private String row(String name) {
        AbsListView v = sectors();
        for (int k = 0; k < v.getCount(); k++) {
            // getView with a null convert view builds a new row, and newlines become spaces, so a
            // row reads like "Podil 2 2": name, count, then the driver's place when queued.
            String t = Harness.texts(v.getAdapter().getView(k, null, v)).trim().replace('\n', ' ');
            // A prefix match, so the first row whose text starts with the name wins.
            if (t.startsWith(name)) return t;
        }
        // An empty string means no row matched, which never equals an expected row.
        return "";
    }

    private Dialog openMenu(String name) throws Exception {
        // Every position whose text equals the named row is clicked, and the latest dialog
        // afterwards is the menu returned.
        AbsListView v = sectors();
        for (int k = 0; k < v.getCount(); k++)
            if (row(name).equals(Harness.texts(v.getAdapter().getView(k, null, v)).trim().replace('\n', ' ')))
                v.performItemClick(null, k, k);
        // Waits until the sector's menu dialog is showing.
        Harness.waitFor("the sector menu", 3000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void click(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    private void waitRow(String name, String row) throws Exception {
        Harness.waitFor(name + " as " + row, 10000, () -> row(name).equals(row));
    }

    @Test
    public void sectorsGridShowsCountAndRefreshesWhenQueuesChange() throws Exception {
        start(false);
        assertEquals(View.VISIBLE, app.findViewById(R.id.gridView).getVisibility());
        // On start, the Centre sector holds two drivers and the Airport sector none.
        assertEquals("Centre 2", row("Centre"));
        assertEquals("Airport 0", row("Airport"));
        DispatchServer.queue(3);
        // queue(3) moves a driver, so the Airport count rises to 1 while the Centre count drops to
        // 1.
        waitRow("Airport", "Airport 1");
        assertEquals("Centre 1", row("Centre"));
    }

    @Test
    public void joinAndLeaveQueueFromListShowsMyPlace() throws Exception {
        start(true);
        assertEquals(View.VISIBLE, app.findViewById(R.id.listView).getVisibility());
        Dialog menu = openMenu("Podil");
        // A driver who is not in the queue is not offered leave.
        assertEquals(View.GONE, menu.findViewById(R.id.leaveQueue).getVisibility());
        click(menu, R.id.addQueue);
        // Joining raises the count to 2 and gives the driver place 2.
        waitRow("Podil", "Podil 2 2");
        Dialog again = openMenu("Podil");
        // Once queued, the menu hides join and shows leave.
        assertEquals(View.GONE, again.findViewById(R.id.addQueue).getVisibility());
        click(again, R.id.leaveQueue);
        // Leave opens a confirmation, detected as a latest dialog other than this menu.
        Harness.waitFor("the leave dialog", 3000, () -> ShadowDialog.getLatestDialog() != again);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After leaving, the row shows the count of 1 and no place.
        waitRow("Podil", "Podil 1");
    }

    @Test
    public void joiningAQueueWithTheServerDownGivesUp() throws Exception {
        // Only the login runs, without start, so no services are started before the server stops.
        Harness.loginToMainScreen();
        DispatchServer.stop();
        String[] answer = {null};
        // enterSector blocks, so it runs on its own thread and the test thread can bound the wait.
        Thread join = new Thread(() -> answer[0] = TordaTiaDriver.getProfile().enterSector(2));
        join.start();
        join.join(30000);
        // The call must give up within 30 s instead of retrying for ever.
        assertFalse("still retrying", join.isAlive());
        // When giving up, it returns an empty string.
        assertEquals("", answer[0]);
    }

    @Test
    public void showQueueListsDriversWithStatus() throws Exception {
        start(false);
        Dialog menu = openMenu("Centre");
        click(menu, R.id.showQueue);
        Harness.waitFor("the queue", 5000, () -> ShadowDialog.getLatestDialog() != menu);
        String text = Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Each queue entry must show a call number followed by a quoted part, and one entry must
        // end in a call number with a hash sign.
        assertTrue(text, text.contains("21: \"") && text.contains("\": #21") && text.contains("48: \""));
    }

    @Test
    public void giveMyPlaceToTheDriverBehind() throws Exception {
        start(false);
        click(openMenu("Podil"), R.id.addQueue);
        // The driver joins Podil in place 2, and queue(2) then adds a driver, so the count rises
        // to 3 while the place stays 2.
        waitRow("Podil", "Podil 2 2");
        DispatchServer.queue(2);
        waitRow("Podil", "Podil 3 2");
        Dialog menu = openMenu("Podil");
        // Give way is offered only while a driver is queued behind this one.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.giveWayQueue).getVisibility());
        click(menu, R.id.giveWayQueue);
        Harness.waitFor("the give-way dialog", 5000, () -> ShadowDialog.getLatestDialog() != menu);
        Dialog give = ShadowDialog.getLatestDialog();
        // The spinner must preselect driver 21.
        assertEquals("21", ((Spinner) give.findViewById(R.id.driversSpinner)).getSelectedItem());
        ((AlertDialog) give).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After giving way, this driver drops to place 3, and a success toast is shown.
        waitRow("Podil", "Podil 3 3");
        assertEquals(app.getString(R.string.giveWaySuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void giveWayAndRadiusHiddenWhenSettingsForbid() throws Exception {
        // The server starts with can_give_place and radius_search_enabled given as 0 rather than
        // 1, so both features must be hidden from the driver.
        Harness.startServer("\"can_give_place\": 1", "\"can_give_place\": 0", "\"radius_search_enabled\": 1", "\"radius_search_enabled\": 0");
        app = Harness.toMainScreen("7", "777", 20000);
        // This test logs in through Harness.toMainScreen without start, so it waits only for the
        // sectors.
        Harness.waitFor("the sectors", 10000, () -> sectors().getCount() == 3);
        assertEquals(View.GONE, app.findViewById(R.id.radiusLayout).getVisibility());
        assertEquals(View.GONE, openMenu("Centre").findViewById(R.id.giveWayQueue).getVisibility());
    }

    @Test
    public void searchRadiusFollowsTheSeekBar() throws Exception {
        start(false);
        assertEquals(View.VISIBLE, app.findViewById(R.id.radiusLayout).getVisibility());
        ((SeekBar) app.findViewById(R.id.distanceSeekBar)).setProgress(50);
        // A progress of 50 must read as 2500 metres in the label and be saved as the profile's
        // radius.
        assertEquals(app.getString(R.string.concatMeters, "2500"), ((TextView) app.findViewById(R.id.currentDistanceTv)).getText().toString());
        assertEquals(2500, TordaTiaDriver.getCurrentProfile().getRadius());
    }

    private MapView openMap() throws Exception {
        ((TabLayout) app.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Tab 1 is the map; the test waits until the app reports that tab as current.
        Harness.waitFor("the map tab", 3000, () -> TordaTiaDriver.getCurrentTab() == 1);
        return (MapView) app.findViewById(R.id.map);
    }

    /** The GPS asks for a fix a second: each simulated fix comes 2 s after the one before. */
    private long fixes = System.nanoTime();

    private void moveTo(double lat, double lon) throws Exception {
        Location l = Harness.fix(lat, lon);
        // The += keeps each simulated fix's elapsed time rising across calls within a test.
        l.setElapsedRealtimeNanos(fixes += 2000000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // The wait needs the GPS service to report exactly the latitude given, so the fix must
        // have been taken in.
        Harness.waitFor("the position", 3000, () -> ServiceGpsData.getLatitude() == lat);
    }

    private <T> List<T> overlays(MapView map, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Only top-level overlays are checked, so markers inside a FolderOverlay are not returned
        // here.
        for (Overlay o : map.getOverlays()) if (type.isInstance(o)) out.add(type.cast(o));
        return out;
    }

    @Test
    public void mapFollowsMyPositionUntilAutoCentreIsOffAndDrawsZones() throws Exception {
        start(false);
        MapView map = openMap();
        moveTo(50.4501, 30.5234);
        // With auto centre on, the map centres on the fix to within 1e-4 degrees.
        assertEquals(50.4501, map.getMapCenter().getLatitude(), 1e-4);
        int zones = 0;
        // Polygons with exactly five points are counted as the zones, and three are expected.
        for (Polygon p : overlays(map, Polygon.class)) if (p.getPoints().size() == 5) zones++;
        assertEquals(3, zones);
        // The centre button switches auto centre off, confirmed by the toast.
        app.findViewById(R.id.centerMapButton).performClick();
        assertEquals(app.getString(R.string.autoCenterDisabled), ShadowToast.getTextOfLatestToast());
        moveTo(50.4600, 30.5300);
        // After the switch, a new fix no longer moves the map's centre.
        assertEquals(50.4501, map.getMapCenter().getLatitude(), 1e-4);
    }

    @Test
    public void addressSearchRoutesWithInstructionsAndVoiceThenClears() throws Exception {
        start(false);
        MapView map = openMap();
        moveTo(50.4501, 30.5234);
        ((EditText) app.findViewById(R.id.addressEt)).setText("Lavr");
        AbsListView results = (AbsListView) app.findViewById(R.id.addressLv);
        // The typed text must give exactly one result, shown in the visible results list.
        Harness.waitFor("the address results", 5000, () -> results.getVisibility() == View.VISIBLE && results.getCount() == 1);
        results.performItemClick(null, 0, 0);
        // Prompts are counted from here on, so earlier SOUND broadcasts do not count.
        int before = sounds();
        app.findViewById(R.id.submitAddressButton).performClick();
        // The route counts as drawn once any Polyline overlay exists.
        Harness.waitFor("the route", 10000, () -> !overlays(map, Polyline.class).isEmpty());
        List<String> steps = new ArrayList<>();
        for (FolderOverlay f : overlays(map, FolderOverlay.class))
            for (Overlay o : f.getItems()) steps.add(((Marker) o).getSnippet());
        assertEquals(3, steps.size());
        // Of the three steps, the middle one must be a turn.
        assertTrue(steps.toString(), steps.get(1).startsWith("Turn "));
        // Robolectric keeps the one Intent the app refills for each prompt, so only their number shows: in, distance, turn, after, in, distance, finished.
        assertEquals(7, sounds() - before);
        long routed = System.currentTimeMillis();
        // Polls the wall clock until more than 10.5 s have passed since the route was drawn.
        Harness.waitFor("the prompts' pause", 12000, () -> System.currentTimeMillis() > routed + 10500);
        moveTo(50.4400, 30.5570);
        // The new fix must add three prompts, bringing the total since the route began to 10.
        Harness.waitFor("the last leg's prompts: in, distance, finished", 10000, () -> sounds() - before == 10);
        app.findViewById(R.id.clearRouteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clearing needs a confirmation, and then no Polyline is left on the map.
        Harness.waitFor("no route", 3000, () -> overlays(map, Polyline.class).isEmpty());
    }

    private static Intent roadData(double latFrom, double lonFrom, double latTo, double lonTo) {
        // The ROAD_DATA extras carry the coordinates as strings, not as doubles.
        return new Intent("ROAD_DATA").putExtra("latFrom", String.valueOf(latFrom)).putExtra("lonFrom", String.valueOf(lonFrom))
                .putExtra("latTo", String.valueOf(latTo)).putExtra("lonTo", String.valueOf(lonTo));
    }

    private static boolean passes(Polyline line, double lat, double lon) {
        // A point counts as on the line when both of its coordinates are within 1e-5 degrees of
        // one of the line's points.
        for (GeoPoint p : line.getPoints()) if (Math.abs(p.getLatitude() - lat) < 1e-5 && Math.abs(p.getLongitude() - lon) < 1e-5) return true;
        return false;
    }

    @Test
    public void aNewOrdersRouteLeavesTheOldPointsAndItsLineTapsWhileANewRouteIsFetched() throws Exception {
        start(false);
        MapView map = openMap();
        moveTo(50.4501, 30.5234);
        app.sendBroadcast(roadData(50.4550, 30.5300, 50.4600, 30.5400));
        // The first route ends at its requested destination.
        Harness.waitFor("the first route", 10000, () -> overlays(map, Polyline.class).size() == 1 && passes(overlays(map, Polyline.class).get(0), 50.4600, 30.5400));
        app.sendBroadcast(roadData(50.4450, 30.5100, 50.4400, 30.5000));
        // The second request replaces the first route, so there is still a single Polyline.
        Harness.waitFor("the second route", 10000, () -> overlays(map, Polyline.class).size() == 1 && passes(overlays(map, Polyline.class).get(0), 50.4400, 30.5000));
        Polyline line = overlays(map, Polyline.class).get(0);
        // The new line starts from the second request's start point and no longer passes through
        // the first one's.
        assertTrue(passes(line, 50.4450, 30.5100));
        assertFalse(passes(line, 50.4550, 30.5300));
        // A GPS fix asks for a new route; the shown line is tapped right after, before the route comes.
        Polyline.OnClickListener tap = (Polyline.OnClickListener) Harness.field(line, Polyline.class, "mOnClickListener");
        // The receiver handles the next GPS_DATA broadcast, while a new route has been asked for
        // and has not yet arrived.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // It unregisters itself first, so it runs on this one broadcast only.
                app.unregisterReceiver(this);
                // Tapping the line at its second point must open its info window, even while a new
                // route is being fetched.
                tap.onClick(line, map, line.getPoints().get(1));
                assertTrue(line.isInfoWindowOpen());
            }
        }, new IntentFilter("GPS_DATA"));
        // This fix sets off the GPS_DATA broadcast that the receiver above taps on.
        moveTo(50.4490, 30.5200);
    }

    @Test
    public void voiceInputPutsTheMostLikelyAlternativeInTheAddress() throws Exception {
        start(false);
        openMap();
        ArrayList<String> heard = new ArrayList<>(Arrays.asList("Lavra", "Lava", "Laura"));
        // Request code 100 with RESULT_OK is passed to the map fragment as the voice result.
        for (Fragment f : app.getSupportFragmentManager().getFragments())
            if (f instanceof MapFragment) f.onActivityResult(100, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        // Only the first alternative goes into the address field.
        assertEquals("Lavra", ((EditText) app.findViewById(R.id.addressEt)).getText().toString());
    }

    private int sounds() {
        int n = 0;
        // Every SOUND broadcast sent since the test began is counted, so callers compare
        // differences.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) if ("SOUND".equals(i.getAction())) n++;
        return n;
    }

    @Test
    public void nearbyDriversShowOnTheMap() throws Exception {
        start(false);
        MapView map = openMap();
        // The markers for other drivers arrive after the map opens, so the test waits for at least
        // three.
        Harness.waitFor("the drivers", 15000, () -> overlays(map, Marker.class).size() >= 3);
        List<String> calls = new ArrayList<>();
        for (Marker m : overlays(map, Marker.class)) calls.add(m.getTitle());
        assertTrue(calls.toString(), calls.contains("21") && calls.contains("33") && calls.contains("48"));
        // The driver's own call number 7 must not be among the markers.
        assertFalse(calls.contains("7"));
    }
}
