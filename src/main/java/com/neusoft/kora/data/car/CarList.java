package com.neusoft.kora.data.car;

import java.util.List;

/**
 * The reply listing a branch's cars (vehicles) or piles (piles); a reply fills one of the two.
 */
public class CarList {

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
		private List<CarForVehicles> vehicles;
		private List<CarForPiles> piles;

		public List<CarForVehicles> getVehicles() {
			return vehicles;
		}

		public List<CarForPiles> getPiles() {
			return piles;
		}
	}

}
