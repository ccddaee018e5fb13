package com.neusoft.kora.data.message;

import java.util.List;

/**
 * The reply with one page of the user's messages.
 */
public class MyMessageList {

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
		private List<MyMessage> messages;

		public List<MyMessage> getMessages() {
			return messages;
		}
	}

}
