package com.neusoft.kora.data.help;

import java.util.List;

/**
 * The help center reply: the list of help items.
 */
public class HelpDetail {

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
		private List<Help> items;

		public List<Help> getItems() {
			return items;
		}
	}

}
