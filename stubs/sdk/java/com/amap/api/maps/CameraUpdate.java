// Stand-in for AMap (高德地图) SDK com.amap.api.maps.CameraUpdate: a camera move made by CameraUpdateFactory.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdate {
	LatLng target;            // null: keep the target
	float zoom = Float.NaN;   // NaN: keep the zoom
	float scrollX, scrollY;   // pixels

	CameraUpdate() {
	}
}
