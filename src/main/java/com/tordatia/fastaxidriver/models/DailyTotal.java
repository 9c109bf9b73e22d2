/*
 * Immutable row for one day: the constructor fixes the day label, order count and earnings, and
 * the getters only read them back.
 */
package com.tordatia.fastaxidriver.models;

/**
 * Orders count and earnings of one day of a month.
 */
public class DailyTotal {
    /**
     * Kept as the given text, never parsed here.
     */
    private String day;
    private int ordersCount;
    private double earnings;

    public DailyTotal(String day, int ordersCount, double earnings) {
        this.day = day;
        this.ordersCount = ordersCount;
        this.earnings = earnings;
    }

    public String getDay() { return day; }
    public int getOrdersCount() { return ordersCount; }
    public double getEarnings() { return earnings; }
}
