package com.tordatia.fastaxidriver.callbacks;

/**
 * Nothing here fixes the call order of onTripReady and onTrip. The caller decides it.
 */
public interface TripListener {
    void onTripReady();
    void onTrip(String text, int number1, int number2, double value);
}
