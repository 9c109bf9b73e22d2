/*
 * Declares two callbacks: onFailure, and onProfile with 22 positional arguments, including two
 * bitmaps and eight adjacent booleans that still compile if swapped.
 */
package com.tordatia.fastaxidriver.callbacks;

import android.graphics.Bitmap;

public interface ProfileListener {
    void onFailure();
    void onProfile(String text1, String text2, String text3, int number1, String text4, int number2, String text5, String text6, Bitmap bitmap1, Bitmap bitmap2, double value, int number3, int number4, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, int number5);
}
