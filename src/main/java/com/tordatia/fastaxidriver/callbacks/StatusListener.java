package com.tordatia.fastaxidriver.callbacks;

/**
 * Nothing here enforces that onStatusReady is called before onStatus.
 */
public interface StatusListener {
    void onStatusReady();
    void onStatus(int number, String text);
}
