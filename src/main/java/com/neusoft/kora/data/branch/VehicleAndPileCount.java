package com.neusoft.kora.data.branch;

/**
 * The reply with a branch's counts of cars and piles, kept as the strings sent.
 */
public class VehicleAndPileCount {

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
