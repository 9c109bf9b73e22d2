// Stand-in for OSMBonusPack's KmlTrack (OSMBonusPack is served by no registry): only the members this app uses.
// asGeoJSON returns an org.json object (the library's returns a Gson one); its toString is the same GeoJSON text.
package org.osmdroid.bonuspack.kml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.Date;

public class KmlTrack {
    public ArrayList<GeoPoint> mCoordinates = new ArrayList<>();
    public ArrayList<Date> mWhen = new ArrayList<>();

    public void add(GeoPoint coord, Date when) {
        mCoordinates.add(coord);
        mWhen.add(when);
    }

    public JSONObject asGeoJSON() {
        JSONObject json = new JSONObject();
        JSONArray coordinates = new JSONArray();
        try {
            for (GeoPoint p : mCoordinates) {
                coordinates.put(new JSONArray().put(p.getLongitude()).put(p.getLatitude()));
            }
            json.put("type", "LineString");
            json.put("coordinates", coordinates);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
