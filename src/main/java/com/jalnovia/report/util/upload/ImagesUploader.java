/*
 * Uploads local files to an HTTP endpoint as a hand-built multipart/form-data POST and returns the
 * server's reply as text. Both overloads share the same framing. Each part opens with "--" plus a
 * fixed boundary, and file parts stream the file in 1 KB chunks followed by a CRLF. Plain fields
 * follow the files, and a "--boundary--" line closes the body. The larger overload adds request
 * headers, leading text fields, video parts and 30-second timeouts, while the smaller sends image
 * parts named upload_file0, upload_file1 and so on, plus fields.
 */
package com.jalnovia.report.util.upload;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * 功能说明:图片上传的工具类 
 */
public class ImagesUploader {
	private static final String TAG = "ImagesUploader";

	/**
	 * 描述：图片和视频的上传
	 */
	public String MyUploadMultiFileSync(String RequestURL, List<String> imgs,List<String> vids, 
			Map<String, String> headParams, Map<String, String> textParams , Map<String, String> params ) {
		// Builds a multipart POST by hand, writing optional headers, the textParams parts, image
		// parts, video parts, plain fields, and then the closing delimiter. Returns the
		// trimmed response body, or "" on any IOException. This is network I/O and must not run on
		// the Android main thread.
		String fileName = "";
		URL url;
		String newName = "";
		String result = "";
		String  uploadFileName = "";

		// The Content-Type header names this string as the boundary, and each part starts with
		// "--" plus it, so the body must not contain that sequence anywhere else.
		String BOUNDARY = "--------boundary"; // 定义数据分隔线
		String PREFIX = "--";
		String LINE_END = "\r\n";
		try {
			url = new URL(RequestURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			
			// Connecting and each read wait at most 30000 ms. The resulting SocketTimeoutException
			// is an IOException and leaves the result empty.
			conn.setConnectTimeout(1000*30); // 30秒
			conn.setReadTimeout(1000*30);  // 30秒

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + BOUNDARY);
			
			/**
			 * 设置请求头
			 */
			if (headParams != null && headParams.keySet().size()>0 ) {
				// setRequestProperty replaces an earlier value, so a Content-Type or Connection
				// key here overrides the defaults set above.
				for (String key : headParams.keySet()) {
					conn.setRequestProperty(key, headParams.get(key));
				}
			}
			// Opening the output stream connects, so every header must be set before this line.
			DataOutputStream dStream = new DataOutputStream(
					conn.getOutputStream());
			
			// Each text parameter is a part of its own, before the files, in the map's iteration
			// order; text before the first boundary would be dropped by the server.
			if (textParams != null && textParams.keySet().size()>0 ) {
				StringBuffer sb = new StringBuffer();
				for (String key : textParams.keySet()) {
					String value = textParams.get(key);
					// Each part is a delimiter line, then the disposition line, a blank line, the
					// value and a CRLF.
					sb.append(PREFIX + BOUNDARY + LINE_END);
					sb.append("Content-Disposition: form-data; name=\"" + key + "\"");
					sb.append(LINE_END + LINE_END);
					sb.append(value);
					sb.append(LINE_END);
				}
				dStream.write(sb.toString().getBytes());// 发出表单内容
			}
			// 每个上传文件需要以一个唯一标识开始
			for(int i=0; i< imgs.size();i++){
				newName = imgs.get(i);
				// Keeps the text after the last "/": "/sdcard/pic/a.jpg" gives "a.jpg". A name
				// without "/" is used whole, since lastIndexOf gives -1 and the cut starts at 0.
				uploadFileName = newName.substring(newName.lastIndexOf("/") + 1);
						Log.i(TAG, "filename= " + uploadFileName);
				StringBuilder sb3 = new StringBuilder();
				sb3.append(PREFIX);
				sb3.append(BOUNDARY);
				sb3.append(LINE_END);
				sb3.append("Content-Disposition: form-data; ");
				// Field names carry the list index (images0, images1 and so on), so the server can
				// tell the files apart.
				String name = "name=\"" + "images" + i+ "\"";
				sb3.append( name + ";");
				sb3.append("filename=" + "\"" + uploadFileName + "\"" );
				sb3.append(LINE_END);
				sb3.append("Content-Type: image/jpeg");
				// 空行
				sb3.append(LINE_END);
				sb3.append(LINE_END);
				
				dStream.writeBytes(sb3.toString());// 发送文件数据
				// 建立上传文件的输入流
				fileName = newName;
				// A missing file throws FileNotFoundException, caught below, which abandons the
				// request with part of the body already sent.
				FileInputStream fStream = new FileInputStream(fileName);
				/**
				 * 用来保存每次读取的内容
				 */
				byte[] buffer = new byte[1024]; // 1k
				/**
				 * 读取文件内容到buffer中，
				 */
				int count = 0;
				while ((count = fStream.read(buffer)) != -1) {
					dStream.write(buffer, 0, count);
				}
				// One CRLF ends the file bytes; it belongs to the next boundary line.
				dStream.writeBytes(LINE_END);
				fStream.close();
			}
			
			// 每个上传文件需要以一个唯一标识开始
			for(int i=0; i< vids.size();i++){
				// Same framing as the image loop, but with field names videos0, videos1 and so on
				// and Content-Type video/mpeg4.
				newName = vids.get(i);
				uploadFileName = newName.substring(newName.lastIndexOf("/") + 1);
						Log.i(TAG, "filename= " + uploadFileName);
				StringBuilder sb3 = new StringBuilder();
				sb3.append(PREFIX);
				sb3.append(BOUNDARY);
				sb3.append(LINE_END);
				sb3.append("Content-Disposition: form-data; ");
				String name = "name=\"" + "videos" + i+ "\"";
				sb3.append( name + ";");
				sb3.append("filename=" + "\"" + uploadFileName + "\"" );
				sb3.append(LINE_END);
				sb3.append("Content-Type: video/mpeg4");
				// 空行
				sb3.append(LINE_END);
				sb3.append(LINE_END);
				
				dStream.writeBytes(sb3.toString());// 发送文件数据
				// 建立上传文件的输入流
				fileName = newName;
				FileInputStream fStream = new FileInputStream(fileName);
				/**
				 * 用来保存每次读取的内容
				 */
				byte[] buffer = new byte[1024]; // 1k
				/**
				 * 读取文件内容到buffer中，
				 */
				int count = 0;
				while ((count = fStream.read(buffer)) != -1) {
					dStream.write(buffer, 0, count);
				}
				dStream.writeBytes(LINE_END);
				fStream.close();
			}
			
			/***
			 * 不为空，才写进去
			 */
			StringBuilder sb2 = new StringBuilder();
			// Plain fields go after all files, each as its own part; a null or empty map writes
			// none.
			if (params != null && !params.isEmpty()) {

				for (String key : params.keySet()) {
					String value = params.get(key);
					sb2.append(PREFIX);
					sb2.append(BOUNDARY);
					sb2.append(LINE_END);
					sb2.append("Content-Disposition: form-data; ");
					String keyName = "name=\"" + key + "\"";
					sb2.append(keyName);
					sb2.append(LINE_END);
					sb2.append(LINE_END);
					sb2.append(value);
					sb2.append(LINE_END);
				}
			}
			
			// 请求结束标志
			String endTag = PREFIX + BOUNDARY + PREFIX + LINE_END; // 数据结束标志
			// Appending to sb2 lets one write send both the trailing fields and the closing
			// delimiter.
			sb2.append(endTag);
			dStream.writeBytes(sb2.toString());//发出结束标志
			
			dStream.flush(); //完成上传
			Log.i(TAG, "sb2:" + sb2.toString());
			// Reading the response completes the request. A 4xx or 5xx status makes getInputStream
			// throw an IOException, so the result stays empty.
			InputStream is = conn.getInputStream();
			StringBuffer b = new StringBuffer();
			int ch;
			// Reads one byte at a time and turns each byte into one char; trim then drops
			// surrounding whitespace such as a trailing newline.
			while ((ch = is.read()) != -1) {
				b.append((char) ch);
			}
			result = b.toString().trim();
			dStream.close();
		} catch (IOException e) {
			Log.i(TAG, "IOException: " + e);
			e.printStackTrace();
		}
		return result;
	}
	
	
	
	
	/**
	 * 描述：图片的上传
	 * @param RequestURL
	 * @param newName
	 * @param params
	 * @return String
	 */
	public String MyUploadMultiFileSync(String RequestURL, List<String> newName , Map<String, String> params) {
		// Image-only variant: no custom headers, no text parts before the files, and no timeouts,
		// so HttpURLConnection's defaults apply.
		String fileName = "";
		URL url;
		String result = "";		
		String BOUNDARY = "--------boundary"; // 定义数据分隔线
		String PREFIX = "--";
		String LINE_END = "\r\n";
		String  uploadFileName = "";
		
		try {
			url = new URL(RequestURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + BOUNDARY);

			DataOutputStream dStream = new DataOutputStream(
					conn.getOutputStream());
			
			// 每个上传文件需要以一个唯一标识开始
			for(int i=0; i< newName.size();i++){
				fileName = newName.get(i);
				uploadFileName = fileName.substring(fileName.lastIndexOf("/") + 1);
				Log.i(TAG, "filename= " + uploadFileName);
				
				StringBuilder sb3 = new StringBuilder();
				sb3.append(PREFIX);
				sb3.append(BOUNDARY);
				sb3.append(LINE_END);
				sb3.append("Content-Disposition: form-data; ");
				String name = "name=\"" + "upload_file" + i+ "\"";
				sb3.append( name + ";");
				sb3.append("filename=" + "\"" + uploadFileName + "\"" );
				sb3.append(LINE_END);
				sb3.append("Content-Type: image/jpeg");
				// 空行
				sb3.append(LINE_END);
				sb3.append(LINE_END);
				dStream.writeBytes(sb3.toString());// 发送文件数据
				// 建立上传文件的输入流
				FileInputStream fStream = new FileInputStream(fileName);
				/**
				 * 用来保存每次读取的内容
				 */
				byte[] buffer = new byte[1024]; // 1k
				/**
				 * 读取文件内容到buffer中，
				 */
				int count = 0;
				while ((count = fStream.read(buffer)) != -1) {
					dStream.write(buffer, 0, count);
				}

				dStream.writeBytes(LINE_END);
				fStream.close();
			}
		
			/***
			 * 不为空，才写进去
			 */
			StringBuilder sb2 = new StringBuilder();
			// As in the other overload, plain fields follow the files and an empty map adds none.
			if (params != null && !params.isEmpty()) {

				for (String key : params.keySet()) {
					String value = params.get(key);
					sb2.append(PREFIX);
					sb2.append(BOUNDARY);
					sb2.append(LINE_END);
					sb2.append("Content-Disposition: form-data; ");
					String keyName = "name=\"" + key + "\"";
					sb2.append(keyName);
					sb2.append(LINE_END);
					sb2.append(LINE_END);
					sb2.append(value);
					sb2.append(LINE_END);
				}
			}
			
			// 请求结束标志
			String endTag = PREFIX + BOUNDARY + PREFIX + LINE_END; // 数据结束标志
			sb2.append(endTag);
			dStream.writeBytes(sb2.toString());//发出结束标志
			
			dStream.flush(); //完成上传
			Log.i(TAG, "sb2:" + sb2.toString());
			// Same response handling as the other overload: the trimmed body on success, an empty
			// string after any IOException.
			InputStream is = conn.getInputStream();
			StringBuffer b = new StringBuffer();
			int ch;
			while ((ch = is.read()) != -1) {
				b.append((char) ch);
			}
			result = b.toString().trim();
			dStream.close();
		} catch (IOException e) {
			Log.i(TAG, "IOException: " + e);
			e.printStackTrace();
		}
		return result;
	}
}
