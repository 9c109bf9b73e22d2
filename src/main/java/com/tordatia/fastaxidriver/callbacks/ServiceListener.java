package com.tordatia.fastaxidriver.callbacks;

/**
 * Five separate lifecycle callbacks. Implementers must provide all of them, even if some are left
 * empty.
 */
public interface ServiceListener {
    void onServiceReady();
    void onServiceMessage(String text);
    void onServiceStart();
    void onServiceStop();
    void onServiceError();
}
