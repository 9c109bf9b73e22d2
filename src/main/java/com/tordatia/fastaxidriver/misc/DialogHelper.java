/*
 * Builds an AlertDialog with a bold, centered custom title and one button that dismisses it, then
 * enlarges the message and button text once the dialog is showing. The two shortcut methods call
 * it with fixed string resources for the title and message.
 */
package com.tordatia.fastaxidriver.misc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tordatia.fastaxidriver.R;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/** Titled message dialog with one Close button, in the app's dialog style. */
public class DialogHelper {

    public void showCustomDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        TextView view = new TextView(context);
        view.setPadding(10, 10, 10, 10);
        view.setGravity(Gravity.CENTER);
        SpannableStringBuilder ssb = new SpannableStringBuilder(title);
        // The span covers the whole title, from 0 to its length, so the bold font applies only to
        // the title view and not to the message.
        ssb.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(), "fonts/Roboto-Bold.ttf")),
                0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(ssb, TextView.BufferType.SPANNABLE);
        view.setTextSize(22);
        builder.setCustomTitle(view);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // show() throws BadTokenException when the context's window is no longer valid, for
        // example when an Activity is finishing. In that case the dialog is dropped without
        // notice.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        }
        // The message and button views can only be found after show(), so these size changes must
        // come after it. The null checks skip any view the dialog lacks.
        TextView msg = (TextView) dialog.findViewById(android.R.id.message);
        if (msg != null) msg.setTextSize(18);
        Button button = (Button) dialog.findViewById(android.R.id.button1);
        if (button != null) {
            button.setTextSize(18);
            // Clearing the transformation method shows the button label as written, rather than
            // transformed by the theme, for example into upper case.
            button.setTransformationMethod(null);
        }
    }

    public void showNetDisabledDialog(Context context) {
        showCustomDialog(context, context.getString(R.string.network), context.getString(R.string.disabled));
    }

    public void showGpsDisabledDialog(Context context) {
        showCustomDialog(context, context.getString(R.string.gps), context.getString(R.string.disabled));
    }
}
