package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.callbacks.ConnectionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mirrors HolidayPricesParser: absent, "null" or malformed input ends in reloadIntervals, success in commitIntervals.
 */
public class IdsParser {
    public static void parse(String data, ConnectionListener listener){
        if (data == null || data.isEmpty() || data.equals("null")) {
            listener.reloadIntervals();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            String packet = jsonObject.getString("packet");
            if (!packet.equals("null")) {

                JSONArray jsonArray = new JSONArray(packet);

                listener.clearIntervals();

                for (int i = 0; i<jsonArray.length(); i++){
                    JSONObject object = jsonArray.getJSONObject(i);
                    // f1 is required; one bad entry sends reloadIntervals after the ids already added.
                    int id = object.getInt("f1");
                    listener.addInterval(id);
                }

                listener.commitIntervals();
            }else {
                listener.reloadIntervals();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listener.reloadIntervals();
        }
    }
}
