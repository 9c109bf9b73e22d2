/*
 * Immutable description of one sector except for its point list: the constructor keeps the
 * caller's ArrayList reference and getCoordinates hands that same list back, so changes made
 * through either side show in both.
 */
package com.tordatia.fastaxidriver.models;

import java.util.ArrayList;
import org.osmdroid.util.GeoPoint;

/**
 * A map sector: zone polygon, colour, surcharge, type (3 = bypasses the filters) and priority.
 */
public class LookupEntry {
    private int id;
    private String name;
    private String color;
    private double priceAdd;
    private int typeId;
    private int priority;
    /**
     * geometry keeps the raw text and coordinates the points; the constructor takes both as given
     * and does not check that they agree.
     */
    private String geometry;
    private ArrayList<GeoPoint> coordinates;

    public LookupEntry(int id, String name, String color, double priceAdd, int typeId, int priority, String geometry, ArrayList<GeoPoint> coordinates) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.priceAdd = priceAdd;
        this.typeId = typeId;
        this.priority = priority;
        this.geometry = geometry;
        this.coordinates = coordinates;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getColor() { return color; }
    public double getPriceAdd() { return priceAdd; }
    public int getTypeId() { return typeId; }
    public int getPriority() { return priority; }
    public String getGeometry() { return geometry; }
    public ArrayList<GeoPoint> getCoordinates() { return coordinates; }
    /**
     * getLabel and getAmount are second names for name and priceAdd.
     */
    public String getLabel() { return name; }
    public double getAmount() { return priceAdd; }
}
