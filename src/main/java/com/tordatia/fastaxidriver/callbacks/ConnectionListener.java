package com.tordatia.fastaxidriver.callbacks;

/**
 * The state change is reported as a single int through onConnectionChanged.
 */
public interface ConnectionListener {
    void onConnectionReady();
    void onConnectionChanged(int number);
    void onConnectionStop();
    void onConnectionError();
}
