/*
 * Reads notices from the "packet" array of a JSON reply and passes each one to the listener's
 * onNotice as two integers and a text.
 */
package com.tordatia.fastaxidriver.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tordatia.fastaxidriver.callbacks.LocationListener;

public class NoticesParser {

    /**
     * Unlike the other parsers, this one reports no start, completion or empty state. Each element
     * gives one onNotice; null, empty, "null" or malformed input produces no call at all.
     */
    public static void parse(String string, LocationListener listener) {
        if (string != null && !string.isEmpty()) {
            try {
                JSONObject result = new JSONObject(string);
                // The input variable is reused to hold the packet text, which is checked again for
                // empty and "null" before parsing.
                string = result.getString("packet");
                if (string != null && !string.isEmpty() && !string.equals("null")) {
                    JSONArray array = new JSONArray(string);
                    JSONObject notice;
                    for (int i = 0; i < array.length(); i++) {
                        notice = array.getJSONObject(i);
                        // A missing f1 or f2 reads as 0 and a missing f3 as an empty string, so a
                        // sparse element is still reported. A non-object element throws and stops
                        // the rest.
                        listener.onNotice(
                                notice.optInt("f1"),
                                notice.optInt("f2"),
                                notice.optString("f3")
                        );
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
