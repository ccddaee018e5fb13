package com.neusoft.kora.alipay;

import com.neusoft.kora.net.ActionConst;

/**
 * 支付宝订单信息
 * Builds the order string PayTask.pay takes. No key is kept in the app, so the order goes unsigned.
 */
public class AliPay {
	// 商户PID
	public static final String PARTNER = "";
	// 商户收款账号
	public static final String SELLER = "";

	/**
	 * 创建订单信息
	 *
	 * @param subject 商品名称
	 * @param body 商品详情
	 * @param price 商品金额
	 * @param outTradeNo 商户订单号
	 * @return 订单信息
	 */
	public String pay(String subject, String body, String price, String outTradeNo) {
		String orderInfo = "partner=" + "\"" + PARTNER + "\"";
		orderInfo += "&seller_id=" + "\"" + SELLER + "\"";
		orderInfo += "&out_trade_no=" + "\"" + outTradeNo + "\"";
		orderInfo += "&subject=" + "\"" + subject + "\"";
		orderInfo += "&body=" + "\"" + body + "\"";
		orderInfo += "&total_fee=" + "\"" + price + "\"";
		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + ActionConst.httpserverIp + "/alipay/notify" + "\"";
		// 接口名称、支付类型、参数编码
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		orderInfo += "&payment_type=\"1\"";
		orderInfo += "&_input_charset=\"utf-8\"";
		// 未付款交易的超时时间
		orderInfo += "&it_b_pay=\"30m\"";
		return orderInfo;
	}
}
