package com.neusoft.kora.data.car;

import com.neusoft.kora.data.ResultNet;

import java.util.List;

/**
 * The reply listing a branch's cars (vehicles) or piles (piles); a reply fills one of the two.
 */
public class CarList extends ResultNet {

	private Body body;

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
