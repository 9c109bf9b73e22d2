/*
 * Persists the driver's settings as a single row of the "preferences" table through DatabaseHelper
 * and rebuilds them into a PreferencesState on load. savePreferences stores each boolean as 1 or 0
 * and overwrites existing rows. loadPreferences reads them back, treating only exactly 1 as true,
 * hands the result to TordaTiaDriver and then applies the stored language to the app resources.
 * The save never inserts, so the row must already be in the table for any write to stick.
 */
package com.tordatia.fastaxidriver.storage;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.DisplayMetrics;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;
import com.tordatia.fastaxidriver.models.PreferencesState;

import java.util.Locale;

public class PreferencesStore {

    /**
     * Writes every field of the given state in one update; each call opens and closes its own
     * database connection, so nothing is held between calls.
     */
    public static void savePreferences(PreferencesState preferencesState) {
        final SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getWritableDatabase();

        final ContentValues values = new ContentValues();
        
        // Booleans are stored as integers because SQLite has no boolean type; loadPreferences
        // compares against 1, so any stored value other than 1 reads back as false.
        values.put("show_drivers_on_map", preferencesState.getShowDriversOnMap() ? 1 : 0);
        values.put("show_radius", preferencesState.getShowRadius() ? 1 : 0);
        values.put("show_selected_sectors", preferencesState.getShowSelectedSectors() ? 1 : 0);
        values.put("show_sector_prices", preferencesState.getShowSectorPrices() ? 1 : 0);
        values.put("map_cache_size", preferencesState.getMapCacheSize());
        values.put("language", preferencesState.getLanguage());
        values.put("sectors_view_mode", preferencesState.getSectorsViewMode());
        values.put("mandatory_order_sound", preferencesState.getMandatoryOrderSound()?1:0);
        values.put("mandatory_order_vibro", preferencesState.getMandatoryOrderVibro()?1:0);
        values.put("free_order_sound", preferencesState.getFreeOrderSound()?1:0);
        values.put("free_order_vibro", preferencesState.getFreeOrderVibro()?1:0);
        values.put("messages_sound", preferencesState.getMessagesSound()?1:0);
        values.put("messages_vibro", preferencesState.getMessagesVibro()?1:0);
        values.put("other_events_sound", preferencesState.getOtherEventsSound()?1:0);
        values.put("other_events_vibro", preferencesState.getOtherEventsVibro()?1:0);
        values.put("navigation_sound", preferencesState.getNavigationSound()?1:0);
        values.put("free_order_text_at_bottom", preferencesState.getFreeOrderTextAtBottom()?1:0);
        values.put("free_orders_appearance_mode", preferencesState.getFreeOrdersAppearanceMode());
        values.put("advance_orders_together", preferencesState.getAdvanceOrdersTogether()?1:0);
        // The column holds the value of isDayTheme, so 1 means the day theme is on.
        values.put("day_night_mode", preferencesState.isDayTheme()?1:0);
        
        // A null where clause updates every row of the table and inserts none, so if the table is
        // empty this call changes nothing.
        db.update("preferences", values, null, null);

        db.close();
    }

