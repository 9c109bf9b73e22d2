/*
 * Turns a server reply into a stream of month and year callbacks. The reply is a JSON object whose
 * "packet" field is read as text and parsed again as a JSON array. Each element gives one onMonth
 * call, always framed by onBegin and onEnd.
 */
package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.callbacks.CounterListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinanceMonthsParser {
    /**
     * onBegin and onEnd are paired on every path, including an empty response, a "null" packet and
     * parse errors.
     */
    public static void parse(String response, CounterListener listener) {
        listener.onBegin();
        if (response == null || response.isEmpty()) {
            listener.onEnd();
            return;
        }
        try {
            JSONObject obj = new JSONObject(response);
            String packet = obj.getString("packet");
            // The packet text "null" means there are no months. It is compared as a string before
            // any array parse.
            if (packet.equals("null")) {
                listener.onEnd();
                return;
            }
            JSONArray arr = new JSONArray(packet);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject order = arr.getJSONObject(i);
                // Missing or non-numeric f1 or f2 become 0 instead of stopping the list.
                int month = order.optInt("f1", 0);
                int year = order.optInt("f2", 0);
                listener.onMonth(month, year);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onEnd();
    }
}
