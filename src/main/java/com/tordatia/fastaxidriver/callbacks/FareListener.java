package com.tordatia.fastaxidriver.callbacks;

/**
 * onFare takes three doubles with no names to tell them apart. Keep the caller's order.
 */
public interface FareListener {
    void onFareReady();
    void onFare(double value1, double value2, double value3);
    void onFareStop();
    void onFareError();
}
