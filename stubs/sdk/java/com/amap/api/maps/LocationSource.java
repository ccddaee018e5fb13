// Stand-in for AMap (高德地图) SDK com.amap.api.maps.LocationSource: where the map gets the user's location.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
	/** The map hands its listener over when my-location is enabled. */
	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
