/*
 * Makes Robolectric's Toast.makeText return the toast ShadowToast builds, but with a view set on
 * it: a LinearLayout holding one empty TextView.
 */
package com.tordatia.fastaxidriver;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** A text toast with the platform's own view, as a phone gives it to an app of target SDK 29 (the app enlarges its text). */
@Implements(Toast.class)
public class TextToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // ShadowToast still builds the toast, so the shadow keeps the text while the TextView
        // stays empty.
        Toast toast = ShadowToast.makeText(context, text, duration);
        LinearLayout view = new LinearLayout(context);
        view.addView(new TextView(context));
        toast.setView(view);
        return toast;
    }
}
