/*
 * Turns an order-changes packet into step-by-step listener calls. Each array entry either removes
 * an order by its f1 id or adds one built from many fields. The payload is a JSON object whose
 * packet string is parsed a second time as a JSON array. A normal batch starts with
 * onUpdateStarted and ends with onUpdateFinished, while the C and R markers end with
 * onOrdersCleared instead. A JSON error is only printed, so the listener gets no closing call for
 * that batch.
 */
package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.callbacks.TripDataListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangesParser {
    public static void parse(String data, TripDataListener listener){
        // Fires before the null check, so null or empty data returns right after onUpdateStarted
        // with no closing call.
        listener.onUpdateStarted();

        if (data == null || data.isEmpty()) return;

        try {
            JSONObject jsonObject = new JSONObject(data);
            // getString throws when the packet key is missing; the catch takes it, and no callback
            // follows onUpdateStarted.
            String packet = jsonObject.getString("packet");

            // C and R are plain markers, not JSON, so they are checked before parsing; they end
            // with onOrdersCleared, not onUpdateFinished.
            if (packet.equals("C") || packet.equals("R")){
                listener.onOrdersCleared();
                return;
            }

            JSONArray array = new JSONArray(packet);

            // An entry without f1 or cmd throws and stops the loop; earlier entries stay applied
            // and onUpdateFinished is skipped.
            for (int i = 0; i<array.length(); i++){
                JSONObject object = array.getJSONObject(i);

                String cmd = object.getString("cmd");
                int tripId = object.getInt("f1");

                // The minus test comes first, so a cmd containing both signs removes the order,
                // and a cmd with neither sign is skipped with no callback.
                if (cmd.contains("-")){
                    listener.onOrderRemoved(tripId);
                }else if (cmd.contains("+")){
                    // opt getters never throw. A missing int or flag reads as 0 (false) and a
                    // missing string as empty. A flag is true only for exactly 1, so an f5 of 2
                    // gives false. A JSON null string arrives as the text "null" and is mapped to
                    // empty in these lines.
                    final String f4 = object.optString("f4");
                    final boolean f5 = object.optInt("f5") == 1;
                    final boolean f6 = object.optInt("f6") == 1;
                    final String f7 = object.optString("f7").equals("null") ? "" : object.optString("f7");
                    final int f8 = object.optInt("f8");
                    final int f9 = object.optInt("f9");
                    final String f10 = object.optString("f10").equals("null") ? "" : object.optString("f10");
                    final boolean f11 = object.optInt("f11") == 1;
                    final boolean f12 = object.optInt("f12") == 1;
                    final boolean f13 = object.optInt("f13") == 1;
                    final boolean f14 = object.optInt("f14") == 1;
                    final boolean f15 = object.optInt("f15") == 1;
                    final boolean f16 = object.optInt("f16") == 1;
                    final boolean f17 = object.optInt("f17") == 1;
                    final boolean f18 = object.optInt("f18") == 1;
                    final String f19 = object.optString("f19").equals("null") ? "" : object.optString("f19");
                    final String f20 = object.optString("f20").equals("null") ? "" : object.optString("f20");
                    final String f21 = object.optString("f21").equals("null") ? "" : object.optString("f21");
                    final String f22 = object.optString("f22").equals("null") ? "" : object.optString("f22");
                    final String f23 = object.optString("f23").equals("null") ? "" : object.optString("f23");
                    final String f24 = object.optString("f24").equals("null") ? "" : object.optString("f24");
                    final String f25 = object.optString("f25").equals("null") ? "" : object.optString("f25");
                    final String f26 = object.optString("f26").equals("null") ? "" : object.optString("f26");
                    final int f27 = object.optInt("f27");
                    final String f28 = object.optString("f28").equals("null") ? "" : object.optString("f28");
                    final double f29 = object.optDouble("f29", 0.0);
                    final String f30 = object.optString("f30").equals("null") ? "" : object.optString("f30");
                    // Unlike f29, f32 and f33, these optDouble calls pass no default, so an absent
                    // value becomes NaN. The float cast of f31 keeps NaN, and comparing any of
                    // them with 0 will not detect a missing value.
                    final float f31 = (float) object.optDouble("f31");
                    final double f32 = object.optDouble("f32", 0.0);
                    final double f33 = object.optDouble("f33", 0.0);
                    final int f34 = object.optInt("f34");
                    final double f35 = object.optDouble("f35");
                    final double f36 = object.optDouble("f36");
                    final double f37 = object.optDouble("f37");
                    final double f38 = object.optDouble("f38");
                    final int f39 = object.optInt("f39");
                    final double lat = object.optDouble("f40");
                    final double lng = object.optDouble("f41");
                    final boolean isMoving = object.optInt("f42") == 1;
                    final double f43 = object.optDouble("f43");
                    final double f44 = object.optDouble("f44");
                    // Only a JSON null maps to the white default; an absent f45 comes back from
                    // optString as an empty string, not #ffffff.
                    final String f45 = object.optString("f45").equals("null") ? "#ffffff" : object.optString("f45");

                    // tripId comes first and the rest follow in field order; neighbours share
                    // types, so keep each position aligned with onOrderAdded.
                    listener.onOrderAdded(tripId, f4, f5, f6, f7,
                            f8, f9, f10, f11, f12, f13, f14, f15,
                            f16, f17, f18, f19, f20, f21, f22, f23,
                            f24, f25, f26, f27, f28, f29, f30, f31,
                            f32, f33, f34, f35, f36, f37, f38, f39,
                            lat, lng, isMoving, f43, f44, f45);
                }
            }

            listener.onUpdateFinished();
        } catch (JSONException e) {
            // The error is only printed; the listener gets no failure callback.
            e.printStackTrace();
        }
    }
}
