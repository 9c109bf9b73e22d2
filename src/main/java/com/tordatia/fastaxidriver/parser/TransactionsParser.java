/*
 * Passes each element of the "packet" array to onItemParsed as a name, a size, a status and a
 * price. onParseFinished runs after the loop, or after a JSON error.
 */
package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.callbacks.TransactionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsParser {
    /**
     * There is no onStart. A null or empty response or a "null" packet returns without onParseFinished.
     * After a JSON error, onParseFinished still fires.
     */
    public static void parse(String response, TransactionListener listener) {
        if (response == null || response.isEmpty())
            return;
        try {
            JSONObject obj = new JSONObject(response);
            String packet = obj.getString("packet");
            if (packet.equals("null")) {
                return;
            }
            JSONArray arr = new JSONArray(packet);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject order = arr.getJSONObject(i);
                // Missing fields give "" for the name and 0 for size and price, so a sparse
                // element is still reported.
                String name = order.optString("f1");
                int size = order.optInt("f2", 0);
                // A missing f3 gives 0, as optInt defaults to 0.
                int status = order.optInt("f3");
                double price = order.optDouble("f4", 0.0);
                listener.onItemParsed(name, size, status, price);
            }
        } catch (JSONException e) {
            // Items parsed before the error stay reported.
            e.printStackTrace();
        }
        listener.onParseFinished();
    }
}
