/*
 * Reads a list of daily totals from a {"packet": "..."} response. Each record's f1 name, f2 code
 * and f3 cash go to onDay, and the whole list is framed by onBegin before it and onEnd after it.
 */
package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.callbacks.PaymentListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyTotalsParser {
    /**
     * onBegin and onEnd are paired on every path, including an empty response, a "null" packet and
     * parse errors.
     */
    public static void parse(String response, PaymentListener listener) {
        listener.onBegin();
        if (response == null || response.isEmpty()) {
            listener.onEnd();
            return;
        }
        try {
            JSONObject obj = new JSONObject(response);
            String packet = obj.getString("packet");
            if (packet.equals("null")) {
                listener.onEnd();
                return;
            }
            JSONArray arr = new JSONArray(packet);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject order = arr.getJSONObject(i);
                // Strict getters: a bad record ends the list early, but onEnd still follows.
                String name = order.getString("f1");
                int code = order.getInt("f2");
                double cash = order.getDouble("f3");
                listener.onDay(name, code, cash);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // onEnd sits after the catch, not inside the try, and that placement is what keeps it
        // running after a parse error. Moving it into the try would leave the listener without an
        // end call on bad input.
        listener.onEnd();
    }
}
