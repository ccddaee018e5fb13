/*
 * Gathers everything known about one order in a single bean: identifiers, vehicle, rental-shop
 * names and coordinates, billing and charging figures, and two lists of OptList steps and
 * CheaperList entries. Every scalar field is a String and every method is a bare getter or setter,
 * so amounts, times and statuses stay as text that callers must parse. The fields are
 * package-private, so classes in this package can read them without going through the accessors.
 * Several names repeat those in ChargeOrderInfo and CarForPiles, but nothing here converts between
 * the classes.
 */
package com.neusoft.kora.data.order;

import java.io.Serializable;
import java.util.List;

public class Order implements Serializable{
	
	/**
	 * Fields start null and stay null until a setter runs, so a caller reading an unset order gets
	 * null rather than an empty string.
	 */
	String orderId;//订单编号
	String vehicleId;//车辆编号
	String branchID;//网点编号
	String orderStatus;// 订单状态
	String vehicleModel;// 车辆型号
	String vno;// 车牌号
	String discount;//折扣
	/**
	 * duration, firstUnitFee and addFee have no unit noted. They are kept exactly as supplied, and
	 * nothing here combines them into a price.
	 */
	String duration;
	String firstUnitFee;
	String addFee;
	String url;
	String price;
	/**
	 * sedevId and anchorName share names with fields of CarForPiles, but no method here links the
	 * two classes.
	 */
	String sedevId;// 桩编号
	String anchorName;// 桩名
	String startRentalShopName;//取车网点
	String endRentalShopName;//还车网点
	/**
	 * Each shop location is split into separate longitude and latitude strings, so a coordinate
	 * pair is only usable once both halves have been set.
	 */
	String rentalStartBrunchLon;//取车网点对应经度
	String rentalStartBrunchLat;//取车网点对应纬度
	String rentalEndBrunchLon;//还车网点对应经度
	String rentalEndBrunchLat;//还车网点对应纬度
	String padlockStatus;//车辆上锁状态
	String vin;//车辆VIN码
	/**
	 * costPower, chargingTime and currentPower match the names in ChargeOrderInfo, but nothing
	 * here fills them from it.
	 */
	String costPower;// 已经充电度数
	String currentPrice;// 当前电价
	String chargingTime;// 当前充电时间
	String currentPower;// 当前充电电量
	String isCheaper;// 是否可用谷电
	String orderType;// 订单类型
	String actualPayment;// 实际支付金额
	String expectCost;// 预计费用
	String pricePerMinute;//每分钟单价
	String pileId;// 充电桩id
	String bookTime;
	String vehicleMileage;
	/**
	 * costMoney and rentalCost are separate from actualPayment and expectCost. No method derives
	 * one from another, so each must be set on its own.
	 */
	String costMoney;//已消费金额
	String rentalCost;//预计金额
	String billingStartTime;//计费开始时间
	String billingEndTime;//计费结束时间
	String birthday;//车辆生产日期
	String pictureUrl;//车辆图片URL
	String unitBilling;//计费单位
	String power; //车辆剩余电量/已充电量
	String orderStime;//开始订单的时间
	String rentalShopName;//对应网点名称

	
	/**
	 * Both lists are null until set, and no accessor creates an empty list, so readers must check
	 * for null before iterating.
	 */
	List<OptList> chargeOperationSteps;
	List<CheaperList> cheaperList;

	public String getPricePerMinute() {
		return pricePerMinute;
	}