    /**
     * Reads the preferences row and passes the resulting PreferencesState to
     * TordaTiaDriver.setCityInfo. It then switches the locale when a language other than 0 is
     * stored.
     */
    public static void loadPreferences() {
        final SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getReadableDatabase();

        // Each column is later found by name with getColumnIndex, so the order of this list does
        // not matter as long as every name exists in the table.
        final Cursor query =
                db.query("preferences", new String[] {"show_drivers_on_map", "show_radius", "show_selected_sectors", "show_sector_prices", "map_cache_size", "language", "sectors_view_mode", "mandatory_order_sound", "mandatory_order_vibro", "free_order_sound", "free_order_vibro", "messages_sound", "messages_vibro", "other_events_sound", "other_events_vibro", "navigation_sound", "free_order_text_at_bottom", "free_orders_appearance_mode", "advance_orders_together", "day_night_mode"}, null, null, null,
                        null, null);

        // These defaults stand when the table has no rows; for example an empty table yields a map
        // cache size of 500, language 0, and sound on with vibration off for every event type.
        boolean showDriversOnMap = true;
        boolean showRadius = true;
        boolean showSelectedSectors = true;
        boolean showSectorPrices = true;
        
        int mapCacheSize = 500;
        int language = 0;
        int sectorsViewMode = 0;
        
        boolean mandatoryOrderSound = true;
        boolean mandatoryOrderVibro = false;
        boolean freeOrderSound = true;
        boolean freeOrderVibro = false;
        boolean messagesSound = true;
        boolean messagesVibro = false;
        boolean otherEventsSound = true;
        boolean otherEventsVibro = false;
        boolean navigationSound = true;
        boolean freeOrderTextAtBottom = true;
        int freeOrdersAppearanceMode = 0;
        boolean advanceOrdersTogether = true;
        boolean dayNightMode = true;
        
        // Every row overwrites the same locals, so with several rows the last one returned wins.
        while (query.moveToNext()) {
            showDriversOnMap = query.getInt(query.getColumnIndex("show_drivers_on_map")) == 1;
            showRadius = query.getInt(query.getColumnIndex("show_radius")) == 1;
            showSelectedSectors = query.getInt(query.getColumnIndex("show_selected_sectors")) == 1;
            showSectorPrices = query.getInt(query.getColumnIndex("show_sector_prices")) == 1;
            mapCacheSize = query.getInt(query.getColumnIndex("map_cache_size"));
            language = query.getInt(query.getColumnIndex("language"));
            sectorsViewMode = query.getInt(query.getColumnIndex("sectors_view_mode"));
            mandatoryOrderSound = query.getInt(query.getColumnIndex("mandatory_order_sound")) == 1;
            mandatoryOrderVibro = query.getInt(query.getColumnIndex("mandatory_order_vibro")) == 1;
            freeOrderSound = query.getInt(query.getColumnIndex("free_order_sound")) == 1;
            freeOrderVibro = query.getInt(query.getColumnIndex("free_order_vibro")) == 1;
            messagesSound = query.getInt(query.getColumnIndex("messages_sound")) == 1;
            messagesVibro = query.getInt(query.getColumnIndex("messages_vibro")) == 1;
            otherEventsSound = query.getInt(query.getColumnIndex("other_events_sound")) == 1;
            otherEventsVibro = query.getInt(query.getColumnIndex("other_events_vibro")) == 1;
            navigationSound = query.getInt(query.getColumnIndex("navigation_sound")) == 1;
            freeOrderTextAtBottom = query.getInt(query.getColumnIndex("free_order_text_at_bottom")) == 1;
            freeOrdersAppearanceMode = query.getInt(query.getColumnIndex("free_orders_appearance_mode"));
            advanceOrdersTogether = query.getInt(query.getColumnIndex("advance_orders_together")) == 1;
            dayNightMode = query.getInt(query.getColumnIndex("day_night_mode")) == 1;
        }

        query.close();

        db.close();

        // Arguments are positional and must follow the PreferencesState constructor's parameter
        // order, not the column order used above; here navigationSound comes after
        // advanceOrdersTogether.
        TordaTiaDriver.setCityInfo(new PreferencesState(
                showDriversOnMap, 
                showRadius, 
                showSelectedSectors, 
                showSectorPrices, 
                mapCacheSize, 
                language, 
                sectorsViewMode,
                mandatoryOrderSound,
                mandatoryOrderVibro,
                freeOrderSound,
                freeOrderVibro,
                freeOrderTextAtBottom,
                freeOrdersAppearanceMode,
                advanceOrdersTogether,
                navigationSound,
                messagesSound,
                messagesVibro,
                otherEventsSound,
                otherEventsVibro,
                dayNightMode));
        
        // 0 keeps the system language; unknown values fall back to English
        switch (language) {
            // With 0 nothing is applied, so whatever locale the resources already carry, including
            // one set by an earlier call in the same process, stays in effect.
            case 0:
            	break;
            // Codes 1 to 3 select the language tags "en", "ru" and "uk" in that order.
            case 1:
            	setLocaleLang("en");
            	break;
            case 2:
            	setLocaleLang("ru");
                break;
            case 3:
            	setLocaleLang("uk");
                break;
            default:
            	setLocaleLang("en");
                break;
        }
    }

    /**
     * Edits the Configuration object of the application context's shared Resources in place and
     * applies it with updateConfiguration, so later lookups through those resources use the new
     * language.
     */
    private static void setLocaleLang(String lang) {
        Locale locale = new Locale(lang);
        Resources res = TordaTiaDriver.getAppContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }
}
