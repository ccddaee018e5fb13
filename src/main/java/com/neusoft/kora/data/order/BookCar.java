package com.neusoft.kora.data.order;

/**
 * The booking reply. With result 4150 the body carries the shortfall to top up.
 */
public class BookCar {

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
		private String shortMoney;// 欠费金额

		public String getShortMoney() {
			return shortMoney;
		}
	}

}
