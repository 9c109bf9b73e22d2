/*
 * Maps the first record of a {"packet": "..."} response onto a single commitSettings call with 46
 * positional arguments, or falls back to reloadSettings when no settings can be read. Each field
 * is converted by its expected type. Flags become true only when the int is exactly 1, and plain
 * ints pass straight through. Some fields are read as strings, and f41 to f44 are read as doubles.
 * Every field read uses a lenient opt getter, so a missing or wrongly typed field yields a default
 * instead of failing the whole record.
 */
package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.callbacks.SettingsListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverSettingsParser {
    /**
     * Fields are positional: f1..f46 must stay in the exact order of the commitSettings parameters.
     * reloadSettings covers a null or empty response, a "null" packet, an empty array and any parse
     * error.
     */
    public static void parse(String response, SettingsListener listener) {
        if (response == null || response.isEmpty()) {
            listener.reloadSettings();
            return;
        }
        try {
            JSONObject obj = new JSONObject(response);
            // getString is strict here, unlike the field reads below, so a response without a
            // packet key reaches reloadSettings through the catch.
            String packet = obj.getString("packet");
            if (! packet.equals("null")) {
                // Packet text that is not an array throws in this constructor, and so does an
                // empty array when record 0 is taken just after. Both cases go to reloadSettings
                // rather than committing defaults.
                JSONArray arr = new JSONArray(packet);
                // Only the first record is read.
                JSONObject status = arr.getJSONObject(0);
                // Defaults follow the opt getters. A missing int field gives 0, which makes its
                // flag false, and a missing string field gives "". A missing double gives NaN. For
                // example, an absent f2 commits 0 and an absent f3 commits false.
                listener.commitSettings(
                        (status.optInt("f1")==1),
                        status.optInt("f2"),
                        (status.optInt("f3")==1),
                        (status.optInt("f4")==1),
                        (status.optInt("f5")==1),
                        (status.optInt("f6")==1),
                        (status.optInt("f7")==1),
                        (status.optInt("f8")==1),
                        (status.optInt("f9")==1),
                        (status.optInt("f10")==1),
                        (status.optInt("f11")==1),
                        status.optInt("f12"),
                        status.optInt("f13"),
                        (status.optInt("f14")==1),
                        (status.optInt("f15")==1),
                        (status.optInt("f16")==1),
                        (status.optInt("f17")==1),
                        (status.optInt("f18")==1),
                        status.optString("f19"),
                        (status.optInt("f20")==1),
                        status.optInt("f21"),
                        (status.optInt("f22")==1),
                        (status.optInt("f23")==1),
                        (status.optInt("f24")==1),
                        (status.optInt("f25")==1),
                        (status.optInt("f26")==1),
                        status.optInt("f27"),
                        (status.optInt("f28")==1),
                        (status.optInt("f29")==1),
                        status.optInt("f30"),
                        status.optInt("f31"),
                        (status.optInt("f32")==1),
                        status.optString("f33"),
                        status.optString("f34"),
                        status.optString("f35"),
                        status.optString("f36"),
                        status.optInt("f37"),
                        status.optInt("f38"),
                        status.optInt("f39"),
                        status.optInt("f40"),
                        status.optDouble("f41"),
                        (status.optDouble("f42")),
                        (status.optDouble("f43")),
                        (status.optDouble("f44")),
                        (status.optInt("f45")),
                        (status.optInt("f46")==1)
                );
            } else
                listener.reloadSettings();
        } catch (JSONException e) {
            e.printStackTrace();
            listener.reloadSettings();
        }
    }
}
