package com.neusoft.kora.data.branch;

/**
 * The user's own position for route planning: its address, name and coordinates. lat and lon
 * are numbers and are 0 when unknown.
 */
public class PositionMsgData {

	private String address;
	private String pname;
	private double lat;
	private double lon;

	public String getAddress() {
		return address;
	}

	public String getPname() {
		return pname;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

}
