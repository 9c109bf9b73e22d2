package com.tordatia.fastaxidriver.callbacks;

/**
 * addPrice takes three strings, then two doubles. Each is identified only by position.
 */
public interface MapListener {
    void clearPrices();
    void addPrice(String text1, String text2, String text3, double value1, double value2);
    void commitPrices();
    void reloadPrices();
}
