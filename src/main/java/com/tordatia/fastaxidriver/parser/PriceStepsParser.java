/*
 * Builds a fare table. After onStart, each element of the "packet" array gives one onStep with a
 * cost, a time and a distance, and onComplete closes the table.
 */
package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.callbacks.FareListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same outcome rule as HolidayPricesParser: onComplete on success, onFailure on absent, "null" or malformed
 * input.
 */
public class PriceStepsParser {

    public static void parse(String data, FareListener listener) {
        // A whole reply that is the text "null" counts as absent.
        if (data == null || data.isEmpty() || data.equals("null")) {
            listener.onFailure();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            String packet = jsonObject.getString("packet");
            if (!packet.equals("null")) {
                JSONArray jsonArray = new JSONArray(packet);

                // onStart waits until the packet text has parsed as an array. A packet that is not
                // an array reaches onFailure with no onStart before it.
                listener.onStart();

                for (int i=0; i<jsonArray.length(); i++){
                    JSONObject object = jsonArray.getJSONObject(i);
                    // f1 to f3 are required; a missing one sends onFailure after the fares already
                    // added.
                    double cost = object.getDouble("f1");
                    double time = object.getDouble("f2");
                    double distance = object.getDouble("f3");

                    listener.onStep(cost,time,distance);
                }

                listener.onComplete();
            }else {
                listener.onFailure();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
        }
    }
}
