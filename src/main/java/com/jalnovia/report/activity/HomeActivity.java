/*
 * Hosts the app's four-tab home screen, where four bottom-bar layouts switch fragments inside one
 * shared container, and sets up push and location. On creation only the IHaveToReportFragment tab
 * is added and its icon checked. Each later tap goes through changeFragment, which hides every
 * fragment made so far, resets their icons, then shows or first creates the chosen one. Fragments
 * are kept once made, so a tab keeps its state while hidden. Push is initialised at creation and
 * notified on each resume and stop, and the Back key is handed to DoubleClickExit.
 */
package com.jalnovia.report.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalnovia.report.R;
import com.jalnovia.report.fragment.CommonQuestionFragment;
import com.jalnovia.report.fragment.IHaveToReportFragment;
import com.jalnovia.report.fragment.MyCenterFragment;
import com.jalnovia.report.fragment.NearByPoliceStationFragment;
import com.jalnovia.report.util.DoubleClickExit;
import com.jalnovia.report.util.MySharedpreferences;
import com.baidu.location.LocationClient;
import com.jalnovia.android.push.Push;

public class HomeActivity extends BaseFragmentActivity {
	private DoubleClickExit mDoubleClickExit;
	private FragmentManager fragmentManager;

	private LinearLayout ll_home;
	private LinearLayout ll_nearby_police_station;
	private LinearLayout ll_common_questions;
	private LinearLayout ll_my_center;
	
	private ImageView iv_home;
	private ImageView iv_nearby_police_station;
	private ImageView iv_common_question;;
	private ImageView iv_my_center;
	
	/**
	 * Each tab fragment stays null until its tab is first shown; changeFragment checks these for
	 * null both to decide what to hide and whether to add or show.
	 */
	private IHaveToReportFragment f_home;
	private NearByPoliceStationFragment f_nearby_police_station;
	private CommonQuestionFragment f_common_question;
	private MyCenterFragment f_my_center;
	
