// Stand-in for AMap (高德地图) SDK com.amap.api.maps.UiSettings: which built-in controls the map shows.
package com.amap.api.maps;

public class UiSettings {
	// The map draws nothing, so no control is shown either way.
	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
