/*
 * Receives a list as a reset signal followed by one call for each id and name pair.
 */
package com.tordatia.fastaxidriver.callbacks;

/**
 * Nothing here enforces that onClear is called before onItem.
 */
public interface CarListener {
    void onClear();
    void onItem(int id, String name);
}
