package com.neusoft.kora.data;

/**
 * A reply that carries only a result code and messages.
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
