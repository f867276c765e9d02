/*
 * Photo picker limits: most selectable photos and grid columns per row.
 */
package com.jalnovia.report.util.camera;

/**
 * 最大可选择图片数量和每行显示数量
 */
public class Constants {
	/** 最大可选择图片数量*/
	public static final int MAX_PHOTO_SIZE = 99; // 最大可选择图片数量
	public static final int MAX_NUM_COLUMNS = 3; //每行显示数量

}
