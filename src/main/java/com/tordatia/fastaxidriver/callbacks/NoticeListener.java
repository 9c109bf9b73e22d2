/*
 * Receives pushed data with one method per kind; onSectorsChanged is the only one that carries no
 * text.
 */
package com.tordatia.fastaxidriver.callbacks;

/**
 * One callback per pushed packet type; each gets the raw packet line.
 */
public interface NoticeListener {
    void onRawData(String text);
    void onNotices(String text);
    void onEntries(String text);
    void onOrderChanges(String text);
    void onSectorsChanged();
    void onError(String text);
}
