/*
 * Robolectric tests of the main screen and of the app's persistent server connection. A test logs
 * in through Harness, and start() then runs the services the app asked for and reports a connected
 * Wi-Fi network, after which checks read DispatchServer's private sessions and state through
 * reflection. run() builds services by hand from the queue of started-service intents and tracks
 * them, so tearDown's Harness.reset destroys them and stops the server. Activities that only show
 * a dialog are started by dialogOf, and sounds are checked on the shadow SoundPool held by
 * ServicePlayer.
 */
package com.tordatia.fastaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tordatia.fastaxidriver.activity.ActivityApplication;
import com.tordatia.fastaxidriver.dialogs.DialogMessage;
import com.tordatia.fastaxidriver.dialogs.DialogMessageReply;
import com.tordatia.fastaxidriver.services.ServiceGpsData;
import com.tordatia.fastaxidriver.services.ServicePlayer;
import com.tordatia.fastaxidriver.services.ServiceServerConnection;
import com.tordatia.fastaxidriver.services.ServiceTimer;
import com.tordatia.fastaxidriver.services.ServiceTracking;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import stubs.server.DispatchServer;

/** Issue 13: the main screen and the live connection, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services built in this test; the same controllers are tracked in Harness so that reset()
     * destroys them.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Service intents taken from the shadow's queue but not yet run; they are kept between run()
     * calls so that a run limited to some classes can start the others later.
     */
    private final List<Intent> asked = new ArrayList<>();

    /** Sounds have a length; the player starts as in a new process (a sound thread of an earlier test may have left it busy). */
    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // ready is a private static flag, set through reflection; being static, it keeps its value
        // across tests in the same JVM.
        Field ready = ServicePlayer.class.getDeclaredField("ready");
        ready.setAccessible(true);
        ready.set(null, true);
    }

    @After
    public void tearDown() {
        Harness.reset();
        // The server index is static, and the failover test leaves it at 1.
        TordaTiaDriver.setServerIndex(0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mainScreenShowsToolbarAndFiveTabs() throws Exception {
        ActivityApplication a = Harness.loginToMainScreen();
        for (int id : new int[]{R.id.sosButton, R.id.statusButton, R.id.internetImg, R.id.gpsImg, R.id.pingTv, R.id.menuButton})
            assertTrue(a.findViewById(id).isShown());
        assertTrue(((TextView) a.findViewById(R.id.statusButton)).getText().toString().startsWith("Free"));
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        assertEquals("Sectors\nMap\nOrders\nCurrent order\nTaximeter\n", Harness.texts(tabs));
        String file = System.getProperty("java.io.tmpdir") + "/main-screen.png";
        Harness.screenshot(a, file);
        BufferedImage shot = ImageIO.read(new File(file));
        // Only the band covered by the toolbar and the tabs is sampled, every second pixel in each
        // direction.
        int top = a.findViewById(R.id.toolbar).getHeight() + tabs.getHeight();
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < top; y += 2) for (int x = 0; x < shot.getWidth(); x += 2) colours.add(shot.getRGB(x, y));
        // A blank band would give a single colour, so more than 20 distinct colours means
        // something was drawn there.
        assertTrue("toolbar and tabs drawn: " + colours.size(), colours.size() > 20);
    }

    @Test
    public void mainScreenDestroyedLeavesNoReceiverRegistered() throws Exception {
        ActivityApplication a = Harness.loginToMainScreen();
        // Destroying through the instrumentation runs the activity's own onDestroy.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            assertNotEquals(ActivityApplication.class, w.getBroadcastReceiver().getClass().getEnclosingClass());
    }

    @Test
    public void connectionLogsInKeepsAliveAndShowsStateAndPing() throws Exception {
        ActivityApplication a = start();
        Object session = session(Harness.IP1);
        // The session's private keepAlives counter on the server.
        Harness.waitFor("a keep-alive", 10000, () -> (int) get(session, "keepAlives") > 0);
        // background() gives the drawable resource the indicator was set from.
        Harness.waitFor("the net indicator green", 15000, () -> background(a.findViewById(R.id.internetImg)) == R.drawable.icon_net_green);
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        // Selects the Orders tab and then the Sectors tab before waiting for the ping text to turn
        // green.
        tabs.getTabAt(2).select();
        tabs.getTabAt(0).select();
        TextView ping = a.findViewById(R.id.pingTv);
        Harness.waitFor("a ping shown", 10000, () -> ping.getCurrentTextColor() == a.getResources().getColor(R.color.colorGreen));
    }

    @Test
    public void connectionReconnectsAfterSilence() throws Exception {
        start();
        Object first = session(Harness.IP1);
        silence();
        // Both checks are needed: a session must exist and be a different object from the first
        // one.
        Harness.waitFor("a new login", 15000, () -> login(Harness.IP1) != null && login(Harness.IP1) != first);
    }

    @Test
    public void aSecondStartKeepsOneConnectionCycle() throws Exception {
        start();
        Object session = session(Harness.IP1);
        Harness.waitFor("a keep-alive", 10000, () -> (int) get(session, "keepAlives") == 1);
        // The main screen made again starts the service again; the keep-alive stays one per 30 s.
        for (ServiceController<? extends Service> s : services) if (s.get() instanceof ServiceServerConnection) s.startCommand(0, 99);
        // Sleeps in real time, since the connection service's keep-alives run on real threads.
        Thread.sleep(3000);
        assertEquals(1, (int) get(session, "keepAlives"));
    }

    @Test
    public void connectionSwitchesToServer2WhenServer1IsUnreachable() throws Exception {
        start();
        session(Harness.IP1);
        // The server is started again listening only on IP2, so the first address no longer
        // answers.
        DispatchServer.start("stubs/server/seed.json", new String[]{Harness.IP2}, 7001, 7002, 80, 0);
        silence();
        Harness.waitFor("server 2 chosen", 20000, () -> TordaTiaDriver.getServerIndex() == 1);
        // Drops the connection again, so that the next one is made to server 2, where session(IP2)
        // looks for it.
        silence();
        session(Harness.IP2);
    }

    @Test
    public void aMessageIsQueuedWhileTheSocketIsSlow() throws Exception {
        CountDownLatch writing = new CountDownLatch(1), slow = new CountDownLatch(1);
        // Blocks on its first written byte until `slow` is released; `writing` signals that the
        // sender thread has reached the socket.
        OutputStream socket = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                writing.countDown();
                try {
                    slow.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        };
        Constructor<?> make = Class.forName("com.tordatia.fastaxidriver.api.SendThread").getDeclaredConstructor(OutputStreamWriter.class);
        make.setAccessible(true);
        Object sender = make.newInstance(new OutputStreamWriter(socket, "UTF8"));
        Method enqueue = sender.getClass().getDeclaredMethod("enqueue", String.class), shutdown = sender.getClass().getDeclaredMethod("shutdown");
        enqueue.setAccessible(true);
        shutdown.setAccessible(true);
        enqueue.invoke(sender, "first");
        writing.await();
        // The second enqueue runs on its own thread so that a blocking call shows up as a timeout
        // instead of hanging the test.
        FutureTask<Object> second = new FutureTask<>(() -> enqueue.invoke(sender, "second"));
        new Thread(second).start();
        try {
            // Fails with a TimeoutException when enqueue waits on the slow socket for more than 3
            // s.
            second.get(3, TimeUnit.SECONDS);
        } finally {
            // Releases the blocked write and shuts the sender down in every case, so its thread
            // does not stay blocked after the test.
            slow.countDown();
            shutdown.invoke(sender);
        }
    }

    @Test
    public void noticeShowsItsDialogPlaysItsSoundAndIsAcknowledged() throws Exception {
        start();
        session(Harness.IP1);
        DispatchServer.event("notice Road works on Main St"); // as typed on the stand-in's standard input
        Dialog d = dialogOf(DialogMessage.class);
        assertTrue(Harness.texts(d.getWindow().getDecorView()).contains("Road works on Main St"));
        // The notice is expected to play the bundled new_message sound.
        heard("new_message");
        // The server keeps lines for the driver until they are acknowledged, so an empty list
        // means the app answered.
        Harness.waitFor("the acknowledgement", 5000, () -> pending().isEmpty());
    }

    @Test
    public void aDistanceWithNoBundledSoundIsSkippedAndTheNextSoundPlays() throws Exception {
        // As on a phone, a resource that does not exist has no media.
        DataSource none = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/0");
        // A null MediaInfo gives that source no media, while every other sound keeps its 500 ms
        // length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(none) ? null : new ShadowMediaPlayer.MediaInfo(500, 0));
        start();
        // Distance 123 has no bundled sound, so the player must skip it and still play the message
        // sound queued after it.
        app.sendBroadcast(new Intent("SOUND").putExtra("type", "distance").putExtra("sound", "123"));
        app.sendBroadcast(new Intent("SOUND").putExtra("type", "newMessage").putExtra("sound", ""));
        heard("new_message");
    }

    @Test
    public void refillNoticeBeforeTheDriverSettingsLoadIsShown() throws Exception {
        start();
        session(Harness.IP1);
        // As in a process the system made again for the sticky service: no driver settings yet.
        TordaTiaDriver.setRouteInfo(null);
        // The refill array goes into the packet as a JSON string, not as a nested array.
        String refill = new JSONArray().put(new JSONObject().put("f1", 120.5)).toString();
        String packet = new JSONArray().put(new JSONObject().put("f1", 777).put("f2", 8).put("f3", refill)).toString();
        Method push = DispatchServer.class.getDeclaredMethod("push", int.class, String.class);
        push.setAccessible(true);
        // push is a private static method of the server, called through reflection with driver id
        // 101.
        push.invoke(null, 101, new JSONObject().put("cmd", 1001).put("packet", packet).toString());
        Dialog d = dialogOf(DialogMessage.class);
        // The amount 120.5 is expected to be shown with two decimals.
        assertTrue(Harness.texts(d.getWindow().getDecorView()).contains("120.50"));
    }

    @Test
    public void dispatcherMessageIsAnsweredFromItsDialog() throws Exception {
        start();
        session(Harness.IP1);
        DispatchServer.message("Call the office");
        AlertDialog d = (AlertDialog) dialogOf(DialogMessageReply.class);
        assertTrue(Harness.texts(d.getWindow().getDecorView()).contains("Call the office"));
        // The message is acknowledged on arrival, before any answer is typed.
        Harness.waitFor("the acknowledgement", 5000, () -> pending().isEmpty());
        ((EditText) d.findViewById(R.id.dialogEt)).setText("On my way");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitFor("the answer at the server", 10000, () -> serverMessage("On my way") != null);
        // String.valueOf compares the recipient as text, whether the server stored it as a number
        // or a string.
        assertEquals("-1", String.valueOf(serverMessage("On my way").get("to")));
    }

    @Test
    public void clientMessageIsAnsweredToItsOrder() throws Exception {
        // Only the login runs here; the message comes as a broadcast, not from the server.
        Harness.loginToMainScreen();
        Intent m = new Intent("MESSAGE").putExtra("isReply", "true").putExtra("title", "Client").putExtra("from", "")
                .putExtra("message", "Where are you?").putExtra("orderId", 4711);
        app.sendBroadcast(m);
        AlertDialog d = (AlertDialog) dialogOf(DialogMessageReply.class);
        ((EditText) d.findViewById(R.id.dialogEt)).setText("Two minutes");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitFor("the answer at the server", 10000, () -> serverMessage("Two minutes") != null);
        // Read as a Number, since a parsed JSON value may come back as an Integer or a Long.
        assertEquals(4711, ((Number) serverMessage("Two minutes").get("orderId")).intValue());
    }

    @Test
    public void sosIsConfirmedSentAndAnswered() throws Exception {
        ActivityApplication a = Harness.loginToMainScreen();
        a.findViewById(R.id.sosButton).performClick();
        // The SOS button is expected to ask for confirmation first, in an AlertDialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Harness.texts(confirm.getWindow().getDecorView()).contains(a.getString(R.string.sosConfirmation)));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The success text must be in a dialog other than the confirmation.
        Harness.waitFor("the server's answer", 10000, () -> ShadowDialog.getLatestDialog() != confirm
                && Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(a.getString(R.string.sosSuccessfully)));
    }

    @Test
    public void statusNotificationAndExpiredLicenceDialog() throws Exception {
        ActivityApplication a = Harness.loginToMainScreen();
        boolean licence = false;
        // Several dialogs may be up after login, so every one is checked for the licence text.
        for (Dialog d : ShadowDialog.getShownDialogs())
            licence |= Harness.texts(d.getWindow().getDecorView()).contains(a.getString(R.string.licenseExpired));
        assertTrue(licence);
        TextView status = a.findViewById(R.id.statusButton);
        NotificationManager nm = (NotificationManager) a.getSystemService(Activity.NOTIFICATION_SERVICE);
        Harness.waitFor("the status in the notification", 5000, () -> {
            // Notification 101 is expected to mirror the status button's text.
            Notification n = shadowOf(nm).getNotification(101);
            return n != null && status.getText().toString().equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
    }

    @Test
    public void trackingSendsPositionsToTheServer() throws Exception {
        Harness.loginToMainScreen();
        // Only the GPS service runs first, so the fix reaches it before tracking starts.
        run(ServiceGpsData.class);
        Location l = Harness.fix(50.4321, 30.5123);
        // Delivers the fix to the location listeners registered with the shadow LocationManager.
        shadowOf((LocationManager) app.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(l);
        Harness.waitFor("the fix", 5000, () -> ServiceGpsData.getLatitude() == 50.4321);
        run(ServiceTracking.class);
        Harness.waitFor("the position at the server", 10000, () -> ((Number) driver().get("lat")).doubleValue() == 50.4321
                && ((Number) driver().get("lon")).doubleValue() == 30.5123);
    }

    @Test
    public void assignedOrderOpensCurrentOrderAndItsTimerTicks() throws Exception {
        ActivityApplication a = start();
        session(Harness.IP1);
        DispatchServer.assign(0);
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        // Tab 3 is Current order, going by the tab labels checked in the first test.
        Harness.waitFor("the current order tab", 10000, () -> tabs.getSelectedTabPosition() == 3);
        heard("order_yours");
        run(ServiceTimer.class);
        TextView timer = a.findViewById(R.id.timerTv);
        // The timer is expected to read between 09:50 and 10:00 once shown.
        Harness.waitFor("the timer", 5000, () -> timer.isShown() && timer.getText().toString().matches("(09:5\\d|10:00)"));
        String first = timer.getText().toString();
        // Moves the paused looper's clock on by one second, running the timer's next tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(first, timer.getText().toString());
    }

    /** To the main screen, then runs the services it starts and tells them the network (Wi-Fi) is up, as the system would. */
    private ActivityApplication start() throws Exception {
        // The connection service waits for a network, so the login alone does not open the
        // persistent session.
        ActivityApplication a = Harness.loginToMainScreen();
        run();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, announced by the CONNECTIVITY_ACTION broadcast that follows,
        // as the system would send it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return a;
    }

    /** Creates and starts the services the app asked for (all, or only the given ones). */
    private void run(Class<?>... only) throws Exception {
        // getNextStartedService removes each intent from the shadow's queue, so intents are moved
        // into `asked` and not lost.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) asked.add(i);
        for (Iterator<Intent> it = asked.iterator(); it.hasNext(); ) {
            Intent i = it.next();
            Class<? extends Service> type = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            // Skipped intents stay in `asked` for a later run.
            if (only.length > 0 && !Arrays.asList(only).contains(type)) continue;
            it.remove();
            // Start ids count up from 1 per test, and every controller is tracked so that reset()
            // destroys it.
            services.add(Harness.track(Robolectric.buildService(type, i).create().startCommand(0, services.size() + 1)));
        }
    }

    /** Opens the activity the app asked for of the given type and returns the dialog it shows. */
    private Dialog dialogOf(Class<? extends Activity> type) throws Exception {
        // A one-element array, because the lambda can only capture effectively final variables.
        Intent[] found = new Intent[1];
        Harness.waitFor(type.getSimpleName(), 10000, () -> {
            // Intents for other activities are taken off the queue and dropped while searching.
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            return found[0] != null;
        });
        Robolectric.buildActivity(type, found[0]).setup();
        // Building the activity shows its dialog, which is then the latest one.
        return ShadowDialog.getLatestDialog();
    }

    /** Waits until the app's sound player has played the named bundled sound; each sound it loads finishes loading, as on a phone. */
    private void heard(String name) throws Exception {
        Object player = null;
        for (ServiceController<? extends Service> s : services) if (s.get() instanceof ServicePlayer) player = s.get();
        // soundPool is a private field of the running ServicePlayer.
        SoundPool pool = (SoundPool) get(player, "soundPool");
        // Bundled sounds are raw resources named with an "en_" prefix.
        int res = app.getResources().getIdentifier("en_" + name, "raw", app.getPackageName());
        Harness.waitFor("the sound " + name, 10000, () -> {
            for (Field f : R.raw.class.getFields())
                try {
                    // Each poll marks every raw resource not yet played as loaded; the shadow
                    // throws IllegalArgumentException for a resource never loaded into the pool,
                    // so those are passed over.
                    if (!shadowOf(pool).wasResourcePlayed(f.getInt(null))) shadowOf(pool).notifyResourceLoaded(f.getInt(null), true);
                } catch (IllegalArgumentException notLoaded) {
                    // not asked for
                }
            return shadowOf(pool).wasResourcePlayed(res);
        });
    }

    /**
     * Makes the current persistent connection look silent for 41 s until the app drops it (again after each
     * keep-alive answer, which counts as activity).
     */
    private void silence() throws Exception {
        Object c = connection();
        assertTrue("a persistent connection", c != null);
        Field f = c.getClass().getDeclaredField("lastActivity");
        f.setAccessible(true);
        Harness.waitFor("the silent connection dropped", 15000, () -> {
            // Set again on every poll, because each keep-alive answer moves lastActivity forward.
            f.set(c, System.currentTimeMillis() - 41000);
            // Dropped means the service now holds another connection object, or none.
            return connection() != c;
        });
    }

    private Object connection() throws Exception {
        Object c = null;
        for (ServiceController<? extends Service> s : services)
            if (s.get() instanceof ServiceServerConnection) c = get(s.get(), "connection");
        return c;
    }

    /** Waits for driver 7's persistent session on the given host. */
    private Object session(String host) throws Exception {
        // Waits up to 15 s for the login to appear on the server.
        Harness.waitFor("a login on port 2 of " + host, 15000, () -> login(host) != null);
        return login(host);
    }

    private static Object login(String host) throws Exception {
        for (Object s : (List<?>) Harness.field(null, DispatchServer.class, "sessions"))
            if ((int) get(s, "driverId") == 101 && ((Socket) get(s, "socket")).getLocalAddress().getHostAddress().equals(host)) return s;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> driver() throws Exception {
        // The server's record for driver 101, read through its private state.
        return (Map<String, Object>) Harness.serverState("driver", 101);
    }

    private static List<?> pending() throws Exception {
        // Lines the server still holds for driver 101, waiting for the app's acknowledgement.
        return (List<?>) Harness.serverState("pendingLines", 101);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> serverMessage(String text) throws Exception {
        // A String argument, so serverState calls the list(String) method.
        for (Object o : (List<?>) Harness.serverState("list", "messages"))
            if (text.equals(((Map<String, Object>) o).get("text"))) return (Map<String, Object>) o;
        return null;
    }

    private static Object get(Object o, String name) throws Exception {
        // Looks only in the object's own class, so a field inherited from a superclass is not
        // found.
        return Harness.field(o, o.getClass(), name);
    }

    private static int background(View v) {
        // The resource the background drawable was created from, or 0 when there is no background.
        return v.getBackground() == null ? 0 : shadowOf(v.getBackground()).getCreatedFromResId();
    }
}
