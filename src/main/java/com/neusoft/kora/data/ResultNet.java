package com.neusoft.kora.data;

/**
 * A reply's result code and messages; the replies with a body extend it.
 */
public class ResultNet {

	private String result;
	private String[] msg;

	public String getResult() {
		return result;
	}

	public String[] getMsg() {
		return msg;
	}

}
