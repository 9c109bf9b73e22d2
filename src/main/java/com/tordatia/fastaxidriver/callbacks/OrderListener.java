/*
 * onOrder passes an int, a string, a double and an int.
 */
package com.tordatia.fastaxidriver.callbacks;

public interface OrderListener {
    void onBegin();
    void onOrder(int number1, String text, double value, int number2);
    void onEnd();
}
