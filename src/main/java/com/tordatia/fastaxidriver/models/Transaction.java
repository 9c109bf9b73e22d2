/*
 * Holds one fixed balance transaction. date stays a string that is never parsed here, and type and
 * amount are kept as given, so the sign of amount is whatever the caller supplied.
 */
package com.tordatia.fastaxidriver.models;

/**
 * A balance transaction: date, type, order id and amount.
 */
public class Transaction {
    private String date;
    private int type;
    private int orderId;
    private double amount;

    public Transaction(String date, int type, int orderId, double amount) {
        this.date = date;
        this.type = type;
        this.orderId = orderId;
        this.amount = amount;
    }

    public String getDate() { return date; }
    public int getType() { return type; }
    public int getOrderId() { return orderId; }
    public double getAmount() { return amount; }
}
