/*
 * Shared helpers for the Robolectric tests: starting DispatchServer from a seed with optional text
 * edits, writing server addresses and a login into the app's "general" table, and driving the
 * activity chain from ActivityMain to ActivityApplication as the system would. Waiting helpers run
 * the main looper in a loop with real sleeps, because the server and the app's network code answer
 * on real threads. Services that tests create are registered with track() and destroyed by
 * reset(), which also stops the server, so reset() belongs after each test that starts either.
 * Reflection helpers read private fields and call methods of the server's private state.
 */
package com.tordatia.fastaxidriver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordatia.fastaxidriver.activity.ActivityApplication;
import com.tordatia.fastaxidriver.activity.ActivityMain;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.server.DispatchServer;

/** Test helpers: the stand-in server, saved settings, the main looper and the activity chain. */
public final class Harness {
    /**
     * The two addresses can be set with the test.ip1 and test.ip2 system properties; the ports are
     * strings because save() stores them that way, and startServer parses them back into ints.
     */
    public static final String IP1 = System.getProperty("test.ip1", "127.0.0.1"), IP2 = System.getProperty("test.ip2", "127.0.0.2"), PORT1 = "7001", PORT2 = "7002";

    /**
     * Static, so it outlives a single test; reset() empties it.
     */
    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    private Harness() { }

    /** Keeps a service a test runs, so that reset() destroys it. */
    public static <T extends ServiceController<? extends Service>> T track(T service) {
        services.add(service);
        // Returns its argument, so a caller can track a service in the same expression that builds
        // it.
        return service;
    }

    /**
     * Ends a test as the system ends the app: destroys the tracked services (their threads would otherwise go on
     * logging in as the same driver into later tests) and stops the stand-in server. For each class's @After.
     */
    public static void reset() {
        for (ServiceController<? extends Service> s : services) s.destroy();
        // Cleared so a later reset() does not destroy the same services again.
        services.clear();
        DispatchServer.stop();
    }

