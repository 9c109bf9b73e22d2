package com.tordatia.fastaxidriver.callbacks;

/**
 * The three ints of addSector are told apart only by position. A swap compiles silently.
 */
public interface ShiftListener {
    void reset();
    void addSector(int number1, String text1, String text2, int number2, int number3);
}
