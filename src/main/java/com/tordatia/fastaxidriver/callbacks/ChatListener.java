/*
 * Reports a parse run of chat messages through start, per-message, finish and failure signals.
 */
package com.tordatia.fastaxidriver.callbacks;

/**
 * onMessageParsed takes four strings after the int. They are told apart only by position.
 */
public interface ChatListener {
    void onParseStarted();
    void onMessageParsed(int id, String date, String from, String to, String text);
    void onParseFinished();
    void onParseFailed();
}
