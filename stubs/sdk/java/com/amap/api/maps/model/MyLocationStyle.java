// Stand-in for AMap (高德地图) SDK com.amap.api.maps.model.MyLocationStyle: how the user's location is drawn.
package com.amap.api.maps.model;

public class MyLocationStyle {
	private BitmapDescriptor icon;

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
