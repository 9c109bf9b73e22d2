/*
 * Turns each element of the "packet" array into one onPrice call with 27 values, mixing ints,
 * doubles, booleans and short strings. The framing is onStart, the onPrice calls, then onComplete.
 * Every other ending goes to onFailure.
 */
package com.tordatia.fastaxidriver.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tordatia.fastaxidriver.callbacks.JobListener;

/**
 * Parses an orders reply whose "packet" field holds a JSON array as text.
 */
public class PricesParser {

    /**
     * Reports one onPrice per array element, between onStart and onComplete. Null, empty or "null"
     * input, or a "null" packet, ends in onFailure without onStart.
     */
    public static void parse(String string, JobListener listener) {
        if (string != null && !string.isEmpty() && !string.equals("null")) {
            try {
                JSONObject result = new JSONObject(string);
                // A missing "packet" key throws from getString and ends in onFailure through the
                // catch.
                string = result.getString("packet");
                if (!string.equals("null")) {
                    JSONArray array = new JSONArray(string);
                    JSONObject order;
                    // onStart comes only after the packet text has parsed as an array. Packet text
                    // that is not a valid JSON array fails without onStart.
                    listener.onStart();
                    for (int i = 0; i < array.length(); i++) {
                        // A non-object element throws here and goes straight to the catch. For the
                        // short strings, f19 = "14:35:20" is passed as "14:35" and f19 = "9:05"
                        // stays "9:05". Each such string is fetched with optString up to three
                        // times.
                        order = array.getJSONObject(i);
                        // Keys f12 and f13 are passed after f14 and f15, so argument order does
                        // not follow key numbering. Missing numbers give 0 or NaN, and flags are
                        // true only for 1. The text "null" in f19, f20, f24 and f25 becomes "";
                        // other values keep at most their first five characters.
                        listener.onPrice(
                                order.optInt("f1"),
                                order.optString("f2"),
                                order.optDouble("f3"),
                                order.optDouble("f4"),
                                order.optDouble("f5"),
                                order.optDouble("f6"),
                                order.optDouble("f7"),
                                order.optDouble("f8"),
                                order.optDouble("f9"),
                                order.optDouble("f10"),
                                order.optDouble("f11"),
                                order.optDouble("f14"),
                                order.optInt("f15"),
                                order.optDouble("f12"),
                                order.optDouble("f13"),
                                order.optInt("f16") == 1,
                                order.optDouble("f17"),
                                order.optDouble("f18"),
                                order.optString("f19").equals("null") ? "" : order.optString("f19").substring(0, Math.min(5, order.optString("f19").length())),
                                order.optString("f20").equals("null") ? "" : order.optString("f20").substring(0, Math.min(5, order.optString("f20").length())),
                                order.optInt("f21") == 1,
                                order.optDouble("f22"),
                                order.optDouble("f23"),
                                order.optString("f24").equals("null") ? "" : order.optString("f24").substring(0, Math.min(5, order.optString("f24").length())),
                                order.optString("f25").equals("null") ? "" : order.optString("f25").substring(0, Math.min(5, order.optString("f25").length())),
                                order.optInt("f26") == 1,
                                order.optInt("f27") == 1
                        );
                    }
                    // Reached only when every element was read, so onComplete means the listener
                    // holds the full list.
                    listener.onComplete();
                } else {
                    // A "null" packet is the empty reply. The listener gets onFailure rather than
                    // an empty onStart and onComplete pair.
                    listener.onFailure();
                }
            } catch (JSONException e) {
                // A JSONException after onStart keeps the onPrice calls already made and ends in
                // onFailure instead of onComplete.
                e.printStackTrace();
                listener.onFailure();
            }
        } else {
            listener.onFailure();
        }
    }
}
