package com.tordatia.fastaxidriver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordatia.fastaxidriver.misc.DatabaseHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import stubs.server.DispatchServer;

/** Test helpers: the stand-in server, saved settings, the main looper and the activity chain. */
public final class Harness {
    public static final String IP1 = "127.0.0.1", IP2 = "127.0.0.2", PORT1 = "7001", PORT2 = "7002";

    private Harness() { }

    /** (Re)starts the stand-in dispatch server from its seed on this machine. */
    public static void startServer() throws IOException {
        DispatchServer.start("stubs/server/seed.json", new String[]{IP1, IP2}, Integer.parseInt(PORT1), Integer.parseInt(PORT2), 80, 5000);
    }

    /** Saves the server addresses and, when call is not null, a driver login, as the forms do. */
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
        }
        new DatabaseHelper(TordaTiaDriver.getAppContext()).getWritableDatabase().update("general", v, null, null);
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Starts the activity that the given one asked for, or returns null when it asked for none. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible TextViews (buttons and fields too) under the view, one a line. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) out.append(s).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String file) throws IOException {
        View v = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
