/*
 * Holds one order row (id, address, an amount and a status) with no setters.
 */
package com.tordatia.fastaxidriver.models;

/**
 * An order row of the finance lists: id, time, price and state.
 */
public class ActiveOrder {
    private int id;
    private String address;
    private double earnings;
    private int status;

    public ActiveOrder(int id, String address, double earnings, int status) {
        this.id = id;
        this.address = address;
        this.earnings = earnings;
        this.status = status;
    }

    public int getId() { return id; }
    public String getAddress() { return address; }
    public double getEarnings() { return earnings; }
    public int getStatus() { return status; }
    /**
     * getTotalPrice and getOrderState are aliases that return earnings and status, so each pair of
     * names always gives the same value.
     */
    public double getTotalPrice() { return earnings; }
    public int getOrderState() { return status; }
}
