package com.neusoft.kora.data.message;

/**
 * The reply to registering the push client id; only its result code is read.
 */
public class MyMessageDetail {

	private String result;

	public String getResult() {
		return result;
	}

}
