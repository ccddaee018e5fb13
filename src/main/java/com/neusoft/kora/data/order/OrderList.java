package com.neusoft.kora.data.order;

import com.neusoft.kora.data.ResultNet;

import java.util.List;

/**
 * The history reply: one page of car orders (historyRentalOrders) or of charging orders
 * (chargeOrders); a reply fills one of the two.
 */
public class OrderList extends ResultNet {

	private Body body;

	public Body getBody() {
		return body;
	}

	public static class Body {
		private List<Order> historyRentalOrders;
		private List<Order> chargeOrders;

		public List<Order> getHistoryRentalOrders() {
			return historyRentalOrders;
		}

		public List<Order> getChargeOrders() {
			return chargeOrders;
		}
	}

}
