package com.tordatia.fastaxidriver.callbacks;

import java.util.ArrayList;

/**
 * The list of org.osmdroid.g.d items comes last. Nothing here guarantees it is non-null or
 * non-empty.
 */
public interface JobListener {
    void onJobReady();
    void onJob(int number1, String text1, String text2, double value, int number2, int number3, String text3, ArrayList<org.osmdroid.g.d> items);
    void onJobStop();
    void onJobError();
}
