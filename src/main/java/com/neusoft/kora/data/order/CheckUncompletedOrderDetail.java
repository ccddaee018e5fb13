package com.neusoft.kora.data.order;

/**
 * The reply telling whether the user has an uncompleted order (body symbol "1").
 */
public class CheckUncompletedOrderDetail {

	private String result;
	private CheckUncompletedOrder body;

	public String getResult() {
		return result;
	}

	public CheckUncompletedOrder getBody() {
		return body;
	}

}
