/*
 * Robolectric tests that log a driver in against DispatchServer, open the finances or profile
 * screen from the main screen's menu, and check what those screens show and what they send back to
 * the server. Every test enters through open(), which hands its from/to seed edits to
 * Harness.loginToMainScreen, so each test starts with a freshly seeded server and may change
 * single values in it. Waits go through Harness.waitFor, which runs the main looper between checks
 * so that replies arriving on background threads get handled. Server-side results are read back
 * with serverProfile(), and dialog results through ShadowAlertDialog's latest dialog, compared by
 * identity with the one shown before.
 */
package com.tordatia.fastaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.tordatia.fastaxidriver.activity.ActivityApplication;
import com.tordatia.fastaxidriver.dialogs.DialogSelectImage;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResolveInfo;


@RunWith(RobolectricTestRunner.class)
public class FinanceProfileTest {

    /** From the start, logged in against the stand-in server seeded with the given replacements (from, to, ...), opens a menu screen. */
    private static ActivityApplication open(int button, int shown, String... seedEdits) throws Exception {
        // loginToMainScreen restarts the server from the seed, so edits made by an earlier test
        // never carry over into this one.
        ActivityApplication app = Harness.loginToMainScreen(seedEdits);
        app.findViewById(R.id.menuButton).performClick();
        // The menu's buttons exist only once the looper has handled the click, so this polls for
        // them instead of looking them up at once.
        Harness.waitFor("the menu", 5000, () -> app.findViewById(button) != null);
        app.findViewById(button).performClick();
        // `shown` is a view that exists only inside the opened screen, so finding it means that
        // screen is attached.
        Harness.waitFor("the screen", 5000, () -> app.findViewById(shown) != null);
        return app;
    }

