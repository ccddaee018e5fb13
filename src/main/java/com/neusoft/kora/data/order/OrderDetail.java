package com.neusoft.kora.data.order;

import com.neusoft.kora.data.ResultNet;

/**
 * The reply with one order as its body.
 */
public class OrderDetail extends ResultNet {

	private Order body;

	public Order getBody() {
		return body;
	}

}