	private int index = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No saved fragments are restored: the tabs are added again below, and the fields that
		// hide and show them would not hold restored ones.
		super.onCreate(null);
		setContentView(R.layout.activity_home);
		initView();
		initData();
		// The location SDK's privacy consent is set only when the stored flag isAgreeAgreement is
		// true; otherwise it is left as it was.
		if(MySharedpreferences.getBoolean("isAgreeAgreement"))
			LocationClient.setAgreePrivacy(true);
	}
	
	private void initView(){
		mDoubleClickExit = new DoubleClickExit(this);
		
		ll_home = (LinearLayout)findViewById(R.id.ll_home);
		ll_nearby_police_station = (LinearLayout)findViewById(R.id.ll_nearby_police_station);
		ll_common_questions = (LinearLayout)findViewById(R.id.ll_common_questions);
		ll_my_center = (LinearLayout)findViewById(R.id.ll_my_center);
		
		iv_home = (ImageView)findViewById(R.id.iv_home);
		iv_nearby_police_station = (ImageView)findViewById(R.id.iv_nearby_police_station);
		iv_common_question = (ImageView)findViewById(R.id.iv_common_question);
		iv_my_center = (ImageView)findViewById(R.id.iv_my_center);
		
		ll_home.setOnClickListener(this);
		ll_nearby_police_station.setOnClickListener(this);
		ll_common_questions.setOnClickListener(this);
		ll_my_center.setOnClickListener(this);
		
		// setDefaultFragment reads this field, so it must be assigned before the call below.
		fragmentManager = getSupportFragmentManager();
		setDefaultFragment();
	}
	
	/**
	 * 设置默认首页
	 */
	private void setDefaultFragment(){
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		f_home = new IHaveToReportFragment();
		// All tabs share the container fl_home; the other three icons are not touched here.
		transaction.add(R.id.fl_home, f_home);
		iv_home.setImageResource(R.mipmap.home_checked);
		transaction.commit();
	}
	
	private void initData(){
		// Push is given the application context rather than the activity.
		Push.init(getApplicationContext());
	}

	protected void onResume() {
        super.onResume();
        // A non-null bundle is taken to mean the activity was opened from a notification; its
        // content value, or an empty string if that key is missing, is shown in a short toast.
        Bundle data = Push.onActivityStarted(this);
        if (null != data) {
            String tips = String.format("Activity start by notification %s", data.getString("content", ""));
            Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
        }
    }

    public void onStop() {
        super.onStop();
        // Pairs with the Push.onActivityStarted call made in onResume.
        Push.onActivityStoped(this);
    }
    
	
	// 监听后退按钮事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handed wholly to DoubleClickExit, and its return value decides whether the event
		// counts as consumed; other keys get the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return mDoubleClickExit.onKeyDown(keyCode, event);
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void clearStatus(){
		if(index==1){
			ll_home.setBackgroundColor(getResources().getColor(R.color.tab));
		}else if(index==2){
			ll_nearby_police_station.setBackgroundColor(getResources().getColor(R.color.tab));
		}else if(index==3){
			ll_my_center.setBackgroundColor(getResources().getColor(R.color.tab));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Each tab layout maps to a tab number from 1 to 4 for changeFragment; any other id gets
		// only the base class handling above.
		switch(v.getId()){
			case R.id.ll_home :
				changeFragment(1);
				break;
			case R.id.ll_nearby_police_station :
				changeFragment(2);
				break;
			case R.id.ll_common_questions :
				changeFragment(3);
				break;
			case R.id.ll_my_center :
				changeFragment(4);
				break;
		}
	}
	
	/**
	 * Example: with only the home fragment created, tapping tab 2 hides home, resets its icon,
	 * checks the police station icon and adds a new NearByPoliceStationFragment. Tapping tab 1
	 * afterwards hides that one and shows the existing home fragment again. A number outside 1 to
	 * 4 leaves every fragment hidden and every icon unchecked.
	 */
	private void changeFragment(int index){
		FragmentManager f = getSupportFragmentManager();
		FragmentTransaction ft = f.beginTransaction();
		if(f_home != null){
			ft.hide(f_home);
			iv_home.setImageResource(R.mipmap.home_nor);
		}
		if(f_nearby_police_station != null){
			ft.hide(f_nearby_police_station);
			iv_nearby_police_station.setImageResource(R.mipmap.near_police_station_nor);
		}
		if(f_common_question != null){
			ft.hide(f_common_question);
			iv_common_question.setImageResource(R.mipmap.common_question_nor);
		}
		if(f_my_center != null){
			ft.hide(f_my_center);
			iv_my_center.setImageResource(R.mipmap.my_center_nor);
		}
		switch (index) {
		case 1:
			iv_home.setImageResource(R.mipmap.home_checked);
			if(f_home == null)
				ft.add(R.id.fl_home,f_home = new IHaveToReportFragment());
			else
				ft.show(f_home);
			break;
		case 2:
			iv_nearby_police_station.setImageResource(R.mipmap.near_police_station_checked);
			if(f_nearby_police_station == null)
				ft.add(R.id.fl_home,f_nearby_police_station = new NearByPoliceStationFragment());
			else
				ft.show(f_nearby_police_station);
			break;
		case 3:
			iv_common_question.setImageResource(R.mipmap.common_question_checked);
			if(f_common_question == null)
				ft.add(R.id.fl_home,f_common_question = new CommonQuestionFragment());
			else
				ft.show(f_common_question);
			break;
		case 4:
			iv_my_center.setImageResource(R.mipmap.my_center_checked);
			if(f_my_center == null)
				ft.add(R.id.fl_home,f_my_center = new MyCenterFragment());
			else
				ft.show(f_my_center);
			break;
		}
		// commitAllowingStateLoss does not throw if the activity state was already saved; in that
		// case this tab change can be lost when the activity is restored.
		ft.commitAllowingStateLoss();
	}
}
