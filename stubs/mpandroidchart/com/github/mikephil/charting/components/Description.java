// A stand-in for MPAndroidChart, which no registry serves: only the members the app calls.
package com.github.mikephil.charting.components;

/**
 * Carries no text, unlike the library's Description.
 */
public class Description extends ComponentBase {
}
