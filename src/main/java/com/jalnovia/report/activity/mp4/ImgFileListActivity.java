/*
 * Lists every .mp4 and .3gp file found by walking three storage roots, shows each with its name,
 * size and a thumbnail, and returns the tapped one as the activity result. onCreate fills the
 * videos list through recursive collect calls before the adapter is attached. Both the adapter and
 * the click listener index that same list by position, so it must not change after the list view
 * is set up.
 */
package com.jalnovia.report.activity.mp4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovia.report.R;
import com.jalnovia.report.util.VideoThumbnailUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * The video files on the phone (camera, movies and the app's "videos" folders); a tap picks one,
 * returned under "chat_activity_2_mp4_activity".
 */
public class ImgFileListActivity extends Activity {

	private final ArrayList<File> videos = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imgfilelist);
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
		collect(new File(Environment.getExternalStorageDirectory(), "videos"));
		ListView list = (ListView) findViewById(R.id.listView1);
		// Resource 0 is passed because getView inflates its own row layout. The size is whole
		// kilobytes by integer division, so 1536 bytes shows as 1KB and anything under 1024 bytes
		// as 0KB.
		list.setAdapter(new ArrayAdapter<File>(this, 0, videos) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.imgfileadapter, parent, false);
				}
				File video = videos.get(position);
				((TextView) convertView.findViewById(R.id.filename_textview)).setText(video.getName());
				((TextView) convertView.findViewById(R.id.filecount_textview)).setText(video.length() / 1024 + "KB");
				((ImageView) convertView.findViewById(R.id.filephoto_imgview)).setImageBitmap(VideoThumbnailUtil.createVideoThumbnail(video.getPath()));
				return convertView;
			}
		});
		list.setOnItemClickListener((parent, view, position, id) -> {
			ArrayList<String> picked = new ArrayList<>();
			picked.add(videos.get(position).getPath());
			setResult(RESULT_OK, new Intent().putStringArrayListExtra("chat_activity_2_mp4_activity", picked));
			finish();
		});
	}

	private void collect(File folder) {
		File[] files = folder.listFiles();
		// listFiles returns null for a folder that is missing or unreadable, and the loop
		// condition turns that into no iterations instead of an exception. Lowercasing the name
		// lets ".MP4" match as well.
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName().toLowerCase();
			if (files[i].isDirectory()) {
				collect(files[i]);
			} else if (name.endsWith(".mp4") || name.endsWith(".3gp")) {
				videos.add(files[i]);
			}
		}
	}
}
