/*
 * Parses a {"packet": "..."} response whose packet is array text. Each record's f1 id and f2 text
 * go to onItem in array order, after onClear has run first.
 */
package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.callbacks.CarListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarsParser {
    /**
     * onClear always fires, but there is never an end call.
     */
    public static void parse(String response, CarListener listener) {
        listener.onClear();
        if (response == null || response.isEmpty())
            return;
        try {
            JSONObject obj = new JSONObject(response);
            // A missing packet key throws before any item is delivered, leaving the listener
            // cleared but empty. So does a packet that is not array text, such as "null".
            String packet = obj.getString("packet");
            JSONArray arr = new JSONArray(packet);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject status = arr.getJSONObject(i);
                // getInt and getString are strict: a missing field throws and stops the loop, and
                // earlier items stay delivered.
                int id = status.getInt("f1");
                String text = status.getString("f2");
                listener.onItem(id, text);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
