package com.tordatia.fastaxidriver.callbacks;

/**
 * Nothing here enforces that onClear is called before onItem.
 */
public interface StatusListener {
    void onClear();
    void onItem(int number, String text);
}
