package com.tordatia.fastaxidriver.callbacks;

/**
 * In onSync, the two ints and the two strings sit apart. Swapping either pair still compiles.
 */
public interface SyncListener {
    void onSyncReady();
    void onSync(int number1, String text1, String text2, int number2);
    void onSyncStop();
}
