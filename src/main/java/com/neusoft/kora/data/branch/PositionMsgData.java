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

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}
}