    private static String text(Activity a, int id) {
        // Throws a ClassCastException when the id is not a TextView, and a NullPointerException
        // when no such view is attached.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The details' day line; the seed dates its orders on this month's 1st, today (a cancelled one) and last month's 12th. */
    private static String day(LocalDate d, int orders) {
        // Locale.US fixes the short month name and the digits whatever the JVM's default locale
        // is; %1$td gives a two-digit day, so the result has the form "DD Mon: N orders".
        return String.format(Locale.US, "%1$td %1$tb: %2$d orders", d, orders);
    }

    private static ListFragment financesChild(ActivityApplication app) {
        // The finances screen swaps its child list (a day's orders, the transactions) in the
        // fragment_finances container, so this must be looked up again after each switch rather
        // than kept.
        return (ListFragment) app.getSupportFragmentManager().findFragmentById(R.id.fragment_finances);
    }

    private static AlertDialog latest() {
        // Tests keep the dialog returned here and wait until a different one becomes the latest,
        // which is how they notice a newly shown dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        // String.valueOf turns a missing message into the text "null", so a failing assertEquals
        // reports text rather than throwing a NullPointerException.
        return String.valueOf(shadowOf(d).getMessage());
    }

    private static JSONObject serverProfile() throws Exception {
        // The reply is a JSON object whose "packet" value is a string that itself holds a JSON
        // array; its first element is the profile record, with fields named f2, f3 and so on.
        String reply = TordaTiaDriver.getProfile().getDriverProfile();
        return new JSONArray(new JSONObject(reply).getString("packet")).getJSONObject(0);
    }

    private static void tap(View v, float x) {
        // Both events share one down time and the up comes 50 ms later, so the chart sees a short
        // tap at x, halfway down the view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 0));
    }

    @Test
    public void financesShowThisMonthsTotalsAndActions() throws Exception {
        ActivityApplication app = open(R.id.financesButton, R.id.totalAmountTv);
        // The seed's orders for this month are expected to add up to 205.00 UAH across three
        // orders, two of them completed; the wait covers the reply arriving after the screen
        // opens.
        Harness.waitFor("the month's totals", 10000, () -> text(app, R.id.totalAmountTv).equals("205.00 UAH"));
        assertEquals("3", text(app, R.id.totalOrdersCountTv));
        assertEquals("2", text(app, R.id.completedOrdersCountTv));
        // The actions list belongs to the fragment_menu list fragment, not to fragment_finances.
        ListView actions = ((ListFragment) app.getSupportFragmentManager().findFragmentById(R.id.fragment_menu)).getListView();
        Harness.waitFor("the actions", 10000, () -> actions.getAdapter().getCount() == 12);
        assertTrue(Harness.texts(actions).contains("Balance change"));
    }

    @Test
    public void financeDetailsShowDailyBarsAndTappedDaysOrders() throws Exception {
        ActivityApplication app = open(R.id.financesButton, R.id.financesDetailsButton);
        app.findViewById(R.id.financesDetailsButton).performClick();
        // minusMonths clamps the day to the end of a shorter month, but only the month and year of
        // `before` matter here.
        LocalDate now = LocalDate.now(), before = now.minusMonths(1);
        // On the 1st, today and day 1 are the same day, so that day line counts 2 orders and the
        // list has 3 rows (the two orders plus the cancelled one); on other days today shows 0
        // orders and day 1's list has 2 rows.
        boolean first = now.getDayOfMonth() == 1;
        // The details screen is expected to open on the latest month's last day with orders, which
        // is today; dayValueTv is null until the screen is attached.
        Harness.waitFor("the latest month's last day", 10000, () -> app.findViewById(R.id.dayValueTv) != null
                && text(app, R.id.dayValueTv).equals(day(now, first ? 2 : 0)));
        // That day's orders come first, so that their reply can't land on day 1's list.
        repliesIn();
        // texts() puts each TextView on its own line, so the month rows read "MM.YYYY" for last
        // month, then this month, in that order.
        assertTrue(Harness.texts(app.findViewById(R.id.recyclerView)).contains(String.format("%1$tm.%1$tY\n%2$tm.%2$tY", before, now)));
        BarChart chart = app.findViewById(R.id.chart1);
        // Bar index 0 is labelled "01"; index 1 carries today's two-digit day, or is empty on the
        // 1st, when day 1 and today share one bar.
        assertEquals("01", chart.getXAxis().getValueFormatter().getFormattedValue(0, chart.getXAxis()));
        assertEquals(first ? "" : String.format("%td", now), chart.getXAxis().getValueFormatter().getFormattedValue(1, chart.getXAxis()));

        // A point a fourteenth of the chart's width from its left edge, which the wait below
        // expects to fall on day 1's bar.
        tap(chart, chart.getWidth() / 14f);
        ListView orders = financesChild(app).getListView();
        // The day line and the row count both have to match, so a list still showing today's rows
        // does not satisfy the wait.
        Harness.waitFor("day 1's orders", 10000, () -> text(app, R.id.dayValueTv).equals(day(now.withDayOfMonth(1), 2)) && orders.getAdapter().getCount() == (first ? 3 : 2));
        assertEquals("205.00 UAH", text(app, R.id.earningsValueTv));

        // The latest dialog at this point is the licence dialog shown at login; the wait below
        // looks for a dialog other than this one.
        AlertDialog licence = latest();
        orders.performItemClick(orders.getChildAt(0), 0, 0);
        Harness.waitFor("the order's details", 10000, () -> latest() != licence);
        String details = Harness.texts(latest().getWindow().getDecorView());
        // The details are passed as the failure message, so a failed check shows what the dialog
        // did say.
        assertTrue(details, details.contains("Order #50") && details.contains("Total: "));

        ((RecyclerView) app.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // Clicking the first month row (last month) is expected to show that month's last day with
        // orders, the 12th, with one order worth 240.00 UAH.
        Harness.waitFor("last month's last day", 10000, () -> text(app, R.id.dayValueTv).equals(day(before.withDayOfMonth(12), 1)));
        assertEquals("240.00 UAH", text(app, R.id.earningsValueTv));
    }

    /** Opens a screen from the menu and goes back at once, before its first reply; the reply then comes to a detached fragment. */
    private static void leaveAtOnce(ActivityApplication app, int button, int shown) throws Exception {
        app.findViewById(button).performClick();
        // The screen is attached right after the click, before any reply can have arrived.
        assertTrue(app.findViewById(shown) != null);
        app.onBackPressed();
        // Runs the pop at once, so the fragment is detached before repliesIn() lets the pending
        // replies come in.
        app.getSupportFragmentManager().executePendingTransactions();
        assertTrue(app.findViewById(shown) == null);
        // The test passes if handling these replies in a detached fragment throws nothing.
        repliesIn();
    }

    /** Waits until the app's background tasks have their replies, and the main thread has handled them. */
    private static void repliesIn() throws Exception {
        // An AsyncTask counts as active only while its background work runs; once none is, idle()
        // runs the results they posted to the main looper.
        Harness.waitFor("the replies", 10000, () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        Harness.idle();
    }

    @Test
    public void leavingFinanceDetailsOrProfileBeforeTheReplyIsSafe() throws Exception {
        ActivityApplication app = open(R.id.financesButton, R.id.financesDetailsButton);
        leaveAtOnce(app, R.id.financesDetailsButton, R.id.dayValueTv);
        // Back from the finance details is expected to leave the menu's profile button reachable;
        // the profile screen is then left the same way.
        Harness.waitFor("the menu", 5000, () -> app.findViewById(R.id.profileButton) != null);
        leaveAtOnce(app, R.id.profileButton, R.id.phone1Tv);
    }

    @Test
    public void aDayRowRedForACancelledOrderIsNotRedForTheNextDaysOrder() throws Exception {
        // The seed edit changes the state value of the order with that pickup text, so the first
        // order on day 1 gets a state shown in red.
        ActivityApplication app = open(R.id.financesButton, R.id.financesDetailsButton, "\"state\": 6, \"from\": \"Khreshchatyk 1\"", "\"state\": 9, \"from\": \"Khreshchatyk 1\"");
        app.findViewById(R.id.financesDetailsButton).performClick();
        LocalDate now = LocalDate.now();
        boolean first = now.getDayOfMonth() == 1;
        // Only the day label before the colon is compared, since this seed's order count for today
        // is not the one the other test expects; splitting "DD Mon: 0 orders" at ':' leaves "DD
        // Mon".
        Harness.waitFor("the latest month's last day", 10000, () -> app.findViewById(R.id.dayValueTv) != null
                && text(app, R.id.dayValueTv).startsWith(day(now, 0).split(":")[0]));
        // That day's orders come first, so that their reply can't land on day 1's list.
        repliesIn();
        BarChart chart = app.findViewById(R.id.chart1);
        tap(chart, chart.getWidth() / 14f);
        ListView orders = financesChild(app).getListView();
        // The same 3-or-2 row count as in the daily-bars test, depending on whether today is the
        // 1st.
        Harness.waitFor("day 1's orders", 10000, () -> orders.getAdapter().getCount() == (first ? 3 : 2));
        // The list's own adapter draws row 0 (the cancelled order), then draws last month's order into that row, as a list recycles it.
        View row = orders.getAdapter().getView(0, null, orders);
        // The colour is resolved from the app's resources so the comparison holds whatever value
        // colorRed has.
        int red = app.getResources().getColor(R.color.colorRed);
        assertEquals(red, ((TextView) row.findViewById(R.id.orderAddressValueTv)).getCurrentTextColor());
        ((RecyclerView) app.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // Last month's list holds the single order on the 12th.
        Harness.waitFor("last month's order", 10000, () -> orders.getAdapter().getCount() == 1);
        // Passing the earlier row as the convert view makes the adapter redraw it as a recycled
        // row, so any red left from row 0 would still be there unless the adapter resets it.
        orders.getAdapter().getView(0, row, orders);
        assertNotEquals(red, ((TextView) row.findViewById(R.id.orderAddressValueTv)).getCurrentTextColor());
    }

    @Test
    public void transactionsPageOnAndChangeAClientsBalance() throws Exception {
        ActivityApplication app = open(R.id.financesButton, R.id.transactionsButton);
        app.findViewById(R.id.transactionsButton).performClick();
        // The child at fragment_finances changes type only once the transaction click has been
        // handled.
        Harness.waitFor("the transactions", 5000, () -> financesChild(app) instanceof com.tordatia.fastaxidriver.fragments.TransactionsFragment);
        ListView list = financesChild(app).getListView();
        // The first page is expected to hold 10 transactions.
        Harness.waitFor("the first page", 10000, () -> list.getAdapter().getCount() == 10);
        // Selecting the last loaded row (index 9) brings the list to its end, which is expected to
        // fetch the next page; the seed holds 12 transactions, so that page adds 2.
        list.setSelection(9);
        Harness.waitFor("the next page", 10000, () -> list.getAdapter().getCount() == 12);

        app.findViewById(R.id.changeBalanceButton).performClick();
        AlertDialog form = latest();
        ((Spinner) form.findViewById(R.id.operationSpinner)).setSelection(1);
        ((EditText) form.findViewById(R.id.clientNumberForm)).setText("1001");
        ((EditText) form.findViewById(R.id.amountForm)).setText("50");
        // Lets the spinner's selection reach its listener before OK reads the form.
        Harness.idle();
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.waitFor("the answer", 10000, () -> latest() != form);
        // Spinner entry 1 is expected to be a top-up, answered with the client's new balance.
        assertEquals("Topped up by 50 UAH. New balance: 200.", message(latest()));
    }

    @Test
    public void withdrawalAboveTheLimitIsRefused() throws Exception {
        // The seed's limit becomes 20, and with the operation spinner left at its default, an
        // amount of 50 must be refused with that limit in the message.
        ActivityApplication app = open(R.id.financesButton, R.id.transactionsButton, "\"min_balance_value\": 1000", "\"min_balance_value\": 20");
        assertEquals("The amount cannot be greater than 20.", refusalOfBalanceChange(app, "50"));
    }

    @Test
    public void anAmountTooLongForANumberIsRefused() throws Exception {
        ActivityApplication app = open(R.id.financesButton, R.id.transactionsButton);
        // 50000000000 has eleven digits and is larger than Java's int maximum of 2147483647; the
        // expected refusal is the invalidAmount string.
        assertEquals(app.getString(R.string.invalidAmount), refusalOfBalanceChange(app, "50000000000"));
    }

    /** From the finances, asks to change client 1001's balance by the amount, and gives the message that refuses it. */
    private static String refusalOfBalanceChange(ActivityApplication app, String amount) throws Exception {
        app.findViewById(R.id.transactionsButton).performClick();
        // The change-balance button exists only once the transactions fragment has been attached.
        Harness.waitFor("the button", 5000, () -> app.findViewById(R.id.changeBalanceButton) != null);
        app.findViewById(R.id.changeBalanceButton).performClick();
        AlertDialog form = latest();
        ((EditText) form.findViewById(R.id.clientNumberForm)).setText("1001");
        ((EditText) form.findViewById(R.id.amountForm)).setText(amount);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refusal is a new dialog, so the form stops being the latest one.
        Harness.waitFor("the refusal", 5000, () -> latest() != form);
        return message(latest());
    }

    @Test
    public void profileEditsPhonesCarAndExtrasOnTheServer() throws Exception {
        ActivityApplication app = open(R.id.profileButton, R.id.phone1Tv);
        // The car line is expected to join the car list entry with the model text, which the later
        // "Toyota Corolla Corolla" after typing "Corolla" shows as well.
        Harness.waitFor("the profile", 10000, () -> text(app, R.id.carTv).equals("Skoda Octavia Skoda Octavia"));
        assertEquals("+380441112233", text(app, R.id.phone1Tv));
        assertEquals("Yellow", text(app, R.id.colorTv));

        app.findViewById(R.id.phoneEditButton).performClick();
        AlertDialog phones = latest();
        ((EditText) phones.findViewById(R.id.workPhoneEt)).setText("0441234567");
        ((EditText) phones.findViewById(R.id.mobilePhoneEt)).setText("0507654321");
        phones.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The phone line changes as soon as OK is pressed, before any server round trip.
        assertEquals("0441234567", text(app, R.id.phone1Tv));

        app.findViewById(R.id.carEditButton).performClick();
        AlertDialog car = latest();
        ((Spinner) car.findViewById(R.id.carIdSpinner)).setSelection(0);
        ((Spinner) car.findViewById(R.id.colorIdSpinner)).setSelection(1);
        ((EditText) car.findViewById(R.id.carModelEt)).setText("Corolla");
        ((EditText) car.findViewById(R.id.carNumberEt)).setText("AA0001AA");
        // Lets the spinner selections reach their listeners before OK reads the form.
        Harness.idle();
        car.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Spinner entry 0 is expected to be Toyota and colour entry 1 White; the server check
        // below expects 1 and 2 in f4 and f6 for these picks.
        assertEquals("Toyota Corolla Corolla", text(app, R.id.carTv));
        assertEquals("White", text(app, R.id.colorTv));

        app.findViewById(R.id.additionalButton).performClick();
        AlertDialog extras = latest();
        ((CheckBox) extras.findViewById(R.id.animalsCheckBox)).setChecked(true);
        extras.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The extras button's text changes only after the looper has handled the dialog's result,
        // hence the short wait.
        Harness.waitFor("the extras", 1000, () -> text(app, R.id.additionalButton).contains("Animals"));

        // Each edit reaches the server separately, so this polls until every field holds its new
        // value: phones in f2 and f3, the car in f4 to f7, the animals checkbox in f20.
        Harness.waitFor("the server's profile", 10000, () -> {
            JSONObject p = serverProfile();
            return p.getString("f2").equals("0441234567") && p.getString("f3").equals("0507654321") && p.getInt("f4") == 1
                    && p.getString("f5").equals("Corolla") && p.getInt("f6") == 2 && p.getString("f7").equals("AA0001AA") && p.getInt("f20") == 1;
        });
    }

    @Test
    public void cancelledExtrasAreNotKept() throws Exception {
        ActivityApplication app = open(R.id.profileButton, R.id.phone1Tv);
        Harness.waitFor("the profile", 10000, () -> text(app, R.id.carTv).startsWith("Skoda"));
        // Reading the current value and ticking the opposite one makes the check work whatever the
        // seed holds.
        boolean animals = TordaTiaDriver.getCurrentProfile().hasAnimals();
        String shown = text(app, R.id.additionalButton);
        app.findViewById(R.id.additionalButton).performClick();
        AlertDialog extras = latest();
        ((CheckBox) extras.findViewById(R.id.animalsCheckBox)).setChecked(!animals);
        extras.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs anything the cancel posted before the profile and the button text are compared with
        // their earlier values.
        Harness.idle();
        assertEquals(animals, TordaTiaDriver.getCurrentProfile().hasAnimals());
        assertEquals(shown, text(app, R.id.additionalButton));
    }

    @Test
    public void phoneOfNineDigitsIsNotSaved() throws Exception {
        ActivityApplication app = open(R.id.profileButton, R.id.phone1Tv);
        Harness.waitFor("the profile", 10000, () -> text(app, R.id.carTv).startsWith("Skoda"));
        app.findViewById(R.id.phoneEditButton).performClick();
        AlertDialog phones = latest();
        ((EditText) phones.findViewById(R.id.workPhoneEt)).setText("044123456");
        ((EditText) phones.findViewById(R.id.mobilePhoneEt)).setText("0507654321");
        phones.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(phones.isShowing());
        assertEquals("+380441112233", text(app, R.id.phone1Tv));
    }

    @Test
    public void profileEditsAreLockedWhereTheSettingsForbidThem() throws Exception {
        // Both settings switched off in the seed lock the phone, the driver photo and the extras,
        // while the car and its photo stay editable.
        ActivityApplication app = open(R.id.profileButton, R.id.phone1Tv, "\"can_change_profile\": 1", "\"can_change_profile\": 0",
                "\"can_change_profile_additional\": 1", "\"can_change_profile_additional\": 0");
        Harness.waitFor("the profile", 10000, () -> text(app, R.id.carTv).startsWith("Skoda"));
        assertTrue(!app.findViewById(R.id.phoneEditButton).isEnabled() && !app.findViewById(R.id.driverPhotoImg).isEnabled());
        assertTrue(!app.findViewById(R.id.additionalButton).isEnabled());
        assertTrue(app.findViewById(R.id.carEditButton).isEnabled() && app.findViewById(R.id.carPhotoImg).isEnabled());
    }

    /** Taps the photo, picks a 512 px square image in the picker and hands its result back to the profile. */
    private static void pickPhoto(ActivityApplication app, int photoView) throws Exception {
        app.findViewById(photoView).performClick();
        // Peeked and not taken, so Harness.next below can still start the picker from the same
        // intent, while this copy is kept to hand the picker's result back to the app.
        Intent pickerIntent = shadowOf(app).peekNextStartedActivity();
        DialogSelectImage picker = (DialogSelectImage) Harness.next(app);
        // The picker shows its choices as a dialog; its select button is expected to start an
        // ACTION_PICK gallery request.
        latest().findViewById(R.id.selectImageButton).performClick();
        Intent pick = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The view id in the path gives the driver photo and the car photo different content URIs.
        Uri uri = Uri.parse("content://media/external/images/" + photoView);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The content resolver hands these PNG bytes to whatever opens the URI, as a gallery's
        // content provider would.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // A successful pick finishes the picker; its result code and intent are then handed on to
        // the activity that started it.
        assertTrue(picker.isFinishing());
        shadowOf(app).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static Bitmap sentPhoto(String field) throws Exception {
        // optString gives "" for a missing field, which decodes to no bytes and so gives null;
        // BitmapFactory may also return null for bytes that are not an image.
        byte[] sent = Base64.decode(serverProfile().optString(field), Base64.DEFAULT);
        return sent.length == 0 ? null : BitmapFactory.decodeByteArray(sent, 0, sent.length);
    }

    @Test
    public void driverAndCarPhotosArePickedScaledAndSent() throws Exception {
        ActivityApplication app = open(R.id.profileButton, R.id.driverPhotoImg);
        Harness.waitFor("the profile", 10000, () -> text(app, R.id.carTv).startsWith("Skoda"));
        // A camera app that answers success with no result intent leaves the picker open.
        app.findViewById(R.id.driverPhotoImg).performClick();
        DialogSelectImage camera = (DialogSelectImage) Harness.next(app);
        // The camera permission and an activity resolving ACTION_IMAGE_CAPTURE are both in place,
        // so the capture button finds a camera to start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ShadowResolveInfo.newResolveInfo("Camera", "camera", "camera.Capture"));
        latest().findViewById(R.id.captureImageButton).performClick();
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivity(), Activity.RESULT_OK, null);
        // A success with a null result intent must leave the picker open instead of finishing it
        // without a photo.
        assertFalse(camera.isFinishing());
        pickPhoto(app, R.id.driverPhotoImg);
        pickPhoto(app, R.id.carPhotoImg);
        // The driver photo's send carries the car's placeholder too, so this waits for the car photo's own send.
        Harness.waitFor("both photos on the server", 10000, () -> sentPhoto("f9") != null && sentPhoto("f10") != null && sentPhoto("f10").getHeight() == 128);
        for (Bitmap b : new Bitmap[]{sentPhoto("f9"), sentPhoto("f10")}) {
            // Both photos were picked as 512 px squares, so 128 on each side means they were
            // scaled down to a quarter before sending.
            assertEquals(128, b.getHeight());
            assertEquals(128, b.getWidth());
        }
    }
}
