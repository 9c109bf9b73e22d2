// Stand-in for OSMBonusPack's Road (OSMBonusPack is served by no registry): only the members this app uses.
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.Locale;

public class Road {
    public static final int STATUS_INVALID = -1;
    public static final int STATUS_OK = 0;
    public static final int STATUS_TECHNICAL_ISSUE = 2;

    public int mStatus = STATUS_INVALID;
    /** km */
    public double mLength;
    /** seconds */
    public double mDuration;
    public ArrayList<RoadNode> mNodes = new ArrayList<>();
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<>();

    public Road() {
    }

    /** The road when the service could not be asked: a straight line through the waypoints, no nodes. */
    public Road(ArrayList<GeoPoint> waypoints) {
        mRouteHigh.addAll(waypoints);
        mStatus = STATUS_TECHNICAL_ISSUE;
    }

    /** @param leg -1 for the whole road (legs are not kept) */
    public String getLengthDurationText(Context context, int leg) {
        return getLengthDurationText(context, mLength, mDuration);
    }

    /**
     * The context is unused: the units are fixed English text (km, m, h, min, sec), where the
     * library formats them through localized resource strings.
     */
    public static String getLengthDurationText(Context context, double length, double duration) {
        String result;
        if (length >= 100.0) result = (int) length + " km, ";
        else if (length >= 1.0) result = String.format(Locale.US, "%.1f km, ", length);
        else result = (int) (length * 1000) + " m, ";
        int seconds = (int) duration;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours != 0) result += hours + " h ";
        if (minutes != 0) result += minutes + " min";
        if (hours == 0 && minutes == 0) result += seconds + " sec";
        return result.trim();
    }
}
