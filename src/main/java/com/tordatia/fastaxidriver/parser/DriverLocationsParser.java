/*
 * Converts a {"packet": "..."} response into one addLocation call per record, in array order. Each
 * call carries the f1 and f2 ints and the f3 latitude and f4 longitude doubles.
 */
package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.callbacks.PositionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverLocationsParser {
    public static void parse(String response, PositionListener listener) {
        // clear always fires, but there is never an end call. A "null" packet yields no items.
        listener.clear();
        if (response == null || response.isEmpty())
            return;
        try {
            JSONObject obj = new JSONObject(response);
            // getString is strict, so a response without a packet key throws and leaves the
            // listener cleared with no locations.
            String packet = obj.getString("packet");
            if (! packet.equals("null")) {
                // A packet that is neither "null" nor array text throws here and delivers nothing;
                // the error is only printed.
                JSONArray arr = new JSONArray(packet);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject order = arr.getJSONObject(i);
                    // Strict getters: a missing or non-numeric field throws and stops the loop,
                    // and earlier items stay delivered.
                    int pos = order.getInt("f1");
                    int time = order.getInt("f2");
                    double latitude = order.getDouble("f3");
                    double longitude = order.getDouble("f4");
                    listener.addLocation(pos, time, latitude, longitude);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
