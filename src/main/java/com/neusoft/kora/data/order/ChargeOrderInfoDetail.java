package com.neusoft.kora.data.order;

/**
 * The reply with the live charging figures as its body.
 */
public class ChargeOrderInfoDetail {

	private String result;
	private ChargeOrderInfo body;

	public String getResult() {
		return result;
	}

	public ChargeOrderInfo getBody() {
		return body;
	}

}
