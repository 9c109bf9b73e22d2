/*
 * Builds sector rows from the "packet" array. The f1 id of each row is joined to the shared order
 * list held by TordaTiaDriver to get a name and a color code. Counts come from f2 and f3, and the
 * listener gets reset followed by one addSector per element.
 */
package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.callbacks.ShiftListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectorsParser {
    /**
     * No end callback. A "null" packet fails in the JSONArray constructor before reset, so
     * nothing is called.
     */
    public static void parse(String response, ShiftListener listener) {
        if (response == null || response.isEmpty())
            return;
        try {
            JSONObject obj = new JSONObject(response);
            String packet = obj.getString("packet");
            JSONArray arr = new JSONArray(packet);
            listener.reset();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject order = arr.getJSONObject(i);
                // A missing f1 gives 0, which is then looked up like any other id.
                int id = order.optInt("f1");
                String name = "";
                String code = "";
                // Linear search of the order list for every record, so the cost is records ×
                // orders. The first id match wins, and with no match name and code stay "".
                for (int j = 0; j < TordaTiaDriver.getOrders().size(); j++) {
                    if (TordaTiaDriver.getOrders().get(j).getId() == id) {
                        name = TordaTiaDriver.getOrders().get(j).getName();
                        code = TordaTiaDriver.getOrders().get(j).getColor();
                        break;
                    }
                }
                // Missing or non-numeric counts give 0.
                int totalOrders = order.optInt("f2");
                int workingOrders = order.optInt("f3");
                listener.addSector(id, name, code, totalOrders, workingOrders);
            }
        } catch (JSONException e) {
            // Sectors added before a failing element stay with the listener, and nothing marks the
            // list as cut short.
            e.printStackTrace();
        }
    }
}
