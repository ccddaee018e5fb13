package com.neusoft.kora.data.car;

/**
 * One car of a branch. Every field except type starts as null; type starts as "1" (a car, as
 * CarForPiles' "2" is a pile). Mileage is a string that the list parses as a number.
 */
public class CarForVehicles {

	String type = "1";
	String vehicleId;// 车辆编号
	String pictureUrl;// 车辆图片URL
	String name;// 车辆名称
	String plateNo;// 车牌号
	String mileage;// 当前续航公里
	String seat;// 座位数
	String model;// 厢数
	String initPrice;// 起步价
	String growPrice;// 增长价
	String isCheaper;// 优惠活动 1无 2有

	public String getType() {
		return type;
	}
	public String getVehicleId() {
		return vehicleId;
	}
	public String getPictureUrl() {
		return pictureUrl;
	}
	public String getName() {
		return name;
	}
	public String getPlateNo() {
		return plateNo;
	}
	public String getMileage() {
		return mileage;
	}
	public String getSeat() {
		return seat;
	}
	public String getModel() {
		return model;
	}
	public String getInitPrice() {
		return initPrice;
	}
	public String getGrowPrice() {
		return growPrice;
	}
	public String getIsCheaper() {
		return isCheaper;
	}

}
