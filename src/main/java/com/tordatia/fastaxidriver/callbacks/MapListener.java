package com.tordatia.fastaxidriver.callbacks;

/**
 * onMapPoint takes three strings, then two doubles. Each is identified only by position.
 */
public interface MapListener {
    void onMapReady();
    void onMapPoint(String text1, String text2, String text3, double value1, double value2);
    void onMapStop();
    void onMapError();
}
