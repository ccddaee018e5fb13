package com.neusoft.kora.data.login;

import com.neusoft.kora.data.ResultNet;

/**
 * The login reply: result code, messages and the logged-in user's body. Every field stays null
 * until Gson fills it.
 */
public class Login extends ResultNet {

	private Body body;

	public Body getBody() {
		return body;
	}

	public static class Body {
		private String nickName;
		private String headPictureUrl;
		private String auditFlag;
		private String token;

		public String getNickName() {
			return nickName;
		}

		public String getHeadPictureUrl() {
			return headPictureUrl;
		}

		public String getAuditFlag() {
			return auditFlag;
		}

		public String getToken() {
			return token;
		}
	}

}
