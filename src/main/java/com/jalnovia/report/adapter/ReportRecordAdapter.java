/*
 * Fills one row per ReportRecord from the list last set with setData, translating the numeric
 * status into a label from STATES.
 */
package com.jalnovia.report.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnovia.report.R;
import com.jalnovia.report.bean.ReportRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's reported cases: time, place, state and whether the police chat is open.
 */
public class ReportRecordAdapter extends BaseAdapter {

	/** statusId 0 to 8 */
	private static final String[] STATES = {"未接警", "已接警", "受理", "出勤", "到场", "处理", "结束", "撤销", "取消"};

	private final Activity activity;
	private List<ReportRecord> data = new ArrayList<>();

	public ReportRecordAdapter(Activity activity) {
		this.activity = activity;
	}

	public void setData(List<ReportRecord> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_report_record, parent, false);
		}
		ReportRecord record = data.get(position);
		((TextView) convertView.findViewById(R.id.tv_report_date)).setText(record.getTimeOfCase());
		((TextView) convertView.findViewById(R.id.tv_report_address)).setText(record.getAddress());
		String state = record.getStatusId();
		// Only a single digit 0 to 8 indexes STATES, so "3" shows 出勤. Any other value, such as
		// "12" or "abc", fails the regex and is shown as it came, which keeps parseInt from
		// throwing and the index inside the array.
		int index = state != null && state.matches("[0-8]") ? Integer.parseInt(state) : -1;
		((TextView) convertView.findViewById(R.id.tv_report_state)).setText(index >= 0 ? STATES[index] : state);
		((TextView) convertView.findViewById(R.id.tv_is_allow_reply)).setText(record.getIsAllowReply() == 1 ? "可留言" : "");
		return convertView;
	}
}
