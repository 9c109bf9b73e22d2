/*
 * Turns a server response of the form {"packet": "..."}, whose packet is itself JSON array text,
 * into a single outcome. That outcome is either one onPricesReceived call carrying sixteen doubles
 * from the first record, or onFailure. The response is parsed twice: first as an object to pull
 * out the packet string, then that string as an array. Every exit calls one of the two listener
 * methods.
 */
package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.callbacks.PricesListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdditionalPricesParser {
    /**
     * Every path without data ends in onFailure, including a literal "null" response and parse
     * errors.
     */
    public static void parse(String response, PricesListener listener) {
        if (response == null || response.isEmpty() || response.equals("null")) {
            listener.onFailure();
            return;
        }
        try {
            JSONObject obj = new JSONObject(response);
            // getString is strict, so a response without a packet key throws and ends in
            // onFailure.
            String packet = obj.getString("packet");
            if (!packet.equals("null")) {
                // Packet text that is not a JSON array makes this constructor throw, and the catch
                // below turns that into onFailure.
                JSONArray arr = new JSONArray(packet);
                // Only the first record is used. An empty array throws here and leads to onFailure.
                JSONObject item = arr.getJSONObject(0);
                // Missing or non-numeric fields arrive as NaN, the optDouble default.
                listener.onPricesReceived(
                        item.optDouble("f1"),
                        item.optDouble("f2"),
                        item.optDouble("f3"),
                        item.optDouble("f4"),
                        item.optDouble("f5"),
                        item.optDouble("f6"),
                        item.optDouble("f7"),
                        item.optDouble("f8"),
                        item.optDouble("f9"),
                        item.optDouble("f10"),
                        item.optDouble("f11"),
                        item.optDouble("f12"),
                        item.optDouble("f13"),
                        item.optDouble("f14"),
                        item.optDouble("f15"),
                        item.optDouble("f16")
                );
            } else {
                listener.onFailure();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
        }
    }
}
