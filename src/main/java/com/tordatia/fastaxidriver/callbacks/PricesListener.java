/*
 * Receives the option price table in one call or reports failure. The 16 doubles match the
 * AdditionalPrices constructor in count and type, so the two must keep the same add/multi pair
 * order.
 */
package com.tordatia.fastaxidriver.callbacks;

/**
 * onPricesReceived takes 16 doubles: add then multi for each of the 8 options.
 */
public interface PricesListener {
    void onPricesReceived(double value1, double value2, double value3, double value4, double value5, double value6, double value7, double value8, double value9, double value10, double value11, double value12, double value13, double value14, double value15, double value16);
    void onFailure();
}
