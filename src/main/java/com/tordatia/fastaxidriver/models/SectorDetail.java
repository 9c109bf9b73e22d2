/*
 * Stores one fixed queue entry. colorCode is kept exactly as given, so nothing here enforces the
 * 1..3 range; label is an int and detail and value are free text.
 */
package com.tordatia.fastaxidriver.models;

/**
 * One driver in a sector queue: call sign, status text, address and a colour code (1..3).
 */
public class SectorDetail {
    private int label;
    private String detail;
    private String value;
    private int colorCode;

    public SectorDetail(int label, String detail, String value, int colorCode) {
        this.label = label;
        this.detail = detail;
        this.value = value;
        this.colorCode = colorCode;
    }

    public int getLabel() { return label; }
    public String getDetail() { return detail; }
    public String getValue() { return value; }
    public int getColorCode() { return colorCode; }
}
