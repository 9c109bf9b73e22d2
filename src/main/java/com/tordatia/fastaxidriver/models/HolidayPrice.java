/*
 * Immutable record of one holiday tariff; the window bounds stay as text, so parsing them and
 * comparing them with the current time is left to the caller.
 */
package com.tordatia.fastaxidriver.models;

/**
 * A holiday tariff window ("dd-MM-yyyy HH:mm") with its add and multiplier.
 */
public class HolidayPrice {
    private String name;
    private String holidayFrom;
    private String holidayTo;
    private double priceAdd;
    private double priceMulti;

    public HolidayPrice(String name, String holidayFrom, String holidayTo, double priceAdd, double priceMulti) {
        this.name = name;
        this.holidayFrom = holidayFrom;
        this.holidayTo = holidayTo;
        this.priceAdd = priceAdd;
        this.priceMulti = priceMulti;
    }

    public String getName() { return name; }
    public String getHolidayFrom() { return holidayFrom; }
    public String getHolidayTo() { return holidayTo; }
    public double getPriceAdd() { return priceAdd; }
    public double getPriceMulti() { return priceMulti; }
    /**
     * getStartDate and getEndDate return the same strings as getHolidayFrom and getHolidayTo,
     * unparsed.
     */
    public String getStartDate() { return holidayFrom; }
    public String getEndDate() { return holidayTo; }
}
