package com.neusoft.kora.data.register;

import com.neusoft.kora.data.ResultNet;

/**
 * The reply of register, verification code, password reset, identity check, deposit refund and
 * car operations: result code, messages and a RegisterBody.
 */
public class Register extends ResultNet {

	private RegisterBody body;

	public RegisterBody getBody() {
		return body;
	}

}
