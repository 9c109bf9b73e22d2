/*
 * Runs a one-second repeating tick on the main thread that broadcasts the seconds left from
 * init_time. The count goes on past zero into negative values until the service is destroyed.
 */
package com.tordatia.fastaxidriver.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Locale;

/**
 * Counts down from "init_time" seconds and sends TIMER_DATA {time, timeString, type} each second.
 */
public class ServiceTimer extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String type = "";
    private int initTime;
    private long startTime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Time comes from the elapsed-realtime clock rather than a tick count, so a late tick
            // adds no drift. Example: init_time 90 with 95 s elapsed gives -5, sent as "-00:05".
            int time = initTime - (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
            int abs = Math.abs(time);
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setAction("TIMER_DATA");
            intent.putExtra("time", time);
            // Minutes are not capped at 59, so 3725 s shows as 62:05.
            intent.putExtra("timeString", String.format(Locale.US, "%s%02d:%02d", time < 0 ? "-" : "", abs / 60, abs % 60));
            intent.putExtra("type", type);
            sendBroadcast(intent);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            type = intent.getStringExtra("type");
            try {
                // A missing or non-numeric init_time starts the count at 0.
                initTime = Integer.parseInt(intent.getStringExtra("init_time"));
            } catch (NumberFormatException e) {
                initTime = 0;
            }
        }
        startTime = SystemClock.elapsedRealtime();
        // A repeated start resets the clock and removes the pending tick, so only one tick chain
        // runs.
        handler.removeCallbacks(tick);
        handler.post(tick);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }
}
