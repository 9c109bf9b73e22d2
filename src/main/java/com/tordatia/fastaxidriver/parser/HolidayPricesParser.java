/*
 * Replaces a holiday price list through the listener: clearPrices, then one addPrice per element
 * of the "packet" array, then commitPrices. Each addPrice carries three strings, an additive price
 * and a multiplying price. Any absent, "null" or unreadable input sends reloadPrices instead.
 */
package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.callbacks.HolidayPriceListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every outcome ends in either commitPrices or reloadPrices, so the listener always learns how parsing
 * finished.
 */
public class HolidayPricesParser {
    public static void parse(String data, HolidayPriceListener listener){
        // A whole reply that is the text "null" is treated like an absent one.
        if (data == null || data.isEmpty() || data.equals("null")) {
            listener.reloadPrices();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            String packet = jsonObject.getString("packet");
            if (!packet.equals("null")) {

                JSONArray jsonArray = new JSONArray(packet);

                // clearPrices runs only after the packet text has parsed as an array. A malformed
                // packet therefore reaches reloadPrices without the old prices ever being cleared.
                listener.clearPrices();

                // All five fields are required; a missing one aborts the batch, and reloadPrices
                // follows the points already added after clearPrices.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String f1 = object.getString("f1");
                    String f2 = object.getString("f2");
                    String f3 = object.getString("f3");
                    double priceAdd = object.getDouble("f4");
                    double priceMulti = object.getDouble("f5");

                    listener.addPrice(f1, f2, f3, priceAdd, priceMulti);
                }

                listener.commitPrices();
            }else {
                listener.reloadPrices();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listener.reloadPrices();
        }
    }
}
