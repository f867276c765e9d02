/*
 * Backs an image grid whose count is one more than the stored thumbnails. Positions below the list
 * size show that bean's bitmap, and the last position always shows the add image and has a null
 * item. A list of 2 thus gives 3 cells: positions 0 and 1 are thumbnails and 2 is the add cell.
 */
package com.jalnovia.report.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.hankkin.WeiXinSelectImgs.model.ImageBean;
import com.jalnovia.report.R;

import java.util.ArrayList;

/**
 * The chosen videos' thumbnails, followed by one "add" cell.
 */
public class Mp4PictureAdapter extends BaseAdapter {

	private final Activity activity;
	private ArrayList<ImageBean> tempMp4ImageList = new ArrayList<>();

	public Mp4PictureAdapter(Activity activity) {
		this.activity = activity;
	}

	public void setTempMp4ImageList(ArrayList<ImageBean> list) {
		// Stores the reference without notifying, so the grid shows the new list once
		// notifyDataSetChanged is called or it redraws.
		tempMp4ImageList = list;
	}

	@Override
	public int getCount() {
		return tempMp4ImageList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position < tempMp4ImageList.size() ? tempMp4ImageList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_grid_view_minus, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.item_grida_image);
		if (position < tempMp4ImageList.size()) {
			image.setImageBitmap(tempMp4ImageList.get(position).getBitmap());
		} else {
			image.setImageResource(R.mipmap.add_pic);
		}
		return convertView;
	}
}
