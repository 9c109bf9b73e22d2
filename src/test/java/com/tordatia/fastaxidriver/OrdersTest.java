/*
 * Robolectric tests that drive the driver app's order screens against a scripted dispatch server,
 * covering the free orders list and its filters, offers, and the current order's actions, closing
 * and messages. Every test begins with start, which logs in through Harness, runs the services the
 * app asked for by hand and waits until PacketsParser logs the auth response. After that,
 * DispatchServer pushes events, and the helpers poll the screen text, the logs or static getters
 * with Harness.waitFor. Button clicks are followed by Harness.idle so that posted work finishes
 * before the next check. The statics in TordaTiaDriver and ServiceFreeOrders live through all
 * tests in the class, so start clears the filters and the @After hook calls Harness.reset.
 */
package com.tordatia.fastaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.tordatia.fastaxidriver.activity.ActivityApplication;
import com.tordatia.fastaxidriver.dialogs.DialogFilters;
import com.tordatia.fastaxidriver.dialogs.DialogFinishTaximeter;
import com.tordatia.fastaxidriver.dialogs.DialogMessageOrder;
import com.tordatia.fastaxidriver.dialogs.DialogOrder;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;
import com.tordatia.fastaxidriver.models.FreeOrder;
import com.tordatia.fastaxidriver.services.ServiceFreeOrders;
import com.tordatia.fastaxidriver.services.ServiceServerConnection;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.DispatchServer;

