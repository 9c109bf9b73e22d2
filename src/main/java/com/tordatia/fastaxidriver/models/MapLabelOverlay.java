/*
 * Thin osmdroid Marker subclass with no state of its own; everything it shows lives in the
 * Marker's title and snippet.
 */
package com.tordatia.fastaxidriver.models;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * A driver's marker on the map: the label (call sign) is its title, the text its snippet.
 */
public class MapLabelOverlay extends Marker {

    public MapLabelOverlay(MapView mapView, String label) {
        super(mapView);
        setTitle(label);
    }

    /**
     * Each call replaces the previous snippet.
     */
    public void setText(String text) {
        setSnippet(text);
    }
}
