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
import com.tordatia.fastaxidriver.models.OrderInfo;
import com.tordatia.fastaxidriver.storage.TaximeterStore;
import com.tordatia.fastaxidriver.storage.TrackStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.RejectedExecutionException;

public class ServiceTaximeter extends Service
{
    private GpsDataReceiver gpsReceiver = null;
    private double distance;
    private double inCityDistance;
    private double outCityDistance;
    private double extraDistance;
    private double pendingDistance;
    private int time;
    private double price;
    private long startTime;
    private long elapsedSeconds;
    private int idleCount;
    private boolean stopped = false;
    private boolean waitCharged = false;
    private TrackStore notifier;
    private double lastLatitude;
    private double lastLongitude;
    private boolean resumed = false;
    private Boolean leftCity = null;
    private Boolean enteredCity = null;
    private Boolean inCity = null;
    private Boolean isOutCity = null;

    @Override
    public IBinder onBind(Intent intent)
    {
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
            registerReceiver(gpsReceiver, new IntentFilter("GPS_DATA"));
        }
        stopped = false;
        notifier = new TrackStore();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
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
            startTime = TordaTiaDriver.getOrderDetails().getStartTime();
            waitCharged = false;
            time = TordaTiaDriver.getOrderDetails().getTripTime();
            idleCount = 0;
        }
        else
        {
            startTime = System.currentTimeMillis();
            TordaTiaDriver.getOrderDetails().setStartTime(startTime);
            waitCharged = false;
            time = 0;
            idleCount = 0;
            updateTimeWindowState();
            updateDayTariffState();
            updateDateTariff();
            TordaTiaDriver.getOrderDetails().setGpsState(ServiceGpsData.getGpsState());
            TordaTiaDriver.getOrderDetails().setInCity(!ServiceGpsData.isInCity());
            TaximeterStore.saveTrip(TordaTiaDriver.getOrderDetails());
            runBackgroundFetch();
            Intent startTaximeterIntent = new Intent();
            if (Build.VERSION.SDK_INT >= 12)
            {
                startTaximeterIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            startTaximeterIntent.setAction("START_TAXIMETER");
            sendBroadcast(startTaximeterIntent);
        }
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("Service Taximeter", "Started");
                TordaTiaDriver.setAutoAccept(true);
                while (!stopped)
                {
                    tick();
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        Intent intent1 = new Intent();
        if (Build.VERSION.SDK_INT >= 12)
        {
            intent1.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        intent1.setAction("TAXIMETER_DATA");
        intent1.putExtra("action", "started");
        sendBroadcast(intent1);
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (gpsReceiver != null)
        {
            unregisterReceiver(gpsReceiver);
            gpsReceiver = null;
        }
        stopped = true;
        TordaTiaDriver.getOrderDetails().setGpsStateEnd(ServiceGpsData.getGpsState());
        TordaTiaDriver.getOrderDetails().setInCityEnd(!ServiceGpsData.isInCity());
        updateTotals();
        updateTime();
        computePrice();
        TaximeterStore.saveTotals(TordaTiaDriver.getOrderDetails());
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= 12)
        {
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        intent.setAction("CLEAR_ROUTE");
        sendBroadcast(intent);
        Intent intent2 = new Intent();
        if (Build.VERSION.SDK_INT >= 12)
        {
            intent2.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        intent2.setAction("TAXIMETER_DATA");
        intent2.putExtra("action", "stopped");
        intent2.putExtra("distance", distance);
        intent2.putExtra("time", time);
        intent2.putExtra("price", price);
        intent2.putExtra("isOutCity", isOutCity);
        sendBroadcast(intent2);
        TaximeterStore.saveFinish(TordaTiaDriver.getOrderDetails());
        TordaTiaDriver.setSavedFilter((OrderInfo) null);
        TordaTiaDriver.setAutoAccept(false);
        Log.d("Service Taximeter", "Stopped");
        super.onDestroy();
    }

    private void updateTimeWindowState()
    {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale);
        String currentTime = formatter.format(calendar.getTime());
        if (!TordaTiaDriver.getOrderDetails().isManualMode())
        {
            if (TordaTiaDriver.getOrderDetails().isCityTimeEnabled())
            {
                if (isTimeInWindow(TordaTiaDriver.getOrderDetails().getCityStartTime(), TordaTiaDriver.getOrderDetails().getCityEndTime(), currentTime))
                {
                    TordaTiaDriver.getOrderDetails().setTracking(true);
                }
                else
                {
                    TordaTiaDriver.getOrderDetails().setTracking(false);
                }
            }
            else
            {
                TordaTiaDriver.getOrderDetails().setTracking(false);
            }
        }
    }

    private void updateDayTariffState()
    {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale);
        String currentTime = formatter.format(calendar.getTime());
        String currentDay = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));
        if (!TordaTiaDriver.getOrderDetails().isManualDayMode())
        {
            if (TordaTiaDriver.getOrderDetails().isDayTariffEnabled()
                    && (TordaTiaDriver.getOrderDetails().isEveryDay() || (!TordaTiaDriver.getOrderDetails().isEveryDay()
                    && !currentDay.equals("6") && !currentDay.equals("7"))))
            {
                if (isTimeInWindow(TordaTiaDriver.getOrderDetails().getDayStartTime(), TordaTiaDriver.getOrderDetails().getDayEndTime(), currentTime))
                {
                    if (!TordaTiaDriver.getOrderDetails().isDayTariffOn())
                    {
                        TordaTiaDriver.getOrderDetails().setDayTariffOn(true);
                    }
                    else if (ServiceGpsData.isDayTariffAllowed())
                    {
                        TordaTiaDriver.getOrderDetails().setDayTariffOn(true);
                    }
                    else
                    {
                        TordaTiaDriver.getOrderDetails().setDayTariffOn(false);

                    }
                }
            }
            else
            {
                TordaTiaDriver.getOrderDetails().setDayTariffOn(false);
            }
        }
    }

    private void updateDateTariff()
    {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm", getResources().getConfiguration().locale);
        String currentTime = formatter.format(calendar.getTime());
        if (!TordaTiaDriver.getOrderDetails().isDateTariffOn())
        {
            TordaTiaDriver.getOrderDetails().setDateTariffOn(false);
            for (int i = 0; i < TordaTiaDriver.getHolidayPrices().size(); i++)
            {
                if (isDateTimeInWindow(TordaTiaDriver.getHolidayPrices().get(i).getStartDate(), TordaTiaDriver.getHolidayPrices().get(i).getEndDate(), currentTime))
                {
                    TordaTiaDriver.getOrderDetails().setDateTariffOn(true);
                    TordaTiaDriver.getOrderDetails().setHolidayName(TordaTiaDriver.getHolidayPrices().get(i).getName());
                    TordaTiaDriver.getOrderDetails().setHolidayTariff(TordaTiaDriver.getHolidayPrices().get(i).getRate());
                    TordaTiaDriver.getOrderDetails().setHolidayExtra(TordaTiaDriver.getHolidayPrices().get(i).getExtra());
                    break;
                }
            }
        }
    }

    private void updateTotals()
    {
        distance = inCityDistance + outCityDistance + pendingDistance + extraDistance;
        TordaTiaDriver.getOrderDetails().setInCityDistance(inCityDistance);
        TordaTiaDriver.getOrderDetails().setOutCityDistance(outCityDistance);
        TordaTiaDriver.getOrderDetails().setPendingDistance(pendingDistance);
        TordaTiaDriver.getOrderDetails().setExtraDistance(extraDistance);
    }

    private void updateTime()
    {
        long now = System.currentTimeMillis();
        elapsedSeconds += (now - startTime) / 1000;
        TordaTiaDriver.getOrderDetails().setElapsedSeconds(elapsedSeconds);
        TordaTiaDriver.getOrderDetails().setTripTime(time);
    }

    private void computePrice()
    {
        double distancePrice = 0;
        if (TordaTiaDriver.getSettings().isCityMode() &&
                (outCityDistance > 0 || extraDistance > 0 || pendingDistance > 0))
        {
            if (distance < TordaTiaDriver.getOrderDetails().getSecondZoneDistance())
            {
                distancePrice = TordaTiaDriver.getOrderDetails().getCurrentFare();
            }
            else
            {
                TordaTiaDriver.getOrderDetails().setInCityEnd(!ServiceGpsData.isInCity());
                if (TordaTiaDriver.getOrderDetails().isPeakRate() || TordaTiaDriver.getOrderDetails().isSecondRate())
                {
                    distancePrice = TordaTiaDriver.getOrderDetails().getCurrentFare() +
                            (distance - TordaTiaDriver.getOrderDetails().getSecondZoneDistance()) *
                                    TordaTiaDriver.getOrderDetails().getRateB();
                }
                else
                {
                    distancePrice = TordaTiaDriver.getOrderDetails().getCurrentFare() +
                            (distance - TordaTiaDriver.getOrderDetails().getSecondZoneDistance()) *
                                    TordaTiaDriver.getOrderDetails().getRateA();
                }
                if (TordaTiaDriver.getOrderDetails().isPeakRate() && TordaTiaDriver.getOrderDetails().isSecondRate())
                {
                    distancePrice += TordaTiaDriver.getOrderDetails().getExtra();
                }
            }
        }
        else if (!TordaTiaDriver.getSettings().isCityMode() &&
                (outCityDistance > 0 || extraDistance > 0 || pendingDistance > 0))
        {
            if (distance < TordaTiaDriver.getOrderDetails().getFirstZoneDistance() &&
                    distance < TordaTiaDriver.getOrderDetails().getSecondZoneDistance())
            {
                if (TordaTiaDriver.getOrderDetails().isPeakRate())
                {
                    distancePrice = TordaTiaDriver.getOrderDetails().getCurrentFare();
                }
                else
                {
                    distancePrice = TordaTiaDriver.getOrderDetails().getBaseFare();
                }
            }
            else
            {
                if (!TordaTiaDriver.getOrderDetails().isPeakRate())
                {
                    distancePrice = TordaTiaDriver.getOrderDetails().getBaseFare() +
                            (inCityDistance - TordaTiaDriver.getOrderDetails().getFirstZoneDistance()) *
                                    TordaTiaDriver.getOrderDetails().getDefaultRate() +
                            ((outCityDistance + pendingDistance) -
                                    TordaTiaDriver.getOrderDetails().getSecondZoneDistance()) *
                                    TordaTiaDriver.getOrderDetails().getRateB() +
                            (extraDistance - TordaTiaDriver.getOrderDetails().getSecondZoneDistance()) *
                                    TordaTiaDriver.getOrderDetails().getRateA();
                }
                else
                {
                    distancePrice = TordaTiaDriver.getOrderDetails().getCurrentFare() +
                            (inCityDistance - TordaTiaDriver.getOrderDetails().getFirstZoneDistance()) *
                                    TordaTiaDriver.getOrderDetails().getDefaultRate() +
                            ((outCityDistance + pendingDistance) -
                                    TordaTiaDriver.getOrderDetails().getSecondZoneDistance()) *
                                    TordaTiaDriver.getOrderDetails().getRateB() +
                            (extraDistance - TordaTiaDriver.getOrderDetails().getSecondZoneDistance()) *
                                    TordaTiaDriver.getOrderDetails().getRateA();
                }
            }
        }
        else
        {
            if (distance < TordaTiaDriver.getOrderDetails().getFirstZoneDistance())
            {
                distancePrice = TordaTiaDriver.getOrderDetails().getBaseFare();
            }
            else
            {
                double rate = TordaTiaDriver.getOrderDetails().getDefaultRate();
                for (int i = 0; i < TordaTiaDriver.getPriceRanges().size(); i++)
                {
                    if (distance >= TordaTiaDriver.getPriceRanges().get(i).getFrom() &&
                            distance < TordaTiaDriver.getPriceRanges().get(i).getTo())
                    {
                        rate = TordaTiaDriver.getPriceRanges().get(i).getRate();
                        break;
                    }
                }
                distancePrice = TordaTiaDriver.getOrderDetails().getBaseFare() +
                        (distance - TordaTiaDriver.getOrderDetails().getFirstZoneDistance()) * rate;
            }
        }
        double factor1A = 0, factor1B = 1;
        double factor2A = 0, factor2B = 1;
        double factor3A = 0, factor3B = 1;
        double factor4A = 0, factor4B = 1;
        double factor5A = 0, factor5B = 1;
        double factor6A = 0, factor6B = 1;
        double factor7A = 0, factor7B = 1;
        double factor8A = 0, factor8B = 1;
        if (TordaTiaDriver.getOrderDetails().isFactor1Enabled())
        {
            factor1A = TordaTiaDriver.getOrderDetails().getFactor1A();
            factor1B = TordaTiaDriver.getOrderDetails().getFactor1B();
        }
        if (TordaTiaDriver.getOrderDetails().isFactor2Enabled())
        {
            factor2A = TordaTiaDriver.getOrderDetails().getFactor2A();
            factor2B = TordaTiaDriver.getOrderDetails().getFactor2B();
        }
        if (TordaTiaDriver.getOrderDetails().isFactor3Enabled())
        {
            factor3A = TordaTiaDriver.getOrderDetails().getFactor3A();
            factor3B = TordaTiaDriver.getOrderDetails().getFactor3B();
        }
        if (TordaTiaDriver.getOrderDetails().isFactor4Enabled())
        {
            factor4A = TordaTiaDriver.getOrderDetails().getFactor4A();
            factor4B = TordaTiaDriver.getOrderDetails().getFactor4B();
        }
        if (TordaTiaDriver.getOrderDetails().isFactor5Enabled())
        {
            factor5A = TordaTiaDriver.getOrderDetails().getFactor5A();
            factor5B = TordaTiaDriver.getOrderDetails().getFactor5B();
        }
        if (TordaTiaDriver.getOrderDetails().isFactor6Enabled())
        {
            factor6A = TordaTiaDriver.getOrderDetails().getFactor6A();
            factor6B = TordaTiaDriver.getOrderDetails().getFactor6B();
        }
        if (TordaTiaDriver.getOrderDetails().isFactor7Enabled())
        {
            factor7A = TordaTiaDriver.getOrderDetails().getFactor7A();
            factor7B = TordaTiaDriver.getOrderDetails().getFactor3B();
        }
        if (TordaTiaDriver.getOrderDetails().isFactor8Enabled())
        {
            factor8A = TordaTiaDriver.getOrderDetails().getFactor8A();
            factor8B = TordaTiaDriver.getOrderDetails().getFactor8B();
        }
        double x = distancePrice + factor1A + factor2A + factor3A
                + factor4A + factor5A + factor6A + factor7A + factor8A;
        double y = x * factor1B * factor2B * factor3B * factor4B * factor5B * factor6B * factor7B * factor8B;
        price = (y + TordaTiaDriver.getOrderDetails().getBaseAddition()) * TordaTiaDriver.getOrderDetails().getBaseMultiplier();
        if (TordaTiaDriver.getOrderDetails().isManualMode())
        {
            price = (price + TordaTiaDriver.getOrderDetails().getManualAddition()) *
                    TordaTiaDriver.getOrderDetails().getManualMultiplier();
        }
        if (TordaTiaDriver.getOrderDetails().isManualDayMode())
        {
            price = (price + TordaTiaDriver.getOrderDetails().getManualDayAddition()) *
                    TordaTiaDriver.getOrderDetails().getManualDayMultiplier();
        }
        if (TordaTiaDriver.getOrderDetails().isDateTariffOn())
        {
            price = (price + TordaTiaDriver.getOrderDetails().getHolidayAddition()) *
                    TordaTiaDriver.getOrderDetails().getHolidayMultiplier();
        }
        if (TordaTiaDriver.getOrderDetails().isAdditionsEnabled())
        {
            if (TordaTiaDriver.getOrderDetails().isPeakRate())
            {
                price += TordaTiaDriver.getOrderDetails().getAltAddition2();
            }
            else
            {
                price += TordaTiaDriver.getOrderDetails().getAltAddition();
            }
        }
        price += (TordaTiaDriver.getOrderDetails().getSurchargeA() +
                TordaTiaDriver.getOrderDetails().getSurchargeB());
        double timePrice = ((double) time / 60) * TordaTiaDriver.getOrderDetails().getRateTime();
        long now = System.currentTimeMillis();
        elapsedSeconds = (now - startTime) / 1000;
        double hours = (int) (elapsedSeconds / 3600.0f);
        double timeLimitPrice = hours * TordaTiaDriver.getOrderDetails().getHourRate();
        if (((double) time / 60) > TordaTiaDriver.getOrderDetails().getTimeLimit())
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
        price += TordaTiaDriver.getOrderDetails().getAdjustment();
        price *= TordaTiaDriver.getOrderDetails().getMultiplier1();
        if (price >= TordaTiaDriver.getOrderDetails().getThreshold())
        {
            price -= TordaTiaDriver.getOrderDetails().getThreshold();
        }
        else
        {
            price = 0;
        }
        price *= (100.0 - TordaTiaDriver.getOrderDetails().getDiscountPercent()) / 100.0;
        price += TordaTiaDriver.getOrderDetails().getExtraAmount();
        price *= TordaTiaDriver.getOrderDetails().getFinalMultiplier();
        TordaTiaDriver.getOrderDetails().setPrice(price);
    }

    private void tick()
    {
        if (!TordaTiaDriver.isPaused())
        {
            if (ServiceGpsData.getSpeed() < TordaTiaDriver.getSettings().getSpeedThreshold())
            {
                idleCount++;
                if (idleCount > TordaTiaDriver.getSettings().getStopDelay())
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
                waitCharged = false;
                idleCount = 0;
            }
            updateTotals();
            updateTime();
            computePrice();
            TaximeterStore.saveTotals(TordaTiaDriver.getOrderDetails());
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= 12)
            {
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            intent.setAction("TAXIMETER_DATA");
            intent.putExtra("action", "");
            intent.putExtra("distance", distance);
            intent.putExtra("time", time);
            intent.putExtra("price", price);
            intent.putExtra("isOutCity", isOutCity);
            sendBroadcast(intent);
            updateLocation();
        }
    }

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
                double lat = latitude != null && !latitude.isEmpty() ? Double.parseDouble(latitude) : 0;
                double lon = longitude != null && !longitude.isEmpty() ? Double.parseDouble(longitude) : 0;
                double dist = distance != null && !distance.isEmpty() ? Double.parseDouble(distance) : 0;
                Log.d("Service Taximeter", "coordinates = " + lat + ", " + lon + " ; distance = " + dist);
                dist = dist / 1000;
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
                    if (!TordaTiaDriver.getSettings().isCityMode())
                    {
                        isOutCity = false;
                    }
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
        if (!startStr.matches("^([0-1][0-9]|2[0-3]):([0-5][0-9])$") ||
                !endStr.matches("^([0-1][0-9]|2[0-3]):([0-5][0-9])$") ||
                !timeStr.matches("^([0-1][0-9]|2[0-3]):([0-5][0-9])$"))
        {
            return false;
        }

        Date time = null, start = null, end = null;
        try
        {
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
            if (time.compareTo(end) < 0)
            {
                calendarTime.add(Calendar.DATE, 1);
                time = calendarTime.getTime();
            }
        }
        if ((start != null) && (end != null))
        {
            if (start.compareTo(end) < 0)
            {
                calendarStart.add(Calendar.DATE, 1);
                start = calendarStart.getTime();
            }
        }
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
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(start);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(end);
        Calendar calendarTime = Calendar.getInstance();
        calendarTime.setTime(time);
        if (time != null)
        {
            if (time.compareTo(end) < 0)
            {
                calendarTime.add(Calendar.DATE, 1);
                time = calendarTime.getTime();
            }
        }
        if ((start != null) && (end != null))
        {
            if (start.compareTo(end) < 0)
            {
                calendarStart.add(Calendar.DATE, 1);
                start = calendarStart.getTime();
            }
        }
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

    private void runBackgroundFetch()
    {
        try
        {
            if (Build.VERSION.SDK_INT > 11)
            {
                new BackgroundStringTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                new BackgroundStringTask().execute();
            }
        }
        catch (RejectedExecutionException rejectedExecutionException)
        {
            Log.e("Service Taximeter", rejectedExecutionException.toString());
        }
    }

    private class BackgroundStringTask extends BackgroundTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... strings)
        {
            return TordaTiaDriver.getApiClient().fetch();
        }
    }

    private void updateLocation()
    {
        double latitude = ServiceGpsData.getLatitude();
        double longitude = ServiceGpsData.getLongitude();
        if (latitude != lastLatitude || longitude != lastLongitude)
        {
            notifier.addPoint(latitude, longitude);
            lastLatitude = latitude;
            lastLongitude = longitude;
        }
    }
}
