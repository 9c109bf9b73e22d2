package com.tordatia.fastaxidriver.callbacks;

/**
 * onDay passes a string, an int and a double, in that order.
 */
public interface PaymentListener {
    void onBegin();
    void onDay(String text, int number, double value);
    void onEnd();
}
