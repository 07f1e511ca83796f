/*
 * Lets the user pick a month and a rating type, then opens MarkingQueryResultActivity for that
 * month. onCreate inflates the layout, hides the picker's day column by reflection and fills the
 * spinner from a string array. The search button rejects the placeholder type; otherwise it
 * formats the picked month as year-MM and passes it with the type as extras.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.dratavel.babiandroid.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;

public class MarkingQueryActivity extends Activity {
	private DatePicker dp;
	private Spinner sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before hintPicker and before any click, because it sets the content view and
		// assigns dp and sp.
		initUi();
		hintPicker(dp);
		ImageButton imbtnBack = (ImageButton) this.findViewById(R.id.btn_back);
		imbtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarkingQueryActivity.this.finish();
			}
		});

		// Looks up the same view id as sp, so the adapter set here supplies the items that the
		// search handler reads through sp.
		final Spinner snStatus = (Spinner) this.findViewById(R.id.sn_status);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.status));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		snStatus.setAdapter(adapter);

		ImageButton btnReport = (ImageButton) this.findViewById(R.id.btn_search);
		btnReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isValidate = true;
				String markingType = sp.getSelectedItem().toString();
				// Choosing the item equal to "请选择" blocks the search with a toast and moves focus
				// back to the spinner.
				if (markingType.equals("请选择")) {
					ToastUtil.showToast(MarkingQueryActivity.this.getParent(), "请选择评分类型");
					sp.requestFocus();
					isValidate = false;
				}
				if (isValidate) {
					// DatePicker months count from 0; getMonth 2 becomes 3 and is padded to "03",
					// while 11 becomes "11", giving for example "Y-03".
					int month = dp.getMonth() + 1;
					String startDate = dp.getYear()
							+ "-"
							+ (month >= 10 ? month : "0" + month);
					Intent intent = new Intent(MarkingQueryActivity.this, MarkingQueryResultActivity.class);
					intent.putExtra("startDate", startDate);
					intent.putExtra("status", markingType);
					startActivity(intent);
				}
			}
		});
	}

	public void initUi() {
		// Inflates with the context from getContext, which is two levels up when this activity is
		// embedded, and with no parent view.
		setContentView(LayoutInflater.from(getContext()).inflate(R.layout.activity_marking_query2, null));
		dp = (DatePicker) findViewById(R.id.datePicker1);
		sp = (Spinner) findViewById(R.id.sn_status);
	}

	// 隐藏日期选择器的某些部分
	public void hintPicker(DatePicker datePicker) {
		Field fd = null;
		Field fm = null;
		Field fy = null;

		// 通过反射获取日期选择器的内部控件
		Class<? extends DatePicker> c = datePicker.getClass();

		try {

			// Which internal field names are read depends on the Android API level; if a name is
			// missing, the exception is printed and the picker keeps all its columns.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				fd = c.getDeclaredField("mDaySpinner");
				fm = c.getDeclaredField("mMonthSpinner");
				fy = c.getDeclaredField("mYearSpinner");
			} else {
				fd = c.getDeclaredField("mDayPicker");
				fm = c.getDeclaredField("mMonthPicker");
				fy = c.getDeclaredField("mYearPicker");
			}
			fd.setAccessible(true);
			fm.setAccessible(true);
			fy.setAccessible(true);

			// The year view is fetched but left unchanged; only the day column is hidden and the
			// month column forced visible.
			View vd = (View) fd.get(datePicker);
			View vm = (View) fm.get(datePicker);
			View vy = (View) fy.get(datePicker);

			// 隐藏日期日
			vd.setVisibility(View.GONE);
			// 显示月份部分
			vm.setVisibility(View.VISIBLE);

		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Skips two levels up to the grandparent when this activity has a parent, otherwise returns
	 * itself.
	 */
	private Context getContext() {
		return this.getParent() != null ? this.getParent().getParent() : this;
	}


}
