package com.tordatia.fastaxidriver.callbacks;

/**
 * Each profile field has its own callback. Implementers receive them separately, in whatever order
 * the caller uses.
 */
public interface ProfileListener {
    void onProfileReady();
    void onProfile(String text);
    void onProfileName(String text);
    void onProfileEmail(String text);
    void onProfilePhone(String text);
    void onProfileStatus(String text);
}
