/*
 * Holds one row of finance actions. The constructor takes all twelve values in field order, and
 * the getters return them unchanged; there are no setters. ActionAdapter displays localTime,
 * message, address and cost. Cost is kept as a String, so it appears exactly as received.
 */
package com.tordatia.fastaxidriver.models;

/**
 * A row of the finance actions list (12 fields as the server sends them).
 */
public class ActionItem {
    private String localTime;
    private String message;
    private String shortMessage;
    private int type;
    private String address;
    private String cost;
    private boolean kind;
    private int timeStamp;
    private double odometer;
    private int orderId;
    private int orderState;
    private int status;

    /**
     * All twelve parameters are positional, with adjacent ints and adjacent Strings, so swapped
     * arguments still compile and only show up as wrong data.
     */
    public ActionItem(String localTime, String message, String shortMessage, int type, String address, String cost, boolean kind, int timeStamp, double odometer, int orderId, int orderState, int status) {
        this.localTime = localTime;
        this.message = message;
        this.shortMessage = shortMessage;
        this.type = type;
        this.address = address;
        this.cost = cost;
        this.kind = kind;
        this.timeStamp = timeStamp;
        this.odometer = odometer;
        this.orderId = orderId;
        this.orderState = orderState;
        this.status = status;
    }

    public String getLocalTime() { return localTime; }
    public String getMessage() { return message; }
    public String getShortMessage() { return shortMessage; }
    public int getType() { return type; }
    public String getAddress() { return address; }
    public String getCost() { return cost; }
    public boolean isKind() { return kind; }
    public int getTimeStamp() { return timeStamp; }
    public double getOdometer() { return odometer; }
    public int getOrderId() { return orderId; }
    public int getOrderState() { return orderState; }
    public int getStatus() { return status; }
}
