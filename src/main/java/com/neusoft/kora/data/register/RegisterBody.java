/*
 * Carries one result message string, readable directly or through its getter and setter.
 */
package com.neusoft.kora.data.register;

public class RegisterBody {
	
	public String resultMsg;

	public String getResultMsg() {
	
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
	
		this.resultMsg = resultMsg;
	}

}
