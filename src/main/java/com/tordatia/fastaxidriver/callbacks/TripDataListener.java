package com.tordatia.fastaxidriver.callbacks;

/**
 * onOrderAdded takes 43 positional arguments. Runs of booleans and strings let a reordering compile,
 * so keep caller and implementers in step.
 */
public interface TripDataListener {
    void onUpdateStarted();
    void onOrderRemoved(int number);
    void onOrderAdded(int number1, String text1, boolean flag1, boolean flag2, String text2, int number2, int number3, String text3, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, String text4, String text5, String text6, String text7, String text8, String text9, String text10, String text11, int number4, String text12, double value1, String text13, float floatValue, double value2, double value3, int number5, double value4, double value5, double value6, double value7, int number6, double value8, double value9, boolean flag11, double value10, double value11, String text14);
    void onUpdateFinished();
    void onOrdersCleared();
}