/** Free orders, the filters, the order offer and the current order with its actions and messages. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * Runs after every test, including a failing one, so that nothing Harness.reset clears carries
     * into the next test.
     */
    @After
    public void stopServices() {
        Harness.reset();
    }

    /** To the main screen, then the services it started run as the system would: the network is up and the free orders service listens before the persistent connection's first line. */
    private static ActivityApplication start() throws Exception {
        // A fresh process has no current or metered order; statics outlive a test here.
        TordaTiaDriver.setCurrentFilter(null);
        // The saved filter is cleared as well as the current one, so that neither the filter icon
        // nor the list starts from an earlier test's state.
        TordaTiaDriver.setSavedFilter(null);
        ActivityApplication app = Harness.loginToMainScreen();
        // The connection service is held back while every other queued service (including the free
        // orders one) runs first, so the free orders service is already listening when the
        // connection's first packets arrive.
        Intent connection = services(ServiceServerConnection.class);
        // The connectivity broadcast makes the app re-check the network, and the wait on the next
        // line needs that check.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Harness.waitFor("the network", 5000, TordaTiaDriver::isNetworkConnected);
        // The connection service starts only once the network reads as up.
        run(connection);
        // The persistent login counts as done once any PacketsParser log line is exactly
        // PACKET_AUTH_RESPONSE.
        Harness.waitFor("the persistent connection", 10000, () -> ShadowLog.getLogsForTag("PacketsParser").stream().anyMatch(l -> l.msg.equals("PACKET_AUTH_RESPONSE")));
        return app;
    }

    /** Runs the services the app asked for, as the system would, but the one held back, which it returns. */
    private static Intent services(Class<?> held) throws Exception {
        Intent back = null;
        // getNextStartedService removes each queued start request as it returns it, so every
        // request is handled once and the loop ends when the queue is empty.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // The match is on the component's class name; if the held service was asked for twice,
            // the last request is the one returned and neither is run. With a null held class,
            // every request runs and null is returned.
            if (held != null && i.getComponent().getClassName().equals(held.getName())) back = i;
            else run(i);
        }
        return back;
    }

    private static void run(Intent service) throws Exception {
        // Builds the service from the class named in the intent, calls create and then
        // onStartCommand with flags 0 and start id 1, and hands the controller to Harness.track.
        // asSubclass fails with ClassCastException if that class is not a Service.
        Harness.track(Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1));
    }

    private static void tab(ActivityApplication app, int n) throws Exception {
        ((TabLayout) app.findViewById(R.id.tab_layout)).getTabAt(n).select();
        // Selecting the tab is not enough on its own: the test waits until the app itself reports
        // that tab as current (2 is the free orders list, 3 the current order).
        Harness.waitFor("tab " + n, 2000, () -> TordaTiaDriver.getCurrentTab() == n);
    }

    private static String screen(Activity activity) {
        // The whole window's text, as Harness.texts collects it, so assertions on the current
        // order can look at every visible part.
        return Harness.texts(activity.getWindow().getDecorView());
    }

    private static ListView list(ActivityApplication app) {
        return findList(app.getWindow().getDecorView());
    }

    private static ListView findList(View v) {
        // Only a shown ListView with the id android.R.id.list and a FreeOrderAdapter passes, so
        // lists on hidden tabs or with other adapters are skipped.
        if (v instanceof ListView && v.getId() == android.R.id.list && v.isShown() && ((ListView) v).getAdapter() != null
                && ((ListView) v).getAdapter().getClass().getSimpleName().equals("FreeOrderAdapter")) return (ListView) v;
        // Depth-first search in child order; the first match found is the one returned.
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        // Null when no view in the subtree passes.
        return null;
    }

    private static int count(ActivityApplication app) {
        ListView l = list(app);
        // Zero while the list is not yet shown, so the waits that use count keep polling instead
        // of failing on null.
        return l == null ? 0 : l.getAdapter().getCount();
    }

    private static AlertDialog alert() {
        // The most recently created AlertDialog, which may already be dismissed; callers that need
        // a live one check isShowing.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a shown dialog with the message, which is the app's answer to the server's reply. */
    private static void answer(String message) throws Exception {
        // The message is a CharSequence, so String.valueOf turns it into text, and a missing
        // message becomes "null", which never equals the expected answer.
        Harness.waitFor("the answer " + message, 10000, () -> alert() != null && alert().isShowing()
                && message.equals(String.valueOf(shadowOf(alert()).getMessage())));
        // The positive button is pressed only after the expected message is on screen, which
        // closes the answer dialog before the next action.
        press(alert(), DialogInterface.BUTTON_POSITIVE);
    }

    private static void assigned(ActivityApplication app) throws Exception {
        // The server assigns its first order to this driver; getCurrentFilter holds the current
        // order (the close test reads getOrderId from it), so a non-null value plus tab 3 and the
        // address on screen mean the order arrived.
        DispatchServer.assign(0);
        Harness.waitFor("the current order", 10000, () -> TordaTiaDriver.getCurrentFilter() != null && TordaTiaDriver.getCurrentTab() == 3
                && screen(app).contains("Khreshchatyk 14"));
    }

    private static void press(AlertDialog dialog, int which) throws Exception {
        dialog.getButton(which).performClick();
        // Lets the work posted by the click run before the caller checks the result.
        Harness.idle();
    }

    private static void confirm() throws Exception {
        // Only a dialog that is showing counts, so a stale, already dismissed one is never
        // pressed.
        Harness.waitFor("a dialog", 2000, () -> alert() != null && alert().isShowing());
        press(alert(), DialogInterface.BUTTON_POSITIVE);
    }

    private static void click(ActivityApplication app, int id) throws Exception {
        app.findViewById(id).performClick();
        Harness.idle();
    }

    private static int drawable(ImageButton b) {
        // The resource the button's drawable was created from, which is how the grey and green
        // filter icons are told apart.
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pushedFreeOrdersAppearAndGoWithTheFilterIconOff() throws Exception {
        ActivityApplication app = start();
        // The two orders sent at login must reach the service before the tab opens, so the list's
        // first count is checked against full data.
        Harness.waitFor("the orders sent at login", 10000, () -> ServiceFreeOrders.getOrders().size() == 2);
        tab(app, 2);
        // The grey icon means no filter is set, because start cleared both filters.
        assertEquals(R.drawable.icon_filter_grey, drawable((ImageButton) app.findViewById(R.id.filterButton)));
        Harness.waitFor("the list on opening", 10000, () -> count(app) == 2);
        assertTrue(Harness.texts(list(app)), Harness.texts(list(app)).contains("Khreshchatyk 14") && Harness.texts(list(app)).contains("Kontraktova 2"));
        // The event text is the same command typed into the server's console.
        DispatchServer.event("order add"); // as typed on the stand-in's standard input
        Harness.waitFor("the pushed order", 10000, () -> count(app) == 3);
        // The pushed order's destination and its price, formatted with two decimals and UAH, must
        // appear in the list.
        assertTrue(Harness.texts(list(app)), Harness.texts(list(app)).contains("Lavrska 10") && Harness.texts(list(app)).contains("95.00 UAH"));
        // Order 10000 is removed, so the list drops back from three rows to two.
        DispatchServer.event("order remove 10000");
        Harness.waitFor("the order gone", 10000, () -> count(app) == 2);
    }

    @Test
    public void anUpdateWhileTheServiceHoldsNoOrdersEmptiesTheList() throws Exception {
        ActivityApplication app = start();
        Harness.waitFor("the orders sent at login", 10000, () -> ServiceFreeOrders.getOrders().size() == 2);
        tab(app, 2);
        // Waiting for two laid-out child rows, and not just the adapter count, makes the later
        // drop to zero children a real change.
        Harness.waitFor("the list on opening", 10000, () -> count(app) == 2 && list(app).getChildCount() == 2);
        // The service's static orders field is read and set to null through reflection, so that
        // the next update finds the service holding no orders.
        java.lang.reflect.Field held = ServiceFreeOrders.class.getDeclaredField("orders");
        held.setAccessible(true);
        Object orders = held.get(null);
        held.set(null, null);
        try {
            // The app's FREE_ORDERS receiver is sent an update directly, as the service would send
            // one.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("FREE_ORDERS").putExtra("FREE_ORDERS", "update"));
            Harness.waitFor("the list emptied", 5000, () -> list(app).getChildCount() == 0);
        } finally {
            // The field is restored even if the wait fails, so later code that reads the orders
            // never meets null.
            held.set(null, orders);
        }
    }

    @Test
    public void takingAFreeOrderWithAChosenTimeMakesItTheCurrentOrder() throws Exception {
        ActivityApplication app = start();
        tab(app, 2);
        Harness.waitFor("the orders sent at login", 10000, () -> count(app) == 2);
        ListView l = list(app);
        // Clicking the first row opens the take dialog, read back as the latest dialog.
        l.performItemClick(l.getChildAt(0), 0, 0);
        Dialog take = ShadowDialog.getLatestDialog();
        String text = Harness.texts(take.getWindow().getDecorView());
        assertTrue(text, text.contains("Khreshchatyk 14") && text.contains("95.00 UAH"));
        AdapterView<?> times = take.findViewById(R.id.takeFreeOrderIntervals);
        // The adapter's second choice must be the Integer 10; assertEquals compares it with the
        // boxed literal.
        assertEquals(10, times.getAdapter().getItem(1));
        // Choosing that interval takes the order.
        times.performItemClick(null, 1, 1);
        Harness.waitFor("the current order", 10000, () -> TordaTiaDriver.getCurrentTab() == 3 && screen(app).contains("Khreshchatyk 14"));
        // The take dialog closes itself once the order becomes current.
        assertFalse(take.isShowing());
        // Taking the order empties the free orders held by the service.
        assertTrue(ServiceFreeOrders.getOrders().isEmpty());
    }

    @Test
    public void filtersAreSavedAndApplied() throws Exception {
        ActivityApplication app = start();
        tab(app, 2);
        click(app, R.id.filterButton);
        // The intent that starts the filters screen is peeked, not removed, so it can be matched
        // with the result later.
        Intent intent = shadowOf(app).peekNextStartedActivity();
        // Harness.next brings up the activity the main screen started, which must be the filters
        // screen.
        Activity filters = Harness.next(app);
        assertTrue(filters instanceof DialogFilters);
        // The filters screen's main dialog, kept so its checkboxes can be set after the
        // sub-dialogs close.
        AlertDialog main = alert();
        // Each price field takes a number begun with its decimal point.
        main.findViewById(R.id.priceButton).performClick();
        // The price sub-dialog is now the latest AlertDialog, and the main one stays open beneath
        // it.
        AlertDialog price = alert();
        // Each of the four price fields is set to a lone decimal point, which must be accepted as
        // input.
        for (int id : new int[]{R.id.priceMinInEt, R.id.kmIncludedInEt, R.id.pricePerKmInEt, R.id.pricePerKmOutEt}) ((EditText) price.findViewById(id)).setText(".");
        ((EditText) price.findViewById(R.id.kmIncludedInEt)).append("5");
        // After "5" is appended, the field reads ".5", and the settings already hold 0.5 before OK
        // is pressed, so the value follows the text as it is typed.
        assertEquals(0.5, TordaTiaDriver.getSettings().getKmIncluded(), 0);
        press(price, DialogInterface.BUTTON_POSITIVE);
        ((CheckBox) main.findViewById(R.id.paymentCheckBox)).setChecked(true);
        // The payment sub-dialog opens after the payment filter is switched on.
        main.findViewById(R.id.paymentButton).performClick();
        AlertDialog payment = alert();
        ((CheckBox) payment.findViewById(R.id.creditCardCheckbox)).setChecked(true);
        // Card payment is checked and cash is left off, which the database check below reads as 0
        // for cash and 1 for card.
        press(payment, DialogInterface.BUTTON_POSITIVE);
        press(main, DialogInterface.BUTTON_POSITIVE);
        // OK on the main dialog finishes the filters screen.
        assertTrue(filters.isFinishing());
        // The finished screen's result code and intent are passed back to the main screen by hand,
        // as the system would pass an activity result.
        shadowOf(app).receiveResult(intent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        Harness.idle();
        // The green icon shows that a filter is now in force.
        assertEquals(R.drawable.icon_filter_green, drawable((ImageButton) app.findViewById(R.id.filterButton)));
        try (Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery("SELECT is_payment_type_enable, payment_cash, payment_credit_card FROM filter", null)) {
            assertTrue(c.moveToFirst());
            // The filter row must read payment filter on, cash off, card on.
            assertEquals("1 0 1", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2));
        }
        // The cash copy of 9001 is filtered out; 9002 and its copy are paid by card.
        onlyTheKontraktovaOrdersPass(app, "the card orders");
    }

    @Test
    public void priceFilterKeepsOrdersLongerThanTheMinimumDistance() throws Exception {
        ActivityApplication app = start();
        tab(app, 2);
        click(app, R.id.filterButton);
        // The intent is kept so that the filters screen's result can be delivered back later.
        Intent intent = shadowOf(app).peekNextStartedActivity();
        Activity filters = Harness.next(app);
        AlertDialog main = alert();
        ((CheckBox) main.findViewById(R.id.priceCheckBox)).setChecked(true);
        main.findViewById(R.id.priceButton).performClick();
        ((EditText) alert().findViewById(R.id.kmIncludedInEt)).setText("10");
        // Only km included is set, and the price filter is switched on before the sub-dialog
        // opens.
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        press(main, DialogInterface.BUTTON_POSITIVE);
        // The result goes back to the main screen as in the payment test, which applies the new
        // filter.
        shadowOf(app).receiveResult(intent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        Harness.idle();
        // The copy of 9001 (4.1 km) is shorter than 10 km; 9002 and its copy (38.5 km) are longer.
        onlyTheKontraktovaOrdersPass(app, "the long orders");
    }

    /** Pushes a copy of 9001 (Khreshchatyk 14), removes 9001, pushes a copy of 9002 (Kontraktova 2): the filter leaves 9002 and its copy. */
    private static void onlyTheKontraktovaOrdersPass(ActivityApplication app, String what) throws Exception {
        // After the pushes and the removal, only the two orders sharing 9002's departure address
        // may pass, either filter giving the same expected list.
        DispatchServer.orderAdd();
        DispatchServer.orderRemove(9001);
        DispatchServer.orderAdd();
        // The check that the first item is not 9001 makes the wait skip the moment when the
        // removal has not yet arrived but the count is already 2.
        Harness.waitFor(what, 10000, () -> count(app) == 2 && ((FreeOrder) list(app).getAdapter().getItem(0)).getId() != 9001);
        // Both rows left must carry 9002's departure address.
        for (int i = 0; i < 2; i++) assertEquals("Kontraktova 2", ((FreeOrder) list(app).getAdapter().getItem(i)).getAddressFrom());
    }

    /** The offer's data as the persistent connection got it (notice type 1). */
    private static String offered(int n) throws Exception {
        // Type 1 notices are counted in the connection service's log, so the n-th offer has
        // arrived once at least n such lines exist.
        Harness.waitFor("offer " + n, 10000, () -> ShadowLog.getLogsForTag("Connection Service").stream().filter(l -> l.msg.contains("type = 1; data = ")).count() >= n);
        // Skipping n - 1 matches picks the n-th offer's line, so two offers in one test are told
        // apart.
        String msg = ShadowLog.getLogsForTag("Connection Service").stream().filter(l -> l.msg.contains("type = 1; data = ")).skip(n - 1).findFirst().get().msg;
        // The 7 is the length of "data = ", so everything after the marker is returned as the
        // offer's data.
        return msg.substring(msg.indexOf("data = ") + 7);
    }

    /** Under the expired licence the app opens no offer; opened as its receiver would, the offer shows the order and sends the answer. */
    @Test
    public void anOfferShowsTheOrderAndTheAnswerReachesTheServer() throws Exception {
        ActivityApplication app = start();
        // The server offers its first order to this driver.
        DispatchServer.offer(0);
        Intent order = new Intent(Intent.ACTION_MAIN).setClass(app, DialogOrder.class).putExtra("data", offered(1));
        // The app must not have started any activity for the offer by itself.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // setup runs the offer activity through creation, start and resume, so its dialog is shown
        // and readable.
        Activity offer = Robolectric.buildActivity(DialogOrder.class, order).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        String text = Harness.texts(d.getWindow().getDecorView());
        // The dialog must show the order's pickup, its destination, the price and the payment
        // method.
        assertTrue(text, text.contains("Khreshchatyk 14") && text.contains("Lavrska 10") && text.contains("95.00 UAH") && text.contains("Cash"));
        d.findViewById(R.id.rejectButton).performClick();
        // Rejecting closes the offer screen straight away, while the answer is sent later.
        assertTrue(offer.isFinishing());
        // The answer goes out in the background and the server ties it to the driver's open offer: wait, or it may close the next one.
        Harness.waitFor("the rejection at the server", 10000, () -> serverOffer() == null);
        DispatchServer.offer(0);
        // The same intent is reused with the second offer's data.
        order.putExtra("data", offered(2));
        offer = Robolectric.buildActivity(DialogOrder.class, order).setup().get();
        AdapterView<?> times = ShadowDialog.getLatestDialog().findViewById(R.id.takeOrderIntervals);
        // Choosing the first time interval accepts the offer.
        times.performItemClick(null, 0, 0);
        assertTrue(offer.isFinishing());
        Harness.waitFor("the current order", 10000, () -> TordaTiaDriver.getCurrentTab() == 3 && screen(app).contains("Khreshchatyk 14"));
    }

    /** Driver 7's open offer as the stand-in server holds it. */
    private static Object serverOffer() throws Exception {
        // Harness.serverState returns the driver's record on the server as a map; its "offer"
        // entry is null once no offer is open.
        return ((Map<?, ?>) Harness.serverState("driver", 101)).get("offer");
    }

    @Test
    public void theAssignedOrderShowsItsAddressesClientPriceAndOptions() throws Exception {
        ActivityApplication app = start();
        // The current order must show its destination, the client number, the price and its
        // options.
        assigned(app);
        String s = screen(app);
        assertTrue(s, s.contains("Lavrska 10") && s.contains("1001") && s.contains("95.00") && s.contains("Air conditioning"));
    }

    @Test
    public void orderActionsSendTheirCommandsAndShowTheAnswers() throws Exception {
        ActivityApplication app = start();
        assigned(app);
        // The at-address button appears once the order's screen is ready.
        Harness.waitFor("the at-address button", 10000, () -> shown(app, R.id.atAddressButton));
        // The dispatcher button shows the late and transfer buttons, which are hidden until then.
        click(app, R.id.dispatcherButton);
        assertTrue(shown(app, R.id.lateButton) && shown(app, R.id.transferButton));
        click(app, R.id.atAddressButton);
        // At address needs confirming, and its success shows as a toast, not as a dialog.
        confirm();
        Harness.waitFor("at address", 10000, () -> app.getString(R.string.atAddressSuccessfully).equals(ShadowToast.getTextOfLatestToast()));
        click(app, R.id.notComeOutButton);
        // Not come out is sent without a confirmation step, and its answer is a dialog.
        answer(app.getString(R.string.notComeOutSuccessfully));
        click(app, R.id.lateButton);
        // One press of increment must leave 3 in the late-time field before it is sent.
        alert().findViewById(R.id.incrementButton).performClick();
        assertEquals("3", ((EditText) alert().findViewById(R.id.lateOrderTimeEt)).getText().toString());
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        answer(app.getString(R.string.lateForOrderSuccessfully));
        click(app, R.id.conferenceButton);
        // The conference request is confirmed with the positive button.
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        answer(app.getString(R.string.conferenceSuccessfully));
        click(app, R.id.callButton);
        // The call dialog shows the client's number as its message.
        assertEquals("+380501234567", String.valueOf(shadowOf(alert()).getMessage()));
        // The negative button closes it without placing a call.
        press(alert(), DialogInterface.BUTTON_NEGATIVE);
        click(app, R.id.transferButton);
        ((EditText) alert().findViewById(R.id.dialogReasonEt)).setText("flat tyre");
        // A transfer needs a reason, typed before OK.
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        answer(app.getString(R.string.transferOrderSuccessfully));
        // The transfer leaves no current order, so a new one is assigned to test cancelling.
        DispatchServer.assign(0);
        Harness.waitFor("the next order", 10000, () -> TordaTiaDriver.getCurrentFilter() != null);
        // Cancelling, like the transfer, asks for a reason.
        click(app, R.id.cancelButton);
        ((EditText) alert().findViewById(R.id.dialogReasonEt)).setText("no client");
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        answer(app.getString(R.string.cancelOrderSuccessfully));
        // Another assignment brings back the waiting buttons, which the server's cancel has to
        // hide.
        DispatchServer.assign(0);
        Harness.waitFor("the waiting buttons", 10000, () -> shown(app, R.id.atAddressButton));
        DispatchServer.cancel();
        // When the server cancels the order, the whole main buttons layout must be hidden, not
        // only single buttons.
        Harness.waitFor("the buttons gone", 10000, () -> !shown(app, R.id.mainButtonsL));
    }

    private static boolean shown(ActivityApplication app, int id) {
        // isShown is true only when the view and all its parents are visible.
        return app.findViewById(id).isShown();
    }

    @Test
    public void closingTheOrderOpensTheFinishDialogForIt() throws Exception {
        ActivityApplication app = start();
        assigned(app);
        // The order's id is read before the trip starts, because the finish dialog must be started
        // for this same order.
        int id = TordaTiaDriver.getCurrentFilter().getOrderId();
        click(app, R.id.atAddressButton);
        // Each step of the trip (at address, start, finish) must be confirmed in a dialog.
        confirm();
        Harness.waitFor("the start button", 10000, () -> shown(app, R.id.startTravelButton));
        click(app, R.id.startTravelButton);
        confirm();
        // Every service that starting the trip asked for is run, none held back, so the finish
        // button can appear.
        services(null);
        Harness.waitFor("the close button", 10000, () -> shown(app, R.id.finishTravelButton));
        click(app, R.id.finishTravelButton);
        confirm();
        // Started activities are taken in order, and any other than the finish dialog is skipped.
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && !DialogFinishTaximeter.class.getName().equals(next.getComponent().getClassName())) next = shadowOf(app).getNextStartedActivity();
        // The finish dialog's orderId extra must match the current order; if no such activity was
        // started, next is null and the test fails here.
        assertEquals(id, next.getIntExtra("orderId", 0));
    }

    @Test
    public void orderMessagesAreListedAndANewOneIsSent() throws Exception {
        ActivityApplication app = start();
        assigned(app);
        click(app, R.id.messageButton);
        // The message button opens the order's messages screen.
        Activity messages = Harness.next(app);
        assertTrue(messages instanceof DialogMessageOrder);
        ListView list = alert().findViewById(R.id.messageLv);
        // The adapter is set only once the order's messages have been loaded, and this order
        // starts with none.
        Harness.waitFor("the order's messages", 10000, () -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());
        ((EditText) alert().findViewById(R.id.messageEt)).setText("I am at the entrance");
        alert().findViewById(R.id.sendMessagesButton).performClick();
        // The sent message is added to the same list without reopening the screen.
        Harness.waitFor("the sent message listed", 10000, () -> list.getAdapter().getCount() == 1);
        assertTrue(Harness.texts(list), Harness.texts(list).contains("I am at the entrance"));
    }
}
