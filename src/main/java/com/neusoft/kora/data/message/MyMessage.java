package com.neusoft.kora.data.message;

/**
 * One message of the user's message list: its title, date and text, as sent.
 */
public class MyMessage {

	private String title;// 标题
	private String date;// 日期
	private String content;// 内容

	public String getTitle() {
		return title;
	}

	public String getDate() {
		return date;
	}

	public String getContent() {
		return content;
	}

}
