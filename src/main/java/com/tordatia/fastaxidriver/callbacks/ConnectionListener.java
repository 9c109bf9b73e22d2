package com.tordatia.fastaxidriver.callbacks;

/**
 * The state change is reported as a single int through addInterval.
 */
public interface ConnectionListener {
    void clearIntervals();
    void addInterval(int number);
    void commitIntervals();
    void reloadIntervals();
}