    /** (Re)starts the stand-in dispatch server on this machine from its seed, with the given replacements (from, to, ...). */
    public static void startServer(String... seedEdits) throws IOException {
        // A relative path, resolved against the working directory the tests run in.
        String seed = "stubs/server/seed.json";
        if (seedEdits.length > 0) {
            String text = new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8);
            // Edits are pairs, each replacing every occurrence of its first string with its
            // second, in order, so a later pair sees the text as earlier pairs left it; an odd
            // count throws on the missing replacement.
            for (int k = 0; k < seedEdits.length; k += 2) text = text.replace(seedEdits[k], seedEdits[k + 1]);
            // The edited seed goes to a temporary file removed when the JVM exits, leaving the
            // checked-in seed untouched.
            File f = File.createTempFile("seed", ".json");
            f.deleteOnExit();
            Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
            seed = f.getPath();
        }
        DispatchServer.start(seed, new String[]{IP1, IP2}, Integer.parseInt(PORT1), Integer.parseInt(PORT2), 80, 5000);
    }

    /** Saves the server addresses and, when call is not null, a driver login (with the sound pack's don't-remind), as the forms do. */
    public static void save(String call, String password, String token) {
        ContentValues v = new ContentValues();
        v.put("ip1", IP1);
        v.put("ip2", IP2);
        v.put("port1", PORT1);
        v.put("port2", PORT2);
        if (call != null) {
            v.put("call", call);
            v.put("password", password);
            v.put("token", token);
            v.put("download_sound", 0);
        }
        // An update with no where clause rewrites every row of "general" but inserts none, so the
        // row has to exist already.
        new DatabaseHelper(TordaTiaDriver.getAppContext()).getWritableDatabase().update("general", v, null, null);
        // A phone's own setting, which Robolectric leaves unset.
        Settings.Secure.putString(TordaTiaDriver.getAppContext().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
    }

    /** From the start with a saved login (driver 7 of "demo") against a fresh stand-in server (its seed with the given edits), to the main screen. */
    public static ActivityApplication loginToMainScreen(String... seedEdits) throws Exception {
        startServer(seedEdits);
        // Allows 60 s for the whole chain of startup activities to reach the main screen.
        return toMainScreen("7", "777", 60000);
    }

    /** From the start with the given saved login, against the running stand-in server, to the main screen. */
    public static ActivityApplication toMainScreen(String call, String password, long millis) throws Exception {
        save(call, password, "demo");
        grantPermissions();
        // setup() takes ActivityMain through create, start and resume before drive() follows what
        // it starts.
        return drive(Robolectric.buildActivity(ActivityMain.class).setup().get(), ActivityApplication.class, millis);
    }

    /** The permissions the app asks the driver for. */
    public static void grantPermissions() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A GPS fix at the given place, now, 5 m accurate. */
    public static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Calls a method of the stand-in server's state (driver, pendingLines, list, ...) with one int or String argument. */
    public static Object serverState(String method, Object arg) throws Exception {
        Object state = field(null, DispatchServer.class, "state");
        // The parameter type follows the argument: an Integer selects an int parameter and
        // anything else a String one, so serverState("driver", 101) calls driver(int).
        Method m = state.getClass().getDeclaredMethod(method, arg instanceof Integer ? int.class : String.class);
        m.setAccessible(true);
        return m.invoke(state, arg);
    }

    /** A field's value, private ones too. */
    public static Object field(Object o, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        // getDeclaredField finds only fields declared by `type` itself, not inherited ones.
        f.setAccessible(true);
        return f.get(o);
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        // Runs only what is due now; the looper's clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        // The condition is checked at least once even with a tiny timeout, and any exception it
        // throws ends the wait at once.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Sleeps in real time, so background threads can make progress between checks.
            Thread.sleep(20);
        }
    }

    /** Starts the activity that the given one asked for, or returns null when it asked for none (or only the system). */
    public static Activity next(Activity from) {
        // getNextStartedActivity removes the intent from the shadow's queue; an implicit intent,
        // with no component, is dropped this way without starting anything.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) return null;
        try {
            // asSubclass throws a ClassCastException when the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the app from the given activity as the system would: starts what it asks for, hands a finished
     * activity's result back to the one that asked for it, until an activity of the wanted class is on top.
     */
    public static <T extends Activity> T drive(Activity start, Class<T> wanted, long millis) throws Exception {
        Deque<Activity> stack = new ArrayDeque<>();
        // Runs parallel to the activity stack: each entry is the intent that started the activity
        // at the same depth, needed to route that activity's result back.
        Deque<Intent> intents = new ArrayDeque<>();
        stack.push(start);
        intents.push(start.getIntent());
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = stack.peek();
            // A finishing activity of the wanted class does not count, since it is about to leave.
            if (wanted.isInstance(top) && !top.isFinishing()) return wanted.cast(top);
            // Peeked before next() takes it off the queue, so the intent is still at hand for the
            // result.
            Intent peeked = shadowOf(top).peekNextStartedActivity();
            Activity started = next(top);
            if (started != null) {
                stack.push(started);
                intents.push(peeked);
            } else if (top.isFinishing() && stack.size() > 1) {
                stack.pop();
                Intent intent = intents.pop();
                // The result is matched to the intent the parent started the finished activity
                // with.
                shadowOf(stack.peek()).receiveResult(intent, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            }
            // Checked after each step, so a chain stuck on one activity fails naming that
            // activity.
            assertTrue("timed out on " + top.getClass().getSimpleName() + " waiting for " + wanted.getSimpleName(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The texts of the visible TextViews (buttons and fields too) under the view, one a line. */
    public static String texts(View view) {
        // A hidden or gone view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            // An empty field gives its hint instead, so empty forms still show their prompts.
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) out.append(s).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Children are visited in order, so the result lists texts top-down in view order, as
            // the tab labels in MainScreenTest show.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String file) throws IOException {
        View v = activity.getWindow().getDecorView();
        // createBitmap fails on a zero size, so a window not yet laid out gets a 1 by 1 bitmap.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
