package com.tordatia.fastaxidriver.callbacks;

/**
 * onStep takes three doubles with no names to tell them apart. Keep the caller's order.
 */
public interface FareListener {
    void onStart();
    void onStep(double value1, double value2, double value3);
    void onComplete();
    void onFailure();
}
