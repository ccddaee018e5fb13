package com.neusoft.kora.data.branch;

import com.neusoft.kora.data.ResultNet;

/**
 * The reply with a branch's counts of cars and piles, kept as the strings sent.
 */
public class VehicleAndPileCount extends ResultNet {

	private Body body;

	public Body getBody() {
		return body;
	}

	public static class Body {
		private String vehicle;// 车辆数
		private String pile;// 电桩数

		public String getVehicle() {
			return vehicle;
		}

		public String getPile() {
			return pile;
		}
	}

}
