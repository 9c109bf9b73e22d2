/*
 * Declares one callback, onNotice, taking a long, an int and a string.
 */
package com.tordatia.fastaxidriver.callbacks;

public interface LocationListener {
    void onNotice(long value, int number, String text);
}
