/*
 * Declares five callbacks; only onPacket carries data, as a single string.
 */
package com.tordatia.fastaxidriver.callbacks;

public interface ServiceListener {
    void onConnected();
    void onPacket(String text);
    void onConnecting();
    void onDisconnected();
    void onPingResponse();
}
