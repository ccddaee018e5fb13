/*
 * Holds a charging session's readings as text: the status code, costPower, chargingTime and
 * currentPower. It has getters and setters only.
 */
package com.neusoft.kora.data.order;

public class ChargeOrderInfo {
	
	/**
	 * The status is stored as the raw string, so a caller compares it against "0", "1" or "2" as
	 * text rather than as numbers. Any other text is kept unchanged.
	 */
	private String curStatus;// 当前充电状态 0未充电，1充电，2结束充电
	private String costPower;
	private String chargingTime;
	private String currentPower;

	public String getCurStatus() {
		return curStatus;
	}

	public void setCurStatus(String curStatus) {
		this.curStatus = curStatus;
	}

	public String getCostPower() {
		return costPower;
	}

	public void setCostPower(String costPower) {
		this.costPower = costPower;
	}

	public String getChargingTime() {
		return chargingTime;
	}

	public void setChargingTime(String chargingTime) {
		this.chargingTime = chargingTime;
	}

	public String getCurrentPower() {
		return currentPower;
	}

	public void setCurrentPower(String currentPower) {
		this.currentPower = currentPower;
	}

	
}
