/*
 * Carries one tariff's pricing parameters as fixed values: the constructor sets every field once,
 * and getters only read them back. Prices come in in-city and out-of-city variants, marked by the
 * In and Out suffixes. These cover per-km rates, minimum distances and minimum prices, alongside
 * per-minute and per-hour rates and extra charges. The night and rush-hour surcharges each have an
 * enable flag, an additive amount, a multiplicative amount and a from/to window. Nothing here
 * computes a fare or applies a surcharge; callers combine these values themselves.
 */
package com.tordatia.fastaxidriver.models;

/**
 * A tariff (one row of prices): km prices in and out of the city, minimums, time prices, night and rush-hour schedules.
 */
public class PriceItem {
    private int id;
    private String name;
    private double pricePerKmIn;
    private double pricePerKmOut;
    private double pricePerKmInOutIn;
    private double minKmIn;
    private double minKmOut;
    private double priceMinIn;
    private double priceMinOut;
    private double priceFinishOutAdd;
    private double pricePerMinute;
    private double pricePerHour;
    /**
     * perHourAfterMinutes is the only int among the rate fields, and it is stored as given with no
     * unit conversion.
     */
    private int perHourAfterMinutes;
    private double priceAdvanceOrderAddIn;
    private double priceAdvanceOrderAddOut;
    private boolean nightEnabled;
    private double nightPriceAdd;
    /**
     * The Add and Multi values are independent fields. This class neither combines them nor fixes
     * the order in which they apply.
     */
    private double nightPriceMulti;
    /**
     * nightFrom, nightTo, rushHourFrom and rushHourTo are kept as raw strings with no format
     * check, so a malformed time passes through unchanged to whatever code reads it.
     */
    private String nightFrom;
    private String nightTo;
    private boolean rushHourEnabled;
    private double rushHourPriceAdd;
    private double rushHourPriceMulti;
    private String rushHourFrom;
    private String rushHourTo;
    private boolean rushHourCenter;
    private boolean rushHourSatSun;

    /**
     * All 27 arguments are positional, with long runs of doubles, so a swapped pair compiles and
     * shows up only as wrong prices. Keep this order aligned with the field list above.
     */
    public PriceItem(int id, String name, double pricePerKmIn, double pricePerKmOut, double pricePerKmInOutIn, double minKmIn, double minKmOut, double priceMinIn, double priceMinOut, double priceFinishOutAdd, double pricePerMinute, double pricePerHour, int perHourAfterMinutes, double priceAdvanceOrderAddIn, double priceAdvanceOrderAddOut, boolean nightEnabled, double nightPriceAdd, double nightPriceMulti, String nightFrom, String nightTo, boolean rushHourEnabled, double rushHourPriceAdd, double rushHourPriceMulti, String rushHourFrom, String rushHourTo, boolean rushHourCenter, boolean rushHourSatSun) {
        this.id = id;
        this.name = name;
        this.pricePerKmIn = pricePerKmIn;
        this.pricePerKmOut = pricePerKmOut;
        this.pricePerKmInOutIn = pricePerKmInOutIn;
        this.minKmIn = minKmIn;
        this.minKmOut = minKmOut;
        this.priceMinIn = priceMinIn;
        this.priceMinOut = priceMinOut;
        this.priceFinishOutAdd = priceFinishOutAdd;
        this.pricePerMinute = pricePerMinute;
        this.pricePerHour = pricePerHour;
        this.perHourAfterMinutes = perHourAfterMinutes;
        this.priceAdvanceOrderAddIn = priceAdvanceOrderAddIn;
        this.priceAdvanceOrderAddOut = priceAdvanceOrderAddOut;
        this.nightEnabled = nightEnabled;
        this.nightPriceAdd = nightPriceAdd;
        this.nightPriceMulti = nightPriceMulti;
        this.nightFrom = nightFrom;
        this.nightTo = nightTo;
        this.rushHourEnabled = rushHourEnabled;
        this.rushHourPriceAdd = rushHourPriceAdd;
        this.rushHourPriceMulti = rushHourPriceMulti;
        this.rushHourFrom = rushHourFrom;
        this.rushHourTo = rushHourTo;
        this.rushHourCenter = rushHourCenter;
        this.rushHourSatSun = rushHourSatSun;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public double getPricePerKmIn() { return pricePerKmIn; }
    public double getPricePerKmOut() { return pricePerKmOut; }
    public double getPricePerKmInOutIn() { return pricePerKmInOutIn; }
    public double getMinKmIn() { return minKmIn; }
    public double getMinKmOut() { return minKmOut; }
    public double getPriceMinIn() { return priceMinIn; }
    public double getPriceMinOut() { return priceMinOut; }
    public double getPriceFinishOutAdd() { return priceFinishOutAdd; }
    public double getPricePerMinute() { return pricePerMinute; }
    public double getPricePerHour() { return pricePerHour; }
    public int getPerHourAfterMinutes() { return perHourAfterMinutes; }
    public double getPriceAdvanceOrderAddIn() { return priceAdvanceOrderAddIn; }
    public double getPriceAdvanceOrderAddOut() { return priceAdvanceOrderAddOut; }
    public boolean isNightEnabled() { return nightEnabled; }
    public double getNightPriceAdd() { return nightPriceAdd; }
    public double getNightPriceMulti() { return nightPriceMulti; }
    public String getNightFrom() { return nightFrom; }
    public String getNightTo() { return nightTo; }
    public boolean isRushHourEnabled() { return rushHourEnabled; }
    public double getRushHourPriceAdd() { return rushHourPriceAdd; }
    public double getRushHourPriceMulti() { return rushHourPriceMulti; }
    public String getRushHourFrom() { return rushHourFrom; }
    public String getRushHourTo() { return rushHourTo; }
    public boolean isRushHourCenter() { return rushHourCenter; }
    public boolean isRushHourSatSun() { return rushHourSatSun; }
}
