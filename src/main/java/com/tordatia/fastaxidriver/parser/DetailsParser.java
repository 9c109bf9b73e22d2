/*
 * Reads one booking's details from a packet-wrapped JSON array and hands them to onOrderDetails in
 * a single call. Every field is read with an opt getter, so missing keys become 0, false or empty
 * values rather than errors. Strings that arrive as JSON null are mapped to empty, and flags are
 * decoded from 0/1 integers.
 */
package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.callbacks.BookingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsParser {
    public static void parse(String data, BookingListener listener){
        // Empty input, a "null" packet, an empty array or a parse error all end without calling
        // onOrderDetails.
        if (data == null || data.isEmpty() || data.equals("null")) return;

        try {
            JSONObject jsonObject = new JSONObject(data);
            // A missing packet key throws, and the catch below takes it, so a body without packet
            // ends like the other no-call cases.
            String packet = jsonObject.getString("packet");

            // Catches a packet whose text is null, the form a JSON null takes once read as a
            // string.
            if (!packet.equals("null")) {
                JSONArray jsonArray = new JSONArray(packet);
                // Only index 0 is read; any further bookings in the array are ignored.
                JSONObject object = jsonArray.getJSONObject(0);

                int statusBookings = object.optInt("f1");
                // statusName is not mapped like the other strings, so a JSON null comes through as
                // the text "null" and an absent key as empty.
                String statusName = object.optString("f2");
                // Flags are true only for exactly 1; 0, 2 or an absent key all give false.
                boolean canEdit = object.optInt("f3") == 1;
                boolean statusInProgress = object.optInt("f4") == 1;
                int statusSound = object.optInt("f5");
                String phoneNumber = object.optString("f6").equals("null") ? "" : object.optString("f6");
                String carMake = object.optString("f7").equals("null") ? "" : object.optString("f7");
                boolean statusWait = object.optInt("f8") == 1;
                boolean statusNew = object.optInt("f9") == 1;
                boolean statusReady = object.optInt("f10") == 1;
                boolean statusWork = object.optInt("f11") == 1;
                boolean statusPreOrder = object.optInt("f12") == 1;
                boolean statusBusy = object.optInt("f13") == 1;
                boolean statusDone = object.optInt("f14") == 1;
                boolean statusReject = object.optInt("f15") == 1;
                String type = object.optString("f16").equals("null") ? "" : object.optString("f16");
                // Numeric fields pass 0 or 0.0 as the default, so absent or non-numeric values
                // read as zero rather than NaN, and a real zero looks the same as a missing one.
                double start = object.optDouble("f17", 0.0);
                String startDate = object.optString("f18").equals("null") ? "" : object.optString("f18");
                // The json-named fields are forwarded as raw text and are not decoded here; empty
                // means absent or JSON null.
                String jsonProperties = object.optString("f19").equals("null") ? "" : object.optString("f19");
                String jsonDateTimes = object.optString("f20").equals("null") ? "" : object.optString("f20");
                String jsonPointsChain = object.optString("f21").equals("null") ? "" : object.optString("f21");
                String jsonStatusesChain = object.optString("f22").equals("null") ? "" : object.optString("f22");
                String jsonCoordinates = object.optString("f23").equals("null") ? "" : object.optString("f23");
                String coordinatesId = object.optString("f24").equals("null") ? "" : object.optString("f24");
                String order = object.optString("f25").equals("null") ? "" : object.optString("f25");
                double cost = object.optDouble("f26", 0.0);
                double bookingDistance = object.optDouble("f27", 0.0);
                double drivingDistance = object.optDouble("f28", 0.0);
                double drivingTime = object.optDouble("f29", 0.0);
                double waitingTime = object.optDouble("f30", 0.0);
                int rate = object.optInt("f31", 0);
                // comRate is narrowed to float, so 0.1 arrives as the nearest float, about
                // 0.100000001.
                float comRate = (float) object.optDouble("f32", 0.0);
                double bonuses = object.optDouble("f33", 0.0);
                double cashless = object.optDouble("f34", 0.0);
                double realCashless = object.optDouble("f35", 0.0);

                // Arguments are positional and neighbours often share a type, so a swap still
                // compiles; keep the order matched to onOrderDetails.
                listener.onOrderDetails(statusBookings, statusName, canEdit, statusInProgress, statusSound, phoneNumber, carMake,
                        statusWait, statusNew, statusReady, statusWork, statusPreOrder, statusBusy, statusDone, statusReject,
                        type, start, startDate, jsonProperties, jsonDateTimes,  jsonPointsChain, jsonStatusesChain, jsonCoordinates,
                        coordinatesId, order, cost, bookingDistance, drivingDistance, drivingTime, waitingTime, rate, comRate,
                        bonuses, cashless, realCashless);
            }
        } catch (JSONException e) {
            // The error is only printed, so a malformed packet leaves the listener unaware.
            e.printStackTrace();
        }
    }
}
