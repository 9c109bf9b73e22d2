/*
 * Copies the driver's filter settings between the app-wide settings object returned by
 * TordaTiaDriver.getSettings() and the local "filter" table. saveFilter reads the settings and
 * writes them over the table's rows. loadFilter reads the rows back and pushes all twelve values
 * into the settings object. Both methods pair each column with an OrderState getter or setter
 * whose name differs from the column's, and the two pairings must stay in step or values will come
 * back in the wrong fields.
 */
package com.tordatia.fastaxidriver.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;
import com.tordatia.fastaxidriver.models.OrderState;

public class FilterStore {

    public static void saveFilter() {

        OrderState orderState = TordaTiaDriver.getSettings();

        SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getWritableDatabase();
        ContentValues cv = new ContentValues();

        // Booleans are stored as 1 or 0. For example, isOrderAccepted() true is written to
        // is_radius_enable as 1.
        cv.put("is_radius_enable", orderState.isOrderAccepted() ? 1 : 0);
        cv.put("radius", orderState.getRadius());

        cv.put("is_payment_type_enable", orderState.isCompleted() ? 1 : 0);
        cv.put("payment_cash", orderState.getAcceptCash() ? 1 : 0);
        cv.put("payment_credit_card", orderState.getAcceptCard() ? 1 : 0);
        cv.put("payment_bonus", orderState.getAcceptCoupon() ? 1 : 0);
        cv.put("payment_non_cash", orderState.isShowOnMap() ? 1 : 0);

        cv.put("price_enable", orderState.isCancelled() ? 1 : 0);
        cv.put("price_min_in", orderState.getLengthKm());
        cv.put("min_km_in", orderState.getWaitMinutes());
        cv.put("price_per_km_in", orderState.getExtraCharge());
        cv.put("price_per_km_out", orderState.getDiscount());

        // Like the other update calls, this has no WHERE clause: it changes all existing rows and
        // inserts nothing if the table is empty.
        db.update("filter", cv, null, null);
        db.close();

    }

    public static void loadFilter() {

        SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getReadableDatabase();
        Cursor filter = db.query("filter", new String[]{
                "is_radius_enable", "radius",
                "is_payment_type_enable", "payment_cash",  "payment_credit_card", "payment_bonus",
                "payment_non_cash",
                "price_enable", "price_min_in", "min_km_in", "price_per_km_in", "price_per_km_out"

        }, null, null, null, null, null);

        // These defaults apply when the table has no rows: the radius and price filters are off,
        // all four payment flags are true and every number is 0.
        boolean is_radius_enable = false;
        double radius = 0;

        boolean is_payment_type_enable = false;
        boolean payment_cash = true;
        boolean payment_credit_card = true;
        boolean payment_bonus = true;
        boolean payment_non_cash = true;

        boolean price_enable = false;
        double price_min_in = 0;
        double min_km_in = 0;
        double price_per_km_in = 0;
        double price_per_km_out = 0;

        // If there are several rows, the last row read wins.
        while (filter.moveToNext()) {

            // Only a stored 1 reads as true, so a value of 2 or NULL (which getInt returns as 0)
            // gives false.
            is_radius_enable = filter.getInt(filter.getColumnIndex("is_radius_enable")) == 1;
            radius = filter.getDouble(filter.getColumnIndex("radius"));

            is_payment_type_enable = filter.getInt(filter.getColumnIndex("is_payment_type_enable")) == 1;
            payment_cash = filter.getInt(filter.getColumnIndex("payment_cash")) == 1;
            payment_credit_card = filter.getInt(filter.getColumnIndex("payment_credit_card")) == 1;
            payment_bonus = filter.getInt(filter.getColumnIndex("payment_bonus")) == 1;
            payment_non_cash = filter.getInt(filter.getColumnIndex("payment_non_cash")) == 1;

            price_enable = filter.getInt(filter.getColumnIndex("price_enable")) == 1;
            price_min_in = filter.getDouble(filter.getColumnIndex("price_min_in"));
            min_km_in = filter.getDouble(filter.getColumnIndex("min_km_in"));
            price_per_km_in = filter.getDouble(filter.getColumnIndex("price_per_km_in"));
            price_per_km_out = filter.getDouble(filter.getColumnIndex("price_per_km_out"));

        }

        filter.close();
        db.close();

        // The setters run only after the database is closed, and they use the same column pairing
        // as saveFilter. For example, min_km_in goes back into setWaitMinutes.
        TordaTiaDriver.getSettings().setOrderAccepted(is_radius_enable);
        TordaTiaDriver.getSettings().setRadius(radius);
        TordaTiaDriver.getSettings().setCompleted(is_payment_type_enable);
        TordaTiaDriver.getSettings().setAcceptCash(payment_cash);
        TordaTiaDriver.getSettings().setAcceptCard(payment_credit_card);
        TordaTiaDriver.getSettings().setAcceptCoupon(payment_bonus);
        TordaTiaDriver.getSettings().setShowOnMap(payment_non_cash);
        TordaTiaDriver.getSettings().setCancelled(price_enable);
        TordaTiaDriver.getSettings().setLengthKm(price_min_in);
        TordaTiaDriver.getSettings().setWaitMinutes(min_km_in);
        TordaTiaDriver.getSettings().setExtraCharge(price_per_km_in);
        TordaTiaDriver.getSettings().setDiscount(price_per_km_out);
    }

}
