package com.tordatia.fastaxidriver.callbacks;

/**
 * onPosition takes two ints, then two doubles. Swapping within a pair compiles silently.
 */
public interface PositionListener {
    void onPositionReady();
    void onPosition(int number1, int number2, double value1, double value2);
}
