package com.tordatia.fastaxidriver.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tordatia.fastaxidriver.callbacks.AlertListener;

public class AddressParser {

    /**
     * clear fires even for null or empty input, and then nothing else follows. onComplete comes
     * after any parsed reply, including a "null" packet. Malformed JSON is only logged, so
     * onComplete never arrives; there is no onEmpty.
     */
    public static void parse(String string, AlertListener listener) {
        listener.clear();
        if (string != null && !string.isEmpty()) {
            try {
                JSONObject result = new JSONObject(string);
                string = result.getString("packet");
                if (!string.equals("null")) {
                    JSONArray array = new JSONArray(string);
                    JSONObject alert;
                    for (int i = 0; i < array.length(); i++) {
                        alert = array.getJSONObject(i);
                        // f1 to f4 and f7 are required: a missing one throws and drops the
                        // remaining alerts. The text "null" becomes "".
                        listener.addItem(
                                alert.getString("f1").equals("null") ? "" : alert.getString("f1"),
                                alert.getString("f2").equals("null") ? "" : alert.getString("f2"),
                                alert.getString("f3").equals("null") ? "" : alert.getString("f3"),
                                alert.getString("f4").equals("null") ? "" : alert.getString("f4"),
                                alert.optDouble("f5"),
                                alert.optDouble("f6"),
                                alert.getInt("f7")
                        );
                    }
                }
                listener.onComplete();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
