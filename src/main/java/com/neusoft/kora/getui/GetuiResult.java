package com.neusoft.kora.getui;

/**
 * 个推透传数据
 * The payload JSON, read with Gson: category "1" is a notice for the logged-in user; date is epoch
 * milliseconds.
 */
public class GetuiResult {
	private String category; // 类别
	private String level;    // 级别
	private String title;    // 标题
	private String content;  // 内容
	private String date;     // 时间

	public String getCategory() {
		return category;
	}

	public String getLevel() {
		return level;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getDate() {
		return date;
	}
}
