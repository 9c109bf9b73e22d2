package com.tordatia.fastaxidriver.parser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import com.tordatia.fastaxidriver.callbacks.MapOverlayListener;

public class ZoneParser {

    /**
     * Same callback pattern as the order parser: onStart, then one onSector per element, then
     * onComplete; otherwise onFailure.
     */
    public static void parse(String string, MapOverlayListener listener) {
        if (string != null && !string.isEmpty() && !string.equals("null")) {
            try {
                JSONObject result = new JSONObject(string);
                string = result.getString("packet");
                if (!string.equals("null")) {
                    JSONArray array = new JSONArray(string);
                    JSONObject zone;
                    listener.onStart();
                    for (int i = 0; i < array.length(); i++) {
                        zone = array.getJSONObject(i);
                        listener.onSector(
                                zone.optInt("f1"),
                                zone.optString("f2").equals("null") ? "" : zone.optString("f2"),
                                zone.optString("f3").equals("null") ? "" : zone.optString("f3"),
                                zone.optDouble("f4"),
                                zone.optInt("f5"),
                                zone.optInt("f6"),
                                zone.optString("f7"),
                                parseCoordinates(zone.optString("f7"))
                        );
                    }
                    listener.onComplete();
                } else {
                    listener.onFailure();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFailure();
            }
        } else {
            listener.onFailure();
        }
    }

    /**
     * Strips "[[[" and "]]]" from the "coordinates" text and splits on "],[". For example,
     * [[[30.1,59.9],[30.2,59.8]]] gives the pairs "30.1,59.9" and "30.2,59.8". Each pair is
     * longitude first, so index 1 becomes the GeoPoint latitude. Invalid JSON, a missing
     * "coordinates" key or a pair lacking two numbers gives an empty list.
     */
    private static ArrayList<GeoPoint> parseCoordinates(String polygon) {
        ArrayList<GeoPoint> points = new ArrayList<>();
        try {
            JSONObject result = new JSONObject(polygon);
            polygon = result.getString("coordinates").replace("[[[", "").replace("]]]", "");
            String[] point;
            for (String string : polygon.split("\\],\\[")) {
                point = string.split(",");
                points.add(new GeoPoint(Double.parseDouble(point[1]), Double.parseDouble(point[0])));
            }
        } catch (JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            points.clear();
        }
        return points;
    }
}
