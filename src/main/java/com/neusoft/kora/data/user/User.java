package com.neusoft.kora.data.user;

import com.neusoft.kora.data.ResultNet;

/**
 * The user info reply. Balance, deposit and refund are kept as the strings sent.
 */
public class User extends ResultNet {

	private Body body;

	public Body getBody() {
		return body;
	}

	public static class Body {
		private String headPictUrl;
		private String auditFlag;// 1未审核 2等待认证 4已认证 8认证失败
		private String accountBalance;// 余额
		private String deposit;// 押金
		private String refund;// 退款

		public String getHeadPictUrl() {
			return headPictUrl;
		}

		public String getAuditFlag() {
			return auditFlag;
		}

		public String getAccountBalance() {
			return accountBalance;
		}

		public String getDeposit() {
			return deposit;
		}

		public String getRefund() {
			return refund;
		}
	}

}
