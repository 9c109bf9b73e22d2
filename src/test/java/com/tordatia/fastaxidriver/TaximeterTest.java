/*
 * Drives the taximeter tab of ActivityApplication after a login. open() logs in with optional seed
 * edits, sends a first GPS fix and selects the tab; start() and finish() press the start/stop
 * button. Robolectric only records service start and stop requests, so system() creates, starts
 * and destroys ServiceGpsData, ServiceServerConnection and ServiceTaximeter on the app's behalf.
 * It must be called after every action that may start or stop one. Fares are read from
 * TordaTiaDriver.getTariff(), and server-side effects from the profile statistics. km and last
 * carry distance across move calls, so every sum starts at open()'s first fix.
 */
package com.tordatia.fastaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.tordatia.fastaxidriver.activity.ActivityApplication;
import com.tordatia.fastaxidriver.dialogs.DialogFinishTaximeter;
import com.tordatia.fastaxidriver.models.OrderDetails;
import com.tordatia.fastaxidriver.services.ServiceGpsData;
import com.tordatia.fastaxidriver.services.ServiceServerConnection;
import com.tordatia.fastaxidriver.services.ServiceTaximeter;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {
    /**
     * The screen under test; it is replaced after a recreate by the newly resumed instance.
     */
    private ActivityApplication main;
    /**
     * Created once per test; later start requests for the GPS service are ignored.
     */
    private ServiceController<ServiceGpsData> gps;
    /**
     * The running taximeter service, or null when none runs or system() destroyed it after a stop
     * request.
     */
    private ServiceController<ServiceTaximeter> meter;
    /**
     * Sum in kilometres of the straight-line distances between consecutive fixes sent by move.
     */
    private double km;
    private Location last;

    @After
    public void stopMeter() {
        // Destroys a meter still running when the test ends before Harness.reset runs.
        if (meter != null) meter.destroy();
        Harness.reset();
    }

    @Test
    public void chooseTariffAndExtrasThenStartPauseResume() throws Exception {
        open();
        ((Spinner) main.findViewById(R.id.pricesSpinner)).setSelection(1);
        main.findViewById(R.id.pricesAdditionalButton).performClick();
        AlertDialog extras = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticking child seat in the extras dialog is expected to add 25 to the tariff once the
        // trip starts.
        extras.findViewById(R.id.childSeatCheckBox).performClick();
        click(extras);
        start();
        assertEquals(2, TordaTiaDriver.getTariff().getPriceId());
        assertTrue(TordaTiaDriver.getTariff().isChildSeat());
        assertEquals(25, TordaTiaDriver.getTariff().getChildSeatPriceAdd(), 0);
        // Once the meter runs, the tariff can no longer be changed.
        assertFalse(main.findViewById(R.id.pricesSpinner).isEnabled());
        main.findViewById(R.id.pauseResumeButton).performClick();
        assertTrue(TordaTiaDriver.isTaximeterPaused());
        assertEquals(main.getString(R.string.resume), text(R.id.pauseResumeButtonTv));
        main.findViewById(R.id.pauseResumeButton).performClick();
        assertFalse(TordaTiaDriver.isTaximeterPaused());
        assertEquals(main.getString(R.string.pause), text(R.id.pauseResumeButtonTv));
    }

    @Test
    public void liveReadoutFromGpsWaitingAndAfterScreenRestart() throws Exception {
        open();
        start();
        // With open()'s fix at 50.445 this adds about 1.11 km to km, since 0.01° of latitude is
        // roughly 1.11 km.
        move(50.455, 30.52, 10);
        // Formatted with the screen's locale and two decimals, so the comparison matches the
        // distance readout's decimal separator.
        String distance = String.format(main.getResources().getConfiguration().locale, "%.2f", km);
        Harness.waitFor("distance", 5000, () -> text(R.id.distanceTv).equals(distance) && !text(R.id.taximeterPriceTv).equals("0"));
        // A fix at the same point with speed 0 adds no distance, and the time readout should start
        // counting.
        move(50.455, 30.52, 0);
        Harness.waitFor("waiting time", 8000, () -> !text(R.id.timeTv).equals("00:00:00"));
        String price = text(R.id.taximeterPriceTv);
        // Recreating the screen checks that the readout comes back from the running meter rather
        // than from the old activity.
        main.recreate();
        Harness.waitFor("the new screen", 5000, () -> resumed() != null && resumed() != main);
        main = (ActivityApplication) resumed();
        // The new screen may ask for services again; system() honours those requests before the
        // meter's figures are read.
        system();
        // Over two seconds of wall time pass before the main looper runs, so the meter can tick on
        // the new screen.
        Thread.sleep(2200);
        Harness.idle();
        assertEquals(distance, text(R.id.distanceTv));
        // The price may have grown while waiting, but it must never drop below the value read
        // before the restart.
        assertTrue(Integer.parseInt(text(R.id.taximeterPriceTv)) >= Integer.parseInt(price));
    }

    @Test
    public void finishSummaryHasTheFareWorkedOutByHandAndIsReported() throws Exception {
        open();
        main.findViewById(R.id.pricesAdditionalButton).performClick();
        AlertDialog extras = (AlertDialog) ShadowDialog.getLatestDialog();
        extras.findViewById(R.id.emptyTrunkCheckBox).performClick();
        click(extras);
        start();
        move(50.455, 30.52, 10);
        move(50.465, 30.52, 10);
        move(50.475, 30.52, 10);
        // At least a second of wall time passes after the last fix before the trip count is read
        // and the trip is finished.
        Thread.sleep(1200);
        // The trip count is read before finishing so the wait below can prove the finished trip
        // was reported.
        int trips = statistics().getInt("f1");
        Activity summary = finish();
        // Standard: 40 for the first 2 km, then 12/km (price step 0-10 km); empty trunk +10; the seed's New Year window around today +20, x1.5; end in Podil +10.
        double fare = (40 + (km - 2) * 12 + 10 + 20) * 1.5 + 10;
        OrderDetails t = TordaTiaDriver.getTariff();
        assertTrue(t.isHoliday());
        assertEquals(fare, t.getTotalPrice(), 0.01);
        String texts = Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts, texts.contains(summary.getString(R.string.price) + ": " + Math.round(fare) + " UAH"));
        assertTrue(texts, texts.contains(String.format(summary.getResources().getConfiguration().locale, "%.2f", km)));
        Harness.waitFor("the report", 5000, () -> statistics().getInt("f1") == trips + 1);
    }

    @Test
        public void finishDetailsAndSummaryBySms() throws Exception {
        open();
        start();
        move(50.455, 30.52, 10);
        Thread.sleep(1200);
        Activity summary = finish();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.taximeterDetails).performClick();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) details.findViewById(R.id.detailsTv)).getText().toString();
        assertTrue(text, text.contains(summary.getString(R.string.tariff) + ": Standard"));
        assertTrue(text, text.contains(summary.getString(R.string.pricePerKmIn) + ": 10.0 UAH"));
        click(details);
        // SEND_SMS is granted before the SMS button is pressed.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        dialog.findViewById(R.id.taximeterCloseSms).performClick();
        AlertDialog sms = (AlertDialog) ShadowDialog.getLatestDialog();
        find(sms).setText("+380501234567");
        click(sms);
        // The shadow SmsManager records the last message sent, giving its text and destination for
        // the checks below.
        String message = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        assertEquals("+380501234567", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(summary.getString(R.string.messageSendSuccessfully), ShadowToast.getTextOfLatestToast());
        assertTrue(message, message.contains("Demo Taxi") && message.contains(summary.getString(R.string.price) + ": " + Math.round(TordaTiaDriver.getTariff().getTotalPrice()) + " UAH"));
    }

    @Test
    public void bonusWithdrawalFromTheClientsBalance() throws Exception {
        open();
        // Asks DispatchServer to assign order 0; the app counts as holding the order once it has a
        // current filter.
        DispatchServer.assign(0);
        Harness.waitFor("the order", 10000, () -> TordaTiaDriver.getCurrentFilter() != null);
        start();
        move(50.455, 30.52, 10);
        Thread.sleep(1200);
        JSONObject before = statistics();
        Activity summary = finish();
        // The order carries the first price row (Standard): the minimum 40 for a short trip; the seed's New Year window +20, x1.5.
        double fare = (40 + 20) * 1.5;
        assertEquals(fare, TordaTiaDriver.getTariff().getTotalPrice(), 0.01);
        String texts = Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts, texts.contains(summary.getString(R.string.price) + ": " + Math.round(fare) + " UAH"));
        Harness.waitFor("the report", 5000, () -> statistics().getInt("f1") == before.getInt("f1") + 1);
        // The driver's sum f2 grows by exactly the fare once the trip is reported.
        assertEquals(before.getDouble("f2") + fare, statistics().getDouble("f2"), 0.01);
        ShadowDialog.getLatestDialog().findViewById(R.id.taximeterCloseBonus).performClick();
        AlertDialog bonus = (AlertDialog) ShadowDialog.getLatestDialog();
        // The bonus dialog is prefilled with the rounded fare, 90, before 20 is typed in.
        assertEquals(String.valueOf(Math.round(fare)), find(bonus).getText().toString());
        find(bonus).setText("20");
        click(bonus);
        // The answer counts as shown once the latest dialog is no longer the bonus dialog.
        Harness.waitFor("the answer", 10000, () -> ShadowDialog.getLatestDialog() != bonus);
        texts = Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The answer's text must contain 130.
        assertTrue(texts, texts.contains("130"));
    }

    @Test
    public void weekdaysOnlyRushHourIsOffOnSunday() throws Exception {
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm");
        LocalTime now = LocalTime.now();
        // Standard's rush hour on, weekdays only, from an hour ago to an hour ahead.
        open("0, 0, 1, \"07:00\", \"10:00\", 0, 0]", "1, 0, 1, \"" + now.minusHours(1).format(hm) + "\", \"" + now.plusHours(1).format(hm) + "\", 0, 0]");
        TimeZone zone = TimeZone.getDefault();
        // The same clock time, on Sunday.
        int days = (Calendar.SUNDAY - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7;
        // A zone with no daylight rules whose offset is pushed forward by those days, so the local
        // clock shows the same time of day on Sunday; the rush hour window still covers now.
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + days * 86400000, zone.getID()));
        try {
            start();
        } finally {
            // Restored in finally, so a failing start cannot leave the shifted zone for later
            // tests.
            TimeZone.setDefault(zone);
        }
        assertFalse(TordaTiaDriver.getTariff().isRushHour());
    }

    @Test
    public void holidayThatEndedAnHourAgoIsNotApplied() throws Exception {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
        LocalDateTime now = LocalDateTime.now();
        // The seed's relative holiday window is replaced by one that ran from 26 hours ago until 1
        // hour ago, in the seed's day-month-year format.
        open("\"-1d 00:00\", \"+2d 00:00\"", "\"" + now.minusHours(26).format(f) + "\", \"" + now.minusHours(1).format(f) + "\"");
        start();
        assertFalse(TordaTiaDriver.getTariff().isHoliday());
    }

    @Test
    public void animalsExtraUsesItsOwnMultiplier() throws Exception {
        open();
        // A tariff set directly rather than through the extras dialog. The meter started next with
        // needResume is expected to keep it and price it on its first tick.
        TordaTiaDriver.setTariff(new OrderDetails(1, 10, 12, 14, 2, 3, 40, 50, 20, 1, 0, 0, 12, 15, false, 0, 1, "", "", false, 0, 1, "", "", false, false, 0, 1,
                false, false, false, false, false, false, true, false, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 3, 1, 1, 1, 2, 1,
                0, 0, 0, false, false, false, false, false, 0, 1, "", false, 1, 0, 0, 0, 0, 0, 0, System.currentTimeMillis(), 0L, 0, 0, 0, 1, "", 0));
        meter = Robolectric.buildService(ServiceTaximeter.class, new Intent().putExtra("needResume", true)).create().startCommand(0, 1);
        // The first tick is the first moment the total becomes positive; up to 3 s are allowed.
        Harness.waitFor("a tick", 3000, () -> TordaTiaDriver.getTariff().getTotalPrice() > 0);
        // Minimum 40, animals (multiplier 2) chosen; tinted (multiplier 3) not.
        assertEquals(80, TordaTiaDriver.getTariff().getTotalPrice(), 0.001);
    }

    @Test
    public void storedTravelTimeIsTheTimeSinceTheStart() throws Exception {
        open();
        start();
        long started = System.currentTimeMillis();
        Thread.sleep(3500);
        // The stored time is in seconds and may exceed the truncated wall-clock seconds by at most
        // 1. After 3.5 s that bound is 3500 / 1000 + 1 = 4.
        assertTrue(TordaTiaDriver.getTariff().getTravelTotalTime() <= (System.currentTimeMillis() - started) / 1000 + 1);
    }

    /** Logs in (the stand-in's seed with the given edits), runs the GPS service with a first fix in the Centre sector and opens the taximeter tab. */
    private void open(String... seedEdits) throws Exception {
        main = Harness.loginToMainScreen(seedEdits);
        // Runs the services requested during login, including GPS, so the fix sent next reaches a
        // running GPS service.
        system();
        move(50.445, 30.52, 10);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(4).select();
        // The tab's views appear on the main looper, so the test waits for the start/stop button
        // to exist.
        Harness.waitFor("the taximeter", 2000, () -> main.findViewById(R.id.startStopButton) != null);
    }

    private void start() throws Exception {
        main.findViewById(R.id.startStopButton).performClick();
        system();
        // The button's label switching to "finish" shows the meter has started.
        Harness.waitFor("started", 3000, () -> text(R.id.startStopButtonTv).equals(main.getString(R.string.finish)));
    }

    /** Finish, confirmed; returns the summary screen. */
    private Activity finish() throws Exception {
        main.findViewById(R.id.startStopButton).performClick();
        // Confirms the finish prompt; system() then handles the meter's stop request before the
        // summary screen is taken.
        click((AlertDialog) ShadowDialog.getLatestDialog());
        system();
        Activity summary = Harness.next(main);
        assertEquals(DialogFinishTaximeter.class, summary.getClass());
        // Lets the summary screen build its dialog before the caller reads it.
        Harness.idle();
        return summary;
    }

    /** Starts and stops the services the app asked for, as the system would. */
    private void system() {
        Application app = RuntimeEnvironment.getApplication();
        // Stop requests are handled before start requests, so a taximeter stopped and started in
        // one batch comes back as a new service instance.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; )
            if (i.getComponent().getClassName().equals(ServiceTaximeter.class.getName()) && meter != null) {
                meter.destroy();
                meter = null;
            }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String c = i.getComponent().getClassName();
            if (c.equals(ServiceGpsData.class.getName()) && gps == null) gps = Harness.track(Robolectric.buildService(ServiceGpsData.class, i).create().startCommand(0, 1));
            if (c.equals(ServiceServerConnection.class.getName())) Harness.track(Robolectric.buildService(ServiceServerConnection.class, i).create().startCommand(0, 1));
            // A running meter gets the new intent on the same instance; otherwise a new service is
            // created. Either way onStartCommand runs again.
            if (c.equals(ServiceTaximeter.class.getName())) meter = (meter != null ? meter.withIntent(i) : Robolectric.buildService(ServiceTaximeter.class, i).create()).startCommand(0, 1);
        }
    }

    /** A GPS fix a second after the last one; adds its distance to km. */
    private void move(double lat, double lon, float speed) throws Exception {
        // Advancing the main looper's clock by 1.1 s runs due tasks and keeps each fix over a
        // second apart in elapsed real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Location l = Harness.fix(lat, lon);
        l.setSpeed(speed);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The first fix of a test only sets last; later ones add Location.distanceTo in metres,
        // divided by 1000.
        if (last != null) km += last.distanceTo(l) / 1000;
        last = l;
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        Harness.idle();
    }

    /** The dialog's positive button; its listener runs from the main looper. */
    private static void click(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is run after the click so the dialog's listener and whatever it posts have
        // taken effect before the caller checks.
        Harness.idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static Activity resumed() {
        // The first resumed ActivityApplication, or null if none is resumed; after a recreate this
        // tells the new instance apart from the old.
        return ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).stream().filter(a -> a instanceof ActivityApplication).findFirst().orElse(null);
    }

    private static EditText find(AlertDialog d) {
        // The entry field is the first child of the dialog's custom view, as used by the SMS
        // number and bonus amount dialogs.
        return (EditText) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
    }

    /** The driver's trip count (f1) and sum (f2), as the app asks the server for them. */
    private static JSONObject statistics() throws Exception {
        // The profile's statistics are a JSON object whose "packet" field holds a JSON array in
        // text form; the first element carries f1 and f2.
        return new JSONArray(new JSONObject(TordaTiaDriver.getProfile().getStatistics()).getString("packet")).getJSONObject(0);
    }
}
