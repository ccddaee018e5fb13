/*
 * An immutable pair of a timeline row's time text and its label, fixed at construction.
 */
package com.neusoft.kora.data.order;

/**
 * 订单时间轴的一行：时间(或状态文字)和它的说明，如"预约时间"。
 */
public class Operation {

	private String time;
	private String label;

	public Operation(String time, String label) {
		this.time = time;
		this.label = label;
	}

	public String getTime() {
		return time;
	}

	public String getLabel() {
		return label;
	}
}
