/*
 * Carries one navigation target: a PositionMsgData, a place name, and a latitude and longitude
 * kept as strings.
 */
package com.neusoft.kora.data.navigation;

import com.neusoft.kora.data.branch.PositionMsgData;

public class MapNavigationInfo {
	
	private PositionMsgData position;
	private String poiname;
	private String lat;
	private String lon;
	public PositionMsgData getPosition() {
		return position;
	}
	public void setPosition(PositionMsgData position) {
		this.position = position;
	}
	public String getPoiname() {
		return poiname;
	}
	public void setPoiname(String poiname) {
		this.poiname = poiname;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getLon() {
		return lon;
	}
	public void setLon(String lon) {
		this.lon = lon;
	}
	
	/**
	 * This is the only constructor and it takes all four values, so Java supplies no no-argument
	 * constructor. Each argument is stored as given, including null.
	 */
	public MapNavigationInfo(PositionMsgData position, String poiname,
			String lat, String lon) {
		super();
		this.position = position;
		this.poiname = poiname;
		this.lat = lat;
		this.lon = lon;
	}
	
	/**
	 * Formats every field for logging. The position is rendered through its own toString, or as
	 * the text null when it is unset.
	 */
	@Override
	public String toString() {
		return "MapNavigationInfo [position=" + position + ", poiname="
				+ poiname + ", lat=" + lat + ", lon=" + lon + "]";
	}
	
	
}
