/*
 * Shows the driver's profile screen and lets the driver edit phones, photos, car details and extra
 * car features, all held in the shared current profile object. Startup runs in a fixed order:
 * onActivityCreated starts LoadCarsTask, whose onPostExecute fills the brand list through
 * brandListener, then calls loadColors, which fills the color list and finally calls setupViews to
 * bind views and listeners. Each edit dialog writes into the shared profile, refreshes the
 * matching text view and starts a background task that sends the change to the server and shows an
 * error dialog on failure. Photos come back through onActivityResult; editingDriverPhoto decides
 * which photo they replace, and they are also written to the local SQLite profile table.
 */
package com.tordatia.fastaxidriver.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.activity.ActivityApplication;
import com.tordatia.fastaxidriver.callbacks.CarListener;
import com.tordatia.fastaxidriver.dialogs.DialogSelectImage;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.BitmapUtils;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;
import com.tordatia.fastaxidriver.misc.DialogHelper;
import com.tordatia.fastaxidriver.models.CodeLabel;
import com.tordatia.fastaxidriver.models.DriverProfile;
import com.tordatia.fastaxidriver.models.IdTitle;
import com.tordatia.fastaxidriver.parser.CarsParser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class ProfileFragment extends Fragment {
    /**
     * Set just before the picker opens: true from the driver photo click, false from the car photo
     * click. onActivityResult and savePhotoToDb read it to choose which image view, profile field,
     * server update and database column get the result.
     */
    private boolean editingDriverPhoto;

    /**
     * Assigned in setupViews, so it stays null until LoadCarsTask has finished and loadColors has
     * run.
     */
    private CircleImageView driverPhotoImg;
    private ImageView carPhotoImg;

    private Button additionalButton;

    /**
     * Kept as fields so that the save handlers in the edit dialogs can refresh the shown values
     * without looking the views up again.
     */
    private TextView phoneTv;
    private TextView phone2Tv;
    private TextView carTv;
    private TextView colorTv;
    private TextView numberTv;
    private TextView checkerTv;

    /**
     * Brand id and title pairs appended by brandListener. Spinner positions in editCarDialog are
     * indexes into this list, so its order must not change while a dialog is open.
     */
    private ArrayList<IdTitle> cars = new ArrayList<>();
    /**
     * Color code and label pairs filled by loadColors. Spinner positions in editCarDialog map
     * straight to indexes here.
     */
    private ArrayList<CodeLabel> colors = new ArrayList<>();

    /**
     * Installs the activity's back handler, then inflates the layout through an inflater whose
     * context carries the day or night theme picked from the city info. Theme attributes in the
     * layout therefore resolve against that theme rather than the activity's own.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((ActivityApplication) getActivity()).setBackListener(new ActivityApplication.BackStackHandler(getActivity()));
        Context wrappedContext;
        if (TordaTiaDriver.getCityInfo().isDayTheme()) {
            wrappedContext = new ContextThemeWrapper(getActivity(), R.style.AppThemeDay);
        } else {
            wrappedContext = new ContextThemeWrapper(getActivity(), R.style.AppThemeNight);
        }

        LayoutInflater localInflater = LayoutInflater.from(wrappedContext);
        return localInflater.inflate(R.layout.fragment_profile, container, false);
    }

    /**
     * Only starts the car load here. Views are looked up later in setupViews, once the brand and
     * color lists exist, because the car and color text depends on them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadCars();
    }

    /**
     * Every lookup goes through getActivity().findViewById, so it relies on this fragment's layout
     * already being attached to the activity's view tree, which holds by the time LoadCarsTask
     * finishes. Each editable control is enabled or disabled from a route info flag:
     * canChangeProfile for the driver photo and phones, canChangeProfileCar for the car photo and
     * car details, canChangeProfileAdditional for the features button.
     */
    private void setupViews() {
        ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                // Pops only when the back stack has an entry. Otherwise the click does nothing.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
            }
        });

        driverPhotoImg = (CircleImageView) getActivity().findViewById(R.id.driverPhotoImg);
        driverPhotoImg.setImageBitmap(TordaTiaDriver.getCurrentProfile().getDriverPhoto());
        // A disabled view gets no clicks. The edit dialogs also check the same flag again before
        // they open.
        if (TordaTiaDriver.getRouteInfo().canChangeProfile()) {
            driverPhotoImg.setEnabled(true);
        } else {
            driverPhotoImg.setEnabled(false);
        }
        driverPhotoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Must be set before the picker opens, because the result only arrives later in
                // onActivityResult, which routes the bitmap by this flag.
                editingDriverPhoto = true;
                openImagePicker();
            }
        });

        phoneTv = (TextView) getActivity().findViewById(R.id.phone1Tv);
        phoneTv.setText(TordaTiaDriver.getCurrentProfile().getPhone());
        phone2Tv = (TextView) getActivity().findViewById(R.id.phone2Tv);
        phone2Tv.setText(TordaTiaDriver.getCurrentProfile().getPhone2());
        ImageView phoneEditButton = (ImageView) getActivity().findViewById(R.id.phoneEditButton);
        if (TordaTiaDriver.getRouteInfo().canChangeProfile()) {
            phoneEditButton.setEnabled(true);
        } else {
            phoneEditButton.setEnabled(false);
        }
        phoneEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editPhoneDialog();
            }
        });

        carPhotoImg = (ImageView) getActivity().findViewById(R.id.carPhotoImg);
        carPhotoImg.setImageBitmap(TordaTiaDriver.getCurrentProfile().getCarPhoto());
        if (TordaTiaDriver.getRouteInfo().canChangeProfileCar()) {
            carPhotoImg.setEnabled(true);
        } else {
            carPhotoImg.setEnabled(false);
        }
        carPhotoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editingDriverPhoto = false;
                openImagePicker();
            }
        });
        ImageView carEditButton = (ImageView) getActivity().findViewById(R.id.carEditButton);
        if (TordaTiaDriver.getRouteInfo().canChangeProfileCar()) {
            carEditButton.setEnabled(true);
        } else {
            carEditButton.setEnabled(false);
        }
        carEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editCarDialog();
            }
        });

        carTv = (TextView) getActivity().findViewById(R.id.carTv);
        // getBrandName returns an empty string when the car type id is not in the brand list, for
        // example when the list failed to load. The text then starts with a space followed by the
        // model.
        String carStr = getBrandName(TordaTiaDriver.getCurrentProfile().getCarTypeId()) + " " + TordaTiaDriver.getCurrentProfile().getCarModel();
        carTv.setText(carStr);
        colorTv = (TextView) getActivity().findViewById(R.id.colorTv);
        colorTv.setText(getColorName(TordaTiaDriver.getCurrentProfile().getCarColorId()));
        numberTv = (TextView) getActivity().findViewById(R.id.numberTv);
        numberTv.setText(TordaTiaDriver.getCurrentProfile().getCarNumber());
        checkerTv = (TextView) getActivity().findViewById(R.id.checkerTv);
        checkerTv.setText(TordaTiaDriver.getCurrentProfile().getCheckerNumber());

        additionalButton = (Button) getActivity().findViewById(R.id.additionalButton);
        // Clearing the transformation method turns off the button theme's all-caps styling, so the
        // comma-separated feature list shows in its own letter case.
        additionalButton.setTransformationMethod(null);
        if (TordaTiaDriver.getRouteInfo().canChangeProfileAdditional()) {
            additionalButton.setEnabled(true);
        } else {
            additionalButton.setEnabled(false);
        }
        additionalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdditionalServicesDialog();
            }
        });
        // Sets the button label from the profile flags as they stand when the view is first bound.
        updateAdditionalServicesText();
    }

    /**
     * Joins the labels of the enabled feature flags with ", " in a fixed order: empty trunk, low
     * landing, tinted, receipt, conditioner, terminal, animals, child seat. For example, with only
     * tinted and child seat set, the result is the tinted label, a comma and space, then the child
     * seat label. With no flag set, the button falls back to the generic additional services
     * label.
     */
    private void updateAdditionalServicesText() {
        String clueText = "";
        if (TordaTiaDriver.getCurrentProfile().isEmptyTrunk()) {
            // The first label found goes in without a separator. Each later one is prefixed with
            // ", ", so the text never starts or ends with a comma.
            if (clueText.isEmpty()) {
                clueText = getString(R.string.emptyTrunk);
            } else {
                clueText += ", " + getString(R.string.emptyTrunk);
            }
        }
        if (TordaTiaDriver.getCurrentProfile().isLowLanding()) {
            if (clueText.isEmpty()) {
                clueText = getString(R.string.lowLanding);
            } else {
                clueText += ", " + getString(R.string.lowLanding);
            }
        }
        if (TordaTiaDriver.getCurrentProfile().isTinted()) {
            if (clueText.isEmpty()) {
                clueText = getString(R.string.tinted);
            } else {
                clueText += ", " + getString(R.string.tinted);
            }
        }
        if (TordaTiaDriver.getCurrentProfile().hasReceipt()) {
            if (clueText.isEmpty()) {
                clueText = getString(R.string.receipt);
            } else {
                clueText += ", " + getString(R.string.receipt);
            }
        }
        if (TordaTiaDriver.getCurrentProfile().hasConditioner()) {
            if (clueText.isEmpty()) {
                clueText = getString(R.string.conditioner);
            } else {
                clueText += ", " + getString(R.string.conditioner);
            }
        }
        if (TordaTiaDriver.getCurrentProfile().hasTerminal()) {
            if (clueText.isEmpty()) {
                clueText = getString(R.string.terminal);
            } else {
                clueText += ", " + getString(R.string.terminal);
            }
        }
        if (TordaTiaDriver.getCurrentProfile().hasAnimals()) {
            if (clueText.isEmpty()) {
                clueText = getString(R.string.animals);
            } else {
                clueText += ", " + getString(R.string.animals);
            }
        }
        if (TordaTiaDriver.getCurrentProfile().hasChildSeat()) {
            if (clueText.isEmpty()) {
                clueText = getString(R.string.childSeat);
            } else {
                clueText += ", " + getString(R.string.childSeat);
            }
        }

        // An empty string here means no flag was set.
        if (clueText.isEmpty()) {
            additionalButton.setText(getString(R.string.additionalServices));
        } else {
            additionalButton.setText(clueText);
        }
    }

    /**
     * Opens DialogSelectImage for a result with request code 1. onActivityResult expects the
     * chosen bitmap back in the "image" extra.
     */
    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(getContext(), DialogSelectImage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivityForResult(intent, 1);
    }

    /**
     * Edits both phone numbers in a dialog. Nothing is saved unless both have exactly ten
     * characters.
     */
    private void editPhoneDialog() {
        // Repeats the enabled-state check from setupViews, so the dialog cannot open without
        // permission to change the profile.
        if (!TordaTiaDriver.getRouteInfo().canChangeProfile()) {
            return;
        }

        // One-element arrays give the anonymous listeners a final reference whose content they can
        // change. The text watchers write into them and the save handler reads them.
        final String[] Phone1 = new String[]{TordaTiaDriver.getCurrentProfile().getPhone()};
        final String[] Phone2 = new String[]{TordaTiaDriver.getCurrentProfile().getPhone2()};

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View dialogView = inflater.inflate(R.layout.dialog_edit_phone, null);

        TextView customTvTitle = new TextView(getContext());
        customTvTitle.setPadding(10, 10, 10, 10);
        customTvTitle.setGravity(Gravity.CENTER);
        // Loads the bold font from assets and wraps it in a span, so the dialog title uses it
        // regardless of the dialog's default typeface.
        CalligraphyTypefaceSpan myFont = new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(),
                "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder fontTitle = new SpannableStringBuilder();
        fontTitle.append(getContext().getString(R.string.phone));
        // The span covers the whole title string, from index 0 to its length.
        fontTitle.setSpan(myFont, 0, getContext().getString(R.string.phone).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        customTvTitle.setText(fontTitle, TextView.BufferType.SPANNABLE);
        customTvTitle.setTextSize(22.0f);
        alertDialog.setCustomTitle(customTvTitle);

        alertDialog.setView(dialogView);
        alertDialog.setCancelable(true);

        final EditText etPhone1 = (EditText) dialogView.findViewById(R.id.workPhoneEt);
        // Fills the field before the watcher is added, so this initial text does not go through
        // afterTextChanged. Phone1 already holds the same value anyway.
        etPhone1.setText(Phone1[0]);
        etPhone1.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Phone1[0] = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        final EditText etPhone2 = (EditText) dialogView.findViewById(R.id.mobilePhoneEt);
        etPhone2.setText(Phone2[0]);
        etPhone2.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Phone2[0] = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The empty listener only makes the builder create the positive button. The real handler
        // is attached after show() so that a failed check does not close the dialog, which the
        // builder's listener would always do.
        alertDialog.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = alertDialog.create();
        dialog.show();

        // AlertDialog buttons exist only after show(), which is why this lookup comes after the
        // dialog is shown.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both numbers must be exactly ten characters long. For example, a nine-digit
                // first number moves the cursor to the end of that field and leaves the dialog
                // open. The second number is only checked once the first passes.
                if (Phone1[0].length() != 10) {
                    etPhone1.setSelection(etPhone1.length());
                } else if (Phone2[0].length() != 10) {
                    etPhone2.setSelection(etPhone2.length());
                } else {
                    // The profile is written before updatePhone starts, so the background task
                    // sends the new numbers.
                    TordaTiaDriver.getCurrentProfile().setPhone1(Phone1[0]);
                    TordaTiaDriver.getCurrentProfile().setPhone2(Phone2[0]);
                    phoneTv.setText(Phone1[0]);
                    phone2Tv.setText(Phone2[0]);
                    updatePhone();
                    dialog.dismiss();
                }
            }
        });

        // android.R.id.button1 is the positive button, button2 the negative and button3 the
        // neutral one. This restyling can only run after show() has built them.
        Button b2 = (Button) dialog.findViewById(android.R.id.button1);
        b2.setTextSize(18);
        b2.setTransformationMethod(null);
        b2.setTextColor(getResources().getColor(R.color.colorRed));
        Button b3 = (Button) dialog.findViewById(android.R.id.button2);
        b3.setTextSize(18);
        b3.setTransformationMethod(null);
        Button b4 = (Button) dialog.findViewById(android.R.id.button3);
        b4.setTextSize(18);
    }

    /**
     * Edits brand, color, model, car number and checker number. Brand and color come from spinners
     * over the loaded lists; the rest are free text fields.
     */
    private void editCarDialog() {
        if (!TordaTiaDriver.getRouteInfo().canChangeProfileCar()) {
            return;
        }

        // Values start from the current profile and are changed by the spinner and text listeners.
        // The profile itself is only touched when save passes its checks.
        final int[] CarId = new int[]{TordaTiaDriver.getCurrentProfile().getCarTypeId()};
        final int[] CarColor = new int[]{TordaTiaDriver.getCurrentProfile().getCarColorId()};
        final String[] CarModel = new String[]{TordaTiaDriver.getCurrentProfile().getCarModel()};
        final String[] CarNumber = new String[]{TordaTiaDriver.getCurrentProfile().getCarNumber()};
        final String[] CheckerNumber = new String[]{TordaTiaDriver.getCurrentProfile().getCheckerNumber()};

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View dialogView = inflater.inflate(R.layout.dialog_edit_car, null);

        TextView customTvTitle = new TextView(getContext());
        customTvTitle.setPadding(10, 10, 10, 10);
        customTvTitle.setGravity(Gravity.CENTER);
        CalligraphyTypefaceSpan myFont = new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(),
                "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder fontTitle = new SpannableStringBuilder();
        fontTitle.append(getContext().getString(R.string.car));
        fontTitle.setSpan(myFont, 0, getContext().getString(R.string.car).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        customTvTitle.setText(fontTitle, TextView.BufferType.SPANNABLE);
        customTvTitle.setTextSize(22.0f);
        alertDialog.setCustomTitle(customTvTitle);

        alertDialog.setView(dialogView);
        alertDialog.setCancelable(true);

        Spinner s1 = (Spinner) dialogView.findViewById(R.id.carIdSpinner);
        s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Position maps to the brand list because items1 is built from that list in the
                // same order.
                CarId[0] = cars.get(position).getId();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        String[] items1 = new String[cars.size()];
        for (int i = 0; i < cars.size(); i++) {
            items1[i] = cars.get(i).getTitle();
        }
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items1);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s1.setAdapter(adapter1);
        // findBrandIndex returns 0 when the profile's id is not in the list, so the spinner then
        // starts on the first brand.
        s1.setSelection(findBrandIndex(CarId[0]));

        final EditText carEt = (EditText) dialogView.findViewById(R.id.carModelEt);
        carEt.setText(CarModel[0]);
        carEt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                CarModel[0] = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        Spinner s2 = (Spinner) dialogView.findViewById(R.id.colorIdSpinner);
        s2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Stores the color's numeric code, not its label, because the profile keeps color
                // ids.
                CarColor[0] = colors.get(position).getCode();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        String[] items2 = new String[colors.size()];
        for (int i = 0; i < colors.size(); i++) {
            items2[i] = colors.get(i).getLabel();
        }
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items2);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s2.setAdapter(adapter2);
        // As with brands, an unknown color code selects position 0.
        s2.setSelection(findColorIndex(CarColor[0]));

        final EditText carNumberEt = (EditText) dialogView.findViewById(R.id.carNumberEt);
        carNumberEt.setText(CarNumber[0]);
        carNumberEt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                CarNumber[0] = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        final EditText checkerEt = (EditText) dialogView.findViewById(R.id.checkerEt);
        checkerEt.setText(CheckerNumber[0]);
        checkerEt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                CheckerNumber[0] = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        alertDialog.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = alertDialog.create();
        dialog.show();

        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Model and car number must not be empty. The checker number has no check and may
                // be saved empty. On failure the cursor moves to the end of the first empty field
                // and the dialog stays open.
                if (CarModel[0].isEmpty()) {
                    carEt.setSelection(carEt.length());
                } else if (CarNumber[0].isEmpty()) {
                    carNumberEt.setSelection(carNumberEt.length());
                } else {
                    // All five values are written before the views are refreshed and updateCar
                    // runs, so the text views and the background task both see the new data.
                    TordaTiaDriver.getCurrentProfile().setCarTypeId(CarId[0]);
                    TordaTiaDriver.getCurrentProfile().setCarColorId(CarColor[0]);
                    TordaTiaDriver.getCurrentProfile().setCarModel(CarModel[0]);
                    TordaTiaDriver.getCurrentProfile().setCarNumber(CarNumber[0]);
                    TordaTiaDriver.getCurrentProfile().setCheckerNumber(CheckerNumber[0]);
                    // Rebuilt the same way as in setupViews: brand title, a space, then the model.
                    String carStr = getBrandName(TordaTiaDriver.getCurrentProfile().getCarTypeId()) + " " + TordaTiaDriver.getCurrentProfile().getCarModel();
                    carTv.setText(carStr);
                    colorTv.setText(getColorName(TordaTiaDriver.getCurrentProfile().getCarColorId()));
                    numberTv.setText(TordaTiaDriver.getCurrentProfile().getCarNumber());
                    checkerTv.setText(TordaTiaDriver.getCurrentProfile().getCheckerNumber());
                    updateCar();
                    dialog.dismiss();
                }
            }
        });

        Button b2 = (Button) dialog.findViewById(android.R.id.button1);
        b2.setTextSize(18);
        b2.setTransformationMethod(null);
        b2.setTextColor(getResources().getColor(R.color.colorRed));
        Button b3 = (Button) dialog.findViewById(android.R.id.button2);
        b3.setTextSize(18);
        b3.setTransformationMethod(null);
        Button b4 = (Button) dialog.findViewById(android.R.id.button3);
        b4.setTextSize(18);
    }

    /**
     * Starts the system camera app with request code 1, the same code the image picker uses, so
     * its result also goes through the request code 1 branch of onActivityResult.
     */
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // When no activity can handle the capture intent, nothing starts and the call returns
            // silently.
            startActivityForResult(takePictureIntent, 1);
        }
    }

    /**
     * Stores the new photo as a blob in the local profile table. editingDriverPhoto chooses
     * between the driver_photo and car_photo columns. The statement has no WHERE clause, so it
     * sets that column on every row of the table.
     */
    private void savePhotoToDb(Bitmap b) {
        byte[] byteArray = BitmapUtils.toBytes(b);

        SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(editingDriverPhoto ? "UPDATE profile SET driver_photo = ?"
                : "UPDATE profile SET car_photo = ?");
        // Clears any earlier bindings before binding the bytes to the single placeholder at index
        // 1.
        stmt.clearBindings();
        stmt.bindBlob(1, byteArray);
        stmt.executeInsert();
        // The database is opened and closed within this call, so no handle is kept between photo
        // changes.
        db.close();
    }

    /**
     * Linear search for the first brand with a matching id. Returns an empty string when there is
     * no match, including when the brand list is empty.
     */
    private String getBrandName(int code) {
        String name = "";
        for (int i = 0; i < cars.size(); i++) {
            if (cars.get(i).getId() == code) {
                name = cars.get(i).getTitle();
                break;
            }
        }
        return name;
    }

    /**
     * Returns the list index of the first brand with this id, or 0 when none matches. A result of
     * 0 therefore cannot tell a match at the first entry from no match at all.
     */
    private int findBrandIndex(int code) {
        int position = 0;
        for (int i = 0; i < cars.size(); i++) {
            if (cars.get(i).getId() == code) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Same lookup as findBrandIndex but over color codes, again falling back to 0.
     */
    private int findColorIndex(int code) {
        int position = 0;
        for (int i = 0; i < colors.size(); i++) {
            if (colors.get(i).getCode() == code) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Returns the label for a color code, or an empty string for a code outside the loaded list.
     */
    private String getColorName(int code) {
        String name = "";
        for (int i = 0; i < colors.size(); i++) {
            if (colors.get(i).getCode() == code) {
                name = colors.get(i).getLabel();
                break;
            }
        }
        return name;
    }

    /**
     * Edits the eight feature flags. The snapshot below is what lets cancel undo the live writes
     * made by the checkboxes.
     */
    private void showAdditionalServicesDialog() {
        if (!TordaTiaDriver.getRouteInfo().canChangeProfileAdditional()) {
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View dialogView = inflater.inflate(R.layout.dialog_prices_additional, null);

        TextView customTvTitle = new TextView(getContext());
        customTvTitle.setPadding(10, 10, 10, 10);
        customTvTitle.setGravity(Gravity.CENTER);
        CalligraphyTypefaceSpan myFont = new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(),
                "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder fontTitle = new SpannableStringBuilder();
        fontTitle.append(getContext().getString(R.string.additionalServices));
        fontTitle.setSpan(myFont, 0, getContext().getString(R.string.additionalServices).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        customTvTitle.setText(fontTitle, TextView.BufferType.SPANNABLE);
        customTvTitle.setTextSize(22.0f);
        alertDialog.setCustomTitle(customTvTitle);

        alertDialog.setView(dialogView);
        alertDialog.setCancelable(true);

        // Each checkbox writes straight into the current profile on every toggle. Closing or
        // cancelling puts back the values the dialog opened with. Only the save button sends them
        // to the server and refreshes the button text.
        final DriverProfile profile = TordaTiaDriver.getCurrentProfile();
        // Snapshot order is fixed: indexes 0 to 7 match the order of the setters in the cancel
        // listener below. Adding a flag means extending both in the same position.
        final boolean[] opened = {profile.isEmptyTrunk(), profile.isLowLanding(), profile.isTinted(), profile.hasReceipt(),
                profile.hasConditioner(), profile.hasTerminal(), profile.hasAnimals(), profile.hasChildSeat()};
        CheckBox emptyTrunk = (CheckBox) dialogView.findViewById(R.id.emptyTrunkCheckBox);
        // setChecked runs before the listener is attached, so setting the initial state does not
        // write back into the profile.
        emptyTrunk.setChecked(TordaTiaDriver.getCurrentProfile().isEmptyTrunk());
        emptyTrunk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TordaTiaDriver.getCurrentProfile().setEmptyTrunk(isChecked);
            }
        });
        CheckBox lowLanding = (CheckBox) dialogView.findViewById(R.id.lowLandingCheckBox);
        lowLanding.setChecked(TordaTiaDriver.getCurrentProfile().isLowLanding());
        lowLanding.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TordaTiaDriver.getCurrentProfile().setLowLanding(isChecked);
            }
        });
        CheckBox tinted = (CheckBox) dialogView.findViewById(R.id.tintedCheckBox);
        tinted.setChecked(TordaTiaDriver.getCurrentProfile().isTinted());
        tinted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TordaTiaDriver.getCurrentProfile().setTinted(isChecked);
            }
        });
        CheckBox receipt = (CheckBox) dialogView.findViewById(R.id.receiptCheckBox);
        receipt.setChecked(TordaTiaDriver.getCurrentProfile().hasReceipt());
        receipt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TordaTiaDriver.getCurrentProfile().setReceipt(isChecked);
            }
        });
        CheckBox conditioner = (CheckBox) dialogView.findViewById(R.id.conditionerCheckBox);
        conditioner.setChecked(TordaTiaDriver.getCurrentProfile().hasConditioner());
        conditioner.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TordaTiaDriver.getCurrentProfile().setConditioner(isChecked);
            }
        });
        CheckBox terminal = (CheckBox) dialogView.findViewById(R.id.terminalCheckBox);
        terminal.setChecked(TordaTiaDriver.getCurrentProfile().hasTerminal());
        terminal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TordaTiaDriver.getCurrentProfile().setTerminal(isChecked);
            }
        });
        CheckBox animals = (CheckBox) dialogView.findViewById(R.id.animalsCheckBox);
        animals.setChecked(TordaTiaDriver.getCurrentProfile().hasAnimals());
        animals.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TordaTiaDriver.getCurrentProfile().setAnimals(isChecked);
            }
        });
        CheckBox childSeat = (CheckBox) dialogView.findViewById(R.id.childSeatCheckBox);
        childSeat.setChecked(TordaTiaDriver.getCurrentProfile().hasChildSeat());
        childSeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TordaTiaDriver.getCurrentProfile().setChildSeat(isChecked);
            }
        });


        // Save does not restore the snapshot. Calling dismiss() does not fire the cancel listener,
        // so the toggled values stay in the profile, are sent by updateAdditionalServices and are
        // then shown on the button.
        alertDialog.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                updateAdditionalServices();
                updateAdditionalServicesText();
            }
        });

        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Calls cancel() instead of dismiss() so the cancel listener runs and puts back
                // the snapshot, the same path as the back key or a touch outside the dialog, both
                // allowed by setCancelable(true).
                dialog.cancel();
            }
        });

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Restores every flag from the snapshot taken when the dialog opened, undoing any
                // checkbox toggles made since.
                profile.setEmptyTrunk(opened[0]);
                profile.setLowLanding(opened[1]);
                profile.setTinted(opened[2]);
                profile.setReceipt(opened[3]);
                profile.setConditioner(opened[4]);
                profile.setTerminal(opened[5]);
                profile.setAnimals(opened[6]);
                profile.setChildSeat(opened[7]);
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = alertDialog.create();
        dialog.show();

        // Restyles the positive, negative and neutral buttons the same way as the other two
        // dialogs.
        Button b2 = (Button) dialog.findViewById(android.R.id.button1);
        b2.setTextSize(18);
        b2.setTransformationMethod(null);
        b2.setTextColor(getResources().getColor(R.color.colorRed));
        Button b3 = (Button) dialog.findViewById(android.R.id.button2);
        b3.setTextSize(18);
        b3.setTransformationMethod(null);
        Button b4 = (Button) dialog.findViewById(android.R.id.button3);
        b4.setTextSize(18);
    }

    /**
     * Color codes 1 to 12 are what profile color ids are compared against. The list is refilled,
     * so a call from a fragment back from the back stack adds no duplicates.
     */
    private void loadColors() {
        colors.clear();
        colors.add(new CodeLabel(1, getString(R.string.colorBlack)));
        colors.add(new CodeLabel(2, getString(R.string.colorWhite)));
        colors.add(new CodeLabel(3, getString(R.string.colorYellow)));
        colors.add(new CodeLabel(4, getString(R.string.colorDarkBlue)));
        colors.add(new CodeLabel(5, getString(R.string.colorGrey)));
        colors.add(new CodeLabel(6, getString(R.string.colorGreen)));
        colors.add(new CodeLabel(7, getString(R.string.colorRed)));
        colors.add(new CodeLabel(8, getString(R.string.colorBlue)));
        colors.add(new CodeLabel(9, getString(R.string.colorCherry)));
        colors.add(new CodeLabel(10, getString(R.string.colorBeige)));
        colors.add(new CodeLabel(11, getString(R.string.colorBrown)));
        colors.add(new CodeLabel(12, getString(R.string.colorOrange)));

        // The last step of the startup chain. Views are bound only once both lists are ready,
        // because setupViews resolves brand and color names through them.
        setupViews();
    }

    /**
     * Starts the brand download. It runs on the first load of the fragment and again whenever
     * onActivityCreated runs, so the lists are refilled rather than kept.
     */
    private void loadCars() {
        try {
            // Above Honeycomb the task runs on the shared thread pool, so it can run alongside
            // other background tasks. Otherwise execute is used.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new LoadCarsTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            } else {
                new LoadCarsTask().execute();
            }
        } catch (RejectedExecutionException exception) {
            // A rejected task is only logged. loadColors is then never reached, so setupViews does
            // not run and the views stay unbound.
            Log.e("FragmentProfile", exception.toString());
        }
    }

    /**
     * Starts UpdatePhoneTask with the same executor choice as loadCars. It is called after a phone
     * edit and after a new driver photo.
     */
    private void updatePhone() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new UpdatePhoneTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            } else {
                new UpdatePhoneTask().execute();
            }
        } catch (RejectedExecutionException exception) {
            Log.e("FragmentProfile", exception.toString());
        }
    }

    /**
     * Starts UpdateCarTask. It is called after a car details edit and after a new car photo.
     */
    private void updateCar() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new UpdateCarTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            } else {
                new UpdateCarTask().execute();
            }
        } catch (RejectedExecutionException exception) {
            Log.e("FragmentProfile", exception.toString());
        }
    }

    /**
     * Starts UpdateAdditionalTask after the feature dialog is saved.
     */
    private void updateAdditionalServices() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new UpdateAdditionalTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            } else {
                new UpdateAdditionalTask().execute();
            }
        } catch (RejectedExecutionException exception) {
            Log.e("FragmentProfile", exception.toString());
        }
    }

    /**
     * Request code 1 is for camera permission and 2 for reading storage. Each branch asks once
     * more when the system says a rationale should be shown, and otherwise shows an error dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Checks the permission again before opening the camera. If it is still not
                    // granted, the method returns without doing anything.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    openCamera();
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                        // Asks again through the activity with the same request code 1.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                    } else {
                        DialogHelper dialogHelper = new DialogHelper();
                        dialogHelper.showCustomDialog(getContext(), getString(R.string.error), getString(R.string.cameraNotAllowed));
                    }
                }
                return;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Same second check for storage before the gallery opens.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    // Launch the image picker with READ_EXTERNAL_STORAGE permission granted
                    Intent openGalleryIntent = new Intent(Intent.ACTION_PICK);
                    openGalleryIntent.setType("image/*");
                    // Opens the system picker for any image type with request code 2.
                    startActivityForResult(openGalleryIntent, 2);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // The READ_EXTERNAL_STORAGE permission constant exists only from API 16,
                        // so older devices skip the repeated request entirely.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                        }
                    } else {
                        DialogHelper dialogHelper = new DialogHelper();
                        dialogHelper.showCustomDialog(getContext(), getString(R.string.error), getString(R.string.readStorageNotAllowedUploadImages));
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles only successful results with request code 1 and non-null data. Cancelled picks and
     * any other request code are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            if (data != null) {
                // The bitmap is taken from the "image" extra. getParcelableExtra returns null when
                // that extra is absent.
                Bitmap b = data.getParcelableExtra("image");
                if (editingDriverPhoto) {
                    driverPhotoImg.setImageBitmap(b);
                    TordaTiaDriver.getCurrentProfile().setDriverPhoto(b);
                    // A new driver photo sends the driver profile update, while a new car photo
                    // sends the car update below.
                    updatePhone();

                    // Broadcasts the PHOTO_CHANGED action so other components can react to the new
                    // driver photo. From API 12 the include-stopped-packages flag lets receivers
                    // in stopped apps get it too.
                    Intent intent = new Intent();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    }
                    intent.setAction("PHOTO_CHANGED");
                    getActivity().sendBroadcast(intent);
                } else {
                    carPhotoImg.setImageBitmap(b);
                    TordaTiaDriver.getCurrentProfile().setCarPhoto(b);
                    updateCar();
                }
                // Runs after the in-memory update, while editingDriverPhoto still holds the same
                // value, so the bytes go to the column that matches the image just shown.
                savePhotoToDb(b);
            }
        }
    }

    /**
     * Fetches the brand list in the background and, on the main thread, parses it into the brand
     * list before moving on to loadColors.
     */
    private class LoadCarsTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Returns null without trying when there is no network, which onPostExecute treats as
            // having no data.
            if (TordaTiaDriver.isNetworkAvailable()) {
                return TordaTiaDriver.getProfile().fetchCars();
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                if (!result.isEmpty()) {
                    // Parsing is skipped when the fragment is no longer attached, since the
                    // follow-up steps need its resources and views.
                    if (isAdded()) {
                        // Parsed entries arrive through brandListener and fill the brand list.
                        CarsParser.parse(result, brandListener);
                    }
                }
            }

            // Runs whether the car fetch succeeded, returned nothing or had no network, as long as
            // the fragment is still attached. With an empty car list the brand text is blank.
            if (isAdded()) {
                loadColors();
            }
        }
    }

    /**
     * Sends the driver profile to the server. onPostExecute shows the profile change error for no
     * response, an empty response, or a "packet" value of -1.
     */
    private class UpdatePhoneTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            if (TordaTiaDriver.isNetworkAvailable()) {
                return TordaTiaDriver.getProfile().updateDriverProfile();
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Null covers both no network and a null return from the server call.
            if (result == null || result.isEmpty()) {
                DialogHelper dialogHelper = new DialogHelper();
                dialogHelper.showCustomDialog(getContext(), getString(R.string.error), getString(R.string.changeProfileFailed));
                return;
            }

            try {
                JSONObject jObject = new JSONObject(result);
                // getString throws JSONException when the response has no "packet" key. That case
                // is only logged and shows no error dialog.
                String response = jObject.getString("packet");
                // An empty value or the literal text "null" is not parsed and counts as no error.
                if (!response.isEmpty() && !response.equals("null")) {
                    int packet = Integer.parseInt(response);
                    // Only -1 counts as failure. Any other number is accepted without any message.
                    if (packet == -1) {
                        DialogHelper dialogHelper = new DialogHelper();
                        dialogHelper.showCustomDialog(getContext(), getString(R.string.error), getString(R.string.changeProfileFailed));
                    }
                }
            } catch (JSONException e) {
                Log.e("FragmentProfile", e.toString());
            }
        }
    }

    /**
     * Same flow as UpdatePhoneTask, but sends the car information and shows the same error text on
     * failure.
     */
    private class UpdateCarTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            if (TordaTiaDriver.isNetworkAvailable()) {
                return TordaTiaDriver.getProfile().updateCarInfo();
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null || result.isEmpty()) {
                DialogHelper dialogHelper = new DialogHelper();
                dialogHelper.showCustomDialog(getContext(), getString(R.string.error), getString(R.string.changeProfileFailed));
                return;
            }

            try {
                JSONObject jObject = new JSONObject(result);
                String response = jObject.getString("packet");
                if (!response.isEmpty() && !response.equals("null")) {
                    int packet = Integer.parseInt(response);
                    if (packet == -1) {
                        DialogHelper dialogHelper = new DialogHelper();
                        dialogHelper.showCustomDialog(getContext(), getString(R.string.error), getString(R.string.changeProfileFailed));
                    }
                }
            } catch (JSONException e) {
                Log.e("FragmentProfile", e.toString());
            }
        }
    }

    /**
     * Same flow again, but sends the car feature flags after the features dialog is saved.
     */
    private class UpdateAdditionalTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            if (TordaTiaDriver.isNetworkAvailable()) {
                return TordaTiaDriver.getProfile().updateCarFeatures();
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null || result.isEmpty()) {
                DialogHelper dialogHelper = new DialogHelper();
                dialogHelper.showCustomDialog(getContext(), getString(R.string.error), getString(R.string.changeProfileFailed));
                return;
            }

            try {
                JSONObject jObject = new JSONObject(result);
                String response = jObject.getString("packet");
                if (!response.isEmpty() && !response.equals("null")) {
                    int packet = Integer.parseInt(response);
                    if (packet == -1) {
                        DialogHelper dialogHelper = new DialogHelper();
                        dialogHelper.showCustomDialog(getContext(), getString(R.string.error), getString(R.string.changeProfileFailed));
                    }
                }
            } catch (JSONException e) {
                Log.e("FragmentProfile", e.toString());
            }
        }
    }

    /**
     * Receives parse events for the brand list. onClear empties the list and onItem appends one id
     * and title pair, so a parse that begins with onClear replaces the list instead of adding
     * duplicates.
     */
    private final CarListener brandListener = new CarListener() {
        @Override
        public void onClear() {
            cars.clear();
        }

        @Override
        public void onItem(int code, String name) {
            cars.add(new IdTitle(code, name));
        }
    };
}
