package com.neusoft.kora.data.help;

/**
 * One help item: its title and the address of its page.
 */
public class Help {

	private String title;// 标题
	private String url;// 帮助页面地址

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

}
