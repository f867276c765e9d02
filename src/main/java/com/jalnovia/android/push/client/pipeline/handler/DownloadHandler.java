/*
 * Queues a Wi-Fi-only download of the message's "url" into the public Downloads directory through
 * the system DownloadManager. handle takes the file name from the last path segment of the URL and
 * adds a counter until no file of that name exists. It falls back to a random UUID when no name
 * can be found. The download is shown in the downloads UI and notifies when it completes.
 */
package com.jalnovia.android.push.client.pipeline.handler;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;

import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.common.pipeline.MessageHandler;
import com.jalnovia.android.support.MessageParams;
import com.jalnovia.android.support.MimeTypeUtils;
import com.jalnovia.android.support.StringUtils;

import java.io.File;
import java.util.UUID;

public class DownloadHandler implements MessageHandler {
	
	@Override
	public void handle(MessageProcessor pipeline, Message msg) {
		DownloadManager dm = (DownloadManager) pipeline.getContext()
		        .getSystemService(Context.DOWNLOAD_SERVICE);
		File file = null;
		
		String extState = Environment.getExternalStorageState();
		Bundle data = msg.getData();
		String downloadUrl = MessageParams.getString(data, "url", "");
		String fileName = null;
		
		int pos = downloadUrl.lastIndexOf("/");
		if (pos > 0)
			fileName = downloadUrl.substring(pos + 1);
		
		if (!StringUtils.isNullOrEmpty(fileName) && extState.equals(Environment.MEDIA_MOUNTED)) {
			String prefix = null;
			String suffix = "";
			// The split is at the last dot so the counter goes before the extension: "report.pdf"
			// becomes "report(1).pdf", then "report(2).pdf". A name whose only dot is at index 0,
			// such as ".bashrc", keeps the whole name as prefix and becomes ".bashrc(1)".
			pos = fileName.lastIndexOf(".");
			
			if (pos > 0) {
				prefix = fileName.substring(0, pos);
				suffix = fileName.substring(pos);
			} else {
				prefix = fileName;
			}
			
			boolean nameOk = false;
			int number = 1;
			// Find a free file name, appending "(n)" while the name is taken
			while (!nameOk) {
				
				file = new File(Environment.getExternalStoragePublicDirectory(
				        Environment.DIRECTORY_DOWNLOADS), fileName);
				try {
					// Only tested, not created: DownloadManager does not overwrite an existing file.
					if (!file.exists()) {
						nameOk = true;
					} else {
						fileName = prefix + "(" + number + ")" + suffix;
						number++;
					}
				} catch (Exception e) {
					fileName = null;
					break;
				}
			}
		}
		// A random UUID is used when the URL gave no name, storage was not mounted, or the file
		// test threw.
		if (StringUtils.isNullOrEmpty(fileName))
			fileName = UUID.randomUUID().toString();
		
		Uri downloadUri = Uri.parse(downloadUrl);
		DownloadManager.Request request = new DownloadManager.Request(
		        downloadUri);
		
		// 仅允许通过 Wi-Fi 下载
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		// The MIME type is looked up from the full URL, not from the chosen file name.
		request.setMimeType(MimeTypeUtils.getMimeType(downloadUrl));
		// 下载显示
		request.setVisibleInDownloadsUi(true);
		// 设置下载的路径
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		// 设置通知栏标题
		request.setTitle(fileName);
		
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// 加入下载队列
		dm.enqueue(request);
	}
}
