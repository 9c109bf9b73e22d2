/*
 * Streams a list of action records from a {"packet": "..."} response to onAction, one call with
 * twelve fields per record. The calls come between onActionsStart and onActionsEnd. String fields
 * go through a null-to-empty mapping, and numeric fields fall back to explicit defaults. Because
 * of this, a sparse record still produces a call instead of stopping the loop.
 */
package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.callbacks.GpsDataListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinanceActionsParser {
    /**
     * Expects {"packet": ...} where packet holds a JSON array of records. onActionsStart is always
     * called. A null or empty response returns without onActionsEnd.
     */
    public static void parse(String response, GpsDataListener listener) {
        listener.onActionsStart();
        if (response == null || response.isEmpty())
            return;

        try {
            JSONObject obj = new JSONObject(response);
            // getString is strict, so a missing packet key jumps to the catch, and so does a
            // packet that is not array text, such as "null". The catch still reaches onActionsEnd
            // with no actions delivered.
            String packet = obj.getString("packet");

            JSONArray arr = new JSONArray(packet);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject order = arr.getJSONObject(i);
                // On Android optString renders a JSON null as "null", so that text becomes "".
                String localTime = order.optString("f1").equals("null") ? "" : order.optString("f1");
                String message = order.optString("f2").equals("null") ? "" : order.optString("f2");
                String shortMessage = order.optString("f3").equals("null") ? "" : order.optString("f3");
                int type = order.optInt("f4", 0);
                String address = order.optString("f5").equals("null") ? "" : order.optString("f5");
                String paid = order.optString("f6").equals("null") ? "" : order.optString("f6");
                // True only when f7 is exactly 1. Missing numeric fields default to 0.
                boolean autoPaid = order.optInt("f7", 0) == 1;
                int timeStamp = order.optInt("f8", 0);
                // The explicit 0.0 default means a missing odometer arrives as zero rather than as
                // the NaN that a bare optDouble would return.
                double odometer = order.optDouble("f9", 0.0);
                int orderId = order.optInt("f10", 0);
                int orderState = order.optInt("f11", 0);
                int status = order.optInt("f12", 0);
                listener.onAction(localTime, message, shortMessage, type, address, paid, autoPaid, timeStamp, odometer, orderId, orderState, status);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onActionsEnd();
    }
}
