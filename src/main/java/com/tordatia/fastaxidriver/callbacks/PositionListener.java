package com.tordatia.fastaxidriver.callbacks;

/**
 * addLocation takes two ints, then two doubles. Swapping within a pair compiles silently.
 */
public interface PositionListener {
    void clear();
    void addLocation(int number1, int number2, double value1, double value2);
}
