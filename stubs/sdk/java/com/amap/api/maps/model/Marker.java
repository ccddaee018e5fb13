// Stand-in for AMap (高德地图) SDK com.amap.api.maps.model.Marker: a marker AMap.addMarker put on the map.
package com.amap.api.maps.model;

import java.util.ArrayList;

public class Marker {
	private final LatLng position;
	private BitmapDescriptor icon;
	private Object object;

	public Marker(MarkerOptions options) {
		position = options.position;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	/** The icons the marker shows (one here); null entry when none was given. */
	public ArrayList<BitmapDescriptor> getIcons() {
		ArrayList<BitmapDescriptor> icons = new ArrayList<BitmapDescriptor>();
		icons.add(icon);
		return icons;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}
}
