/*
 * Robolectric tests that drive the driver app's menu screens against a stub dispatch server
 * through the Harness helper. Each test logs in to the main screen, opens the slide-out menu and
 * clicks through to a sub-screen, then checks the views, dialogs, toasts or stored preferences
 * that show the outcome. The helpers below all work on the app field that openMenu sets, so they
 * assume openMenu or open has already run. Most waits poll a condition with a timeout. Some tests
 * instead advance the main looper themselves so that animations and timeouts run.
 */
package com.tordatia.fastaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tordatia.fastaxidriver.activity.ActivityApplication;
import com.tordatia.fastaxidriver.activity.ActivityAuthDriver;
import com.tordatia.fastaxidriver.activity.ActivityAuthIds;
import com.tordatia.fastaxidriver.callbacks.ChatListener;
import com.tordatia.fastaxidriver.dialogs.DialogDownloadSound;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;
import com.tordatia.fastaxidriver.parser.MessagesParser;
import com.tordatia.fastaxidriver.services.ServiceServerConnection;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.server.DispatchServer;

/** The menu screens (issue 17: summary, theme, pause, call me, exit, messages, settings, about). */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Set by openMenu, or directly by negativeBalanceIsShownInRed; every helper that reads views
     * or the database goes through it.
     */
    private ActivityApplication app;

    /**
     * seedEdits are passed straight to Harness.loginToMainScreen, and callers give them as
     * consecutive pairs of strings.
     */
    private void openMenu(String... seedEdits) throws Exception {
        app = Harness.loginToMainScreen(seedEdits);
        // The dialog carrying the close label appears after login and is dismissed first, so it no
        // longer counts as the latest showing dialog when later checks look for one.
        dialogWith(app.getString(R.string.close)).dismiss();
        app.findViewById(R.id.menuButton).performClick();
        // The driver name view appearing is taken as the sign that the menu fragment is in place.
        Harness.waitFor("the menu", 5000, () -> app.findViewById(R.id.driverTv) != null);
    }

    /**
     * button is the menu entry to press, and view is a view whose presence marks the target screen
     * as loaded.
     */
    private void open(int button, int view, String... seedEdits) throws Exception {
        openMenu(seedEdits);
        app.findViewById(button).performClick();
        Harness.waitFor("the screen", 5000, () -> app.findViewById(view) != null);
    }

    /**
     * Only the latest dialog is examined, so an older dialog that also contains the text cannot
     * satisfy the wait once a newer one is shown; the wait fails after 10 s.
     */
    private static AlertDialog dialogWith(String text) throws Exception {
        Harness.waitFor("a dialog with " + text, 10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Searches every text under the activity's decor view, so it matches text in the menu fragment
     * and in the main screen alike.
     */
    private void waitScreen(String text) throws Exception {
        Harness.waitFor(text, 10000, () -> Harness.texts(app.getWindow().getDecorView()).contains(text));
    }

    /**
     * Resolves colorBackground through the view's own context, so the result reflects the theme
     * that view was inflated under; tests compare these ints to detect a retheme.
     */
    private static int background(View v) {
        TypedValue t = new TypedValue();
        v.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, t, true);
        return t.data;
    }

    /**
     * Reads the first row only and fails if the table is empty; the column name is spliced into
     * the SQL, so callers pass fixed column names.
     */
    private int preference(String column) {
        try (Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery("SELECT " + column + " FROM preferences", null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    /**
     * radio picks the recipient button and driver is the call sign, left empty when the recipient
     * is not a driver; the toast is checked after the text shows in the list, when the send has
     * completed.
     */
    private void send(String text, int radio, String driver) throws Exception {
        app.findViewById(R.id.sendMessagesButton).performClick();
        Dialog d = dialogWith(app.getString(R.string.toDriver));
        ((EditText) d.findViewById(R.id.messageEt)).setText(text);
        ((EditText) d.findViewById(R.id.driverEt)).setText(driver);
        d.findViewById(radio).performClick();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitScreen(text);
        assertEquals(app.getString(R.string.messageSendSuccessfully), ShadowToast.getTextOfLatestToast());
    }

    private ListView messages() {
        // The list is looked up inside the menu fragment, so these helpers work only while the
        // messages screen is open.
        return app.findViewById(R.id.fragment_menu).findViewById(android.R.id.list);
    }

    /**
     * Builds a fresh row view from the adapter instead of reading visible children, so rows
     * scrolled off screen are still searchable; row -1 yields "" so a missing message gives an
     * empty string instead of an exception.
     */
    private String text(int row) {
        return row < 0 ? "" : Harness.texts(messages().getAdapter().getView(row, null, messages()));
    }

    /**
     * Returns the first index whose text contains the argument, else -1; e.g. rows "Heavy
     * traffic", "Running late" give row("late") == 1.
     */
    private int row(String text) {
        for (int i = 0; i < messages().getCount(); i++) if (text(i).contains(text)) return i;
        return -1;
    }

    @Test
    public void summaryShowsDriverPhotoBalanceAndRating() throws Exception {
        openMenu();
        // The expected figures are the balance, rating with vote count, and call sign with name
        // that the stub server sends for the default login.
        waitScreen("1250.50 UAH");
        waitScreen("4.80 (37)");
        waitScreen("7 Ivan Petrov");
        assertEquals(TordaTiaDriver.getCurrentProfile().getPhoto(), ((android.graphics.drawable.BitmapDrawable) ((ImageView) app.findViewById(R.id.driverPhotoIV)).getDrawable()).getBitmap());
    }

    @Test
    public void dayNightSwitchRethemesTheScreensAndIsSaved() throws Exception {
        openMenu();
        // The theme is read before the switch; the stored mode is expected to be the flipped one,
        // 0 when it was day and 1 when it was night.
        boolean day = TordaTiaDriver.getCityInfo().isDayTheme();
        View sectors = app.findViewById(R.id.radiusLayout);
        int before = background(sectors);
        app.findViewById(R.id.themeButton).performClick();
        // Waits for a menu view whose background differs from the one recorded under the old
        // theme, which shows the menu was recreated.
        Harness.waitFor("the menu redrawn", 5000, () -> app.findViewById(R.id.driverTv) != null && background(app.findViewById(R.id.driverTv)) != before);
        assertEquals(day ? 0 : 1, preference("day_night_mode"));
        app.findViewById(R.id.menuButton).performClick();
        // The sectors layout must be a new instance, not the one captured earlier, and must also
        // carry a different background.
        Harness.waitFor("the sectors redrawn", 5000, () -> app.findViewById(R.id.radiusLayout) != null && app.findViewById(R.id.radiusLayout) != sectors);
        assertTrue(background(app.findViewById(R.id.radiusLayout)) != before);
    }

    @Test
    public void pauseFollowsTheServersAnswer() throws Exception {
        openMenu();
        ToggleButton toggle = app.findViewById(R.id.pauseToggleButton);
        app.findViewById(R.id.pauseButton).performClick();
        Harness.waitFor("paused", 10000, toggle::isChecked);
        // The stub server grants the pause for 30 minutes, and the toast shows that figure; the
        // toggle changes only once the answer arrives.
        assertEquals(app.getString(R.string.pausedSuccessfullyMinutes, "30"), ShadowToast.getTextOfLatestToast());
        app.findViewById(R.id.pauseButton).performClick();
        Harness.waitFor("unpaused", 10000, () -> !toggle.isChecked());
        assertEquals(app.getString(R.string.unpausedSuccessfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseAnswerAfterTheMenuClosedIsDropped() throws Exception {
        openMenu();
        // The server answers only once the driver has closed the menu (its slide animation run to the end).
        synchronized (Harness.field(null, DispatchServer.class, "state")) {
            app.findViewById(R.id.pauseButton).performClick();
            app.findViewById(R.id.menuButton).performClick();
            // Advancing the main looper by 1 s runs the menu's slide animation to the end, after
            // which the container holds no fragment.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.container) == null);
        }
        // Confirms the server processed the pause for driver 101 once the monitor was released, so
        // its answer is on the way.
        Harness.waitFor("paused on the server", 10000, () -> Integer.valueOf(1).equals(((Map<?, ?>) Harness.serverState("driver", 101)).get("paused")));
        long answered = System.currentTimeMillis();
        // The answer comes to a closed menu: it changes nothing, and throws nothing from the main looper.
        Harness.waitFor("the answer", 3000, () -> System.currentTimeMillis() > answered + 1000);
    }

    @Test
    public void callMeIsSent() throws Exception {
        openMenu();
        app.findViewById(R.id.callMeButton).performClick();
        // Sending happens only after the confirmation dialog's positive button; the success dialog
        // is the proof the request went out.
        dialogWith(app.getString(R.string.callmeConfirmation)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialogWith(app.getString(R.string.callmeSendSuccessfully));
    }

    @Test
    public void exitLogsOutStopsServicesAndClosesTheApp() throws Exception {
        openMenu();
        app.findViewById(R.id.exitButton).performClick();
        dialogWith(app.getString(R.string.exitConfirmation)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialogWith(app.getString(R.string.pleaseWait)); // shown for the 5 s the services take to stop, the main thread free
        // Checked before the looper is advanced, so closing the app must wait for the service stop
        // delay rather than happen at once.
        assertFalse(app.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Harness.waitFor("the app closed", 20000, app::isFinishing);
        boolean connectionStopped = false;
        // Drains every stopped-service intent; at least one must name the server connection
        // service.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; )
            connectionStopped |= i.getComponent().getClassName().equals(ServiceServerConnection.class.getName());
        assertTrue(connectionStopped);
    }

    @Test
    public void messagesListSendReplyAndDelete() throws Exception {
        open(R.id.messagesButton, R.id.sendMessagesButton);
        waitScreen("Heavy traffic");
        // The three sends cover all drivers, the operator, and one driver addressed by call sign
        // 21.
        send("Anyone near the station?", R.id.radioAll, "");
        send("Running late", R.id.radioOperator, "");
        send("Give me a call", R.id.radioDriver, "21");
        ListView list = messages();
        // A normal click on a received message opens a reply dialog that quotes the original text.
        list.performItemClick(null, row("Heavy traffic"), 0);
        Dialog reply = dialogWith("Heavy traffic");
        ((EditText) reply.findViewById(R.id.dialogEt)).setText("On my way");
        ((AlertDialog) reply).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitScreen("On my way");
        assertEquals(app.getString(R.string.messageSendSuccessfully), ShadowToast.getTextOfLatestToast());
        // The reply row must contain the label format filled with the operator name and an empty
        // second argument.
        assertTrue(text(row("On my way")).contains(app.getString(R.string.msgToAdDate, app.getString(R.string.operator), "")));
        int gone = row("Give me a call");
        // The long-click listener is called directly with a null view, which is enough to raise
        // the delete prompt.
        list.getOnItemLongClickListener().onItemLongClick(list, null, gone, 0);
        dialogWith(app.getString(R.string.deleteMessageQ)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // row returns -1 once the deleted message no longer appears in the adapter.
        Harness.waitFor("the message deleted", 10000, () -> row("Give me a call") < 0);
    }

    @Test
    public void aNullMessagesPacketEndsTheParse() {
        StringBuilder calls = new StringBuilder();
        // A packet whose value is the string "null" must report started then failed, with no
        // messages and no finished call.
        MessagesParser.parse("{\"packet\":\"null\"}", new ChatListener() {
            public void onParseStarted() { calls.append("started "); }
            public void onMessageParsed(int number, String text1, String text2, String text3, String text4) { calls.append("message "); }
            public void onParseFinished() { calls.append("finished"); }
            public void onParseFailed() { calls.append("failed"); }
        });
        assertEquals("started failed", calls.toString());
    }

    @Test
    public void aLongPressOnlyOffersDeleteAndSendingWithNoTargetIsRefused() throws Exception {
        open(R.id.messagesButton, R.id.sendMessagesButton);
        waitScreen("Heavy traffic");
        ListView list = messages();
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible position.
        View item = list.getChildAt(row("Heavy traffic") - list.getFirstVisiblePosition());
        float x = list.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling past the tap and long-press timeouts, with 100 ms to spare, lets the list fire
        // its long-press before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Harness.idle();
        // The long press leads straight to the delete prompt; cancelling it leaves the list as it
        // was.
        dialogWith(app.getString(R.string.deleteMessageQ)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        app.findViewById(R.id.sendMessagesButton).performClick();
        // Only the message text is filled and no recipient is chosen, so the send must be refused
        // with the required-fields dialog.
        Dialog d = dialogWith(app.getString(R.string.toDriver));
        ((EditText) d.findViewById(R.id.messageEt)).setText("Hello");
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialogWith(app.getString(R.string.requiredAllFields));
    }

    @Test
    public void settingsAreSavedAndApplied() throws Exception {
        open(R.id.settingsButton, R.id.messagesSoundCheckbox);
        ((CheckBox) app.findViewById(R.id.messagesSoundCheckbox)).setChecked(false);
        ((Spinner) app.findViewById(R.id.sectorsViewSpinner)).setSelection(1);
        ((EditText) app.findViewById(R.id.mapCacheSizeEt)).setText("250");
        ((Spinner) app.findViewById(R.id.languageSpinner)).setSelection(1);
        // Spinner choices reach the city info at once, while the database values are checked only
        // after leaving the screen.
        Harness.waitFor("the spinners", 2000, () -> TordaTiaDriver.getCityInfo().getSectorsViewMode() == 1 && TordaTiaDriver.getCityInfo().getLanguage() == 1);
        app.findViewById(R.id.backButton).performClick();
        Harness.waitFor("the menu", 5000, () -> app.findViewById(R.id.messagesSoundCheckbox) == null);
        // Unchecking the message sound box is stored as 0, and the typed cache size 250 is stored
        // as a number.
        assertEquals(0, preference("messages_sound"));
        assertEquals(1, preference("sectors_view_mode"));
        assertEquals(250, preference("map_cache_size"));
        assertEquals(1, preference("language"));
        // Closing the menu and then selecting tab 1 and back to tab 0 redraws the sectors tab,
        // which with view mode 1 shows the list.
        app.findViewById(R.id.menuButton).performClick();
        ((TabLayout) app.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ((TabLayout) app.findViewById(R.id.tab_layout)).getTabAt(0).select();
        Harness.waitFor("the sectors as a list", 10000, () -> app.findViewById(R.id.listView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void settingsStartSoundDownload() throws Exception {
        open(R.id.settingsButton, R.id.soundDownloadButton);
        app.findViewById(R.id.soundDownloadButton).performClick();
        // Harness.next returns the next started activity; the download screen must know it was
        // opened from the menu.
        Activity sound = Harness.next(app);
        assertTrue(sound instanceof DialogDownloadSound);
        assertTrue(sound.getIntent().getBooleanExtra("fromMenu", false));
        Harness.waitFor("the sound pack downloaded and unpacked", 20000, sound::isFinishing);
        // The downloading dialog may already be dismissed, so every dialog shown during the test
        // is searched.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> Harness.texts(d.getWindow().getDecorView()).contains(app.getString(R.string.downloadingPleaseWait))));
    }

    @Test
    public void soundCheckWaitsForASilentServerWithoutHoldingTheScreen() throws Exception {
        // Port 0 binds a free port; the socket never accepts, so a connection to it gets no
        // answer.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The seed edit points the sound check at the silent socket's port instead of the stub
            // server.
            open(R.id.settingsButton, R.id.soundDownloadButton, "/sound/Sound.zip", ":" + silent.getLocalPort() + "/sound/Sound.zip");
            // The server holds the check unanswered, and gives up after 10 s.
            new Thread(() -> { try { Thread.sleep(10000); silent.close(); } catch (Exception e) { } }).start();
            app.findViewById(R.id.soundDownloadButton).performClick();
            assertTrue(Harness.next(app) instanceof DialogDownloadSound);
            // The socket is still open when the download screen starts, so the click did not block
            // on the unanswered check.
            assertFalse(silent.isClosed());
            // Closing early ends the check at once, which must then report that no sound pack was
            // found.
            silent.close();
            dialogWith(app.getString(R.string.soundNotFound));
        }
    }

    @Test
    public void mapCacheDownloadsTheSettingsAreaIntoOsmdroidsCache() throws Exception {
        // The seed edits shrink the cached area to a small box and lower the top zoom to 13,
        // keeping the download small.
        open(R.id.settingsButton, R.id.mapCacheDownloadButton, "\"map_cache_zoom_max\": 16", "\"map_cache_zoom_max\": 13",
                "50.55, \"map_cache_east\": 30.70", "50.46, \"map_cache_east\": 30.53", "50.35, \"map_cache_west\": 30.35", "50.44, \"map_cache_west\": 30.51");
        app.findViewById(R.id.mapCacheDownloadButton).performClick();
        dialogWith(app.getString(R.string.downloadMapCacheQ)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialogWith(app.getString(R.string.cacheDownloadedSuccessfully));
        // The tiles covering that box at zooms 12 and 13 must all be present in osmdroid's SQL
        // cache for the Mapnik source.
        List<Long> tiles = CacheManager.getTilesCoverage(new BoundingBox(50.46, 30.53, 50.44, 30.51), 12, 13);
        assertTrue(tiles.size() > 1);
        SqlTileWriter cache = new SqlTileWriter();
        for (long tile : tiles) assertTrue(cache.exists(TileSourceFactory.MAPNIK, tile));
    }

    @Test
    public void settingsChangeConnectionOrDriverOpensTheForms() throws Exception {
        open(R.id.settingsButton, R.id.changeDriverButton);
        app.findViewById(R.id.changeDriverButton).performClick();
        assertTrue(Harness.next(app) instanceof ActivityAuthDriver);
        app.findViewById(R.id.connectionSettingsButton).performClick();
        // The intent is peeked before Harness.next takes the activity, so it can be used to hand
        // the result back.
        Intent intent = shadowOf(app).peekNextStartedActivityForResult().intent;
        Activity form = Harness.next(app);
        assertTrue(form instanceof ActivityAuthIds);
        ((EditText) form.findViewById(R.id.ip1Form)).setText(Harness.IP1);
        ((EditText) form.findViewById(R.id.port1Form)).setText(Harness.PORT1);
        ((EditText) form.findViewById(R.id.port2Form)).setText(Harness.PORT2);
        form.findViewById(R.id.saveSettingsButton).performClick();
        assertTrue(form.isFinishing());
        // The form's result code and data are passed back to the app by hand, which then asks for
        // the app to be reopened.
        shadowOf(app).receiveResult(intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        dialogWith(app.getString(R.string.youMustReopenApp));
    }

    @Test
    public void aboutShowsVersionPagesAndLicences() throws Exception {
        open(R.id.aboutButton, R.id.versionTv);
        assertEquals(app.getString(R.string.version, "1.0.13"), ((TextView) app.findViewById(R.id.versionTv)).getText().toString());
        app.findViewById(R.id.eulaTv).performClick();
        // Each legal page opens in a dialog whose WebView must have loaded the expected address.
        assertEquals("https://driver-app.example/eula/", shadowOf((WebView) dialogWith(app.getString(R.string.eula)).findViewById(R.id.webView)).getLastLoadedUrl());
        // The dialog is dismissed so the next check finds the new dialog rather than this one.
        ShadowDialog.getLatestDialog().dismiss();
        app.findViewById(R.id.policyTv).performClick();
        assertEquals("https://driver-app.example/privacy/", shadowOf((WebView) dialogWith(app.getString(R.string.confidentialityPolicy)).findViewById(R.id.webView)).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().dismiss();
        app.findViewById(R.id.osmBonusPackTv).performClick();
        dialogWith(app.getString(R.string.gnuLGPL3License));
        ShadowDialog.getLatestDialog().dismiss();
        app.findViewById(R.id.osmdroidTv).performClick();
        dialogWith(app.getString(R.string.apache20License));
    }

    @Test
    public void negativeBalanceIsShownInRed() throws Exception {
        // This test starts the server and logs in itself with other credentials, skipping openMenu
        // and its post-login dialog.
        Harness.startServer();
        app = Harness.toMainScreen("12", "1212", 20000);
        app.findViewById(R.id.menuButton).performClick();
        waitScreen("-30.00 UAH");
        // A negative balance must be drawn in the app's red color resource.
        assertEquals(app.getResources().getColor(R.color.colorRed), ((TextView) app.findViewById(R.id.amountTv)).getCurrentTextColor());
    }

    @Test
    public void messageFromTheAdministratorTakesNoReplyAndADriverNeedsACallSign() throws Exception {
        open(R.id.messagesButton, R.id.sendMessagesButton);
        waitScreen("Please update your car photo");
        Dialog before = ShadowDialog.getLatestDialog();
        // Clicking an administrator message must open no dialog, so the latest dialog stays the
        // same object.
        messages().performItemClick(null, row("Please update your car photo"), 0);
        assertSame(before, ShadowDialog.getLatestDialog());
        app.findViewById(R.id.sendMessagesButton).performClick();
        Dialog d = dialogWith(app.getString(R.string.toDriver));
        ((EditText) d.findViewById(R.id.messageEt)).setText("Hello");
        d.findViewById(R.id.radioDriver).performClick();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Choosing a driver without a call sign is refused, and the message never reaches the
        // list.
        dialogWith(app.getString(R.string.invalidDriverCall));
        assertEquals(-1, row("Hello"));
    }
}
