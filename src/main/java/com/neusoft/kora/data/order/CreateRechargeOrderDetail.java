package com.neusoft.kora.data.order;

/**
 * The reply to creating a top-up order; the body carries the new order's id.
 */
public class CreateRechargeOrderDetail {

	private String result;
	private String[] msg;
	private Body body;

	public String getResult() {
		return result;
	}

	public String[] getMsg() {
		return msg;
	}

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
