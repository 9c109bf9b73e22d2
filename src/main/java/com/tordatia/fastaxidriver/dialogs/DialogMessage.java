/*
 * Shows the launching intent's title and message string extras in an AlertDialog themed for day or
 * night, with one close button. Pressing close finishes the activity.
 */
package com.tordatia.fastaxidriver.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class DialogMessage extends Activity {

    @Override
    @SuppressLint("InflateParams")
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the window picks it up.
        if(TordaTiaDriver.getCityInfo().isDayTheme()) {
            setTheme(R.style.AppThemeDialogDay);
        } else {
            setTheme(R.style.AppThemeDialogNight);
        }

        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Bundle extras = getIntent().getExtras();

        // Finish if no data was passed
        if (extras == null) {
            // finish() does not return from onCreate, so execution continues: title and message
            // stay empty and a blank dialog is built and shown while the activity closes.
            finish();
        }

        String title = "";
        String message = "";
        if (extras != null) {
            // getString returns null for a missing key, which is why the title append below is
            // guarded.
            title = extras.getString("title");
            message = extras.getString("message");
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View v = null;
        if(inflater != null) {
            v = inflater.inflate(R.layout.dialog_message, null);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Title
        TextView titleTv = new TextView(this);
        titleTv.setPadding(10, 10, 10, 10);
        titleTv.setGravity(Gravity.CENTER);
        Typeface tf = TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf");
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(tf);
        SpannableStringBuilder str = new SpannableStringBuilder();
        if (title != null) {
            str.append(title);
            // The bold span covers the whole title.
            str.setSpan(typefaceSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        titleTv.setText(str, TextView.BufferType.SPANNABLE);
        titleTv.setTextSize(22);
        builder.setCustomTitle(titleTv);
        builder.setView(v);

        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });

        final android.app.AlertDialog dialog = builder.create();
        // The dialog is shown before dialogTextTv and the buttons are looked up, because those
        // views exist only once it is shown.
        dialog.show();

        TextView textTv = dialog.findViewById(R.id.dialogTextTv);
        // A null message leaves the text view empty.
        textTv.setText(message);

        Button btnPositive = dialog.findViewById(android.R.id.button1);
        btnPositive.setTextSize(18);
        // A null transformation method keeps the close label's case as written instead of
        // all-caps.
        btnPositive.setTransformationMethod(null);
        Button btnNegative = dialog.findViewById(android.R.id.button2);
        btnNegative.setTextSize(18);
        Button btnNeutral = dialog.findViewById(android.R.id.button3);
        btnNeutral.setTextSize(18);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
