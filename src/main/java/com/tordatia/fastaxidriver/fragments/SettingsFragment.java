/*
 * Builds the driver settings screen and binds each control to a value on the object returned by
 * TordaTiaDriver.getCityInfo(). The layout is inflated under a day or night theme. Once the host
 * activity exists, three spinners, ten checkboxes, a numeric field, a back image button and four
 * buttons are wired up, and each control first shows its stored value before its listener is
 * attached. The language spinner also switches the locale of the app's resources, and the
 * map-cache button opens a confirmation dialog that sends a broadcast. Two buttons start
 * activities for result, and an OK result from either shows a warning that the app must be
 * reopened. Views are found through the activity rather than the fragment's own view, so setup
 * must wait until that view is attached.
 */
package com.tordatia.fastaxidriver.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.activity.ActivityApplication;
import com.tordatia.fastaxidriver.activity.ActivityAuthDriver;
import com.tordatia.fastaxidriver.activity.ActivityAuthIds;
import com.tordatia.fastaxidriver.dialogs.DialogDownloadSound;
import com.tordatia.fastaxidriver.misc.DialogHelper;
import com.tordatia.fastaxidriver.storage.PreferencesStore;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Settings screen. Every control writes its value straight into the TordaTiaDriver singleton.
 * Nothing is stored per change; the whole set is saved in one pass in onDestroy().
 */
public class SettingsFragment extends Fragment {

    /**
     * Registers a back handler on the host before inflating. The cast requires the host to be an
     * ActivityApplication; any other activity throws ClassCastException here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((ActivityApplication) getActivity()).setBackListener(new ActivityApplication.BackStackHandler(getActivity()));

        // getDayNightMode() picks the theme: true gives the day theme, false the night theme.
        // Inflating through a wrapped inflater applies that theme to this layout only, not to the
        // rest of the host.
        ContextThemeWrapper contextThemeWrapper = TordaTiaDriver.getCityInfo().getDayNightMode() ?
                new ContextThemeWrapper(getActivity(), R.style.AppThemeDay) :
                new ContextThemeWrapper(getActivity(), R.style.AppThemeNight);

        // Inflate the layout for this fragment
        LayoutInflater localInflater = LayoutInflater.from(contextThemeWrapper);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return localInflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setupViews looks up every control through getActivity().findViewById. It needs this
        // fragment's view to be in the activity hierarchy, which holds by onActivityCreated but
        // not yet inside onCreateView, where the lookups would return null.
        setupViews();
    }

    @Override
    public void onDestroy() {
        // Settings changed by the listeners are saved here, before super.onDestroy(). A change made after
        // this call is not saved until the next time it runs.
        PreferencesStore.savePreferences(TordaTiaDriver.getCityInfo());

        super.onDestroy();
    }

    //=======================================================================
    //
    //                   =====   РАБОТА С ВИДОМ   =====
    //
    //=======================================================================

    /**
     * Инициализация основных частей интерфейса
     */
    private void setupViews() {

        //--------------------------
        // Список выбора языка
        //--------------------------
        String[] languages = {
                getString(R.string.systemLanguage),
                getString(R.string.english),
                getString(R.string.russian),
                getString(R.string.ukrainian)
        };
        // The order of the languages array is the contract with setLocale and with the stored
        // language index: 0 is the system language, then English, Russian and Ukrainian at 1, 2
        // and 3. Reordering the array without changing the switch in setLocale makes a selection
        // apply the wrong locale.
        ArrayAdapter<String> languagesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout
                .simple_spinner_item, languages);
        languagesAdapter.setDropDownViewResource(android.R.layout
                .simple_spinner_dropdown_item);

        //--------------------------------
        // Список выбора вид секторов
        //--------------------------------
        String[] sectorsViewTypes = {
                getString(R.string.grid),
                getString(R.string.list)
        };
        // The position in this list is stored as is through setSectorsViewMode. Inserting or reordering
        // entries changes what stored values mean.
        ArrayAdapter<String> sectorsViewAdapter = new ArrayAdapter<>(getActivity(), android.R.layout
                .simple_spinner_item, sectorsViewTypes);
        sectorsViewAdapter.setDropDownViewResource(android.R.layout
                .simple_spinner_dropdown_item);

