/*
 * Reads one order's full state from a bare JSON array and passes it to onOrderUpdate in a single
 * call. Unlike the packet-based parsers, the text is parsed directly as an array, with no wrapping
 * object or packet key. Only the first element is read. Each field is pulled by its f-number,
 * turned into a flag, number or string, and sent in f-number order. Empty input, the literal text
 * null and any JSON error all end without calling the listener.
 */
package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.callbacks.OrderUpdateListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripParser {
    public static void parse(String data, OrderUpdateListener listener){
        try {
            // The text null returns quietly here instead of reaching new JSONArray, which would
            // reject it and print a stack trace.
            if (data == null || data.isEmpty() || data.equals("null")) return;

            JSONArray array = new JSONArray(data);
            // Only index 0 is used; an empty array throws into the catch, so onOrderUpdate is
            // skipped.
            JSONObject object = array.getJSONObject(0);

            // orderId keeps the raw text: an absent f1 gives empty and a JSON null gives "null",
            // unlike the mapped strings below.
            String orderId = object.optString("f1");
            // Each flag is true only for an int value of exactly 1; for example f2 = 1 gives true,
            // while 0, 2 or an absent key give false.
            boolean canAccept = object.optInt("f2") == 1;
            boolean canReject = object.optInt("f3") == 1;
            int vehicleId = object.optInt("f4");
            // f5 and f7 are tested with optString but read with getString, so when either key is
            // absent, getString throws and the whole update is dropped; a JSON null still maps to
            // empty.
            String vehicleName = object.optString("f5").equals("null") ? "" : object.getString("f5");
            int vehicleDrivers = object.optInt("f6");
            String status = object.optString("f7").equals("null") ? "" : object.getString("f7");
            boolean statusNew = object.optInt("f8") == 1;
            boolean statusAccept = object.optInt("f9") == 1;
            boolean statusWait = object.optInt("f10") == 1;
            boolean statusMeet = object.optInt("f11") == 1;
            boolean statusInProgress = object.optInt("f12") == 1;
            boolean statusWork = object.optInt("f13") == 1;
            boolean statusDone = object.optInt("f14") == 1;
            boolean statusReject = object.optInt("f15") == 1;
            String payment = object.optString("f16").equals("null") ? "" : object.optString("f16");
            String delay = object.optString("f17").equals("null") ? "" : object.optString("f17");
            // tips is narrowed to float, while the other money values stay double.
            float tips = (float) object.optDouble("f18", 0.0);
            // Every optDouble in this method passes 0.0, so an absent or non-numeric value reads
            // as 0.0, never NaN.
            double realCost = object.optDouble("f19", 0.0);
            double discount = object.optDouble("f20", 0.0);
            String options = object.optString("f21").equals("null") ? "" : object.optString("f21");
            String prePayment = object.optString("f22").equals("null") ? "" : object.optString("f22");
            // The json-named strings are forwarded as raw text and not decoded here; empty means
            // absent or JSON null.
            String jsonTariff = object.optString("f23").equals("null") ? "" : object.optString("f23");
            String jsonProperties = object.optString("f24").equals("null") ? "" : object.optString("f24");
            String jsonPointsChain = object.optString("f25").equals("null") ? "" : object.optString("f25");
            String jsonStatusesChain = object.optString("f26").equals("null") ? "" : object.optString("f26");
            String jsonServices = object.optString("f27").equals("null") ? "" : object.optString("f27");
            double boardingCost = object.optDouble("f28", 0.0);
            double minimalCost = object.optDouble("f29", 0.0);
            double distanceCost = object.optDouble("f30", 0.0);
            double timeCost = object.optDouble("f31", 0.0);
            double waitingCost = object.optDouble("f32", 0.0);
            double stopCost = object.optDouble("f33", 0.0);
            double serviceCost = object.optDouble("f34", 0.0);
            double bookingCost = object.optDouble("f35", 0.0);
            double cost = object.optDouble("f36", 0.0);
            double preCost = object.optDouble("f37", 0.0);
            // bookingDistance and bookingTime are kept as strings, not numbers, so their text
            // format passes through unchanged.
            String bookingDistance = object.optString("f38").equals("null") ? "" : object.optString("f38");
            String bookingTime = object.optString("f39").equals("null") ? "" : object.optString("f39");
            double overtimeCost = object.optDouble("f40", 0.0);
            double extraCost = object.optDouble("f41", 0.0);
            double baseDistance = object.optDouble("f42", 0.0);
            double passByDistance = object.optDouble("f43", 0.0);
            double baseTime = object.optDouble("f44", 0.0);
            double bookingOvertime = object.optDouble("f45", 0.0);
            double bookingExtra = object.optDouble("f46", 0.0);
            double driverBonus = object.optDouble("f47", 0.0);
            double orderBonuses = object.optDouble("f48", 0.0);
            double orderPay = object.optDouble("f49", 0.0);
            double taxiPay = object.optDouble("f50", 0.0);
            double accountBonuses = object.optDouble("f51", 0.0);
            // priority and the three booking counts at the end default to 0 when absent.
            int priority = object.optInt("f52", 0);
            boolean preOrder = object.optInt("f53") == 1;
            double prCost = object.optDouble("f54", 0.0);
            double driverOvertimeCost = object.optDouble("f55", 0.0);
            boolean canCheckIn = object.optInt("f56") == 1;
            boolean canCircle = object.optInt("f57") == 1;
            boolean canClose = object.optInt("f58") == 1;
            double bonuses = object.optDouble("f59", 0.0);
            double driverExtra = object.optDouble("f60", 0.0);
            boolean driverCanWaiting = object.optInt("f61") == 1;
            String driverMessage = object.optString("f62").equals("null") ? "" : object.optString("f62");
            // The distance, pass-by, pause, return and lock values from f63 to f87 are plain
            // doubles that follow the same 0.0 default.
            double distanceOnStart = object.optDouble("f63", 0.0);
            double distanceOnClient = object.optDouble("f64", 0.0);
            double distanceOnTrip = object.optDouble("f65", 0.0);
            double distanceConfirmation = object.optDouble("f66", 0.0);
            double distanceCheckIn = object.optDouble("f67", 0.0);
            double distanceCircle = object.optDouble("f68", 0.0);
            double distanceCloseTrip = object.optDouble("f69", 0.0);
            double passByConfirmation = object.optDouble("f70", 0.0);
            double passByCheckIn = object.optDouble("f71", 0.0);
            double passByCircle = object.optDouble("f72", 0.0);
            double passByCloseTrip = object.optDouble("f73", 0.0);
            double pauseConfirmation = object.optDouble("f74", 0.0);
            double pauseCheckIn = object.optDouble("f75", 0.0);
            double pauseCircle = object.optDouble("f76", 0.0);
            double pauseCloseTrip = object.optDouble("f77", 0.0);
            double returnToOrderConfirmation = object.optDouble("f78", 0.0);
            double returnToOrderCheckIn = object.optDouble("f79", 0.0);
            double returnToOrderCircle = object.optDouble("f80", 0.0);
            double returnToOrderServiceCloseTrip = object.optDouble("f81", 0.0);
            double returnToTaxiConfirmation = object.optDouble("f82", 0.0);
            double returnToTaxiCheckIn = object.optDouble("f83", 0.0);
            double returnToTaxiCircle = object.optDouble("f84", 0.0);
            double returnToTaxiCloseTrip = object.optDouble("f85", 0.0);
            double lockOrdersCheckIn = object.optDouble("f86", 0.0);
            double lockOrdersCircle = object.optDouble("f87", 0.0);
            String lockOrdersNote = object.optString("f88").equals("null") ? "" : object.optString("f88");
            boolean showPhoneNumber = object.optInt("f89") == 1;
            String categoryId = object.optString("f90").equals("null") ? "" : object.optString("f90");
            int appBookings = object.optInt("f91", 0);
            int cancelBookings = object.optInt("f92", 0);
            int doneBookings = object.optInt("f93", 0);

            // 93 values go in f-number order, one per field from f1 to f93. Many neighbours share
            // a type, so a swapped pair still compiles and silently crosses fields; keep this list
            // in step with onOrderUpdate.
            listener.onOrderUpdate(orderId, canAccept, canReject, vehicleId, vehicleName, vehicleDrivers, status, statusNew, statusAccept, statusWait,
                    statusMeet, statusInProgress, statusWork, statusDone, statusReject, payment, delay, tips, realCost, discount, options, prePayment,
                    jsonTariff, jsonProperties, jsonPointsChain, jsonStatusesChain, jsonServices, boardingCost, minimalCost, distanceCost, timeCost,
                    waitingCost, stopCost, serviceCost, bookingCost, cost, preCost, bookingDistance, bookingTime, overtimeCost, extraCost, baseDistance, passByDistance,
                    baseTime, bookingOvertime, bookingExtra, driverBonus, orderBonuses, orderPay, taxiPay, accountBonuses, priority, preOrder, prCost, driverOvertimeCost,
                    canCheckIn, canCircle, canClose, bonuses, driverExtra, driverCanWaiting, driverMessage, distanceOnStart, distanceOnClient, distanceOnTrip,
                    distanceConfirmation, distanceCheckIn, distanceCircle, distanceCloseTrip, passByConfirmation, passByCheckIn, passByCircle, passByCloseTrip,
                    pauseConfirmation, pauseCheckIn, pauseCircle, pauseCloseTrip, returnToOrderConfirmation, returnToOrderCheckIn, returnToOrderCircle,
                    returnToOrderServiceCloseTrip, returnToTaxiConfirmation, returnToTaxiCheckIn, returnToTaxiCircle, returnToTaxiCloseTrip, lockOrdersCheckIn,
                    lockOrdersCircle, lockOrdersNote, showPhoneNumber, categoryId, appBookings, cancelBookings, doneBookings);
        } catch (JSONException e) {
            // The error is only printed; the listener is not told that the update failed.
            e.printStackTrace();
        }
    }
}
