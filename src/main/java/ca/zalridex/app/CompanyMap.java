/*
 * A vertical layout holding a 290 dp osmdroid map with an attribution line beneath it. It serves
 * two roles: picking one location, where a tap or a marker drag updates the stored point and
 * notifies the PointListener, and showing many businesses as markers that report a slug when
 * tapped and frame the view around them. The host must forward onResume and onPause to the map
 * view.
 */
package ca.zalridex.app;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;

final class CompanyMap extends LinearLayout {
    interface PointListener { void onPoint(double latitude, double longitude); }
    interface BusinessListener { void onBusiness(String slug); }

    private final MapView map;
    /**
     * Only business markers are kept here, apart from the selected marker, so showBusinesses can
     * replace them without removing the picked location.
     */
    private final List<Marker> markers = new ArrayList<>();
    private Marker selected;
    /**
     * Null until a valid setPoint or drag, and reset by clearPoint.
     */
    private GeoPoint point;
    private PointListener pointListener;

    CompanyMap(Context context, PointListener pointListener) {
        super(context);
        this.pointListener = pointListener;
        setOrientation(VERTICAL);
        // The global osmdroid configuration is set before the MapView is built so the map uses a
        // tile cache under the app's cache directory.
        Configuration.getInstance().setUserAgentValue("DirectoryNative/2.0.4 (+https://directory.example/contact-us)");
        File base = new File(context.getCacheDir(), "osmdroid");
        Configuration.getInstance().setOsmdroidBasePath(base);
        Configuration.getInstance().setOsmdroidTileCache(new File(base, "tiles"));

        map = new MapView(context);
        // Tiles are 256-pixel PNGs served for zoom levels 0 to 19.
        map.setTileSource(new XYTileSource("OpenStreetMap", 0, 19, 256, ".png",
                new String[] { "https://tile.openstreetmap.org/" }));
        map.setMultiTouchControls(true);
        // The map starts zoomed out at level 4 on a fixed center until a point or a business list
        // moves it.
        map.getController().setZoom(4.0);
        map.getController().setCenter(new GeoPoint(56.1304, -106.3468));
        // On touch down the parent is told not to intercept, so a scrolling container does not
        // take over map pans; returning false still lets the map handle the event.
        map.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return false;
        });
        // Tap selection is only wired when a listener is given here; a later setPointListener does
        // not add tapping.
        if (pointListener != null) {
            map.getOverlays().add(new MapEventsOverlay(new MapEventsReceiver() {
                @Override public boolean singleTapConfirmedHelper(GeoPoint value) {
                    setPoint(value.getLatitude(), value.getLongitude(), true);
                    pointListener.onPoint(value.getLatitude(), value.getLongitude());
                    return true;
                }
                // Long presses are not consumed.
                @Override public boolean longPressHelper(GeoPoint value) { return false; }
            }));
        }
        addView(map, new LayoutParams(LayoutParams.MATCH_PARENT, Design.dp(context, 290)));
        TextView attribution = Design.text(context, "© OpenStreetMap contributors", 11, Design.MUTED, false);
        attribution.setGravity(Gravity.RIGHT);
        attribution.setPadding(0, Design.dp(context, 6), 0, 0);
        addView(attribution);
    }

    void setPoint(double latitude, double longitude, boolean center) {
        // Out-of-range or NaN coordinates return early and leave the point and marker unchanged.
        if (!valid(latitude, longitude)) return;
        point = new GeoPoint(latitude, longitude);
        // The draggable marker is created once and reused by later calls until clearPoint drops
        // it.
        if (selected == null) {
            selected = new Marker(map);
            selected.setTitle("Business location");
            selected.setDraggable(true);
            selected.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
                @Override public void onMarkerDragEnd(Marker marker) {
                    point = marker.getPosition();
                    // This reads the field at drag time, so a listener set later through
                    // setPointListener receives drag results.
                    if (pointListener != null) pointListener.onPoint(point.getLatitude(), point.getLongitude());
                }
                @Override public void onMarkerDrag(Marker marker) {}
                @Override public void onMarkerDragStart(Marker marker) {}
            });
            map.getOverlays().add(selected);
        }
        selected.setPosition(point);
        // Centering also zooms in to street level 15.
        if (center) { map.getController().setZoom(15.0); map.getController().setCenter(point); }
        map.invalidate();
    }


    void setPointListener(PointListener listener) {
        pointListener = listener;
    }

    GeoPoint point() { return point; }

    void reportPoint() {
        if (point != null && pointListener != null) pointListener.onPoint(point.getLatitude(), point.getLongitude());
    }

    void clearPoint() {
        point = null;
        // The next setPoint builds a fresh marker.
        if (selected != null) { map.getOverlays().remove(selected); selected = null; map.invalidate(); }
    }

    void showBusinesses(JSONArray businesses, BusinessListener listener) {
        map.getOverlays().removeAll(markers);
        markers.clear();
        // Bounds start inverted so the first valid point sets all four edges.
        double south = 90.0;
        double north = -90.0;
        double west = 180.0;
        double east = -180.0;
        for (int index = 0; index < businesses.length(); index += 1) {
            JSONObject business = businesses.optJSONObject(index);
            if (business == null || business.isNull("latitude") || business.isNull("longitude")) continue;
            double latitude = business.optDouble("latitude", Double.NaN);
            double longitude = business.optDouble("longitude", Double.NaN);
            if (!valid(latitude, longitude)) continue;
            // Approximate the location unless the business opted into showing it exactly
            if (!business.optBoolean("show_exact_location", false)) {
                // Rounding keeps two decimals, so 45.50169 becomes 4550.169, rounds to 4550 and
                // ends as 45.5; the rounded values also feed the bounds.
                latitude = Math.round(latitude * 100.0) / 100.0;
                longitude = Math.round(longitude * 100.0) / 100.0;
            }
            GeoPoint mapPoint = new GeoPoint(latitude, longitude);
            Marker marker = new Marker(map);
            marker.setPosition(mapPoint);
            marker.setTitle(business.optString("name", "Business"));
            marker.setSubDescription(business.optString("city", ""));
            // Falls back to the id when no slug is present, and to an empty string when neither
            // exists.
            String slug = business.optString("slug", business.optString("id"));
            marker.setOnMarkerClickListener((selectedMarker, mapView) -> {
                listener.onBusiness(slug);
                return true;
            });
            markers.add(marker);
            map.getOverlays().add(marker);
            south = Math.min(south, latitude);
            north = Math.max(north, latitude);
            west = Math.min(west, longitude);
            east = Math.max(east, longitude);
        }
        // A single marker, or several at one spot, would give a zero-size box, so the map centers
        // on the first marker at zoom 12 instead; with no markers the view is left where it was.
        if (markers.size() == 1 || (markers.size() > 1 && south == north && west == east)) {
            map.getController().setZoom(12.0);
            map.getController().setCenter(markers.get(0).getPosition());
        } else if (markers.size() > 1) {
            // BoundingBox takes north, east, south, west in that order.
            BoundingBox box = new BoundingBox(north, east, south, west);
            // Posted to the map's queue so the zoom runs after pending layout, once the view has a
            // size, with 30 dp of padding.
            map.post(() -> map.zoomToBoundingBox(box, true, Design.dp(getContext(), 30)));
        }
        map.invalidate();
    }

    void center(double latitude, double longitude, double zoom) {
        if (!valid(latitude, longitude)) return;
        map.getController().setZoom(zoom);
        map.getController().setCenter(new GeoPoint(latitude, longitude));
    }

    void onResume() { map.onResume(); }
    void onPause() { map.onPause(); }

    /**
     * Ranges are inclusive, so 90 and -180 are accepted while NaN is not.
     */
    private static boolean valid(double latitude, double longitude) {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude)
                && latitude >= -90.0 && latitude <= 90.0
                && longitude >= -180.0 && longitude <= 180.0;
    }
}
