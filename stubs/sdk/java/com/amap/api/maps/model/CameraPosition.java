// Stand-in for AMap (高德地图) SDK com.amap.api.maps.model.CameraPosition: where the camera looks.
package com.amap.api.maps.model;

public class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
