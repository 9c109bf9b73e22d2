/*
 * Reads the driver's current status from the first record of a {"packet": "..."} response. It
 * looks up the status text for the f1 id with DriverUtils.statusText and passes both, along with
 * three descriptive strings, to onStatus. It then signals onStatusRefresh.
 */
package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.callbacks.DriverStatusListener;
import com.tordatia.fastaxidriver.storage.DriverUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverStatusParser {
    /**
     * Only the first record is read. onStatus and onStatusRefresh fire only on success. A null or empty
     * response, a "null" packet or a parse error produces no callback at all.
     */
    public static void parse(String response, DriverStatusListener listener) {
        if (response == null || response.isEmpty())
            return;
        try {
            JSONObject obj = new JSONObject(response);
            String packet = obj.getString("packet");
            if (packet.equals("null")) {
                return;
            }
            JSONArray arr = new JSONArray(packet);
            JSONObject status = arr.getJSONObject(0);
            // optInt gives 0 when f1 is missing or not numeric, so that record still reaches
            // onStatus with status id 0 and the text looked up for 0.
            int statusId = status.optInt("f1");
            // optString renders a JSON null as "null", which is mapped to "" here and for f3 and
            // f4.
            String from_dsc = status.optString("f2").equals("null") ? "" : status.optString("f2");
            String street_dsc = status.optString("f3").equals("null") ? "" : status.optString("f3");
            String km = status.optString("f4").equals("null") ? "" : status.optString("f4");
            // onStatus is called before onStatusRefresh, so the new values are already delivered
            // when the refresh signal arrives.
            listener.onStatus(statusId, DriverUtils.statusText(statusId), from_dsc, street_dsc, km);
            listener.onStatusRefresh();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
