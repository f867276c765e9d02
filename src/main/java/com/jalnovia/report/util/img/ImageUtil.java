/*
 * Thin wrappers over the Universal Image Loader singleton that show images in an ImageView and
 * clear its caches. Also decodes a raw resource cheaply into a view background.
 */
package com.jalnovia.report.util.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * @describe:图片加载和显示
 */
public class ImageUtil {
	/**
	 * @describe:显示本地图片
	 * @param imgUrl 图片本地绝对路径
	 */
	public static void showImg(ImageView imgView, String imgUrl) {
		String url = Uri.fromFile(new File(imgUrl)).toString();
		ImageLoader.getInstance().displayImage(url, imgView, Option.getOptions());
	}
	
	/**
	 * @describe:按指定选项显示图片
	 * @param url 图片地址
	 */
	public static void showImg(ImageView imgView, String url, DisplayImageOptions option) {
		ImageLoader.getInstance().displayImage(url, imgView, option);
	}
	
	/**
	 * @describe:清除内存
	 */
	public static void clearMemory() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Caches are cleared only once the loader has been initialised.
		if (imageLoader.isInited()) {
			imageLoader.clearMemoryCache(); // 清除内存缓存
			imageLoader.clearDiskCache(); // 清除硬盘缓存
		}
	}
	/**
	 * @describe:以最省内存的方式读取本地资源的图片
	 */
	public static void setBackgroundResource(Context context,ImageView view , int resID ) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel and has no alpha channel, so transparent areas in the
		// resource render opaque.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		Bitmap pic = BitmapFactory.decodeStream(context.getResources().openRawResource(resID), null, opt);
		view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), pic));
	}
}
