/*
 * Immutable month-and-year pair, stored as given with no check that the month lies in a calendar
 * range.
 */
package com.tordatia.fastaxidriver.models;

/**
 * A month of the finance report.
 */
public class FinancePeriod {
    private int month;
    private int year;

    public FinancePeriod(int month, int year) {
        this.month = month;
        this.year = year;
    }

    public int getMonth() { return month; }
    public int getYear() { return year; }
}
