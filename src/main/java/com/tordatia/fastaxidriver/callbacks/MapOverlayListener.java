package com.tordatia.fastaxidriver.callbacks;

import java.util.ArrayList;
import org.osmdroid.util.GeoPoint;

/**
 * The list of GeoPoint items comes last. Nothing here guarantees it is non-null or
 * non-empty.
 */
public interface MapOverlayListener {
    void onStart();
    void onSector(int number1, String text1, String text2, double value, int number2, int number3, String text3, ArrayList<GeoPoint> items);
    void onComplete();
    void onFailure();
}
