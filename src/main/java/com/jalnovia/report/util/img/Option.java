/*
 * Three preset display configurations for the image loader, each built fresh on every call. All
 * three show the transparent mipmap for empty URIs and failed loads and honour EXIF rotation. They
 * also start with no delay, reset the view before loading and fade in over zero milliseconds. They
 * differ in caching, scaling and pixel format.
 */
package com.jalnovia.report.util.img;

import android.graphics.Bitmap;

import com.jalnovia.report.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class Option {
	/**
	 * Default preset: cached in memory and on disk, scaled down EXACTLY to the target view size,
	 * and decoded as RGB_565 at two bytes per pixel.
	 */
	public static DisplayImageOptions getOptions() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				// 设置图片Uri为空或是加载/解码错误的时候显示的图片
				.showImageForEmptyUri(R.mipmap.transparent).showImageOnFail(R.mipmap.transparent).cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.imageScaleType(ImageScaleType.EXACTLY) // 设置图片的缩放方式
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.delayBeforeLoading(0) // int delayInMillis为你设置的下载前的延迟时间
				.resetViewBeforeLoading(true)// 设置图片在下载前是否重置，复位
				.displayer(new FadeInBitmapDisplayer(0)).build();// 是否图片加载好后渐入的动画时间
		return options;
	}
	/**
	 * No caching flags are set here. NONE_SAFE keeps the original size unless the bitmap is too
	 * large to display. ARGB_4444 keeps alpha at two bytes per pixel.
	 */
	public static DisplayImageOptions getHighQualityOptions() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				// 设置图片Uri为空或是加载/解码错误的时候显示的图片
				.showImageForEmptyUri(R.mipmap.transparent).showImageOnFail(R.mipmap.transparent)
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.imageScaleType(ImageScaleType.NONE_SAFE) // 设置图片的缩放方式
				.bitmapConfig(Bitmap.Config.ARGB_4444)// 设置图片的解码类型
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.delayBeforeLoading(0) // int delayInMillis为你设置的下载前的延迟时间
				.resetViewBeforeLoading(true)// 设置图片在下载前是否重置，复位
				.displayer(new FadeInBitmapDisplayer(0)).build();// 是否图片加载好后渐入的动画时间
		return options;
	}
	/**
	 * Like getHighQualityOptions but ARGB_8888, four bytes per pixel, the fullest colour depth of
	 * the three presets.
	 */
	public static DisplayImageOptions getHighestQualityOptions() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				// 设置图片Uri为空或是加载/解码错误的时候显示的图片
				.showImageForEmptyUri(R.mipmap.transparent).showImageOnFail(R.mipmap.transparent)
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.imageScaleType(ImageScaleType.NONE_SAFE) // 设置图片的缩放方式
				.bitmapConfig(Bitmap.Config.ARGB_8888)// 设置图片的解码类型
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.delayBeforeLoading(0) // int delayInMillis为你设置的下载前的延迟时间
				.resetViewBeforeLoading(true)// 设置图片在下载前是否重置，复位
				.displayer(new FadeInBitmapDisplayer(0)).build();// 是否图片加载好后渐入的动画时间
		return options;
	}
}
