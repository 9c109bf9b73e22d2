package com.tordatia.fastaxidriver.callbacks;

/**
 * Arguments of onAction are positional. Callers and implementers must keep this exact order.
 */
public interface GpsDataListener {
    void onActionsStart();
    void onAction(String text1, String text2, String text3, int number1, String text4, String text5, boolean flag, int number2, double value, int number3, int number4, int number5);
    void onActionsEnd();
}
