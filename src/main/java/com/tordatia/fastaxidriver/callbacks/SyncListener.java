package com.tordatia.fastaxidriver.callbacks;

/**
 * In addDetail, the two ints and the two strings sit apart. Swapping either pair still compiles.
 */
public interface SyncListener {
    void reset();
    void addDetail(int number1, String text1, String text2, int number2);
    void build();
}
