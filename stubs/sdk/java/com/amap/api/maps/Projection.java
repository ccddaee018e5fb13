// Stand-in for AMap (高德地图) SDK com.amap.api.maps.Projection: map point <-> screen point of the MapView.
// Linear around the camera: the camera target is the view's centre, 256 * 2^zoom pixels per 360 degrees of
// longitude, and a degree of latitude 1/cos(latitude) times that (Mercator near the centre).
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
	private final CameraPosition camera;
	private final int width, height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	private double pxPerDegree() {
		return 256 * Math.pow(2, camera.zoom) / 360;
	}

	private double latStretch() {
		return 1 / Math.cos(Math.toRadians(camera.target.latitude));
	}

	public Point toScreenLocation(LatLng point) {
		double k = pxPerDegree();
		double x = width / 2.0 + (point.longitude - camera.target.longitude) * k;
		double y = height / 2.0 - (point.latitude - camera.target.latitude) * k * latStretch();
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		double k = pxPerDegree();
		return new LatLng(camera.target.latitude - (point.y - height / 2.0) / (k * latStretch()),
				camera.target.longitude + (point.x - width / 2.0) / k);
	}
}
