package com.tordatia.fastaxidriver.callbacks;

/**
 * onDriver takes four strings after the int. They are told apart only by position.
 */
public interface DriverListener {
    void onDriverReady();
    void onDriver(int number, String text1, String text2, String text3, String text4);
    void onDriverStop();
    void onDriverError();
}
