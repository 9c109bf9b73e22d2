package com.tordatia.fastaxidriver.callbacks;

/**
 * These 31 arguments are positional. Adjacent booleans and strings make a misordering invisible to
 * the compiler.
 */
public interface VehicleListener {
    void onOrderParsed(String text1, boolean flag1, boolean flag2, String text2, String text3, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, String text4, String text5, String text6, String text7, String text8, String text9, String text10, String text11, String text12, double value1, String text13, float floatValue, double value2, double value3, String text14, int number1, int number2, int number3);
}
