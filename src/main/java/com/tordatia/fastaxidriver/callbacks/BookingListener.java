package com.tordatia.fastaxidriver.callbacks;

/**
 * onOrderDetails takes 35 positional arguments, including runs of booleans and doubles. Misordering
 * them still compiles, so follow the caller's order.
 */
public interface BookingListener {
    void onOrderDetails(int number1, String text1, boolean flag1, boolean flag2, int number2, String text2, String text3, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, String text4, double value1, String text5, String text6, String text7, String text8, String text9, String text10, String text11, String text12, double value2, double value3, double value4, double value5, double value6, int number3, float floatValue, double value7, double value8, double value9);
}
