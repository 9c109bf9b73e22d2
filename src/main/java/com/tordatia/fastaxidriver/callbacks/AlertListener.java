package com.tordatia.fastaxidriver.callbacks;

/**
 * addItem takes four strings, two doubles and an int, identified only by position.
 */
public interface AlertListener {
    void clear();
    void addItem(String text1, String text2, String text3, String text4, double value1, double value2, int number);
    void onComplete();
}
