package com.tordatia.fastaxidriver.callbacks;

/**
 * onPrice takes 27 positional arguments, with a run of ten doubles. Misordered doubles compile
 * silently, so keep the caller's order.
 */
public interface JobListener {
    void onStart();
    void onPrice(int number1, String text1, double value1, double value2, double value3, double value4, double value5, double value6, double value7, double value8, double value9, double value10, int number2, double value11, double value12, boolean flag1, double value13, double value14, String text2, String text3, boolean flag2, double value15, double value16, String text4, String text5, boolean flag3, boolean flag4);
    void onComplete();
    void onFailure();
}
