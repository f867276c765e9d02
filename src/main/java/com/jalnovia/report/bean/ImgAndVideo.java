package com.jalnovia.report.bean;

import java.io.File;

/**
 * Pairs a displayed image file with its source path. For a video it also holds the path of the
 * extracted frame.
 */
public class ImgAndVideo {
    private File file;
    private String absulute_path;
    private String mp4ImageFilePath;
    
	public String getMp4ImageFilePath() {
		return mp4ImageFilePath;
	}
	public void setMp4ImageFilePath(String mp4ImageFilePath) {
		this.mp4ImageFilePath = mp4ImageFilePath;
	}
	public String getAbsulute_path() {
		return absulute_path;
	}
	public void setAbsulute_path(String absulute_path) {
		this.absulute_path = absulute_path;
	}
	public File getFile() {
		return file;
	}
	public void setFile(File file) {
		this.file = file;
	}
	/**
     * 封装页面显示的图像，图像的原始路径。
     * @param file  图片文件
     * @param absulute_path 图片原始地址
     */
	public ImgAndVideo(File file, String absulute_path) {
		// The image-only form leaves mp4ImageFilePath null.
		super();
		this.file = file;
		this.absulute_path = absulute_path;
	}
    /**
     * 封装通过拍摄视频截取到的图片
     * @param file 图片文件
     * @param absulute_path 视频原始地址
     * @param mp4ImageFilePath 截取图片地址
     */
	public ImgAndVideo(File file, String absulute_path, String mp4ImageFilePath) {
		super();
		this.file = file;
		this.absulute_path = absulute_path;
		this.mp4ImageFilePath = mp4ImageFilePath;
	}
}
