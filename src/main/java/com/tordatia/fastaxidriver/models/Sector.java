/*
 * Holds one fixed sector row with its id, name, colour string, driver count and the driver's queue
 * position.
 */
package com.tordatia.fastaxidriver.models;

/**
 * A sector queue row: drivers standing in it and the driver's own position (0 = not in it).
 */
public class Sector {
    private int id;
    private String name;
    private String color;
    private int driversCount;
    private int position;

    public Sector(int id, String name, String color, int driversCount, int position) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.driversCount = driversCount;
        this.position = position;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getColor() { return color; }
    public int getDriversCount() { return driversCount; }
    public int getPosition() { return position; }
    /**
     * getQueuePosition is an alias for getPosition, so both return the same position value,
     * including 0.
     */
    public int getQueuePosition() { return position; }
    /**
     * getInfo turns the driver count into text; for example, a driversCount of 7 gives "7".
     */
    public String getInfo() { return String.valueOf(driversCount); }
}
