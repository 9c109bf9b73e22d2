package com.tordatia.fastaxidriver.callbacks;

/**
 * onMessageParsed takes four strings after the int. They are told apart only by position.
 */
public interface DriverListener {
    void onParseStarted();
    void onMessageParsed(int number, String text1, String text2, String text3, String text4);
    void onParseFinished();
    void onParseFailed();
}
