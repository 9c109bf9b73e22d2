/*
 * Stores one address match as fixed values: display text, house number, city, area, coordinates
 * and an int type, all set once in the constructor.
 */
package com.tordatia.fastaxidriver.models;

/**
 * An address search result.
 */
public class SearchResultItem {
    private String text;
    private String number;
    private String city;
    private String area;
    /**
     * latitude and longitude are stored exactly as given, with no range check on the degrees.
     */
    private double latitude;
    private double longitude;
    /**
     * type is a raw int, and this class gives it no meaning and performs no check on it.
     */
    private int type;

    public SearchResultItem(String text, String number, String city, String area, double latitude, double longitude, int type) {
        this.text = text;
        this.number = number;
        this.city = city;
        this.area = area;
        this.latitude = latitude;
        this.longitude = longitude;
        this.type = type;
    }

    public String getText() { return text; }
    public String getNumber() { return number; }
    public String getCity() { return city; }
    public String getArea() { return area; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public int getType() { return type; }
}
