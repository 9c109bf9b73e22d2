/*
 * onMessage passes a long, an int, a string and an int, by position.
 */
package com.tordatia.fastaxidriver.callbacks;

public interface MessageListener {
    void onMessage(long value, int number1, String text, int number2);
}
