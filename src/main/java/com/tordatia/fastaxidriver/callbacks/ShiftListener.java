package com.tordatia.fastaxidriver.callbacks;

/**
 * The three ints of onShift are told apart only by position. A swap compiles silently.
 */
public interface ShiftListener {
    void onShiftReady();
    void onShift(int number1, String text1, String text2, int number2, int number3);
}
