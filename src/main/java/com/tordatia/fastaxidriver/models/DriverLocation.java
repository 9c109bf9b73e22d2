/*
 * Immutable snapshot of one driver's id, status code and position, fixed by the constructor with
 * no setters.
 */
package com.tordatia.fastaxidriver.models;

/**
 * A nearby driver on the map.
 */
public class DriverLocation {
    private int id;
    private int status;
    /**
     * Coordinates are stored as given; nothing here checks their ranges.
     */
    private double latitude;
    private double longitude;

    public DriverLocation(int id, int status, double latitude, double longitude) {
        this.id = id;
        this.status = status;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getId() { return id; }
    public int getStatus() { return status; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
}
