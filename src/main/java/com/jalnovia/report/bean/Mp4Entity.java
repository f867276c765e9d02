/*
 * Plain holder tying a Bitmap to the absolute path it belongs to. It doesn't extend BaseBean, so
 * the class itself doesn't implement Serializable.
 */
package com.jalnovia.report.bean;

import android.graphics.Bitmap;

public class Mp4Entity{
	
	private Bitmap bitmap;
	
	private String absolute_path;

	public String getAbsolute_path() {
		return absolute_path;
	}

	public void setAbsolute_path(String absolute_path) {
		this.absolute_path = absolute_path;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Mp4Entity(Bitmap bitmap, String absolute_path) {
		super();
		this.bitmap = bitmap;
		this.absolute_path = absolute_path;
	}
	
}
