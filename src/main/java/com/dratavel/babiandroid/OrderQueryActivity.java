/*
 * Builds a query form with a start date, an end date and, for complaint queries, a status choice,
 * then opens OrderQueryResultActivity with the extras startDate, endDate, type and status. When
 * this activity is nested inside another, the layout is inflated with the grandparent activity as
 * its context. Dates are sent as year-month-day strings with the month and day padded to two
 * digits.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.umeng.analytics.MobclickAgent;

public class OrderQueryActivity extends Activity{
	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Uses the grandparent as the inflation context when nested, or this activity when it
		// stands alone.
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view_order_query = inflater.inflate(R.layout.activity_order_query, null);
		setContentView(view_order_query);
		
		// The status spinner is always filled from the complain array, but its row is only made
		// visible when type is "complain".
		Spinner spinner_status = (Spinner)findViewById(R.id.sn_status);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(OrderQueryActivity.this,
				                       android.R.layout.simple_spinner_item,
				                       getResources().getStringArray(R.array.complain));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_status.setAdapter(adapter);
		
		String type = getIntent().getStringExtra("type");                   //如果是投诉查询，则显示投诉状态选择
		if(type.equals("complain")){
			findViewById(R.id.ll_status).setVisibility(View.VISIBLE);
		}
		
		ImageButton btnBack = (ImageButton)findViewById(R.id.btn_back);   //点击“后退”按钮，返回上一个页面
		btnBack.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
					finish();
			}
		});
		
		ImageButton search = (ImageButton)findViewById(R.id.btn_search);     //点击“查询”，转到查询结果界面
		search.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
					DatePicker startDatePicker = (DatePicker) findViewById(R.id.dp_start_date); //获取起始日期
					// DatePicker months start at 0, hence the +1; month 3 is written as "03" and
					// day 7 as "07", while values from 10 upward are not padded.
					int month = startDatePicker.getMonth() + 1;
					int day = startDatePicker.getDayOfMonth();
					String startDateString= startDatePicker.getYear() + "-"
												   + (month >= 10 ? month : "0" + month) + "-"
												   + (day >= 10 ? day : "0" + day);
					DatePicker endDatePicker = (DatePicker) findViewById(R.id.dp_end_date);    //获取结束日期
					month = endDatePicker.getMonth() + 1;
					day = endDatePicker.getDayOfMonth();
					String endDateString= endDatePicker.getYear() + "-"
												   + (month >= 10 ? month : "0" + month) + "-"
												   + (day >= 10 ? day : "0" + day);
					Intent intent = new Intent(OrderQueryActivity.this, OrderQueryResultActivity.class);
					intent.putExtra("startDate", startDateString);
					intent.putExtra("endDate", endDateString);
					intent.putExtra("type", getIntent().getStringExtra("type"));
					Spinner statusSpinner = (Spinner)findViewById(R.id.sn_status);
					// The selected status is sent even when the status row is hidden, so for
					// non-complaint queries it carries the spinner's first item.
					String statusString = statusSpinner.getSelectedItem().toString();
					intent.putExtra("status", statusString);
					startActivity(intent);	
			}
		});
	}
	
	//嵌套在父Activity中时，使用祖父Activity作为加载布局的Context
	private Context getContext(){
    	// Returns getParent().getParent() when this activity has a parent, and this activity
    	// otherwise.
    	if(getParent()!=null){
    		return getParent().getParent();
    	} else {
    		return this;
    	}
    }

	@Override
	public void onResume() {
		super.onResume();
		// Starts the analytics session that onPause ends.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
