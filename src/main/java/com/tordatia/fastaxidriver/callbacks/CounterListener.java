package com.tordatia.fastaxidriver.callbacks;

/**
 * onMonth takes two ints with nothing to tell them apart but their position.
 */
public interface CounterListener {
    void onBegin();
    void onMonth(int number1, int number2);
    void onEnd();
}
