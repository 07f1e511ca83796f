/*
 * Shows a settlement report query screen where the user picks a year and month from two spinners
 * and then one of three period buttons, and opens the matching report page in HtmlActivity. Any
 * spinner change calls setEnable1, which clears the chosen period and enables or disables each
 * button by comparing the picked month with the device clock. The three button handlers share the
 * type field as the only record of the choice. The search handler reads stored user data, builds a
 * report date and an MD5 value over store code plus date, and picks a URL by period, API level and
 * user type.
 */
package com.dratavel.babiandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.dratavel.babiandroid.util.Global;
import com.dratavel.babiandroid.util.StringUtil;
import com.dratavel.babiandroid.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SettleQueryActivity extends Activity {
	Spinner mSpinner1;
	Spinner mSpinner2;
	ImageButton s1, s2, s3;
	ImageView new1, new2, new3;

	/**
	 * Holds the chosen period button, 1 for s1, 2 for s2 and 3 for s3. setEnable1 resets it to 0
	 * whenever the month or year changes, so a choice never carries over to another month.
	 */
	int type = 0;// 0未选择

	/**
	 * Year and month currently picked in the spinners; the search handler and setEnable1 read
	 * them.
	 */
	int syear, smonth;
	private static final int currentApiVersion = android.os.Build.VERSION.SDK_INT;//当前系统API版本
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = LayoutInflater.from(getContext())
				.inflate(R.layout.activity_settle_query, null);
		setContentView(view);

		mSpinner1 = (Spinner) findViewById(R.id.spinner1);
		mSpinner2 = (Spinner) findViewById(R.id.spinner2);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Both values are cut from the fixed yyyy-MM-dd text, for example "2015-03-18" gives 2015
		// and "03" parses to 3.
		syear = Integer
				.parseInt(sdf.format(new java.util.Date()).substring(0, 4));
		smonth = Integer
				.parseInt(sdf.format(new java.util.Date()).substring(5, 7));
		// 初始化数据源
		String[] years = { "2010年", "2011年", "2012年", "2013年", "2014年", "2015年",
				"2016年", "2017年", "2018年", "2019年", "2020年" };
		String[] months = { "1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月",
				"9月", "10月", "11月", "12月" };

		// 声明一个数据适配器，并将数据源data依次传入
		ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, years);
		// 声明数据适配器样式
		yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner1.setAdapter(yearAdapter);
		// If the current year is outside 2010 to 2020, no entry matches and setSelection is never
		// called here.
		for (int i = 0; i < years.length; i++) {
			if (Integer.parseInt(years[i].substring(0, 4)) == syear) {
				mSpinner1.setSelection(i);
			}
		}

		// 声明一个数据适配器，并将数据源data依次传入
		ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, months);
		// 声明数据适配器样式
		monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner2.setAdapter(monthAdapter);
		for (int i = 0; i < months.length; i++) {
			// Drops the trailing character so "10月" becomes "10" and parses to 10.
			if (Integer.parseInt(months[i].substring(0, months[i].length() - 1)) == smonth) {
				mSpinner2.setSelection(i);
			}
		}

		mSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String str = parent.getItemAtPosition(position).toString();
				// Strips the final character of entries such as "2015年" to get 2015, then re-runs
				// the button rules for the new pair.
				syear = Integer.parseInt(str.substring(0, str.length() - 1));
				setEnable1(syear, smonth);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		mSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String str = parent.getItemAtPosition(position).toString();
				smonth = Integer.parseInt(str.substring(0, str.length() - 1));
				setEnable1(syear, smonth);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		s1 = (ImageButton) findViewById(R.id.s_1);
		s2 = (ImageButton) findViewById(R.id.s_2);
		s3 = (ImageButton) findViewById(R.id.s_3);

		new1 = (ImageView) findViewById(R.id.new1);
		new2 = (ImageView) findViewById(R.id.new2);
		new3 = (ImageView) findViewById(R.id.new3);

		WindowManager wm = this.getWindowManager();
		// On narrow displays the three period buttons are shrunk to a fixed 100 pixel width.
		if (wm.getDefaultDisplay().getWidth() < 540) {
			s1.getLayoutParams().width = 100;
			s2.getLayoutParams().width = 100;
			s3.getLayoutParams().width = 100;
		}

		// Applies the date rules once for the initial year and month before any click can happen.
		setEnable1(syear, smonth);

		s1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking the chosen button again clears the choice. Otherwise the plain drawable
				// marks this button as chosen and the previously chosen one goes back to its
				// _select drawable, so at most one button shows as chosen.
				if (1 == type) {
					s1.setBackgroundResource(R.drawable.shangxun_select);
					type = 0;
				} else {
					s1.setBackgroundResource(R.drawable.shangxun);
					if (2 == type) {
						s2.setBackgroundResource(R.drawable.zongxun_select);
					}

					if (3 == type) {
						s3.setBackgroundResource(R.drawable.yuemo_select);
					}

					type = 1;
				}
			}
		});

		s2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (2 == type) {
					s2.setBackgroundResource(R.drawable.zongxun_select);
					type = 0;
				} else {
					s2.setBackgroundResource(R.drawable.zongxun);
					if (1 == type) {
						s1.setBackgroundResource(R.drawable.shangxun_select);
					}

					if (3 == type) {
						s3.setBackgroundResource(R.drawable.yuemo_select);
					}

					type = 2;
				}
			}
		});

		s3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (3 == type) {
					s3.setBackgroundResource(R.drawable.yuemo_select);
					type = 0;
				} else {
					s3.setBackgroundResource(R.drawable.yuemo);
					if (1 == type) {
						s1.setBackgroundResource(R.drawable.shangxun_select);
					}

					if (2 == type) {
						s2.setBackgroundResource(R.drawable.zongxun_select);
					}

					type = 3;
				}
			}
		});

		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageButton btn_search = (ImageButton) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int y = syear;
				int m = smonth;
				String url = "";

				Log.d("settle>>>>", y + "-" + m + ",,T:" + type);

				// With type 0 nothing is chosen, so the query is refused with a toast.
				if (0 == type) {
					ToastUtil.showToast(getParent(), "请选择时间段！");
				} else {
					SharedPreferences userInfoPrefs = getSharedPreferences(
							"userInfo", Activity.MODE_PRIVATE);
					SharedPreferences applicationPrefs = getSharedPreferences(
							"application", Activity.MODE_PRIVATE);
					String storecode = userInfoPrefs
							.getString("storeCode", "");
					String userid = userInfoPrefs.getString("user_id", "");
					String userType = applicationPrefs.getString("type", "");

					// Builds yyyy-MM-dd with a zero-padded month; type 2 uses day 11 and types 1
					// and 3 use day 01, so March 2015 with type 2 gives "2015-03-11".
					String reportDate = y
							+ "-"
							+ (m < 10 ? ("0" + m) : m)
							+ (2==type?"-11":"-01");

					// 加入MAC
					StringBuilder sb = new StringBuilder();
					// The MAC covers only the store code followed by the report date, not the user
					// id.
					sb.append(storecode);
					sb.append(reportDate);

					// Type 3 selects the month endpoint and types 1 and 2 share the ten-day
					// endpoint.
					if (3 == type) {
						url = Global.getMonthJM();
					} else {
						url = Global.getTenJM();
					}
					
					// Below Honeycomb the second variant of each endpoint replaces the one just
					// chosen.
					if(SettleQueryActivity.currentApiVersion < Build.VERSION_CODES.HONEYCOMB){
						if (3 == type) {
							url = Global.getMonthJM2();
						} else {
							url = Global.getTenJM2();
						}
					}
					
					// For user type "zy" these choices override the ones above, again with a
					// second variant below Honeycomb.
					if ("zy".equals(userType)) {
						
						if (3 == type) {
							url = Global.getMonthZY();
						} else {
							url = Global.getTenZY();
						}
						
						if(SettleQueryActivity.currentApiVersion < Build.VERSION_CODES.HONEYCOMB){
							if (3 == type) {
								url = Global.getMonthZY2();
							} else {
								url = Global.getTenZY2();
							}
						}
					}
					
					String params = "?storeCode=" + storecode
							 + "&userId=" + userid + "&reportDate="
							+ reportDate;
					
					// getMd5 can throw, for example when the digest algorithm is unavailable; the
					// failure is shown as a toast and no page opens.
					try {
						//加入MAC
						String md5MD = SettleQueryActivity.this.getMd5(sb.toString());
						params += "&macData=" + md5MD;
						Log.i("Url=======", url + params);
						
						Intent intent = new Intent(
								SettleQueryActivity.this,
								HtmlActivity.class);
						intent.putExtra("url", url + params);
						startActivity(intent);
					} catch (Exception e) {
						ToastUtil.showToast(getParent(), "查询失败！");
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	//MD5摘要
		public String getMd5(String str) throws Exception {
			// The algorithm name can be overridden by the MD5.algorithm system property and falls
			// back to "MD5". A fixed byte prefix decoded from hex is fed into the digest before
			// the UTF-8 bytes of str, and the result is returned as hex text.
			MessageDigest md5 = MessageDigest.getInstance(System.getProperty("MD5.algorithm", "MD5"));
			String buffString = "00112233445566778899FFEEDDCCBBAA";
			byte[] buff = StringUtil.hexStringToByteArray(buffString);
			md5.update(buff);
			byte[] b = md5.digest(str.getBytes("utf-8"));
			return StringUtil.byteArrayToHexString(b);
		}

	/**
	 * Runs on every spinner change. It first resets the choice, disables all three buttons and
	 * hides the three markers, then enables buttons step by step; a picked month later than today
	 * returns with everything disabled.
	 */
	public void setEnable1(int y, int m) { // 根据日期与系统时间判断哪个按钮能点击
		Log.i("SettleQueryActivity", y + "," + m);

		type = 0;
		setS1(false);
		setS2(false);
		setS3(false);

		new1.setVisibility(View.GONE);
		new2.setVisibility(View.GONE);
		new3.setVisibility(View.GONE);

		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1; // 与下拉框的月份一样从1起
		int day = c.get(Calendar.DATE);
		int hour = c.get(Calendar.HOUR_OF_DAY);

		if (year < y) { // 年份不符合当前时间，不能查询
			return;
		}

		if (year == y) {
			if (month < m) {
				return;
			}
		}

		// A past month of this year enables s1 and s2 at once. s3 needs the month to be two or
		// more back, or the 4th of the next month from 9:00 on; for example with March picked on
		// April 4 at 08:30 it stays disabled, and at 09:00 it is enabled.
		if (year == y && month > m) { // 之前的月份
			setS1(true); // 上旬
			setS2(true); // 中旬

			if (month > m + 1) {
				setS3(true); // 月末
			} else if (day >= 4) {
				setS3(true); // 月末

				if (4 == day && hour < 9) {
					setS3(false);
				}
			}
		}

		// In the current month s1 opens from the 12th at 9:00 and s2 from the 22nd at 9:00; s3 is
		// never enabled for the current month.
		if (year == y && month == m) {// 当前月份

			if (day >= 12) {
				setS1(true);// 上旬

				if (12 == day && hour < 9) {
					setS1(false);
				}
			}

			if (day >= 22) {
				setS2(true); // 中旬

				if (22 == day && hour < 9) {
					setS2(false);
				}
			}
		}

		// Any earlier year enables all three, except that December of last year keeps s3 disabled
		// from January 1 to 3.
		if (year > y) {
			setS1(true); // 上旬
			setS2(true); // 中旬
			setS3(true); // 月末

			if (12 == m && year == y + 1 && 1 == month && day < 4) { // 跨年结算，只限去年12月
				setS3(false); // 月末
			}
		}

		// Markers are only compared within the same year. In the current month new1 shows from day
		// 12 to 21 and new2 from day 22. In the month after the picked one, new2 shows on days 1
		// to 3 and new3 on days 4 to 11.
		if (year == y) { // 内部控制
			if (month == m) { // 月份符合当前时间
				if (day >= 12 && day <= 21) {
					new1.setVisibility(View.VISIBLE);
				}

				if (day >= 22) {
					new2.setVisibility(View.VISIBLE);
				}
			}

			if (month == m + 1) {
				if (day <= 3) {
					new2.setVisibility(View.VISIBLE);
				}

				if (day >= 4 && day <= 11) {
					new3.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Enabled buttons get the _select drawable and disabled ones the _disible drawable; disabling
	 * also stops the click handlers from firing.
	 */
	public void setS1(boolean b) {
		if (b) {
			s1.setBackgroundResource(R.drawable.shangxun_select);
		} else {
			s1.setBackgroundResource(R.drawable.shangxun_disible);
		}

		s1.setEnabled(b);
	}

	public void setS2(boolean b) {
		if (b) {
			s2.setBackgroundResource(R.drawable.zongxun_select);
		} else {
			s2.setBackgroundResource(R.drawable.zongxun_disible);
		}

		s2.setEnabled(b);
	}

	public void setS3(boolean b) {
		if (b) {
			s3.setBackgroundResource(R.drawable.yuemo_select);
		} else {
			s3.setBackgroundResource(R.drawable.yuemo_disible);
		}

		s3.setEnabled(b);
	}

	// 页面统计
	@Override
	public void onResume() {
		// Each resume is paired with the pause call below so the analytics agent can time this
		// page.
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private Context getContext() {
		// When hosted inside a parent activity the inflater uses that parent's parent as its
		// context; otherwise this activity.
		return getParent() != null ? getParent().getParent() : this;
	}
}
