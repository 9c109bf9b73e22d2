/*
 * Receives parsed transactions one at a time (date, type, order id and amount), plus an end
 * signal.
 */
package com.tordatia.fastaxidriver.callbacks;

/**
 * Nothing here fixes the call order of onParseFinished and onItemParsed. The caller decides it.
 */
public interface TransactionListener {
    void onParseFinished();
    void onItemParsed(String date, int type, int orderId, double amount);
}
