// Stand-in for AMap (高德地图) SDK com.amap.api.maps.model.MyLocationStyle: how the user's location is drawn.
package com.amap.api.maps.model;

public class MyLocationStyle {
	/** The location is not drawn, so the icon is not kept. */
	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		return this;
	}
}
