package com.neusoft.kora.data.order;

import com.neusoft.kora.data.ResultNet;

/**
 * The booking reply. With result 4150 the body carries the shortfall to top up.
 */
public class BookCar extends ResultNet {

	private Body body;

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
