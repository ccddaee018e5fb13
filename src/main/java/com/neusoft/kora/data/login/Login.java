package com.neusoft.kora.data.login;

/**
 * The login reply: result code, messages and the logged-in user's body. Every field stays null
 * until Gson fills it.
 */
public class Login {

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
