/*
 * Callbacks to clear, add to, commit and reload a set of dated price entries, each carrying an add
 * and a multiplier.
 */
package com.tordatia.fastaxidriver.callbacks;

/**
 * addPrice takes three strings, then two doubles. Each is identified only by position.
 */
public interface HolidayPriceListener {
    void clearPrices();
    void addPrice(String title, String dateFrom, String dateTo, double priceAdd, double priceMulti);
    void commitPrices();
    void reloadPrices();
}
