// Stand-in for AMap (高德地图) SDK com.amap.api.maps.CameraUpdateFactory.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdateFactory {
	public static CameraUpdate changeLatLng(LatLng target) {
		CameraUpdate u = new CameraUpdate();
		u.target = target;
		return u;
	}

	public static CameraUpdate zoomTo(float zoom) {
		CameraUpdate u = new CameraUpdate();
		u.zoom = zoom;
		return u;
	}

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		CameraUpdate u = changeLatLng(target);
		u.zoom = zoom;
		return u;
	}

	public static CameraUpdate scrollBy(float xPixel, float yPixel) {
		CameraUpdate u = new CameraUpdate();
		u.scrollX = xPixel;
		u.scrollY = yPixel;
		return u;
	}
}
