/*
 * Pairs an image file shown on screen with the path of its source. For a recorded video it also
 * holds the path of the frame image taken from that video. The two constructors differ only in
 * whether that frame path is set, and the two-argument form leaves it null. The setters can
 * replace any field after construction.
 */
package com.jalnovia.report.bean;

import java.io.File;

public class ImgAndVideo {
    private File file;
    private String absolute_path;
    private String mp4ImageFilePath;
    
	public String getMp4ImageFilePath() {
		return mp4ImageFilePath;
	}
	public void setMp4ImageFilePath(String mp4ImageFilePath) {
		this.mp4ImageFilePath = mp4ImageFilePath;
	}
	public String getAbsolute_path() {
		return absolute_path;
	}
	public void setAbsolute_path(String absolute_path) {
		this.absolute_path = absolute_path;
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
     * @param absolute_path 图片原始地址
     */
	public ImgAndVideo(File file, String absolute_path) {
		super();
		this.file = file;
		this.absolute_path = absolute_path;
	}
    /**
     * 封装通过拍摄视频截取到的图片
     * @param file 图片文件
     * @param absolute_path 视频原始地址
     * @param mp4ImageFilePath 截取图片地址
     */
	public ImgAndVideo(File file, String absolute_path, String mp4ImageFilePath) {
		super();
		this.file = file;
		this.absolute_path = absolute_path;
		this.mp4ImageFilePath = mp4ImageFilePath;
	}
}
