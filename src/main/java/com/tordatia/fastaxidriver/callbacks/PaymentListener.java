package com.tordatia.fastaxidriver.callbacks;

/**
 * onPayment passes a string, an int and a double, in that order.
 */
public interface PaymentListener {
    void onPaymentReady();
    void onPayment(String text, int number, double value);
    void onPaymentStop();
}
