/*
 * Parses a packet-wrapped array of service entries and calls onMessage once per element with its
 * id, date, text and button value.
 */
package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.callbacks.MessageListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntriesParser {
    public static void parse(String data, MessageListener listener){
        if (data == null || data.isEmpty()) return;

        try {
            JSONObject jsonObject = new JSONObject(data);
            String packet = jsonObject.getString("packet");

            // A packet sent as JSON null reads as the text "null" and is dropped like an empty
            // one.
            if (packet == null || packet.isEmpty() || packet.equals("null")) return;

            JSONArray array = new JSONArray(packet);

            for (int i=0; i<array.length(); i++){
                JSONObject object = array.getJSONObject(i);

                int id = object.optInt("f1");
                int date = object.optInt("f2");
                String message = object.optString("f3");
                // Absent fields read as 0 or empty; a non-object element throws and stops the loop
                // after earlier onMessage calls.
                int buttonClick = object.optInt("f4",0);

                listener.onMessage(id,date, message, buttonClick);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