	public void setPricePerMinute(String pricePerMinute) {
		this.pricePerMinute = pricePerMinute;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getBillingStartTime() {
		return billingStartTime;
	}

	public void setBillingStartTime(String billingStartTime) {
		this.billingStartTime = billingStartTime;
	}

	public String getFirstUnitFee() {
		return firstUnitFee;
	}

	public void setFirstUnitFee(String firstUnitFee) {
		this.firstUnitFee = firstUnitFee;
	}

	public String getAddFee() {
		return addFee;
	}

	public void setAddFee(String addFee) {
		this.addFee = addFee;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getStartRentalShopName() {
		return startRentalShopName;
	}

	public void setStartRentalShopName(String startRentalShopName) {
		this.startRentalShopName = startRentalShopName;
	}

	public String getRentalCost() {
		return rentalCost;
	}

	public void setRentalCost(String rentalCost) {
		this.rentalCost = rentalCost;
	}

	public String getBillingEndTime() {
		return billingEndTime;
	}

	public void setBillingEndTime(String billingEndTime) {
		this.billingEndTime = billingEndTime;
	}

	public String getBranchID() {
		return branchID;
	}

	public void setBranchID(String branchID) {
		this.branchID = branchID;
	}

	public String getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(String vehicleId) {
		this.vehicleId = vehicleId;
	}
	
	public String getUnitBilling() {
		return unitBilling;
	}

	public void setUnitBilling(String unitBilling) {
		this.unitBilling = unitBilling;
	}

	public String getVehicleModel() {
		return vehicleModel;
	}

	public void setVehicleModel(String vehicleModel) {
		this.vehicleModel = vehicleModel;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVno() {
		return vno;
	}

	public void setVno(String vno) {
		this.vno = vno;
	}

	public String getBookTime() {
		return bookTime;
	}

	public void setBookTime(String bookTime) {
		this.bookTime = bookTime;
	}

	public String getVehicleMileage() {
		return vehicleMileage;
	}

	public void setVehicleMileage(String vehicleMileage) {
		this.vehicleMileage = vehicleMileage;
	}

	public String getPower() {
		return power;
	}

	public void setPower(String power) {
		this.power = power;
	}

	public String getActualPayment() {
		return actualPayment;
	}

	public void setActualPayment(String actualPayment) {
		this.actualPayment = actualPayment;
	}
	
	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public String getRentalStartBrunchLon() {
		return rentalStartBrunchLon;
	}

	public void setRentalStartBrunchLon(String rentalStartBrunchLon) {
		this.rentalStartBrunchLon = rentalStartBrunchLon;
	}

	public String getRentalStartBrunchLat() {
		return rentalStartBrunchLat;
	}

	public void setRentalStartBrunchLat(String rentalStartBrunchLat) {
		this.rentalStartBrunchLat = rentalStartBrunchLat;
	}

	public String getRentalEndBrunchLon() {
		return rentalEndBrunchLon;
	}

	public void setRentalEndBrunchLon(String rentalEndBrunchLon) {
		this.rentalEndBrunchLon = rentalEndBrunchLon;
	}

	public String getRentalEndBrunchLat() {
		return rentalEndBrunchLat;
	}

	public void setRentalEndBrunchLat(String rentalEndBrunchLat) {
		this.rentalEndBrunchLat = rentalEndBrunchLat;
	}

	public String getPadlockStatus() {
		return padlockStatus;
	}

	public void setPadlockStatus(String padlockStatus) {
		this.padlockStatus = padlockStatus;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public String getExpectCost() {
		return expectCost;
	}

	public void setExpectCost(String expectCost) {
		this.expectCost = expectCost;
	}

	/**
	 * This field is declared here among the methods, but like the other fields it is
	 * package-private and starts null.
	 */
	String pic;// 实时图地址

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getAnchorName() {
		return anchorName;
	}

	public void setAnchorName(String anchorName) {
		this.anchorName = anchorName;
	}

	public String getPileId() {
		return pileId;
	}

	public void setPileId(String pileId) {
		this.pileId = pileId;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getCostPower() {
		return costPower;
	}

	public void setCostPower(String costPower) {
		this.costPower = costPower;
	}

	public String getCurrentPrice() {
		return currentPrice;
	}

	public void setCurrentPrice(String currentPrice) {
		this.currentPrice = currentPrice;
	}

	public String getChargingTime() {
		return chargingTime;
	}

	public void setChargingTime(String chargingTime) {
		this.chargingTime = chargingTime;
	}

	public String getCurrentPower() {
		return currentPower;
	}

	public void setCurrentPower(String currentPower) {
		this.currentPower = currentPower;
	}

	public String getIsCheaper() {
		return isCheaper;
	}

	public void setIsCheaper(String isCheaper) {
		this.isCheaper = isCheaper;
	}

	public String getCostMoney() {
		return costMoney;
	}

	public void setCostMoney(String costMoney) {
		this.costMoney = costMoney;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it show in this order.
	 */
	public List<OptList> getChargeOperationSteps() {
		return chargeOperationSteps;
	}

	/**
	 * Keeps the given reference rather than a copy, so a later change to the caller's list also
	 * changes the order.
	 */
	public void setChargeOperationSteps(List<OptList> chargeOperationSteps) {
		this.chargeOperationSteps = chargeOperationSteps;
	}

	/**
	 * Works the same way as getChargeOperationSteps: the returned CheaperList list is the one held
	 * by the order.
	 */
	public List<CheaperList> getCheaperList() {
		return cheaperList;
	}

	/**
	 * Accepts null, which puts the field back in its unset state.
	 */
	public void setCheaperList(List<CheaperList> cheaperList) {
		this.cheaperList = cheaperList;
	}

	/**
	 * The pile number is named sedevId here, while pileId is a separate field, and the two are set
	 * independently.
	 */
	public String getSedevId() {
		return sedevId;
	}

	public void setSedevId(String sedevId) {
		this.sedevId = sedevId;
	}

	/**
	 * Returns the raw birthday text, since this class enforces no date format.
	 */
	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getRentalShopName() {
		return rentalShopName;
	}

	public void setRentalShopName(String rentalShopName) {
		this.rentalShopName = rentalShopName;
	}

	/**
	 * orderStime is held apart from billingStartTime, and nothing here keeps the two in step.
	 */
	public String getOrderStime() {
		return orderStime;
	}

	public void setOrderStime(String orderStime) {
		this.orderStime = orderStime;
	}

	/**
	 * This field is paired with startRentalShopName, while rentalShopName is a third, independent
	 * name field.
	 */
	public String getEndRentalShopName() {
		return endRentalShopName;
	}

	public void setEndRentalShopName(String endRentalShopName) {
		this.endRentalShopName = endRentalShopName;
	}
	
}
