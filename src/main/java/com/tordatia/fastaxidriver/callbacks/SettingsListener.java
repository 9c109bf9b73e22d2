package com.tordatia.fastaxidriver.callbacks;

/**
 * commitSettings takes 46 positional arguments, many of them adjacent booleans. Swapping two
 * still compiles, so match the caller's order exactly.
 */
public interface SettingsListener {
    void reloadSettings();
    void commitSettings(boolean flag1, int number1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, int number2, int number3, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, String text1, boolean flag16, int number4, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, int number5, boolean flag22, boolean flag23, int number6, int number7, boolean flag24, String text2, String text3, String text4, String text5, int number8, int number9, int number10, int number11, double value1, double value2, double value3, double value4, int number12, boolean flag25);
}
