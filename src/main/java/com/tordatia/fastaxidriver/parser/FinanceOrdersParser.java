/*
 * Parses a reply whose "packet" text holds a JSON array of orders, and passes each element to
 * onOrder as an id, a name, a price and a distance between onBegin and onEnd. A missing "packet"
 * key or an unparsable packet throws into the catch, which still lets onEnd run.
 */
package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.callbacks.OrderListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinanceOrdersParser {
    /**
     * onBegin and onEnd are paired on every path, including an empty response, a "null" packet and
     * parse errors.
     */
    public static void parse(String response, OrderListener listener) {
        listener.onBegin();
        if (response == null || response.isEmpty()) {
            listener.onEnd();
            return;
        }
        try {
            JSONObject obj = new JSONObject(response);
            String packet = obj.getString("packet");
            // The text "null" in packet is the empty case and returns before the array parse.
            if (packet.equals("null")) {
                listener.onEnd();
                return;
            }
            JSONArray arr = new JSONArray(packet);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject order = arr.getJSONObject(i);
                // Strict getters: a missing or mistyped field ends the list early, but onEnd still
                // follows.
                int id = order.getInt("f1");
                String name = order.getString("f2");
                double price = order.getDouble("f3");
                int distance = order.getInt("f4");
                listener.onOrder(id, name, price, distance);
            }
        } catch (JSONException e) {
            // Orders reported before the failing element are not withdrawn.
            e.printStackTrace();
        }
        listener.onEnd();
    }
}
