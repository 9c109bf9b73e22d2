/*
 * Rebuilds a list of sector details: reset, then one addDetail per "packet" element, then build.
 * Each addDetail carries a call sign, a status text, an address and a color code.
 */
package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.callbacks.SyncListener;
import com.tordatia.fastaxidriver.storage.DriverUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectorDetailsParser {
    /**
     * reset fires only once packet is known to hold data. build fires only if every record
     * parses, so a bad record leaves the listener started with no build.
     */
    public static void parse(String response, SyncListener listener) {
        // Empty input returns before any callback, the same as a "null" packet.
        if (response == null || response.isEmpty())
            return;
        try {
            JSONObject obj = new JSONObject(response);
            String packet = obj.getString("packet");
            if (packet.equals("null")) {
                return;
            }
            // reset runs before the packet text is parsed. Packet text that is not an array leaves
            // the listener reset, with no details and no build.
            listener.reset();
            JSONArray arr = new JSONArray(packet);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject order = arr.getJSONObject(i);
                int callSign = order.getInt("f1");
                // The numeric code in f2 is turned into text before delivery.
                String statusText = DriverUtils.statusText(order.getInt("f2"));
                String address = order.getString("f3");
                int colorCode = order.getInt("f4");
                listener.addDetail(callSign, statusText, address, colorCode);
            }
            listener.build();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
