package com.neusoft.kora.data.help;

import com.neusoft.kora.data.ResultNet;

import java.util.List;

/**
 * The help center reply: the list of help items.
 */
public class HelpDetail extends ResultNet {

	private Body body;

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
