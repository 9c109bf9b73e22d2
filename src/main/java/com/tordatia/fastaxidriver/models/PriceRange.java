/*
 * Holds one fixed price step, a per-km rate for a distance band. getMinDistance and getMaxDistance
 * return the same kmFrom and kmTo as getKmFrom and getKmTo, and nothing checks that kmFrom is
 * below kmTo.
 */
package com.tordatia.fastaxidriver.models;

/**
 * A price step: price per km for a distance range.
 */
public class PriceRange {
    private double kmFrom;
    private double kmTo;
    private double pricePerKm;

    public PriceRange(double kmFrom, double kmTo, double pricePerKm) {
        this.kmFrom = kmFrom;
        this.kmTo = kmTo;
        this.pricePerKm = pricePerKm;
    }

    public double getKmFrom() { return kmFrom; }
    public double getKmTo() { return kmTo; }
    public double getPricePerKm() { return pricePerKm; }
    public double getMinDistance() { return kmFrom; }
    public double getMaxDistance() { return kmTo; }
}
