package com.neusoft.kora.data.order;

import com.neusoft.kora.data.ResultNet;

/**
 * The reply to creating a top-up order; the body carries the new order's id.
 */
public class CreateRechargeOrderDetail extends ResultNet {

	private Body body;

	public Body getBody() {
		return body;
	}

	public static class Body {
		private String rechargeId;// 充值订单编号

		public String getRechargeId() {
			return rechargeId;
		}
	}

}
