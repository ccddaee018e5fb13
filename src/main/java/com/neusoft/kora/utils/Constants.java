/*
 * Holds shared constants: one error code and two map coordinates given as latitude, longitude
 * pairs.
 */
package com.neusoft.kora.utils;

import com.amap.api.maps.model.LatLng;

public class Constants {
	public static final int ERROR = 1001;
	public static final LatLng BEIJING = new LatLng(39.9246274876,
			116.2985943764);
	public static final LatLng SHENYANG = new LatLng(41.796768,
			123.429092);
}
