/*
 * A plain holder of one side-menu entry's image type, read and written only through its getter and
 * setter.
 */
package com.neusoft.kora.adapter;

/**
 * 侧滑菜单的一项，图片类型0到5决定它的图标和文字(见ListViewAdapter)。
 */
public class ListItem {

	private int imageType;

	public int getImageType() {
		return imageType;
	}

	public void setImageType(int imageType) {
		this.imageType = imageType;
	}
}
