/*
 * Wraps a single symbol string, read and written through plain accessors.
 */
package com.neusoft.kora.data.order;

public class CheckUncompletedOrder {
	String symbol;

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}
}
