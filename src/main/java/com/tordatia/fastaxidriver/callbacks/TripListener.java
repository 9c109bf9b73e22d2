package com.tordatia.fastaxidriver.callbacks;

/**
 * Nothing here fixes the call order of onParseFinished and onItemParsed. The caller decides it.
 */
public interface TripListener {
    void onParseFinished();
    void onItemParsed(String text, int number1, int number2, double value);
}
