/*
 * Part of the stand-in for Android Maps Extensions (com.androidmapsextensions), whose served build
 * only wraps Google's map renderer, which no registry serves. The plain view that SupportMapFragment
 * shows: a blank background with the displayed markers' icons, the device position as a blue dot
 * and the shown info window above its marker. A tap goes to the info window or a marker; elsewhere
 * it closes the info window.
 */
package com.androidmapsextensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MapView extends View {

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<BitmapDescriptor, Bitmap> icons = new HashMap<BitmapDescriptor, Bitmap>();

    MapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setBackgroundColor(0xFFE8E6DF);
        map.setView(this);
    }

    private Bitmap icon(Marker marker) {
        BitmapDescriptor d = marker.getIcon();
        if (d == null)
            return null;
        if (!icons.containsKey(d))
            icons.put(d, d.getBitmap(getResources()));
        return icons.get(d);
    }

    /** Where the marker's icon is drawn: its bottom middle on the marker's point. */
    private Rect iconRect(Marker marker, Projection projection) {
        Point p = projection.toScreenLocation(marker.getPosition());
        Bitmap b = icon(marker);
        int w = b != null ? b.getWidth() : 24, h = b != null ? b.getHeight() : 24;
        return new Rect(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
    }

    private Rect infoWindowRect(Projection projection) {
        View window = map.getShownInfoWindow();
        Rect icon = iconRect(map.getInfoWindowMarker(), projection);
        int x = icon.centerX() - window.getWidth() / 2;
        return new Rect(x, icon.top - window.getHeight(), x + window.getWidth(), icon.top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        for (Marker marker : map.getDisplayedMarkers()) {
            Rect r = iconRect(marker, projection);
            Bitmap b = icon(marker);
            if (b != null) {
                canvas.drawBitmap(b, null, r, paint);
            } else {
                paint.setColor(0xFFD32F2F);
                canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2f, paint);
            }
        }
        if (map.getMyLocation() != null) {
            Point p = projection.toScreenLocation(new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude()));
            paint.setColor(0xFF1E88E5);
            canvas.drawCircle(p.x, p.y, 10, paint);
        }
        if (map.getShownInfoWindow() != null) {
            Rect r = infoWindowRect(projection);
            canvas.save();
            canvas.translate(r.left, r.top);
            map.getShownInfoWindow().draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP)
            return true;
        int x = (int) event.getX(), y = (int) event.getY();
        Projection projection = map.getProjection();
        if (map.getShownInfoWindow() != null && infoWindowRect(projection).contains(x, y)) {
            map.clickInfoWindow();
            return true;
        }
        List<Marker> shown = map.getDisplayedMarkers();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (iconRect(shown.get(i), projection).contains(x, y)) {
                map.clickMarker(shown.get(i));
                return true;
            }
        }
        map.showInfoWindow(null);
        return true;
    }
}
