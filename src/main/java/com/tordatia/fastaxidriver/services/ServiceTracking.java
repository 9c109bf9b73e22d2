/*
 * Runs one background thread that sends the current position from ServiceGpsData through the
 * TordaTiaDriver profile, then sleeps for the configured interval. The loop repeats until the
 * service is destroyed.
 */
package com.tordatia.fastaxidriver.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.tordatia.fastaxidriver.TordaTiaDriver;

/**
 * Sends the ServiceGpsData position to the server (cmd 42) every send_gps_interval seconds.
 */
public class ServiceTracking extends Service {
    private volatile boolean stopped = false;
    private Thread thread = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start creates the thread; later start commands just return.
        if (thread == null) {
            stopped = false;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!stopped) {
                        // 10 seconds is used whenever the route info gives 0 or less.
                        int interval = 10;
                        try {
                            if (TordaTiaDriver.getRouteInfo().getSendGpsInterval() > 0)
                                interval = TordaTiaDriver.getRouteInfo().getSendGpsInterval();
                            // A position of exactly 0,0 is taken as no fix yet, and nothing is
                            // sent.
                            if (TordaTiaDriver.isNetworkAvailable() && (ServiceGpsData.getLatitude() != 0.0 || ServiceGpsData.getLongitude() != 0.0))
                                TordaTiaDriver.getProfile().sendLocation(ServiceGpsData.getLatitude(), ServiceGpsData.getLongitude(),
                                        ServiceGpsData.getSpeed(), ServiceGpsData.getAccuracy(), ServiceGpsData.getSatellitesInUse());
                        } catch (Exception e) {
                            // A failure in one round is logged and the loop keeps going.
                            Log.e("ServiceTracking", e.toString());
                        }
                        try {
                            Thread.sleep(interval * 1000L);
                        } catch (InterruptedException e) {
                            // The interrupt from onDestroy wakes the sleep and ends the thread at
                            // once, instead of waiting out the interval.
                            break;
                        }
                    }
                }
            });
            thread.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        if (thread != null) thread.interrupt();
        super.onDestroy();
    }
}
