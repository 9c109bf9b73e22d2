/*
 * Exercises start-up routing. ActivityMain sends the user to the address form (ActivityAuthIds)
 * when nothing is saved, and to the login form (ActivityAuthDriver) when addresses are saved but
 * no login is. With a saved login it goes through ActivitySplashScreen to ActivityApplication.
 * Tests fill the "general" table through Harness.save, start DispatchServer through
 * Harness.startServer, and read results straight from the app's SQLite database through
 * DatabaseHelper. Loading progress is observed by collecting the "ACTIONS" broadcasts, and dialogs
 * through ShadowAlertDialog. Background answers are awaited with Harness.waitFor and a timeout
 * rather than a fixed sleep.
 */
package com.tordatia.fastaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordatia.fastaxidriver.activity.ActivityApplication;
import com.tordatia.fastaxidriver.activity.ActivityAuthDriver;
import com.tordatia.fastaxidriver.activity.ActivityAuthIds;
import com.tordatia.fastaxidriver.activity.ActivityMain;
import com.tordatia.fastaxidriver.activity.ActivitySplashScreen;
import com.tordatia.fastaxidriver.dialogs.DialogDownloadSound;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {

    @Test
    public void launcherWithNothingSavedOpensServerAddressForm() {
        // No server and no saved settings, so the launcher's first started activity must be the
        // address form; getNextStartedActivity consumes that intent.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityAuthIds.class.getName(), next.getComponent().getClassName());
        // The form is built from the very intent the launcher sent, so any extras it carries reach
        // the form.
        ActivityAuthIds form = Robolectric.buildActivity(ActivityAuthIds.class, next).setup().get();
        assertNotNull(form.findViewById(R.id.ip1Form));
        assertNotNull(form.findViewById(R.id.saveSettingsButton));
    }

    @Test
    public void launcherWithAddressesButNoLoginOpensLoginForm() throws Exception {
        Harness.startServer();
        Harness.save(null, null, null);
        Harness.grantPermissions();
        assertTrue(Harness.next(Robolectric.buildActivity(ActivityMain.class).setup().get()) instanceof ActivityAuthDriver);
    }

    @Test
    public void badPasswordShowsItsDialogAndReturnsToLoginForm() throws Exception {
        Harness.startServer();
        // Call 7 with password "000" is refused, while the same call with "777" logs in elsewhere
        // in this class.
        Harness.save("7", "000", "demo");
        Harness.grantPermissions();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // peekNextStartedActivity leaves the intent queued, so the Harness.next call below still
        // sees it after the refusal dialog is checked.
        Harness.waitFor("the login answer", 10000, () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(main.getString(R.string.invalidCallOrPassword), message());
        assertTrue(Harness.next(main) instanceof ActivityAuthDriver);
    }

    @Test
    public void addressFormRefusesEmptyIp1ThenSavesAndOpensLoginForm() throws Exception {
        Harness.startServer();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Peeked rather than taken, so the same intent can be handed back as the request when the
        // form's result is delivered to main below.
        Intent asked = shadowOf(main).peekNextStartedActivity();
        ActivityAuthIds form = (ActivityAuthIds) Harness.next(main);
        type(form, R.id.port1Form, Harness.PORT1);
        type(form, R.id.port2Form, Harness.PORT2);
        // Only the ports are filled, so saving must show the required-address error and leave the
        // form open.
        form.findViewById(R.id.saveSettingsButton).performClick();
        assertEquals(form.getString(R.string.requiredIpAndPortError), message());
        assertFalse(form.isFinishing());
        type(form, R.id.ip1Form, Harness.IP1);
        form.findViewById(R.id.saveSettingsButton).performClick();
        assertTrue(form.isFinishing());
        // ip2 was left empty and is saved with ip1's value, hence IP1 appears twice.
        assertEquals(Arrays.asList(Harness.IP1, Harness.IP1, Harness.PORT1, Harness.PORT2), general("ip1", "ip2", "port1", "port2"));
        // Delivers the form's result code and intent to main as the system would on return, which
        // is what makes main go on to the login form.
        shadowOf(main).receiveResult(asked, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(Harness.next(main) instanceof ActivityAuthDriver);
    }

    @Test
    public void idsCodeFetchesAddressesOverHttpsAndSavesThem() throws Exception {
        Harness.startServer();
        ActivityAuthIds form = Robolectric.buildActivity(ActivityAuthIds.class).setup().get();
        // The code "1234" makes the form fetch the addresses over HTTPS in the background, so the
        // test waits up to 20 s for the form to finish.
        type(form, R.id.idsForm, "1234");
        form.findViewById(R.id.getIdsParamsButton).performClick();
        Harness.waitFor("the saved addresses", 20000, form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The fetched ip2 is also written into the form's field before the form finishes with
        // RESULT_OK.
        assertEquals(Harness.IP2, ((TextView) form.findViewById(R.id.ip2Form)).getText().toString());
        assertEquals(Arrays.asList(Harness.IP1, Harness.IP2, Harness.PORT1, Harness.PORT2), general("ip1", "ip2", "port1", "port2"));
    }

    @Test
    public void loginFormListsServicesThenSavesTheDriver() throws Exception {
        Harness.startServer();
        Harness.save(null, null, null);
        Harness.grantPermissions();
        ActivityAuthDriver login = (ActivityAuthDriver) Harness.next(Robolectric.buildActivity(ActivityMain.class).setup().get());
        Spinner services = login.findViewById(R.id.taxiListSpinner);
        // The service list arrives in the background; the test waits until the spinner holds both
        // entries, and the first is selected by default.
        Harness.waitFor("the taxi services", 10000, () -> services.getAdapter() != null && services.getAdapter().getCount() == 2);
        assertEquals("Demo Taxi", services.getSelectedItem());
        type(login, R.id.driverCallForm, "7");
        type(login, R.id.driverPasswordForm, "777");
        login.findViewById(R.id.authButton).performClick();
        Harness.waitFor("the login", 10000, login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The id and token come from the server's login answer, and the call and password from the
        // form; every column is read back as a string.
        assertEquals(Arrays.asList("101", "7", "777", "demo"), general("id", "call", "password", "token"));
    }

    @Test
    public void loginWithAnotherServiceSelectedIsRefused() throws Exception {
        Harness.startServer();
        Harness.save(null, null, null);
        Harness.grantPermissions();
        ActivityAuthDriver login = (ActivityAuthDriver) Harness.next(Robolectric.buildActivity(ActivityMain.class).setup().get());
        Spinner services = login.findViewById(R.id.taxiListSpinner);
        Harness.waitFor("the taxi services", 10000, () -> services.getAdapter() != null && services.getAdapter().getCount() == 2);
        // Choosing the second service with the same call and password must be refused.
        services.setSelection(1);
        type(login, R.id.driverCallForm, "7");
        type(login, R.id.driverPasswordForm, "777");
        login.findViewById(R.id.authButton).performClick();
        Harness.waitFor("the refusal", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(login.getString(R.string.invalidCallOrPassword), message());
        assertFalse(login.isFinishing());
        // The id and call columns still read "0", so nothing from the refused login was saved.
        assertEquals(Arrays.asList("0", "0"), general("id", "call"));
    }

    @Test
    public void savedLoginLoadsEachStepIntoDatabaseThenMainScreen() throws Exception {
        // The receiver is registered before the splash screen is reached, so no loading step is
        // missed.
        List<String> steps = steps();
        ActivitySplashScreen splash = toSplash();
        Harness.drive(splash, ActivityApplication.class, 20000);
        assertEquals(Arrays.asList("profile", "settings", "sectors", "mandatory_intervals", "free_intervals", "prices", "prices_steps",
                "additional_prices", "holiday_prices", "sound_archive"), steps);
        assertEquals("100%", ((TextView) splash.findViewById(R.id.progressPercentsTv)).getText().toString());
        // Row counts per table after loading: 3 sectors, 3 mandatory intervals, 5 free intervals,
        // 2 prices, 3 price steps and 2 holiday prices.
        assertEquals(Arrays.asList(3, 3, 5, 2, 3, 2), Arrays.asList(count("sectors"), count("mandatory_order_intervals"),
                count("free_order_intervals"), count("prices"), count("price_steps"), count("holiday_prices")));
    }

    @Test
    public void aShortPriceTimeAndAnEmptySectorShapeStillLoad() throws Exception {
        // The arguments read as pairs, each seed text followed by its replacement: a price time
        // without a leading zero, and a sector whose shape becomes an empty list. All 3 sectors
        // and 2 prices must still load.
        Harness.startServer("\"07:00\", \"10:00\", 0, 1]", "\"7:00\", \"10:00\", 0, 1]",
                "[[30.88, 50.33], [30.92, 50.33], [30.92, 50.35], [30.88, 50.35], [30.88, 50.33]]", "[]");
        Harness.toMainScreen("7", "777", 20000);
        assertEquals(Arrays.asList(3, 2), Arrays.asList(count("sectors"), count("prices")));
    }

    @Test
    public void offlineTheSavedLoginStartsAndEachLoadingStepFallsBackToDatabase() throws Exception {
        Harness.startServer();
        Harness.save("7", "777", "demo");
        Harness.grantPermissions();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Harness.waitFor("the login", 10000, () -> shadowOf(main).peekNextStartedActivity() != null);
        // The first run is online and fills the database; its splash screen is driven to
        // ActivityApplication and destroyed before the server stops.
        ActivityController<ActivitySplashScreen> online = Robolectric.buildActivity(ActivitySplashScreen.class, shadowOf(main).getNextStartedActivity()).setup();
        Harness.drive(online.get(), ActivityApplication.class, 20000);
        online.destroy();
        DispatchServer.stop();
        // Clearing the car types in memory means the count of 3 checked below can only have come
        // from the database during the offline run.
        TordaTiaDriver.setCarTypes(null);
        List<String> steps = steps();
        // The second launch has no server, yet it must still announce all 10 loading steps and
        // reach ActivityApplication.
        Harness.drive(Robolectric.buildActivity(ActivityMain.class).setup().get(), ActivityApplication.class, 20000);
        assertEquals(10, steps.size());
        assertEquals(3, TordaTiaDriver.getCarTypes().size());
        assertEquals(3, count("sectors"));
    }

    @Test
    public void soundPackIsOfferedDownloadedUnzippedAndDontRemindStopsThePrompt() throws Exception {
        Harness.startServer();
        Harness.save("7", "777", "demo");
        ContentValues v = new ContentValues();
        v.put("download_sound", 1);
        // Setting download_sound to 1 in every general row allows the sound prompt. The "don't
        // remind" button later sets it back to "0".
        db().update("general", v, null, null);
        Harness.grantPermissions();
        // The app's folder (external storage + package), fixed when the class first loads: under Robolectric, in the first such test's temporary folder.
        Field dir = DialogDownloadSound.class.getDeclaredField("SOUND_DIR");
        dir.setAccessible(true);
        File sounds = new File((String) dir.get(null));
        // The folder is emptied so the pack counts as absent and the prompt is offered.
        clear(sounds);
        DialogDownloadSound dialog = Harness.drive(Robolectric.buildActivity(ActivityMain.class).setup().get(), DialogDownloadSound.class, 20000);
        prompt();
        assertEquals(dialog.getString(R.string.soundFoundOnServer), message());
        // The positive button downloads and unzips the pack; the dialog finishes once the files
        // are in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.waitFor("the sound pack", 20000, dialog::isFinishing);
        assertTrue(new File(sounds, "taximeter/start.mp3").isFile());
        assertTrue(new File(sounds, "sectors/1.mp3").isFile());
        // With the pack present, a new DialogDownloadSound finishes at once and shows no dialog.
        ShadowAlertDialog.reset();
        assertTrue(Robolectric.buildActivity(DialogDownloadSound.class).setup().get().isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The pack is removed again, so the next prompt can only be held back by the stored
        // choice.
        clear(sounds);
        dialog = Robolectric.buildActivity(DialogDownloadSound.class).setup().get();
        prompt();
        assertEquals(dialog.getString(R.string.soundFoundOnServer), message());
        // The neutral button is "don't remind". It stores 0 in download_sound, so the next
        // DialogDownloadSound finishes without a prompt even though the pack is missing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Harness.waitFor("the prompt to close", 5000, dialog::isFinishing);
        assertEquals(Arrays.asList("0"), general("download_sound"));
        ShadowAlertDialog.reset();
        assertTrue(Robolectric.buildActivity(DialogDownloadSound.class).setup().get().isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Waits for the dialog that the sound check, run in the background, opens. */
    private static void prompt() throws Exception {
        // The message text is checked as well because the latest dialog might be a different one
        // that is already showing.
        Harness.waitFor("the prompt", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString().equals(TordaTiaDriver.getAppContext().getString(R.string.soundFoundOnServer)));
    }

    private static void clear(File sounds) {
        // Deletes the files inside each first-level folder and then the folder itself, which
        // matches the pack's layout, for example taximeter/start.mp3. A missing folder is treated
        // as empty.
        for (File f : sounds.exists() ? sounds.listFiles() : new File[0]) {
            for (File g : f.isDirectory() ? f.listFiles() : new File[0]) g.delete();
            f.delete();
        }
    }

    /**
     * Saves a working login (call 7, password 777) with server and permissions ready, then follows
     * the launcher until the splash screen opens.
     */
    private static ActivitySplashScreen toSplash() throws Exception {
        Harness.startServer();
        Harness.save("7", "777", "demo");
        Harness.grantPermissions();
        return Harness.drive(Robolectric.buildActivity(ActivityMain.class).setup().get(), ActivitySplashScreen.class, 10000);
    }

    /** The loading steps as the app announces them. */
    private static List<String> steps() {
        List<String> steps = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast's ACTIONS extra names one step, appended in the order the app
                // sends them.
                steps.add(intent.getStringExtra("ACTIONS"));
            }
        }, new IntentFilter("ACTIONS"));
        return steps;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless an alert is both present and showing, so a stale dismissed dialog is not
        // read.
        assertTrue(dialog != null && dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static SQLiteDatabase db() {
        // A new helper is opened on every call, so reads always see what the app has committed so
        // far.
        return new DatabaseHelper(TordaTiaDriver.getAppContext()).getWritableDatabase();
    }

    /**
     * Reads the first row of "general" only, with values in the order of the given columns.
     * Numeric columns come back as text, for example "0".
     */
    private static List<String> general(String... columns) {
        List<String> out = new ArrayList<>();
        try (Cursor c = db().query("general", columns, null, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            for (int k = 0; k < columns.length; k++) out.add(c.getString(k));
        }
        return out;
    }

    private static int count(String table) {
        // A query with no selection, so every row in the table is counted.
        try (Cursor c = db().query(table, null, null, null, null, null, null)) {
            return c.getCount();
        }
    }
}
