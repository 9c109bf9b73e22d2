/*
 * Maps the first object of a JSON array onto one onOrderParsed call with 31 values, taken from
 * keys f1 to f31 in order. Numeric flags become booleans, text fields turn JSON null into an empty
 * string, and missing numbers fall back to 0. The listener receives either one complete call or
 * nothing.
 */
package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.callbacks.OrderOfferListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a single vehicle profile. The input is a bare JSON array, not wrapped in "packet", and
 * only its first element is used.
 */
public class OrderOfferParser {
    public static void parse(String data, OrderOfferListener listener){
        // Empty input, an empty array or a parse error produce no callback at all.
        if (data == null || data.isEmpty()) return;

        try {
            JSONArray array = new JSONArray(data);
            // An empty array makes getJSONObject(0) throw, so the catch is reached and no callback
            // fires. Elements after the first are ignored.
            JSONObject object = array.getJSONObject(0);

            String cityId = object.optString("f1");
            // Flags are true only for exactly 1; missing or other values read as false.
            boolean showVehicles = object.optInt("f2") == 1;
            boolean showDrivers = object.optInt("f3") == 1;
            // optString returns "null" for a JSON null. f4 and f5 must be present, since getString
            // throws on a missing key and onOrderParsed is then skipped.
            String selectVehicle = object.optString("f4").equals("null") ? "" : object.getString("f4");
            String vehicleText = object.optString("f5").equals("null") ? "" : object.getString("f5");
            boolean usePayments = object.optInt("f6") == 1;
            boolean useMap = object.optInt("f7") == 1;
            boolean useCards = object.optInt("f8") == 1;
            boolean useBonuses = object.optInt("f9") == 1;
            boolean useOrders = object.optInt("f10") == 1;
            boolean useServiceStat = object.optInt("f11") == 1;
            boolean useOrderCost = object.optInt("f12") == 1;
            boolean useReturnToOrder = object.optInt("f13") == 1;
            // From here on every text field uses optString on both sides, so a missing key gives
            // "" rather than an exception. A real string "null" also becomes "" and cannot be told
            // apart from a JSON null.
            String orderStatus = object.optString("f14").equals("null") ? "" : object.optString("f14");
            String orderService = object.optString("f15").equals("null") ? "" : object.optString("f15");
            String orderTariff = object.optString("f16").equals("null") ? "" : object.optString("f16");
            String orderAddresses = object.optString("f17").equals("null") ? "" : object.optString("f17");
            String orderClient = object.optString("f18").equals("null") ? "" : object.optString("f18");
            String orderPayment = object.optString("f19").equals("null") ? "" : object.optString("f19");
            String orderCar = object.optString("f20").equals("null") ? "" : object.optString("f20");
            String orderDate = object.optString("f21").equals("null") ? "" : object.optString("f21");
            String orderCost = object.optString("f22").equals("null") ? "" : object.optString("f22");
            // f23, f26 and f27 keep their fractional part and give 0.0 when missing or
            // non-numeric.
            double orderClientRating = object.optDouble("f23", 0.0);
            String orderDriver = object.optString("f24").equals("null") ? "" : object.optString("f24");
            // Read as a double and narrowed to float; a missing value gives 0.
            float orderDriverRating = (float) object.optDouble("f25", 0.0);
            double cost = object.optDouble("f26", 0.0);
            double distance = object.optDouble("f27", 0.0);
            String time = object.optString("f28").equals("null") ? "" : object.optString("f28");
            // f29 to f31 are read as ints, so a fractional value such as 12.7 is truncated to 12.
            int latitudeLength = object.optInt("f29", 0);
            int longitudeLength = object.optInt("f30", 0);
            int minBinRssi = object.optInt("f31", 0);

            // Arguments follow key order f1 to f31. Adding or moving a field means changing this
            // call and the listener signature together.
            listener.onOrderParsed(cityId, showVehicles, showDrivers, selectVehicle, vehicleText, usePayments, useMap, useCards, useBonuses, useOrders,
                    useServiceStat, useOrderCost, useReturnToOrder, orderStatus, orderService, orderTariff, orderAddresses, orderClient,
                    orderPayment, orderCar, orderDate, orderCost, orderClientRating, orderDriver, orderDriverRating, cost, distance, time,
                    latitudeLength, longitudeLength, minBinRssi);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
