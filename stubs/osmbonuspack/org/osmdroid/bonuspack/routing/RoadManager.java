// Stand-in for OSMBonusPack's RoadManager (OSMBonusPack is served by no registry): only the members this app uses.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.views.overlay.Polyline;

public class RoadManager {
    public static Polyline buildRoadOverlay(Road road) {
        Polyline polyline = new Polyline();
        polyline.setColor(0x800000FF);
        polyline.setWidth(5.0f);
        if (road != null) polyline.setPoints(road.mRouteHigh);
        return polyline;
    }
}
