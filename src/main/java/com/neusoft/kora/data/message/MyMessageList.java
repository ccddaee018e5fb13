package com.neusoft.kora.data.message;

import com.neusoft.kora.data.ResultNet;

import java.util.List;

/**
 * The reply with one page of the user's messages.
 */
public class MyMessageList extends ResultNet {

	private Body body;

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
