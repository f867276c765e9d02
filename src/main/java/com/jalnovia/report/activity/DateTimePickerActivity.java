/*
 * Lets the user pick a date and time no later than now and returns the choice to the caller.
 * initData reads the previous choice from the "my_serrializable_date_time" extra, primes the
 * pickers and the tmp fields, and registers the change listeners. Every picker change first goes
 * into the tmp fields, and then isBigger compares them with the current clock. A refused change
 * only shows a toast. An accepted one copies the full tmp date and time into
 * mCurrentDateTimeEntity and reveals the confirm button, whose click returns that entity under the
 * same extra key.
 */
package com.jalnovia.report.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jalnovia.report.R;
import com.jalnovia.report.bean.DateTimeEntity;

import java.util.Calendar;
import java.util.Date;

public class DateTimePickerActivity extends BaseActivity {
    private DatePicker datePicker;
    private TimePicker timePicker;
    private EditText dateEt;
    private EditText timeEt;
    private static final int MAX_MONTH = 12;
    private static final int MIN_MONTH = 1;
    /**
     * Last accepted choice and the value returned on confirm. It starts out holding the incoming
     * values.
     */
    private DateTimeEntity mCurrentDateTimeEntity;
    /**
     * Value received from the caller; its second is set to 0 on arrival.
     */
    private DateTimeEntity mLastDateTimeEntity;
    private Context mContext;
    /**
     * Current clock fields; isBigger reloads them on each call.
     */
    private int curYear;
    private int curMonth;
    private int curDay;
    private int curHour;
    private int curMinute;

    /**
     * Latest values shown by the pickers, including refused ones; isBigger reads only these.
     * Months here are 0-based, as DatePicker reports them.
     */
    private int tmpYear;
    private int tmpMonth;
    private int tmpDay;
    private int tmpHour;
    private int tmpMinute;

