package com.neusoft.kora.data.branch;

import com.neusoft.kora.data.ResultNet;

import java.io.Serializable;
import java.util.List;

/**
 * The branch list reply: result code, messages and the rental shops.
 */
public class Branch extends ResultNet {

	private Body body;

	public Body getBody() {
		return body;
	}

	public static class Body {
		private List<BranchInfo> rentalShops;

		public List<BranchInfo> getRentalShops() {
			return rentalShops;
		}
	}

	/**
	 * One branch. It travels in Bundles, so it is Serializable. Car and lot counts are strings
	 * that callers parse as int. distance and fromtype are not sent by the server: the map sets
	 * them on each branch it marks.
	 */
	public static class BranchInfo implements Serializable {
		String rentalShopId;// 网点编号
		String rentalShopName;// 网点名称
		String address;// 网点地址
		Double latitude;// 纬度
		Double longitude;// 经度
		int status;// 网点状态 4可用
		String car;// 可用车辆数
		String lot;// 可用电桩数
		String distance;// 距离文字
		/**
		 * The marker kind (1 cars, 2 piles): setKind writes it and getFromtype reads it.
		 */
		int fromtype;

		public String getRentalShopId() {
			return rentalShopId;
		}

		public String getRentalShopName() {
			return rentalShopName;
		}

		public String getAddress() {
			return address;
		}

		public Double getLatitude() {
			return latitude;
		}

		public Double getLongitude() {
			return longitude;
		}

		public int getStatus() {
			return status;
		}

		public String getCar() {
			return car;
		}

		public String getLot() {
			return lot;
		}

		public String getDistance() {
			return distance;
		}

		public void setDistance(String distance) {
			this.distance = distance;
		}

		public int getFromtype() {
			return fromtype;
		}

		public void setKind(int kind) {
			this.fromtype = kind;
		}
	}

}
