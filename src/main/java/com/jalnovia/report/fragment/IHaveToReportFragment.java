/*
 * Inflates the tab, sets its header and makes this fragment the click listener for its three
 * entries; onClick then starts one activity per entry.
 */
package com.jalnovia.report.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnovia.report.R;
import com.jalnovia.report.activity.CallReportNoticeActivity;
import com.jalnovia.report.activity.IWillReportPermistionActivity;
import com.jalnovia.report.activity.LoginActivity;
import com.jalnovia.report.activity.ReportNoticeActivity;
import com.jalnovia.report.util.PreferenceUtil;

/**
 * The home tab: the report notice (then the report form), the report form itself, and the right
 * way to report.
 */
public class IHaveToReportFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_i_have_to_report, container, false);
        ((TextView) view.findViewById(R.id.tv_header)).setText(R.string.i_have_to_report);
        view.findViewById(R.id.ll_i_will_report).setOnClickListener(this);
        view.findViewById(R.id.ll_i_have_to_report).setOnClickListener(this);
        view.findViewById(R.id.tv_call_110).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.ll_i_will_report:
                Intent notice = new Intent(getActivity(), ReportNoticeActivity.class);
                // The notice page is a local asset, passed as a file URL under this extra key.
                notice.putExtra("login_activity_2_web_view_activity", "file:///android_asset/report_note.html");
                startActivity(notice);
                break;
            case R.id.ll_i_have_to_report:
                // The ID-verified flag stored by PreferenceUtil decides the target: a verified
                // user goes to the report permission screen, anyone else to login first.
                startActivity(new Intent(getActivity(),
                        PreferenceUtil.isIdVerified(getActivity()) ? IWillReportPermistionActivity.class : LoginActivity.class));
                break;
            case R.id.tv_call_110:
                startActivity(new Intent(getActivity(), CallReportNoticeActivity.class));
                break;
        }
    }
}
