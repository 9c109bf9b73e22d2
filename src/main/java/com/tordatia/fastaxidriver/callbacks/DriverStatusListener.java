/*
 * Receives a numbered status with four texts, plus a separate signal to refresh.
 */
package com.tordatia.fastaxidriver.callbacks;

/**
 * The four strings of onStatus are told apart only by position.
 */
public interface DriverStatusListener {
    void onStatusRefresh();
    void onStatus(int number, String text1, String text2, String text3, String text4);
}
