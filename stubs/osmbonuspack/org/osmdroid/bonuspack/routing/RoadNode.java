// Stand-in for OSMBonusPack's RoadNode (OSMBonusPack is served by no registry): only the members this app uses.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

public class RoadNode {
    /** MapQuest maneuver code */
    public int mManeuverType;
    public String mInstructions;
    /** km */
    public double mLength;
    /** seconds */
    public double mDuration;
    public GeoPoint mLocation;
}
