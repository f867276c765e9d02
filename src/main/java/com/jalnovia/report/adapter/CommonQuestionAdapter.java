/*
 * Shows one title row per question in the list given to the constructor or to setDatas, which
 * stores the list itself and asks the list view to redraw.
 */
package com.jalnovia.report.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnovia.report.R;
import com.jalnovia.report.bean.CommonQuestionBody;

import java.util.ArrayList;
import java.util.List;

/**
 * Common question titles.
 */
public class CommonQuestionAdapter extends BaseAdapter {

	private final Context context;
	private List<CommonQuestionBody> datas;

	public CommonQuestionAdapter(Context context, List<CommonQuestionBody> datas) {
		this.context = context;
		setDatas(datas);
	}

	/**
	 * null shows an empty list.
	 */
	public void setDatas(List<CommonQuestionBody> datas) {
		// Swapping null for an empty list keeps getCount and getView from dereferencing null, so
		// callers may pass null to clear the list.
		this.datas = datas == null ? new ArrayList<CommonQuestionBody>() : datas;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.common_question_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_common_question_item)).setText(datas.get(position).getTitle());
		return convertView;
	}
}
