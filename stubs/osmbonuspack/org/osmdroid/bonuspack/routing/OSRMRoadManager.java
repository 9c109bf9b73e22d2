// Stand-in for OSMBonusPack's OSRMRoadManager (OSMBonusPack is served by no registry): only the members this app uses.
// Asks an OSRM v5 route service (GET <service>lon,lat;lon,lat?overview=full&steps=true) and builds Roads from the reply.
package org.osmdroid.bonuspack.routing;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class OSRMRoadManager extends RoadManager {
    private String mServiceUrl = "http://router.project-osrm.org/route/v1/driving/";

    /**
     * The context is ignored here, while the library's manager keeps it to build localized
     * instruction text from its own resources.
     */
    public OSRMRoadManager(Context context) {
    }

    public void setService(String serviceUrl) {
        mServiceUrl = serviceUrl;
    }

    public Road[] getRoads(ArrayList<GeoPoint> waypoints) {
        StringBuilder url = new StringBuilder(mServiceUrl);
        for (int i = 0; i < waypoints.size(); i++) {
            if (i > 0) url.append(';');
            url.append(String.format(Locale.US, "%.6f,%.6f", waypoints.get(i).getLongitude(), waypoints.get(i).getLatitude()));
        }
        // The library's getRoads asks for alternatives=true; this request leaves alternatives at
        // the OSRM default of false, so a successful reply normally yields a single road.
        url.append("?overview=full&steps=true");
        try {
            JSONObject reply = new JSONObject(get(url.toString()));
            if (!"Ok".equals(reply.getString("code"))) {
                Road road = new Road(waypoints);
                if ("NoRoute".equals(reply.getString("code"))) road.mStatus = Road.STATUS_INVALID;
                return new Road[]{road};
            }
            JSONArray jRoutes = reply.getJSONArray("routes");
            Road[] roads = new Road[jRoutes.length()];
            for (int r = 0; r < roads.length; r++) {
                JSONObject jRoute = jRoutes.getJSONObject(r);
                Road road = new Road();
                road.mStatus = Road.STATUS_OK;
                road.mLength = jRoute.getDouble("distance") / 1000.0;
                road.mDuration = jRoute.getDouble("duration");
                road.mRouteHigh = decode(jRoute.getString("geometry"));
                JSONArray jLegs = jRoute.getJSONArray("legs");
                for (int l = 0; l < jLegs.length(); l++) {
                    JSONArray jSteps = jLegs.getJSONObject(l).getJSONArray("steps");
                    for (int s = 0; s < jSteps.length(); s++) {
                        JSONObject jStep = jSteps.getJSONObject(s);
                        JSONObject jManeuver = jStep.getJSONObject("maneuver");
                        JSONArray location = jManeuver.getJSONArray("location");
                        String type = jManeuver.getString("type");
                        String modifier = jManeuver.optString("modifier", "");
                        int exit = jManeuver.optInt("exit", 0);
                        String name = jStep.optString("name", "");
                        RoadNode node = new RoadNode();
                        node.mLength = jStep.getDouble("distance") / 1000.0;
                        node.mDuration = jStep.getDouble("duration");
                        node.mLocation = new GeoPoint(location.getDouble(1), location.getDouble(0));
                        node.mManeuverType = maneuverCode(type, modifier, exit);
                        // The instructions are plain English built from the raw OSRM type,
                        // modifier, exit and street name, where the library builds localized
                        // sentences from its resource strings.
                        node.mInstructions = Character.toUpperCase(type.charAt(0)) + type.substring(1)
                                + (modifier.isEmpty() ? "" : " " + modifier) + (exit > 0 ? ", exit " + exit : "")
                                + (name.isEmpty() ? "" : " on " + name);
                        road.mNodes.add(node);
                    }
                }
                roads[r] = road;
            }
            return roads;
        } catch (Exception e) {
            Log.e("OSRMRoadManager", e.toString());
            return new Road[]{new Road(waypoints)};
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** OSRM maneuver type and modifier to the MapQuest maneuver codes */
    private static int maneuverCode(String type, String modifier, int exit) {
        switch (type) {
            case "depart":
            case "arrive":
                return 24;
            case "new name":
                return 2;
            case "roundabout":
            case "rotary":
                return exit >= 1 && exit <= 8 ? 26 + exit : 0;
            case "merge":
                return modifier.contains("left") ? 20 : modifier.contains("right") ? 21 : 22;
            case "ramp":
            case "on ramp":
            case "off ramp":
                return modifier.contains("left") ? 17 : modifier.contains("right") ? 18 : 19;
        }
        switch (modifier) {
            case "straight": return 1;
            case "slight left": return 3;
            case "left": return 4;
            case "sharp left": return 5;
            case "slight right": return 6;
            case "right": return 7;
            case "sharp right": return 8;
            case "uturn": return 12;
            default: return 0;
        }
    }

    /** Encoded polyline, precision 5 */
    private static ArrayList<GeoPoint> decode(String encoded) {
        ArrayList<GeoPoint> points = new ArrayList<>();
        int index = 0, lat = 0, lon = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0, result = 0, b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            lat += delta[0];
            lon += delta[1];
            points.add(new GeoPoint(lat / 1e5, lon / 1e5));
        }
        return points;
    }
}