    /**
     * Confirm button; only the two change listeners make it visible, after an accepted change.
     */
    private TextView tv_confirm_date_time;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_date_time);
        mContext = DateTimePickerActivity.this;
        initView();
        initData();
    }

    private void initView() {
        initHeader();

        dateEt = (EditText) findViewById(R.id.dateEt);
        timeEt = (EditText) findViewById(R.id.timeEt);
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        // 24-hour mode keeps hours in 0–23, the same range as Calendar.HOUR_OF_DAY used in the
        // comparison.
        timePicker.setIs24HourView(true);

        tv_confirm_date_time = findViewById(R.id.tv_confirm_date_time);
        // Clicks from this button and from the back icon both arrive in onClick below.
        tv_confirm_date_time.setOnClickListener(DateTimePickerActivity.this);
    }

    private void initHeader() {

        TextView tv_header = findViewById(R.id.tv_header);
        tv_header.setText(getString(R.string.case_happen_time));

        findViewById(R.id.iv_back_view).setVisibility(View.VISIBLE);

        ImageView iv_back = findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(DateTimePickerActivity.this);

    }


    private void initData() {
        Intent data = this.getIntent();
        if (null != data) {
            mLastDateTimeEntity = (DateTimeEntity) data.getSerializableExtra("my_serrializable_date_time");
            // Only the second is changed on the incoming entity; year through minute are read from
            // it below.
            mLastDateTimeEntity.setSecond(0);
        }
        int year = mLastDateTimeEntity.getYear();
        int month = mLastDateTimeEntity.getMonth();
        int day = mLastDateTimeEntity.getDay();
        int hour = mLastDateTimeEntity.getHour();
        int minute = mLastDateTimeEntity.getMinute();

        // The tmp fields start at the incoming value, so a first change to only the date, or only
        // the time, is checked together with the unchanged other half.
        tmpYear = year;
        tmpMonth = month;
        tmpDay = day;
        tmpHour = hour;
        tmpMinute = minute;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        curYear = calendar.get(Calendar.YEAR);
        curMonth = calendar.get(Calendar.MONTH);
        curDay = calendar.get(Calendar.DAY_OF_MONTH);
        curHour = calendar.get(Calendar.HOUR_OF_DAY);
        curMinute = calendar.get(Calendar.MINUTE);

        // Until a change is accepted, this entity holds exactly the incoming year, month, day,
        // hour and minute.
        mCurrentDateTimeEntity = new DateTimeEntity(year, month, day, hour, minute);

        //设置年月日
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                tmpYear = year;
                tmpMonth = monthOfYear;
                tmpDay = dayOfMonth;
                // The date goes into tmp before the check, so a refused date stays there and is
                // checked again on the next time change.
                if (isBigger()) {
                    Toast.makeText(mContext, "您选择的时间不能超过当前时间", Toast.LENGTH_SHORT).show();
                } else {
                    dateEt.setText("您选择的日期是：" + year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日。");
                    //存储当前选中的值
                    mCurrentDateTimeEntity.setYear(year);
                    mCurrentDateTimeEntity.setMonth(monthOfYear);
                    mCurrentDateTimeEntity.setDay(dayOfMonth);
                    // the time shown in the picker, which may have been refused before this date
                    mCurrentDateTimeEntity.setHour(tmpHour);
                    mCurrentDateTimeEntity.setMinute(tmpMinute);
                    tv_confirm_date_time.setVisibility(View.VISIBLE);
                }
            }
        });

        //设置时分
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                tmpHour = hourOfDay;
                tmpMinute = minute;
                // Example: with the clock at 15:20 on the chosen day, picking 15:30 makes isBigger
                // true. Only the toast appears, and mCurrentDateTimeEntity keeps its previous
                // time.
                if (isBigger()) {
                    Toast.makeText(mContext, "您选择的时间不能超过当前时间", Toast.LENGTH_SHORT).show();
                } else {
                    timeEt.setText("您选择的时间是：" + hourOfDay + "时" + minute + "分。");
                    //存储当前选中的值
                    mCurrentDateTimeEntity.setHour(hourOfDay);
                    mCurrentDateTimeEntity.setMinute(minute);
                    // the date shown in the picker, which may have been refused before this time
                    mCurrentDateTimeEntity.setYear(tmpYear);
                    mCurrentDateTimeEntity.setMonth(tmpMonth);
                    mCurrentDateTimeEntity.setDay(tmpDay);
                    tv_confirm_date_time.setVisibility(View.VISIBLE);
                }
            }
        });

        // If the incoming value is already later than now, the time picker is not moved to it and
        // keeps its own starting time.
        if (!isBigger()) {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }

        // Months are shown plus one, so a stored month of 0 reads as month 1.
        dateEt.setText("您选择的日期是：" + (year) + "年" + (month + 1) + "月" + day + "日。");
        //显示上次选中的时间
        timeEt.setText("您选择的时间是：" + hour + "时" + minute + "分。");
    }

    /**
     * Both Dates start from new Date() and go through the same deprecated setters, so the year
     * offset of setYear applies equally to both. Seconds and milliseconds come from the moment
     * each Date was created. The result is true only when the picked time is strictly later than
     * the current one.
     */
    private boolean isBigger() {
        Date date = new Date();
        date.setYear(tmpYear);
        date.setMonth(tmpMonth);
        date.setDate(tmpDay);
        date.setHours(tmpHour);
        date.setMinutes(tmpMinute);
        long tmpTime = date.getTime();

        Date curDate = new Date();
        Calendar calendar = Calendar.getInstance();
        curYear = calendar.get(Calendar.YEAR);
        curMonth = calendar.get(Calendar.MONTH);
        curDay = calendar.get(Calendar.DAY_OF_MONTH);
        curHour = calendar.get(Calendar.HOUR_OF_DAY);
        curMinute = calendar.get(Calendar.MINUTE);
        curDate.setYear(curYear);
        curDate.setMonth(curMonth);
        curDate.setDate(curDay);
        curDate.setHours(curHour);
        curDate.setMinutes(curMinute);
        long curTime = curDate.getTime();
        return tmpTime > curTime;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // The result Intent carries mCurrentDateTimeEntity with RESULT_OK. The back icon above
            // finishes without setting any result.
            case R.id.tv_confirm_date_time:
                Intent data = new Intent();
                Bundle bundle = new Bundle();
                //把自己选择的值包装进去
                bundle.putSerializable("my_serrializable_date_time", mCurrentDateTimeEntity);
                data.putExtras(bundle);
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }

}
