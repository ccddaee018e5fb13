/*
 * Pairs a step string with a chargeTime string. Order keeps a list of these as its charge
 * operation steps.
 */
package com.neusoft.kora.data.order;

import java.io.Serializable;

public class OptList implements Serializable {
	String step;//操作步骤
	String chargeTime;//充电时间

	public String getChargeTime() {
		return chargeTime;
	}

	public void setChargeTime(String chargeTime) {
		this.chargeTime = chargeTime;
	}

	public String getStep() {
		return step;
	}

	public void setStep(String step) {
		this.step = step;
	}
}
