/*
 * Sends device location fixes to the map's location layer and stores them in Appinfo. Both
 * activate and reLocalAdress go through requestLocation, which resets the subscriptions and
 * replays the newest cached fix through onLocationChanged. Every later fix takes the same path.
 */
package com.neusoft.kora.service.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.model.LatLng;
import com.neusoft.kora.data.Appinfo;
import com.neusoft.kora.data.branch.PositionMsgData;

/**
 * 定位服务
 * The map's location source: takes fixes from the platform LocationManager (GPS and network
 * providers that are enabled), keeps the latest in Appinfo (lat, lng, position) and hands it to
 * the map. Updates run from activate until deactivate.
 */
public class LocationService implements LocationSource, LocationListener {

	/**
	 * A provider is used only if it is enabled at the time of the request.
	 */
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };
	private static final long MIN_TIME = 5000; // 毫秒
	private static final float MIN_DISTANCE = 10; // 米

	private AMap aMap;
	private LocationManager locationManager;
	private OnLocationChangedListener mListener;
	// reLocalAdress后的下一次定位移动地图到当前位置
	private boolean moveToFix = false;

	public LocationService(Context context, AMap aMap) {
		this.aMap = aMap;
		this.locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		requestLocation();
	}

	@Override
	public void deactivate() {
		mListener = null;
		locationManager.removeUpdates(this);
	}

	/**
	 * 重新定位，定位后地图移到当前位置
	 */
	public void reLocalAdress() {
		moveToFix = true;
		requestLocation();
	}

	/**
	 * 请求定位：先用最近一次的已知位置，再等待新的位置
	 */
	private void requestLocation() {
		Location last = null;
		// Dropping earlier subscriptions first keeps repeated calls from registering the same
		// provider twice.
		locationManager.removeUpdates(this);
		for (String provider : PROVIDERS) {
			if (!locationManager.isProviderEnabled(provider)) {
				continue;
			}
			Location known = locationManager.getLastKnownLocation(provider);
			// Keeps the newest cached fix across providers, compared by fix time.
			if (known != null && (last == null || known.getTime() > last.getTime())) {
				last = known;
			}
			// Each provider is registered with a 5 s minimum interval and a 10 m minimum distance.
			locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
		}
		if (last != null) {
			// The cached fix is delivered at once, so after reLocalAdress it may be the fix that
			// moves the camera. With no enabled provider or no cached fix, nothing is delivered
			// here.
			onLocationChanged(last);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Appinfo.lat = location.getLatitude();
		Appinfo.lng = location.getLongitude();
		// A new PositionMsgData is made for each fix, labelled as the user's own position with an
		// empty address.
		PositionMsgData position = new PositionMsgData();
		position.setLat(location.getLatitude());
		position.setLon(location.getLongitude());
		position.setPname("我的位置");
		position.setAddress("");
		Appinfo.position = position;

		// Null before activate and after deactivate; in that case only Appinfo is updated.
		if (mListener != null) {
			mListener.onLocationChanged(location);
		}
		if (moveToFix) {
			// Cleared first, so only one fix after each reLocalAdress moves the camera.
			moveToFix = false;
			aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(
					location.getLatitude(), location.getLongitude())));
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
