/*
 * Static helpers for the camera and picker flow: file and path utilities, extension checks, bitmap
 * decoding, and two routines that shrink a photo to fit about 768 wide by 1024 high and rewrite it
 * as JPEG at quality 60. Both shrink routines first decode only the dimensions to get a sample
 * size, then decode once at that size. They differ only in how they open files: plain file
 * streams, or descriptors from a ContentResolver for file Uris. Methods share no state, and
 * several print failures and return null or false instead of throwing.
 */
package com.jalnovia.report.util.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.UUID;

public class CommonUtil {

	/**
	 * 描述：获取UUID的32位字符串
	 * 
	 * @return
	 */
	public static String getUUID32() {
		UUID uuid = UUID.randomUUID();
		// Removing the four hyphens from the 36-character UUID text leaves 32 hex digits.
		return uuid.toString().replaceAll("-", "");
	}

	/**
	 * 描述：获取SD卡路径
	 * 
	 * @return SD卡根目录路径，SD卡不存在时为null
	 */
	public static String getSDPath() {
		File sdDir = null;
		String filePath = null;
		// Any state other than MEDIA_MOUNTED, including mounted read-only, makes the method return
		// null, so callers must check before building paths.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
			filePath = sdDir.toString();
		}
		return filePath;
	}

	/**
	 * @Title: getBitmapInLocal
	 * @Description: 根据本地图片路径获取位图
	 * @return Bitmap
	 */
	public static Bitmap getBitmapInLocal(String picfile) {
		Bitmap bitmap = null;
		try {
			// A missing or unreadable file throws FileNotFoundException, caught below so the
			// caller gets null; a readable file that is not an image also gives null from
			// decodeStream.
			FileInputStream in = new FileInputStream(picfile);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * @Title: CommonUtil.java
	 * @Description: 删除文件
	 * @return void
	 */
	public static void deleteFile(String fileName) {
		// Null or empty names are ignored, and a failed delete is silent because the boolean from
		// delete is not checked.
		if (fileName != null && !"".equals(fileName)) {
			File file = new File(fileName);
			if (file.exists())
				file.delete();
		}
	}
	
	
	/**
	 * Public and not final, so any caller can change it for the whole process.
	 */
	public static String DEFAULT_FOLDER_NAME = "bj110";
	/**
	 * @Title: CommonUtil.java
	 * @Description: 压缩图片
	 * @return boolean
	 */
	public static boolean dealImage(String filePath , String destFilePath) {
		 // Two passes over the file: the first reads only the dimensions, the second decodes with
		 // a sample size so the full-size photo is never loaded. The result is written to
		 // destFilePath, and true is returned only when every step succeeded.
		 try {
	            // 对图片进行压缩
	            BitmapFactory.Options options = new BitmapFactory.Options();
	            //设置为true，就只是解析图片边沿，并不是真正意义上解析图片，可以理解为创建一个图片大小的框架
	            options.inJustDecodeBounds = true;
	            InputStream input = new FileInputStream(filePath);
	             
	            // With inJustDecodeBounds set, this returns null and only fills outWidth and
	            // outHeight, which are -1 if the file is not an image.
	            BitmapFactory.decodeStream(input, null, options) ;
	  
	            // 原始图片的宽
	            float srcWidth = options.outWidth;
	            // 原始图片的高
	            float srcHeight = options.outHeight;
	            int inSampleSize = 1;
	             
	            // 设置图片大小为1024*768
	            int hRatio = (int) (Math.ceil(srcHeight/1024)) ;
	            int wRatio = (int) (Math.ceil(srcWidth/768)) ;
	            System.out.println("hRatio:"+hRatio+"  wRatio:"+wRatio);
	            // The larger ratio wins so that both sides fit. The decoder uses inSampleSize as a
	            // power of two, rounding 3 down to 2, so the output can exceed the 768 by 1024
	            // box.
	            if (hRatio > 1|| wRatio > 1) {
	                if (hRatio > wRatio){
	                    inSampleSize = hRatio;
	                }else{
	                    inSampleSize = wRatio;
	                }
	            }
	             
	            // 产生框架之后这个值要在设置为false
	            options.inJustDecodeBounds = false;
	            // The bounds pass consumed this stream, so the file is reopened below rather than
	            // rewound.
	            input.close();
	             
	            // 再次读取图片
	            input = new FileInputStream(filePath);
	            // 对图片进行加载的时候设定加载参数(压缩起点)
	            options.inSampleSize = inSampleSize ;
	            // If decoding fails this is null, and the NullPointerException from compress lands
	            // in the catch, so the method returns false.
	            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options) ;
	  
	            // Creates or truncates destFilePath; since the bitmap is already fully decoded,
	            // passing the source path here overwrites the original safely in order.
	            FileOutputStream out = new FileOutputStream(destFilePath) ;
	            // 对图片进行压缩处理
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out) ;
	            // 关闭流
	            input.close() ;
	            // 关闭流
	            out.close();
	        
	            return true ;
	        } catch (Exception e) {
	        	 e.printStackTrace() ;
				return false;
			}
	}
	
	/**
	 * Decode the bitmap from the absolute path of an image.
	 * 
	 * @param absolutePath
	 * @return
	 */
	public static Bitmap getBitmapFromAbsolutePath(String absolutePath) {
		Bitmap bitmap = null;
		try {
			// decodeFile returns null rather than throwing for a missing or undecodable file, so
			// callers must check the result.
			bitmap = BitmapFactory.decodeFile(absolutePath, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}
	/**
	 * @describe:判断是否为有效的图片文件
	 */
	public static boolean isValidImg(String fileName){
		// The match uses indexOf, so a suffix anywhere in the name counts: "photo.jpg.txt" returns
		// true. A mixed-case ".Jpg" matches none of the listed spellings.
		String[] imgFormats = {".jpg",".JPG",".jpeg" , ".JPEG"};
		// Null or empty names return false without scanning.
		if(fileName!=null && !"".equals(fileName)){
			for (int i = 0; i < imgFormats.length; i++) {
				if(fileName.indexOf(imgFormats[i])>-1){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * @describe:判断是否为有效的jpg或png图片文件
	 */
	public static boolean isValidJpgOrPng(String fileName){
		// Same substring rule as isValidImg, with the two PNG spellings added.
		String[] imgFormats = {".jpg",".JPG",".jpeg" , ".JPEG",".png" , ".PNG" };
		if(fileName!=null && !"".equals(fileName)){
			for (int i = 0; i < imgFormats.length; i++) {
				if(fileName.indexOf(imgFormats[i])>-1){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * @describe:判断是否为有效的mp4视频文件
	 */
	public static boolean isValidMp4(String fileName){
		// Only ".mp4" and ".MP4" count, matched anywhere in the name.
		String[] imgFormats = {".mp4",".MP4"  };
		if(fileName!=null && !"".equals(fileName)){
			for (int i = 0; i < imgFormats.length; i++) {
				if(fileName.indexOf(imgFormats[i])>-1){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * @describe:判断是否为有效的图片或视频文件
	 */
	public static boolean isValidImageOrVideo(String fileName){
		// The JPEG spellings plus MP4, without PNG.
		String[] imgFormats = {".jpg",".JPG",".jpeg" , ".JPEG",".mp4",".MP4"  };
		if(fileName!=null && !"".equals(fileName)){
			for (int i = 0; i < imgFormats.length; i++) {
				if(fileName.indexOf(imgFormats[i])>-1){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * @describe:判断是否为有效的jpg、png图片或视频文件
	 */
	public static boolean isValidJpgPngOrVideo(String fileName){
		// The union of the JPEG, PNG and MP4 spellings.
		String[] imgFormats = {".jpg",".JPG",".jpeg" , ".JPEG",".png" , ".PNG", ".mp4",".MP4"  };
		if(fileName!=null && !"".equals(fileName)){
			for (int i = 0; i < imgFormats.length; i++) {
				if(fileName.indexOf(imgFormats[i])>-1){
					return true;
				}
			}
		}
		return false;
	}
	
	public static Bitmap getScaledBitmap(Context context, String filePath) {
		// BitmapDrawable decodes the whole file at full size before any scaling happens.
		Bitmap bitmap = new BitmapDrawable(context.getResources(), filePath).getBitmap();
		int scaleWidth = 512;
		// Width is fixed at 512 and height keeps the aspect ratio: a 2048 by 1536 image gives 1536
		// * 0.25 = 384, so 512 by 384. Images narrower than 512 are enlarged.
		int scaleHeight = (int) (bitmap.getHeight() * (512.0 / bitmap.getWidth()));
		return Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
	}
	
	/**
	 * @Title: CommonUtil.java
	 * @Description: 保存字符串到文件中
	 * @return void
	 */
	public static void saveString2File(String strMsg , String filePathName){
		// FileWriter replaces any existing content, println adds a line separator after strMsg,
		// and exceptions are only printed. Closing pw already closes wr and fw beneath it, so the
		// later closes have no further effect.
		try {
			File file = new File(filePathName);
			FileWriter fw = new FileWriter(file);

			BufferedWriter wr = new BufferedWriter(fw);
			PrintWriter pw = new PrintWriter(wr);
			pw.println(strMsg);
			pw.close();
			wr.close();
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @describe:保存视频到SD卡
	 */
	public static void saveMp4ToSDCard(Context context , Intent data){
		try {
			
			ContentResolver cr = context.getContentResolver();
			// data.getData() is the content Uri of the chosen video, opened read-only here.
			AssetFileDescriptor videoAsset = cr.openAssetFileDescriptor(data.getData(), "r");
			
			FileInputStream fis = videoAsset.createInputStream();
			// The copy is named by the current time in milliseconds at the root of external
			// storage. The name is not returned, so callers cannot locate the copy from this call.
			File tmpFile = new File(Environment.getExternalStorageDirectory(), 
					(System.currentTimeMillis())+".mp4");
			
			FileOutputStream fos = new FileOutputStream(tmpFile);

			byte[] buf = new byte[1024];
			int len;
			// Copies 1 KB at a time until read returns -1 at end of stream.
			while ((len = fis.read(buf)) > 0) {
				  fos.write(buf, 0, len);
			}
			fis.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * @Title: CommonUtil.java
	 * @Description: 压缩图片
	 * @return boolean
	 */
	public static boolean dealImageForM(Context ctx,String filePath , String destFilePath){
		// Same sizing rule and JPEG output as dealImage. Here the full decode and the write go
		// through ContentResolver file descriptors for file Uris built from the two paths.
		try {
			// 对图片进行压缩
			BitmapFactory.Options options = new BitmapFactory.Options();
			//设置为true，就只是解析图片边沿，并不是真正意义上解析图片，可以理解为创建一个图片大小的框架
			options.inJustDecodeBounds = true;
			InputStream is = new FileInputStream(filePath);

			BitmapFactory.decodeStream(is, null, options) ;

			// 原始图片的宽
			float srcWidth = options.outWidth;
			// 原始图片的高
			float srcHeight = options.outHeight;
			int inSampleSize = 1;

			// 设置图片大小为1024*768
			int hRatio = (int) (Math.ceil(srcHeight/1024)) ;
			int wRatio = (int) (Math.ceil(srcWidth/768)) ;
			System.out.println("hRatio:"+hRatio+"  wRatio:"+wRatio);
			if (hRatio > 1|| wRatio > 1) {
				if (hRatio > wRatio){
					inSampleSize = hRatio;
				}else{
					inSampleSize = wRatio;
				}
			}

			// 产生框架之后这个值要在设置为false
			options.inJustDecodeBounds = false;
			is.close();

			// 再次读取图片
			// 对图片进行加载的时候设定加载参数(压缩起点)
			options.inSampleSize = inSampleSize ;
			
			Uri uri1 = Uri.fromFile(new File(filePath));
			// Mode "r" opens the source read-only, and the new stream reads from the start of the
			// freshly opened descriptor.
			Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(ctx.getContentResolver().openFileDescriptor(uri1, "r").getFileDescriptor()), null, options) ;
			
			Uri uri2 = Uri.fromFile(new File(destFilePath));
			// Mode "w" opens destFilePath for writing through the resolver.
			FileOutputStream out = new FileOutputStream(ctx.getContentResolver().openFileDescriptor(uri2, "w").getFileDescriptor()) ;

			// 对图片进行压缩处理
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out) ;
			// 关闭流
			out.close();

			return true ;
		} catch (Exception e) {
			e.printStackTrace() ;
			return false;
		}
	}
}
