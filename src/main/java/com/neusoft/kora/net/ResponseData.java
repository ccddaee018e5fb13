/*
 * Holds the parts of a server reply. The fields are package-private and set only through the
 * setters, so other classes in the net package read them directly.
 */
package com.neusoft.kora.net;

/**
 * 返回内容实体类
 */
public class ResponseData {

	String status;
	String msg;
	String resTime;
	String scode;
	String results;

	public void setStatus(String status) {
		this.status = status;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setResTime(String resTime) {
		this.resTime = resTime;
	}

	public void setScode(String scode) {
		this.scode = scode;
	}

	public void setResults(String results) {
		this.results = results;
	}
}
