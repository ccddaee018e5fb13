/*
 * Holds one charging pile's description as plain text fields: its name, number, standard, power,
 * price and sedevId, plus a type field. Every member is a bare getter or setter, so nothing is
 * parsed or validated here.
 */
package com.neusoft.kora.data.car;

public class CarForPiles {
	
	/**
	 * Starts as "2" on every new instance and keeps that value unless setType replaces it, while
	 * the other fields start null.
	 */
	String type = "2";
	String anchorName;
	String pileNum;
	String pileStandard;
	String pilePower;
	String pilePrice;
	String sedevId;
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getAnchorName() {
		return anchorName;
	}
	public void setAnchorName(String anchorName) {
		this.anchorName = anchorName;
	}
	public String getPileNum() {
		return pileNum;
	}
	public void setPileNum(String pileNum) {
		this.pileNum = pileNum;
	}
	public String getPileStandard() {
		return pileStandard;
	}
	public void setPileStandard(String pileStandard) {
		this.pileStandard = pileStandard;
	}
	public String getPilePower() {
		return pilePower;
	}
	public void setPilePower(String pilePower) {
		this.pilePower = pilePower;
	}
	public String getPilePrice() {
		return pilePrice;
	}
	public void setPilePrice(String pilePrice) {
		this.pilePrice = pilePrice;
	}
	public String getSedevId() {
		return sedevId;
	}
	public void setSedevId(String sedevId) {
		this.sedevId = sedevId;
	}
	
}
