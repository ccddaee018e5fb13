// Stand-in for AMap (高德地图) SDK com.amap.api.maps.AMap: the map controller a MapView hands out.
// Draws nothing; keeps the markers and camera the app gives it and calls the app's listeners
// as the map would: loaded once after the view is attached, taps on the MapView (see MapView), camera
// change after each move (animateCamera after its duration, on the main looper), my-location through
// the LocationSource.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int LOCATION_TYPE_LOCATE = 1;

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface CancelableCallback {
		void onFinish();
	}

	private final MapView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10);
	private final UiSettings uiSettings = new UiSettings();
	private boolean loaded;
	private OnMapLoadedListener mapLoadedListener;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private LocationSource locationSource;
	private int myLocationType = LOCATION_TYPE_LOCATE;
	private boolean myLocationEnabled;
	private boolean firstFix;

	AMap(MapView view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMapScreenMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public void clear() {
		markers.clear();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		apply(update);
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, 250, null);
	}

	public void animateCamera(final CameraUpdate update, long durationMs, final CancelableCallback callback) {
		handler.postDelayed(new Runnable() {
			public void run() {
				apply(update);
				if (callback != null) {
					callback.onFinish();
				}
			}
		}, durationMs);
	}

	private void apply(CameraUpdate u) {
		LatLng target = u.target != null ? u.target : camera.target;
		float zoom = Float.isNaN(u.zoom) ? camera.zoom : u.zoom;
		if (u.scrollX != 0 || u.scrollY != 0) {
			target = getProjection().fromScreenLocation(new Point(
					Math.round(view.getWidth() / 2f + u.scrollX), Math.round(view.getHeight() / 2f + u.scrollY)));
		}
		camera = new CameraPosition(target, zoom);
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
			cameraChangeListener.onCameraChangeFinish(camera);
		}
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** Draws nothing, so the map type and the text's z-index change nothing here. */
	public void setMapType(int type) {
	}

	public void setMapTextZIndex(int zIndex) {
	}

	public void setOnMapLoadedListener(OnMapLoadedListener l) {
		mapLoadedListener = l;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener l) {
		markerClickListener = l;
	}

	/** No built-in info window is shown: the adapter and its click listener are never called. */
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) {
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
	}

	public void setOnMapClickListener(OnMapClickListener l) {
		mapClickListener = l;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener l) {
		cameraChangeListener = l;
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	public void setMyLocationType(int type) {
		myLocationType = type;
	}

	/** The location is not drawn. */
	public void setMyLocationStyle(MyLocationStyle style) {
	}

	/** Activates the location source; with LOCATION_TYPE_LOCATE the first fix becomes the camera target. */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled || locationSource == null) {
			return;
		}
		myLocationEnabled = enabled;
		if (enabled) {
			firstFix = true;
			locationSource.activate(new LocationSource.OnLocationChangedListener() {
				public void onLocationChanged(Location location) {
					if (firstFix && myLocationType == LOCATION_TYPE_LOCATE) {
						moveCamera(CameraUpdateFactory.changeLatLng(
								new LatLng(location.getLatitude(), location.getLongitude())));
					}
					firstFix = false;
				}
			});
		} else {
			locationSource.deactivate();
		}
	}

	void loaded() {
		if (!loaded) {
			loaded = true;
			if (mapLoadedListener != null) {
				mapLoadedListener.onMapLoaded();
			}
		}
	}

	/** A tap at (x, y) of the MapView: the top-most marker under it is clicked, else the map. */
	void tap(float x, float y) {
		Projection projection = getProjection();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			Point p = projection.toScreenLocation(marker.getPosition());
			Bitmap icon = marker.getIcons().get(0) != null ? marker.getIcons().get(0).getBitmap() : null;
			int w = icon != null ? icon.getWidth() : 48;
			int h = icon != null ? icon.getHeight() : 48;
			// icon anchored at its bottom centre
			if (Math.abs(x - p.x) <= w / 2f && y <= p.y + 1 && y >= p.y - h) {
				if (markerClickListener != null) {
					markerClickListener.onMarkerClick(marker);
				}
				return;
			}
		}
		if (mapClickListener != null) {
			mapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
		}
	}

	/** A drag by (dx, dy) pixels moves the map with the finger. */
	void drag(float dx, float dy) {
		moveCamera(CameraUpdateFactory.scrollBy(-dx, -dy));
	}

	void destroy() {
		handler.removeCallbacksAndMessages(null);
		setMyLocationEnabled(false);
	}
}
