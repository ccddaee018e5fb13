package com.neusoft.kora.data.order;

/**
 * The reply with one order as its body.
 */
public class OrderDetail {

	private String result;
	private String[] msg;
	private Order body;

	public String getResult() {
		return result;
	}

	public String[] getMsg() {
		return msg;
	}

	public Order getBody() {
		return body;
	}

}
