/*
 * Runs a trip meter as a started Android service. onStartCommand either restores a trip's start
 * time, charged waiting time and distance buckets from the shared tariff or begins a new trip,
 * then launches a thread that calls tick about once a second until onDestroy sets stopped or a
 * newer start replaces it. GpsDataReceiver, registered in onCreate, adds each reported step to the
 * in-city, out-of-city, pending or extra bucket according to city crossings. Meanwhile tick
 * charges waiting time, sums the buckets, prices the trip, saves the totals and broadcasts them.
 * The buckets and counters are plain fields shared by the receiver and the ticking thread, while
 * the tariff from TordaTiaDriver holds all prices and receives every result; onDestroy makes one
 * last pricing pass before saving the finish.
 */
package com.tordatia.fastaxidriver.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.storage.TaximeterStore;
import com.tordatia.fastaxidriver.storage.TrackStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.RejectedExecutionException;

public class ServiceTaximeter extends Service
{
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so GPS_DATA broadcasts
     * only change the buckets while this instance lives.
     */
    private GpsDataReceiver gpsReceiver = null;
    /**
     * Sum of the four buckets, rebuilt by updateTotals before each pricing pass; computePrice
     * reads it but never writes it.
     */
    private double distance;
    /**
     * Buckets fed by GpsDataReceiver: steps inside the city, steps outside before any exit from
     * the city, steps outside after an exit (pending), and pending distance moved over once the
     * car comes back in (extra).
     */
    private double inCityDistance;
    private double outCityDistance;
    private double extraDistance;
    private double pendingDistance;
    /**
     * Charged waiting time in ticks, one per loop second; computePrice divides it by 60 to get
     * minutes, and every TAXIMETER_DATA update carries it as "time".
     */
    private int time;
    private double price;
    /**
     * Wall-clock start in milliseconds, either taken now or restored from the tariff; elapsed
     * seconds and the hourly price are measured from it.
     */
    private long startTime;
    private long elapsedSeconds;
    /**
     * Consecutive ticks below the route's minimum speed; the first tick at or above that speed
     * resets it to 0.
     */
    private int idleCount;
    private boolean stopped = false;
    /**
     * Generation counter: each onStartCommand takes the next value, and its thread loops only
     * while that value is still current; volatile so an older thread sees the newer value.
     */
    private volatile int starts = 0;
    /**
     * Set once the idle ticks before the threshold have been added to time, so they are added only
     * once per stop.
     */
    private boolean waitCharged = false;
    private TrackStore track;
    private double lastLatitude;
    private double lastLongitude;
    /**
     * Survives between onStartCommand calls; only an intent that has extras overwrites it.
     */
    private boolean resumed = false;
    /**
     * Crossing state for GpsDataReceiver, where null means not seen: leftCity marks an exit and
     * enteredCity a return, both cleared together once pending distance moves to extra; inCity
     * holds the previous report's answer.
     */
    private Boolean leftCity = null;
    private Boolean enteredCity = null;
    private Boolean inCity = null;
    /**
     * Sent with every TAXIMETER_DATA update: null until the first GPS report, true after any
     * out-of-city report, and false again in the city only when out-of-city prices are off.
     */
    private Boolean isOutCity = null;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d("Service Taximeter", "onCreate");
        if (gpsReceiver == null)
        {
            gpsReceiver = new GpsDataReceiver();
            // Only senders holding BROADCAST_PERMISSION reach the receiver, and the null handler
            // makes onReceive run on the main thread.
            registerReceiver(gpsReceiver, new IntentFilter("GPS_DATA"), TordaTiaDriver.BROADCAST_PERMISSION, null);
        }
        stopped = false;
        // Each service instance starts an empty track; updateLocation appends to it on unpaused
        // ticks.
        track = new TrackStore();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A START_STICKY restart delivers a null intent, so a null intent or one without extras
        // leaves resumed as it was; on a new instance that is false and a new trip begins.
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras == null)
        {
            Log.d("Service Taximeter", "null");
        }
        else
        {
            resumed = extras.getBoolean("needResume", false);
        }
        if (resumed) // возобновление поездки
        {
            // Resuming takes every running total from the tariff, so the trip keeps its start and
            // charged time; idleCount and waitCharged still begin at zero, so a stop under way is
            // timed again from the start.
            startTime = TordaTiaDriver.getTariff().getTravelStartTime();
            waitCharged = false;
            time = TordaTiaDriver.getTariff().getTotalStayTime();
            idleCount = 0;
            inCityDistance = TordaTiaDriver.getTariff().getTotalKmIn();
            outCityDistance = TordaTiaDriver.getTariff().getTotalKmOut();
            extraDistance = TordaTiaDriver.getTariff().getTotalKmInOutIn();
            pendingDistance = TordaTiaDriver.getTariff().getTotalKmOutTemp();
        }
        else
        {
            startTime = System.currentTimeMillis();
            TordaTiaDriver.getTariff().setStartTime(startTime);
            waitCharged = false;
            time = 0;
            idleCount = 0;
            // A new trip sets the time-dependent tariff flags once, here; a resumed trip keeps
            // whatever the tariff already holds.
            updateTimeWindowState();
            updateDayTariffState();
            updateDateTariff();
            TordaTiaDriver.getTariff().setGpsState(ServiceGpsData.getZonePriceAdd());
            // Like setInCityEnd in onDestroy, this passes the negated isInCity value.
            TordaTiaDriver.getTariff().setInCity(!ServiceGpsData.isInCity());
            // The trip is stored before the start is reported or announced, so the store holds it
            // even if the report is rejected.
            TaximeterStore.saveTrip(TordaTiaDriver.getTariff());
            reportTripStart();
            Intent startTaximeterIntent = new Intent();
            // FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12 and lets the broadcast reach
            // packages in the stopped state; every broadcast here uses the same check.
            if (Build.VERSION.SDK_INT >= 12)
            {
                startTaximeterIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            startTaximeterIntent.setAction("START_TAXIMETER");
            sendBroadcast(startTaximeterIntent);
        }
        // A repeated start (the main screen made again during a trip) ends the older ticking
        // thread, so the trip still ticks once a second.
        final int start = ++starts;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("Service Taximeter", "Started");
                TordaTiaDriver.setTaximeterStarted(true);
                while (!stopped && start == starts)
                {
                    // tick does nothing while the taximeter is paused, but the loop keeps running,
                    // so metering carries on after a pause without a new start.
                    tick();
                    try
                    {
                        // The sleep sets the tick period, so one idle tick counts as one second of
                        // waiting; the time tick itself takes is added on top of each period.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt only cuts this sleep short; the loop checks stopped and
                        // starts again straight away.
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        Intent startedIntent = new Intent();
        if (Build.VERSION.SDK_INT >= 12)
        {
            startedIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        startedIntent.setAction("TAXIMETER_DATA");
        startedIntent.putExtra("action", "started");
        sendBroadcast(startedIntent);
        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent case handled at the top.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Unregistering first keeps GPS reports from changing the buckets while the final totals
        // are taken.
        if (gpsReceiver != null)
        {
            unregisterReceiver(gpsReceiver);
            gpsReceiver = null;
        }
        // The ticking thread leaves its loop at its next check of this flag.
        stopped = true;
        TordaTiaDriver.getTariff().setGpsStateEnd(ServiceGpsData.getZonePriceAdd());
        TordaTiaDriver.getTariff().setInCityEnd(!ServiceGpsData.isInCity());
        // Order matters: updateTotals rebuilds distance before computePrice reads it, so the final
        // fare uses the final buckets.
        updateTotals();
        updateTime();
        computePrice();
        TaximeterStore.saveTotals(TordaTiaDriver.getTariff());
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= 12)
        {
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        intent.setAction("CLEAR_ROUTE");
        sendBroadcast(intent);
        Intent stoppedIntent = new Intent();
        if (Build.VERSION.SDK_INT >= 12)
        {
            stoppedIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        stoppedIntent.setAction("TAXIMETER_DATA");
        // Listeners tell this final update from per-tick ones by the "stopped" action instead of
        // the empty one.
        stoppedIntent.putExtra("action", "stopped");
        stoppedIntent.putExtra("distance", distance);
        stoppedIntent.putExtra("time", time);
        stoppedIntent.putExtra("price", price);
        stoppedIntent.putExtra("isOutCity", isOutCity);
        sendBroadcast(stoppedIntent);
        TaximeterStore.saveFinish(TordaTiaDriver.getTariff());
        TordaTiaDriver.setSavedFilter(null);
        TordaTiaDriver.setTaximeterStarted(false);
        Log.d("Service Taximeter", "Stopped");
        super.onDestroy();
    }

    /**
     * Acts only when the tariff is not already night: with night pricing enabled, tracking goes on
     * when the current HH:mm lies in the night window and off otherwise, and with it disabled
     * tracking goes off. An already-night tariff keeps its tracking as it is.
     */
    private void updateTimeWindowState()
    {
        Calendar calendar = Calendar.getInstance();
        // The pattern must match the HH:mm check in isTimeInWindow, or every test would return
        // false.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale);
        String currentTime = formatter.format(calendar.getTime());
        if (!TordaTiaDriver.getTariff().isNight())
        {
            if (TordaTiaDriver.getTariff().isNightEnabled())
            {
                if (isTimeInWindow(TordaTiaDriver.getTariff().getNightFrom(), TordaTiaDriver.getTariff().getNightTo(), currentTime))
                {
                    TordaTiaDriver.getTariff().setTracking(true);
                }
                else
                {
                    TordaTiaDriver.getTariff().setTracking(false);
                }
            }
            else
            {
                TordaTiaDriver.getTariff().setTracking(false);
            }
        }
    }

    /**
     * Acts only when the tariff is not already rush hour. Weekends count only with
     * isRushHourSatSun, and Calendar numbers Sunday 1 and Saturday 7. On an allowed day the day
     * tariff goes on inside the window and is left unchanged outside it; on a disallowed day, or
     * with rush hour disabled, it goes off.
     */
    private void updateDayTariffState()
    {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale);
        String currentTime = formatter.format(calendar.getTime());
        String currentDay = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));
        if (!TordaTiaDriver.getTariff().isRushHour())
        {
            if (TordaTiaDriver.getTariff().isRushHourEnabled()
                    && (TordaTiaDriver.getTariff().isRushHourSatSun() || (!TordaTiaDriver.getTariff().isRushHourSatSun()
                    && !currentDay.equals("1") && !currentDay.equals("7"))))
            {
                if (isTimeInWindow(TordaTiaDriver.getTariff().getRushHourFrom(), TordaTiaDriver.getTariff().getRushHourTo(), currentTime))
                {
                    if (!TordaTiaDriver.getTariff().isRushHour())
                    {
                        TordaTiaDriver.getTariff().setDayTariffOn(true);
                    }
                    else if (ServiceGpsData.isDayTariffAllowed())
                    {
                        TordaTiaDriver.getTariff().setDayTariffOn(true);
                    }
                    else
                    {
                        TordaTiaDriver.getTariff().setDayTariffOn(false);

                    }
                }
            }
            else
            {
                TordaTiaDriver.getTariff().setDayTariffOn(false);
            }
        }
    }

    /**
     * Acts only when the tariff is not already a holiday: the date tariff goes off, then the first
     * holiday entry whose window holds the current date and time turns it on and copies its name,
     * multiplier and addition; the break means later overlapping entries are ignored.
     */
    private void updateDateTariff()
    {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm", getResources().getConfiguration().locale);
        String currentTime = formatter.format(calendar.getTime());
        if (!TordaTiaDriver.getTariff().isHoliday())
        {
            TordaTiaDriver.getTariff().setDateTariffOn(false);
            for (int i = 0; i < TordaTiaDriver.getHolidayPrices().size(); i++)
            {
                if (isDateTimeInWindow(TordaTiaDriver.getHolidayPrices().get(i).getStartDate(), TordaTiaDriver.getHolidayPrices().get(i).getEndDate(), currentTime))
                {
                    TordaTiaDriver.getTariff().setDateTariffOn(true);
                    TordaTiaDriver.getTariff().setHolidayName(TordaTiaDriver.getHolidayPrices().get(i).getName());
                    TordaTiaDriver.getTariff().setHolidayTariff(TordaTiaDriver.getHolidayPrices().get(i).getPriceMulti());
                    TordaTiaDriver.getTariff().setHolidayExtra(TordaTiaDriver.getHolidayPrices().get(i).getPriceAdd());
                    break;
                }
            }
        }
    }

    /**
     * Sums the buckets and pushes them to the tariff; for example 4 in town, 2 outside, 1 pending
     * and 3 extra give a distance of 10.
     */
    private void updateTotals()
    {
        distance = inCityDistance + outCityDistance + pendingDistance + extraDistance;
        TordaTiaDriver.getTariff().setInCityDistance(inCityDistance);
        TordaTiaDriver.getTariff().setOutCityDistance(outCityDistance);
        TordaTiaDriver.getTariff().setPendingDistance(pendingDistance);
        TordaTiaDriver.getTariff().setExtraDistance(extraDistance);
    }

    /**
     * Elapsed seconds are whole wall-clock seconds since the start (125400 ms gives 125), while
     * the trip time pushed here is only the charged waiting time.
     */
    private void updateTime()
    {
        long now = System.currentTimeMillis();
        elapsedSeconds = (now - startTime) / 1000;
        TordaTiaDriver.getTariff().setElapsedSeconds(elapsedSeconds);
        TordaTiaDriver.getTariff().setTripTime(time);
    }

    /**
     * Builds the fare in stages: a distance price chosen by which buckets are non-zero, then
     * option additions and multipliers, weather, night, rush hour and holiday, fixed additions,
     * the time charge, the client addition, the coefficient, the discounts and the non-cash
     * adjustments, storing the result in price and the tariff.
     */
    private void computePrice()
    {
        double distancePrice = 0;
        // Out-of-city pricing applies when the route uses it and any distance was driven outside
        // the city; the whole distance, town kilometres included, is priced at one out-of-city
        // rate.
        if (TordaTiaDriver.getRouteInfo().isUseOutCityPrices() &&
                (outCityDistance > 0 || extraDistance > 0 || pendingDistance > 0))
        {
            // Below the out-of-city minimum distance only the flat minimum is charged.
            if (distance < TordaTiaDriver.getTariff().getMinKmOut())
            {
                distancePrice = TordaTiaDriver.getTariff().getPriceMinOut();
            }
            else
            {
                // Above the minimum the tariff's end state is refreshed on every pricing pass, not
                // only in onDestroy.
                TordaTiaDriver.getTariff().setInCityEnd(!ServiceGpsData.isInCity());
                // A trip starting or ending outside uses the in-out-in rate: with a minimum of
                // 300, 10 minimum km, 15 km driven and a rate of 20, the price is 300 + (15 - 10)
                // times 20 = 400.
                if (TordaTiaDriver.getTariff().isStartedOutCity() || TordaTiaDriver.getTariff().isFinishedOutCity())
                {
                    distancePrice = TordaTiaDriver.getTariff().getPriceMinOut() +
                            (distance - TordaTiaDriver.getTariff().getMinKmOut()) *
                                    TordaTiaDriver.getTariff().getPricePerKmInOutIn();
                }
                else
                {
                    distancePrice = TordaTiaDriver.getTariff().getPriceMinOut() +
                            (distance - TordaTiaDriver.getTariff().getMinKmOut()) *
                                    TordaTiaDriver.getTariff().getPricePerKmOut();
                }
                // Starting and finishing outside adds a further fixed amount on top of the
                // distance price.
                if (TordaTiaDriver.getTariff().isStartedOutCity() && TordaTiaDriver.getTariff().isFinishedOutCity())
                {
                    distancePrice += TordaTiaDriver.getTariff().getPriceFinishOutAdd();
                }
            }
        }
        else if (!TordaTiaDriver.getRouteInfo().isUseOutCityPrices() &&
                (outCityDistance > 0 || extraDistance > 0 || pendingDistance > 0))
        {
            // Without out-of-city prices, a trip with some distance outside is priced per bucket;
            // below both minimum distances, where the trip started picks the flat minimum.
            if (distance < TordaTiaDriver.getTariff().getMinKmIn() &&
                    distance < TordaTiaDriver.getTariff().getMinKmOut())
            {
                if (TordaTiaDriver.getTariff().isStartedOutCity())
                {
                    distancePrice = TordaTiaDriver.getTariff().getPriceMinOut();
                }
                else
                {
                    distancePrice = TordaTiaDriver.getTariff().getPriceMinIn();
                }
            }
            else
            {
                // Each bucket term takes off its own minimum before its rate: town at the in-city
                // rate, outside plus pending at the in-out-in rate, extra at the out-of-city rate.
                // With base 200, minKmIn 5, minKmOut 2, 8 km in town at 10, 6 outside at 15 and 4
                // extra at 20, the result is 200 + 30 + 60 + 40 = 330.
                if (!TordaTiaDriver.getTariff().isStartedOutCity())
                {
                    distancePrice = TordaTiaDriver.getTariff().getPriceMinIn() +
                            (inCityDistance - TordaTiaDriver.getTariff().getMinKmIn()) *
                                    TordaTiaDriver.getTariff().getPricePerKmIn() +
                            ((outCityDistance + pendingDistance) -
                                    TordaTiaDriver.getTariff().getMinKmOut()) *
                                    TordaTiaDriver.getTariff().getPricePerKmInOutIn() +
                            (extraDistance - TordaTiaDriver.getTariff().getMinKmOut()) *
                                    TordaTiaDriver.getTariff().getPricePerKmOut();
                }
                else
                {
                    // The same sum, with the out-of-city minimum as the base because the trip
                    // started outside.
                    distancePrice = TordaTiaDriver.getTariff().getPriceMinOut() +
                            (inCityDistance - TordaTiaDriver.getTariff().getMinKmIn()) *
                                    TordaTiaDriver.getTariff().getPricePerKmIn() +
                            ((outCityDistance + pendingDistance) -
                                    TordaTiaDriver.getTariff().getMinKmOut()) *
                                    TordaTiaDriver.getTariff().getPricePerKmInOutIn() +
                            (extraDistance - TordaTiaDriver.getTariff().getMinKmOut()) *
                                    TordaTiaDriver.getTariff().getPricePerKmOut();
                }
            }
        }
        else
        {
            // A trip entirely in town and under minKmIn costs only the flat minimum.
            if (distance < TordaTiaDriver.getTariff().getMinKmIn())
            {
                distancePrice = TordaTiaDriver.getTariff().getPriceMinIn();
            }
            else
            {
                // The rate defaults to the tariff's per-km price and is replaced by the first car
                // type whose band holds the total, from kmFrom inclusive to kmTo exclusive; with a
                // band from 20 up to 50 at 12, 25 km, a minimum of 150 and 5 minimum km, the price
                // is 150 + 20 times 12 = 390.
                double rate = TordaTiaDriver.getTariff().getPricePerKmIn();
                for (int i = 0; i < TordaTiaDriver.getCarTypes().size(); i++)
                {
                    if (distance >= TordaTiaDriver.getCarTypes().get(i).getKmFrom() &&
                            distance < TordaTiaDriver.getCarTypes().get(i).getKmTo())
                    {
                        rate = TordaTiaDriver.getCarTypes().get(i).getPricePerKm();
                        break;
                    }
                }
                distancePrice = TordaTiaDriver.getTariff().getPriceMinIn() +
                        (distance - TordaTiaDriver.getTariff().getMinKmIn()) * rate;
            }
        }
        // Each option has an addition (A) and a multiplier (B); the defaults 0 and 1 leave a
        // disabled option without effect.
        double factor1A = 0, factor1B = 1;
        double factor2A = 0, factor2B = 1;
        double factor3A = 0, factor3B = 1;
        double factor4A = 0, factor4B = 1;
        double factor5A = 0, factor5B = 1;
        double factor6A = 0, factor6B = 1;
        double factor7A = 0, factor7B = 1;
        double factor8A = 0, factor8B = 1;
        if (TordaTiaDriver.getTariff().isEmptyTrunk())
        {
            factor1A = TordaTiaDriver.getTariff().getEmptyTrunkPriceAdd();
            factor1B = TordaTiaDriver.getTariff().getEmptyTrunkPriceMulti();
        }
        if (TordaTiaDriver.getTariff().isLowLanding())
        {
            factor2A = TordaTiaDriver.getTariff().getLowLandingPriceAdd();
            factor2B = TordaTiaDriver.getTariff().getLowLandingPriceMulti();
        }
        if (TordaTiaDriver.getTariff().isTinted())
        {
            factor3A = TordaTiaDriver.getTariff().getTintedPriceAdd();
            factor3B = TordaTiaDriver.getTariff().getTintedPriceMulti();
        }
        if (TordaTiaDriver.getTariff().isReceipt())
        {
            factor4A = TordaTiaDriver.getTariff().getReceiptPriceAdd();
            factor4B = TordaTiaDriver.getTariff().getReceiptPriceMulti();
        }
        if (TordaTiaDriver.getTariff().isConditioner())
        {
            factor5A = TordaTiaDriver.getTariff().getConditionerPriceAdd();
            factor5B = TordaTiaDriver.getTariff().getConditionerPriceMulti();
        }
        if (TordaTiaDriver.getTariff().isTerminal())
        {
            factor6A = TordaTiaDriver.getTariff().getTerminalPriceAdd();
            factor6B = TordaTiaDriver.getTariff().getTerminalPriceMulti();
        }
        if (TordaTiaDriver.getTariff().isAnimals())
        {
            factor7A = TordaTiaDriver.getTariff().getAnimalsPriceAdd();
            factor7B = TordaTiaDriver.getTariff().getAnimalsPriceMulti();
        }
        if (TordaTiaDriver.getTariff().isChildSeat())
        {
            factor8A = TordaTiaDriver.getTariff().getChildSeatPriceAdd();
            factor8B = TordaTiaDriver.getTariff().getChildSeatPriceMulti();
        }
        // All additions come before any multiplier: 400 with additions 50 and 30 and multipliers
        // 1.1 and 1.2 gives 480 times 1.32 = 633.6.
        double x = distancePrice + factor1A + factor2A + factor3A
                + factor4A + factor5A + factor6A + factor7A + factor8A;
        double y = x * factor1B * factor2B * factor3B * factor4B * factor5B * factor6B * factor7B * factor8B;
        // Weather is applied on every pass, addition first and multiplier second.
        price = (y + TordaTiaDriver.getTariff().getPriceWeatherAdd()) * TordaTiaDriver.getTariff().getPriceWeatherMulti();
        // Night, rush hour and holiday each add and then multiply, in this order, so a later
        // multiplier also scales the earlier additions.
        if (TordaTiaDriver.getTariff().isNight())
        {
            price = (price + TordaTiaDriver.getTariff().getPriceNightAdd()) *
                    TordaTiaDriver.getTariff().getPriceNightMulti();
        }
        if (TordaTiaDriver.getTariff().isRushHour())
        {
            price = (price + TordaTiaDriver.getTariff().getPriceRushHourAdd()) *
                    TordaTiaDriver.getTariff().getPriceRushHourMulti();
        }
        if (TordaTiaDriver.getTariff().isHoliday())
        {
            price = (price + TordaTiaDriver.getTariff().getHolidayPriceAdd()) *
                    TordaTiaDriver.getTariff().getHolidayPriceMulti();
        }
        // Advance orders add a fixed amount chosen by where the trip started.
        if (TordaTiaDriver.getTariff().isAdvanceOrder())
        {
            if (TordaTiaDriver.getTariff().isStartedOutCity())
            {
                price += TordaTiaDriver.getTariff().getPriceAdvanceOrderAddOut();
            }
            else
            {
                price += TordaTiaDriver.getTariff().getPriceAdvanceOrderAddIn();
            }
        }
        price += (TordaTiaDriver.getTariff().getStartSectorPriceAdd() +
                TordaTiaDriver.getTariff().getEndSectorPriceAdd());
        // Charged time is in ticks of one second, so time / 60 is minutes: 90 ticks bill 1.5
        // minutes at the per-minute price.
        double timePrice = ((double) time / 60) * TordaTiaDriver.getTariff().getPricePerMinute();
        long now = System.currentTimeMillis();
        // Recomputed here instead of taken from updateTime, so the hourly floor uses the clock at
        // this moment.
        elapsedSeconds = (now - startTime) / 1000;
        // Only whole hours count: 7300 seconds give 2.03 hours, cut to 2.
        double hours = (int) (elapsedSeconds / 3600.0f);
        double timeLimitPrice = hours * TordaTiaDriver.getTariff().getPricePerHour();
        // Once charged waiting passes perHourAfterMinutes, the hourly price becomes a floor for
        // the running price; below that only the per-minute charge is added.
        if (((double) time / 60) > TordaTiaDriver.getTariff().getPerHourAfterMinutes())
        {
            price += timePrice;
            if (timeLimitPrice > price)
            {
                price = timeLimitPrice;
            }
        }
        else
        {
            price += timePrice;
        }
        price += TordaTiaDriver.getTariff().getClientPriceAdd();
        price *= TordaTiaDriver.getTariff().getCoefficient();
        // A fixed discount larger than the price clamps it to zero: 250 less 100 leaves 150, while
        // 80 less 100 leaves 0.
        if (price >= TordaTiaDriver.getTariff().getDiscountFixed())
        {
            price -= TordaTiaDriver.getTariff().getDiscountFixed();
        }
        else
        {
            price = 0;
        }
        // A percent discount of 10 keeps 90 percent of the price.
        price *= (100.0 - TordaTiaDriver.getTariff().getDiscountPercent()) / 100.0;
        // The non-cash addition and multiplier come last, so no discount reduces them.
        price += TordaTiaDriver.getTariff().getNonCashPriceAdd();
        price *= TordaTiaDriver.getTariff().getNonCashPriceMulti();
        TordaTiaDriver.getTariff().setPrice(price);
    }

    /**
     * One meter step, skipped entirely while paused: no waiting is charged, no price or broadcast
     * is sent and no track point is added. A tick is idle when the GPS speed is below the route's
     * minimum, and idle ticks are charged only once idleCount passes the route's maximum stop
     * time.
     */
    private void tick()
    {
        if (!TordaTiaDriver.isTaximeterPaused())
        {
            if (ServiceGpsData.getSpeed() < TordaTiaDriver.getRouteInfo().getTaximeterMinSpeed())
            {
                idleCount++;
                // The first charged tick also adds the idle ticks before it: with a limit of 60,
                // the 61st slow tick adds the 61 accumulated ticks plus its own increment, and
                // each later slow tick adds one.
                if (idleCount > TordaTiaDriver.getRouteInfo().getTaximeterMaxStopTime())
                {
                    if (!waitCharged)
                    {
                        time += idleCount;
                        waitCharged = true;
                    }
                    time++;
                }
            }
            else
            {
                // Moving again ends the stop, so the next stop must pass the limit again before it
                // is charged.
                waitCharged = false;
                idleCount = 0;
            }
            // Same order as in onDestroy: totals, then time, then price, then the store.
            updateTotals();
            updateTime();
            computePrice();
            TaximeterStore.saveTotals(TordaTiaDriver.getTariff());
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= 12)
            {
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            intent.setAction("TAXIMETER_DATA");
            // An empty action marks a running update; onStartCommand sends "started" and onDestroy
            // "stopped".
            intent.putExtra("action", "");
            intent.putExtra("distance", distance);
            intent.putExtra("time", time);
            intent.putExtra("price", price);
            intent.putExtra("isOutCity", isOutCity);
            sendBroadcast(intent);
            updateLocation();
        }
    }

    /**
     * Turns each GPS_DATA broadcast into a distance step and picks its bucket from city crossings;
     * it runs on the main thread, so it changes the buckets while tick reads them on the ticking
     * thread.
     */
    private class GpsDataReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                String latitude = intent.getStringExtra("latitude");
                String longitude = intent.getStringExtra("longitude");
                String distance = intent.getStringExtra("distance");
                // Missing or empty extras count as 0; latitude and longitude are only logged.
                double lat = latitude != null && !latitude.isEmpty() ? Double.parseDouble(latitude) : 0;
                double lon = longitude != null && !longitude.isEmpty() ? Double.parseDouble(longitude) : 0;
                double dist = distance != null && !distance.isEmpty() ? Double.parseDouble(distance) : 0;
                Log.d("Service Taximeter", "coordinates = " + lat + ", " + lon + " ; distance = " + dist);
                // The step is divided by 1000 before it is added, so a "distance" of 250 adds
                // 0.25.
                dist = dist / 1000;
                // On the first report inCity is null, so no crossing is recorded and the step goes
                // to the bucket for the current side.
                if (inCity != null)
                {
                    if (inCity && !ServiceGpsData.isInCity())
                    {
                        leftCity = true;
                        Log.d("Service Taximeter", "Got out of city");
                    }
                    else if (!inCity && ServiceGpsData.isInCity())
                    {
                        enteredCity = true;
                        Log.d("Service Taximeter", "Got to the city");
                    }
                }
                inCity = ServiceGpsData.isInCity();
                if (inCity)
                {
                    Log.d("Service Taximeter", "In");
                    if (!TordaTiaDriver.getRouteInfo().isUseOutCityPrices())
                    {
                        isOutCity = false;
                    }
                    // A full exit and return moves pending to extra and clears both flags, so the
                    // next exit starts a new pending run; leaving town, driving 5 outside and
                    // coming back moves those 5 from pending to extra, and this report's step
                    // counts as town distance.
                    if (enteredCity != null && enteredCity && leftCity != null && leftCity)
                    {
                        extraDistance += pendingDistance;
                        pendingDistance = 0;
                        enteredCity = null;
                        leftCity = null;
                    }
                    inCityDistance += dist;
                }
                else
                {
                    Log.d("Service Taximeter", "Out");
                    isOutCity = true;
                    // Outside distance before any exit from town, as on a trip that started
                    // outside, is plain out-of-city distance; after an exit it waits in pending
                    // until the car comes back.
                    if (leftCity != null && leftCity)
                    {
                        pendingDistance += dist;
                    }
                    else
                    {
                        outCityDistance += dist;
                    }
                }
            }
            catch (Exception e)
            {
                // A parse failure throws before any bucket changes, so a bad report is dropped
                // whole.
                e.printStackTrace();
            }
        }
    }

    /*
     * Проверка попадания в заданный временной интервал
     *
     * @param startStr      String время начала интервала в формате "HH:mm"
     * @param endStr        String время конца интервала в формате "HH:mm"
     * @param timeStr       String время в формате "HH:mm", например: "14:45"
     * @return                      Boolean Попадает или нет
     * */
    private boolean isTimeInWindow(String startStr, String endStr, String timeStr)
    {
        // Anything that is not an HH:mm time from 00:00 to 23:59 counts as outside the window.
        if (!startStr.matches("^([0-1][0-9]|2[0-3]):([0-5][0-9])$") ||
                !endStr.matches("^([0-1][0-9]|2[0-3]):([0-5][0-9])$") ||
                !timeStr.matches("^([0-1][0-9]|2[0-3]):([0-5][0-9])$"))
        {
            return false;
        }

        Date time = null, start = null, end = null;
        try
        {
            // Values parsed from HH:mm alone all fall on the same default day, so the shifts below
            // move values a day on to handle windows that wrap past midnight.
            start = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale).parse(startStr);
            end = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale).parse(endStr);
            time = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale).parse(timeStr);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(start);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(end);
        Calendar calendarTime = Calendar.getInstance();
        calendarTime.setTime(time);
        if (time != null)
        {
            // For 22:00 to 06:00 the start stays put; 23:00 is not moved, passes the start and
            // lies after 06:00, so the end moves a day on and 23:00 is inside; 03:00 lies before
            // 06:00, moves a day on and ends up before the moved end; 12:00 lies before 22:00 and
            // fails.
            if (time.compareTo(end) < 0)
            {
                calendarTime.add(Calendar.DATE, 1);
                time = calendarTime.getTime();
            }
        }
        if ((start != null) && (end != null))
        {
            // For 08:00 to 10:00 the start moves a day on; 09:00, being before 10:00, moves too
            // and passes, while 11:00 stays behind the moved start and fails. 08:00 counts and
            // 10:00 does not.
            if (start.compareTo(end) < 0)
            {
                calendarStart.add(Calendar.DATE, 1);
                start = calendarStart.getTime();
            }
        }
        // Equal start and end make the window cover the whole day except that one minute.
        if (time != null && !time.before(start))
        {
            if (time.after(end))
            {
                calendarEnd.add(Calendar.DATE, 1);
                end = calendarEnd.getTime();
            }
            return time.before(end);
        }
        else
        {
            return false;
        }
    }

    /*
     * Проверка попадания в заданный временной интервал
     *
     * @param startStr      String время начала интервала в формате "dd-MM-yyyy HH:mm"
     * @param endStr        String время конца интервала в формате "dd-MM-yyyy HH:mm"
     * @param timeStr       String время в формате "dd-MM-yyyy HH:mm", например: "29-12-2016 14:45"
     * @return                      Boolean Попадает или нет
     * */
    private boolean isDateTimeInWindow(String startStr, String endStr, String timeStr)
    {
        // The pattern checks digit positions only, so days 00 to 39 and months 00 to 19 pass it.
        if (!startStr.matches("^([0-3][0-9])-([0-1][0-9])-([0-9])([0-9])([0-9])([0-9]) ([0-1][0-9]|2[0-3]):([0-5][0-9])$") ||
                !endStr.matches("^([0-3][0-9])-([0-1][0-9])-([0-9])([0-9])([0-9])([0-9]) ([0-1][0-9]|2[0-3]):([0-5][0-9])$") ||
                !timeStr.matches("^([0-3][0-9])-([0-1][0-9])-([0-9])([0-9])([0-9])([0-9]) ([0-1][0-9]|2[0-3]):([0-5][0-9])$"))
        {
            return false;
        }

        Date time = null, start = null, end = null;
        try
        {
            start = new SimpleDateFormat("dd-MM-yyyy HH:mm", getResources().getConfiguration().locale).parse(startStr);
            end = new SimpleDateFormat("dd-MM-yyyy HH:mm", getResources().getConfiguration().locale).parse(endStr);
            time = new SimpleDateFormat("dd-MM-yyyy HH:mm", getResources().getConfiguration().locale).parse(timeStr);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        // Each value carries its date, so unlike isTimeInWindow nothing is moved on by a day.
        if (time != null && !time.before(start))
        {
            // A time equal to the start counts as inside, one equal to the end does not.
            return time.before(end);
        }
        else
        {
            return false;
        }
    }

    /**
     * Sends the trip-start report off the calling thread, on BackgroundTask's THREAD_POOL_EXECUTOR
     * from API 12 and through execute below that; a rejected task is only logged and the trip goes
     * on without the report.
     */
    private void reportTripStart()
    {
        try
        {
            if (Build.VERSION.SDK_INT > 11)
            {
                new TripStartTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                new TripStartTask().execute();
            }
        }
        catch (RejectedExecutionException e)
        {
            Log.e("Service Taximeter", e.toString());
        }
    }

    /**
     * Nothing in this class reads the string the report returns.
     */
    private class TripStartTask extends BackgroundTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... strings)
        {
            return TordaTiaDriver.getProfile().sendTaximeterStarted();
        }
    }

    /**
     * Adds the current GPS position to the track only when it differs from the last one added, so
     * ticks spent standing still add no repeated points; lastLatitude and lastLongitude start at
     * 0.0.
     */
    private void updateLocation()
    {
        double latitude = ServiceGpsData.getLatitude();
        double longitude = ServiceGpsData.getLongitude();
        if (latitude != lastLatitude || longitude != lastLongitude)
        {
            track.addPoint(latitude, longitude);
            lastLatitude = latitude;
            lastLongitude = longitude;
        }
    }
}
