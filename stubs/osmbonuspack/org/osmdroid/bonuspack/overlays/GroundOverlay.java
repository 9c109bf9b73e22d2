// Stand-in for OSMBonusPack's old GroundOverlay (OSMBonusPack is served by no registry): only the members this app uses.
// Draws the image centred on the position, the given width in metres.
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class GroundOverlay extends Overlay {
    private Drawable mImage;
    private GeoPoint mPosition;
    private float mWidth = 10.0f;

    public void setImage(Drawable image) {
        mImage = image;
    }

    public void setPosition(GeoPoint position) {
        mPosition = position;
    }

    public void setDimensions(float width) {
        mWidth = width;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mImage == null || mPosition == null || mImage.getIntrinsicWidth() <= 0) return;
        Projection pj = mapView.getProjection();
        Point center = pj.toPixels(mPosition, null);
        int halfWidth = (int) (pj.metersToPixels(mWidth) / 2);
        int halfHeight = halfWidth * mImage.getIntrinsicHeight() / mImage.getIntrinsicWidth();
        mImage.setBounds(center.x - halfWidth, center.y - halfHeight, center.x + halfWidth, center.y + halfHeight);
        mImage.draw(canvas);
    }
}