        //----------------------------------------
        // Список выбора внешнего вида свободных заказов
        //----------------------------------------
        String[] freeOrdersAppearanceTypes = {
                getString(R.string.byArrival),
                getString(R.string.ownAtTop),
                getString(R.string.byDistance)
        };
        // Positions 0, 1 and 2 (by arrival, own at top, by distance) are stored as they are
        // through setFreeOrdersAppearanceMode. Changing the order changes what a stored value
        // means.
        ArrayAdapter<String> freeOrdersAppearanceTypesAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout
                .simple_spinner_item, freeOrdersAppearanceTypes);
        freeOrdersAppearanceTypesAdapter.setDropDownViewResource(android.R.layout
                .simple_spinner_dropdown_item);

        //-------------------------
        // Кнопка назад
        //-------------------------
        final ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.backButton);
        // The back button is looked up in the activity, so it can sit outside this fragment's
        // layout.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                // With an empty back stack the click does nothing. This avoids popping when the
                // fragment was not added through a back-stack transaction.
                if(fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
            }

        });

        //---------------------------
        // Выбор языка
        //---------------------------
        Spinner languagesSpinner = (Spinner) getActivity().findViewById(R.id.languageSpinner);
        languagesSpinner.setAdapter(languagesAdapter);
        // The stored index is selected before the listener exists, so this call writes nothing
        // back. A Spinner can still report its initial position to the listener once laid out.
        // That stores the same index again and reapplies its locale.
        languagesSpinner.setSelection(TordaTiaDriver.getCityInfo().getLanguage());
        languagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the position (saved in onDestroy) and applies the locale.
                TordaTiaDriver.getCityInfo().setLanguage(position);
                // setLocale changes the Resources configuration, so strings and views created
                // after this point use the new language.
                setLocale(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //----------------------
        // Вид секторов
        //----------------------
        Spinner sectorsViewSpinner = (Spinner) getActivity().findViewById(R.id.sectorsViewSpinner);
        sectorsViewSpinner.setAdapter(sectorsViewAdapter);
        sectorsViewSpinner.setSelection(TordaTiaDriver.getCityInfo().getSectorsViewMode());
        sectorsViewSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The raw position goes into the model with no mapping, matching the
                // grid-then-list order of sectorsViewTypes.
                TordaTiaDriver.getCityInfo().setSectorsViewMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //------------------------------------------
        // Внешний вид свободных заказов
        //------------------------------------------
        Spinner freeOrdersAppearanceSpinner = (Spinner) getActivity().findViewById(R.id
                .freeOrdersAppearanceSpinner);
        freeOrdersAppearanceSpinner.setAdapter(freeOrdersAppearanceTypesAdapter);
        // The stored mode must be 0 to 2 to match an entry of freeOrdersAppearanceTypes.
        freeOrdersAppearanceSpinner.setSelection(TordaTiaDriver.getCityInfo().getFreeOrdersAppearanceMode());
        freeOrdersAppearanceSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                TordaTiaDriver.getCityInfo().setFreeOrdersAppearanceMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //-------------------------------------
        // Сигнал режима обязательных заказов
        //-------------------------------------
        final CheckBox mandatoryOrdersSoundCheckbox = (CheckBox) getActivity().findViewById(R.id
                .mandatoryOrdersSoundCheckbox);
        // setChecked runs before the listener is attached, so restoring the stored state does not
        // trigger a write. The same order is used for every checkbox below, and attaching the
        // listener first would echo each stored value back into the model.
        mandatoryOrdersSoundCheckbox.setChecked(TordaTiaDriver.getCityInfo()
                .getMandatoryOrderSound());
        mandatoryOrdersSoundCheckbox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Each toggle updates the model at once. Nothing is written to storage until the
                // fragment is destroyed.
                TordaTiaDriver.getCityInfo().setMandatoryOrderSoundEnabled(isChecked);
            }
        });

        //----------------------------------------------
        // Виброотзыв режима обязательных заказов
        //----------------------------------------------
        final CheckBox mandatoryOrdersVibroCheckbox = (CheckBox) getActivity().findViewById(R.id
                .mandatoryOrdersVibroCheckbox);
        mandatoryOrdersVibroCheckbox.setChecked(TordaTiaDriver.getCityInfo().getMandatoryOrderVibro());
        mandatoryOrdersVibroCheckbox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                TordaTiaDriver.getCityInfo().setMandatoryOrderVibroEnabled(isChecked);
            }
        });

        //-----------------------------------------
        // Звук на свободный заказ
        //-----------------------------------------
        final CheckBox freeOrdersSoundCheckbox = (CheckBox) getActivity().findViewById(R.id
                .freeOrdersSoundCheckbox);
        freeOrdersSoundCheckbox.setChecked(TordaTiaDriver.getCityInfo()
                .getFreeOrderSound());
        freeOrdersSoundCheckbox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                TordaTiaDriver.getCityInfo().setFreeOrderSoundEnabled(isChecked);
            }
        });

        //---------------------------------------------
        // Виброотзыв на свободный заказ
        //---------------------------------------------
        final CheckBox freeOrdersVibroCheckbox = (CheckBox) getActivity().findViewById(R.id
                .freeOrdersVibroCheckbox);
        freeOrdersVibroCheckbox.setChecked(TordaTiaDriver.getCityInfo().getFreeOrderVibro());
        freeOrdersVibroCheckbox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                TordaTiaDriver.getCityInfo().setFreeOrderVibroEnabled(isChecked);
            }
        });

        //---------------------------------------------------
        // Вывод заявки текст внизу страницы свободных заказов
        //---------------------------------------------------
        final CheckBox freeOrdersTextBottomCheckbox = (CheckBox) getActivity().findViewById(R.id
                .freeOrdersTextBottomCheckbox);
        // This box controls whether the free-order text is shown at the bottom of the free orders
        // page. It reads and writes through the same pair of accessors as the others.
        freeOrdersTextBottomCheckbox.setChecked(TordaTiaDriver.getCityInfo().getFreeOrderTextAtBottom());
        freeOrdersTextBottomCheckbox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                TordaTiaDriver.getCityInfo().setFreeOrderTextAtBottom(isChecked);
            }
        });

        //---------------------------------------------
        // Звук на сообщения
        //---------------------------------------------
        final CheckBox messagesSoundCheckbox = (CheckBox)getActivity().findViewById(R.id
                .messagesSoundCheckbox);
        messagesSoundCheckbox.setChecked(TordaTiaDriver.getCityInfo().getMessagesSound());
        messagesSoundCheckbox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                TordaTiaDriver.getCityInfo().setMessagesSoundEnabled(isChecked);
            }
        });

        //-----------------------------------------------
        // Вибро на сообщения
        //-----------------------------------------------
        final CheckBox messagesVibroCheckbox = (CheckBox)getActivity().findViewById(R.id
                .messagesVibroCheckbox);
        messagesVibroCheckbox.setChecked(TordaTiaDriver.getCityInfo().getMessagesVibro());
        messagesVibroCheckbox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                TordaTiaDriver.getCityInfo().setMessagesVibroEnabled(isChecked);
            }
        });

        //---------------------------------------------------------
        // Звук других событий
        //---------------------------------------------------------
        final CheckBox otherEventsSoundCheckbox = (CheckBox)getActivity().findViewById(R.id
                .otherEventsSoundCheckbox);
        otherEventsSoundCheckbox.setChecked(TordaTiaDriver.getCityInfo().getOtherEventsSound());
        otherEventsSoundCheckbox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                TordaTiaDriver.getCityInfo().setOtherEventsSoundEnabled(isChecked);
            }
        });

        //--------------------------------------------------------
        // Вибро других событий
        //--------------------------------------------------------
        final CheckBox otherEventsVibroCheckbox = (CheckBox)getActivity().findViewById(R.id
                .otherEventsVibroCheckbox);
        otherEventsVibroCheckbox.setChecked(TordaTiaDriver.getCityInfo().getOtherEventsVibro());
        otherEventsVibroCheckbox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                TordaTiaDriver.getCityInfo().setOtherEventsVibroEnabled(isChecked);
            }
        });

        //--------------------------------------------------------
        // Звуки для навигации
        //--------------------------------------------------------
        final CheckBox navigationSoundCheckbox = (CheckBox)getActivity().findViewById(R.id
                .navigationSoundCheckbox);
        // This box reads isNavigationVoiceEnabled but writes through setNavigationSoundEnabled. It
        // round-trips correctly only while those two accessors address one value.
        navigationSoundCheckbox.setChecked(TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled());
        navigationSoundCheckbox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                TordaTiaDriver.getCityInfo().setNavigationSoundEnabled(isChecked);
            }
        });

        //--------------------------------------------------------
        // Размер кэша карт
        //--------------------------------------------------------
        final EditText mapCacheSizeEditText = (EditText) getActivity().findViewById(R.id.mapCacheSizeEt);
        // The text is set before the watcher is added, so showing the stored size does not call
        // setMapCacheSize.
        mapCacheSizeEditText.setText(String.valueOf(TordaTiaDriver.getCityInfo().getMapCacheSize()));
        mapCacheSizeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field returns early, so clearing the box keeps the last stored size
                // rather than storing a value.
                if (s.toString().isEmpty()) return;

                try {
                    // The watcher fires on every keystroke. Typing 128 into an empty field stores
                    // 1, then 12, then 128, and the last value is the one kept. A leading minus
                    // sign followed by digits, such as -5, parses and is stored as it stands.
                    int newCacheSize = Integer.parseInt(s.toString());
                    TordaTiaDriver.getCityInfo().setMapCacheSize(newCacheSize);
                } catch (Exception ex) {
                    // Input that Integer.parseInt rejects, such as a lone "-" or a number beyond
                    // int range like 99999999999, lands here. It is only logged at debug level,
                    // and the model keeps its previous size.
                    Log.d("FragmentSettings", ex.toString());
                }
            }
        });

        //--------------------------------------------------------
        // Кнопка скачивания кэша карт
        //--------------------------------------------------------
        Button mapCacheDownloadBtn = (Button)getActivity().findViewById(R.id.mapCacheDownloadButton);
        // A null transformation method drops the all-caps transformation that button styles apply,
        // so the label appears exactly as written in resources. Each button below does the same.
        mapCacheDownloadBtn.setTransformationMethod(null);
        mapCacheDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showMapCacheDialog();
            }
        });

        //--------------------------------------------------------
        // Кнопка скачивания звуков
        //--------------------------------------------------------
        Button soundDownloadBtn = (Button)getActivity().findViewById(R.id.soundDownloadButton);
        soundDownloadBtn.setTransformationMethod(null);
        soundDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The sound download UI is an activity, not a dialog fragment, so it is started
                // with an intent.
                startSoundDownload();
            }
        });

        //--------------------------------------------------------
        // Кнопка настроек подключения
        //--------------------------------------------------------
        Button connSettingsBtn = (Button)getActivity().findViewById(R.id.connectionSettingsButton);
        connSettingsBtn.setTransformationMethod(null);
        connSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses request code 1, which onActivityResult checks for.
                openConnectionSettings();
            }
        });

        //--------------------------------------------------------
        // Кнопка смены водителя
        //--------------------------------------------------------
        Button changeDriverBtn = (Button)getActivity().findViewById(R.id.changeDriverButton);
        changeDriverBtn.setTransformationMethod(null);
        changeDriverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses request code 2, which onActivityResult checks for.
                openChangeDriver();
            }
        });
    }

    /**
     * Установка выбранного приложением языка
     *
     * @param position - позиция спинера
     */
    private void setLocale(int position) {
        String lang;
        Locale locale;

        // Maps the spinner position to an ISO 639 language code.
        switch (position) {
            // "System language" takes the device's language back
            case 0: lang = Resources.getSystem().getConfiguration().locale.getLanguage(); break;
            case 1: lang = "en"; break;
            case 2: lang = "ru"; break;
            case 3: lang = "uk"; break;
            // Any index outside 0 to 3, such as a stored 7, falls back to English.
            default: lang = "en"; break;
        }

        // The Locale carries only a language and no country, so region-specific resources are not
        // selected by this code.
        locale = new Locale(lang);

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        // updateConfiguration changes the configuration used by later resource lookups. Text
        // already set on existing views keeps the old language until those views are recreated.
        res.updateConfiguration(conf, dm);
    }

    /**
     * Всплывающее окно для запуска скачивания кэша карт
     */
    private void showMapCacheDialog() {

        // Built on the fragment's context, so a call while the fragment is detached would have no
        // context to use.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Заголовок
        TextView title = new TextView(getContext());
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        // The bold typeface is loaded from the app's assets and applied as a span, rather than
        // being set on the TextView directly.
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(
                TypefaceUtils.load(getContext().getAssets(), "fonts/Roboto-Bold.ttf")
        );
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getString(R.string.downloadMapCache));
        // The span runs from 0 to the full length of the same string appended above, so it covers
        // the whole title. The length is taken from a second getString call on the same resource,
        // which returns the same text.
        ssb.setSpan(typefaceSpan, 0, getString(R.string.downloadMapCache).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(ssb, TextView.BufferType.SPANNABLE);
        // TextView.setTextSize(float) interprets 22 in scaled pixels.
        title.setTextSize(22);

        builder.setCustomTitle(title);

        // Сообщение
        builder.setMessage(getString(R.string.downloadMapCacheQ));

        // Кнопка да
        builder.setPositiveButton(getString(R.string.downloadMapCache),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // Отправка широковещательного оповещения с командой на скачивание
                        Intent localIntent = new Intent();
                        // FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12 (HONEYCOMB_MR1). It
                        // lets receivers in packages that are in the stopped state receive the
                        // broadcast as well.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                            localIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        }
                        // The intent carries only the action string DOWNLOAD_MAP, with no extras
                        // and no target package. It reaches every receiver registered for that
                        // action.
                        localIntent.setAction("DOWNLOAD_MAP");
                        getActivity().sendBroadcast(localIntent);
                    }
                }
        );

        // Кнопка нет
        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }
        );

        // Создание диалога
        AlertDialog alert = builder.create();
        // The dialog's message and button views exist only after show(), so the findViewById calls
        // below must stay after this line.
        alert.show();

        // android.R.id.message is the TextView that holds the text passed to setMessage.
        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        messageText.setTextSize(22);

        // button1 is the positive button; it is drawn in red to mark the download action.
        Button posButton = (Button) alert.findViewById(android.R.id.button1);
        posButton.setTextSize(18);
        posButton.setTransformationMethod(null);
        posButton.setTextColor(getResources().getColor(R.color.colorRed));
        // button2 is the negative button.
        Button negButton = (Button) alert.findViewById(android.R.id.button2);
        negButton.setTextSize(18);
        negButton.setTransformationMethod(null);
        // button3 is the neutral slot. No neutral button is added by this builder, yet its text
        // size is still set.
        Button neuButton = (Button) alert.findViewById(android.R.id.button3);
        neuButton.setTextSize(18);
    }

    /**
     * Запуск диалогового окна скачивания звуков
     */
    private void startSoundDownload() {

        Intent intent = new Intent(getActivity(), DialogDownloadSound.class);
        // Passes the boolean extra fromMenu as true to DialogDownloadSound.
        intent.putExtra("fromMenu", true);
        startActivity(intent);
    }

    /**
     * Открытие настроек подключения
     */
    private void openConnectionSettings() {

        Intent intent = new Intent(getActivity(), ActivityAuthIds.class);
        // Request code 1 must stay equal to the value tested in onActivityResult, or the restart
        // warning will not appear.
        startActivityForResult(intent, 1);
    }

    /**
     * Открытие настроек смены водителя
     */
    private void openChangeDriver() {

        Intent intent = new Intent(getActivity(), ActivityAuthDriver.class);
        // Request code 2 must stay equal to the value tested in onActivityResult, or the restart
        // warning will not appear.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only an OK result from either auth activity shows the warning. A cancelled result, such
        // as when the user leaves with back, or any other request code shows nothing.
        if ((requestCode == 1 || requestCode == 2) && resultCode == Activity.RESULT_OK) {
            DialogHelper dialogHelper = new DialogHelper();
            // DialogHelper shows a dialog titled with the warning string and the youMustReopenApp
            // message. No restart is performed here.
            dialogHelper.showCustomDialog(getContext(), getString(R.string.warning),
                    getString(R.string.youMustReopenApp));
        }
    }
}
