/*
 * Serializable holder for the integer code that ParseControl.parseError fills and
 * HttpListener.onError hands to callers.
 */
package com.neusoft.kora.net;

import java.io.Serializable;

/**
 *      错误内容实体类
 */
public class ErrorData implements Serializable{

	private static final long serialVersionUID = 1L;
	int errorcode;

	public int getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(int errorcode) {
		this.errorcode = errorcode;
	}
}
