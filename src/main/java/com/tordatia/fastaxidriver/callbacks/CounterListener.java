package com.tordatia.fastaxidriver.callbacks;

/**
 * onCounter takes two ints with nothing to tell them apart but their position.
 */
public interface CounterListener {
    void onCounterReady();
    void onCounter(int number1, int number2);
    void onCounterStop();
}
