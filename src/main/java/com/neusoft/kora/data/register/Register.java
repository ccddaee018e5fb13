package com.neusoft.kora.data.register;

/**
 * The reply of register, verification code, password reset, identity check, deposit refund and
 * car operations: result code, messages and a RegisterBody.
 */
public class Register {

	private String result;
	private String[] msg;
	private RegisterBody body;

	public String getResult() {
		return result;
	}

	public String[] getMsg() {
		return msg;
	}

	public RegisterBody getBody() {
		return body;
	}

}
