/*
 * An activity for settlement queries. It shows a year-and-month DatePicker with the day column
 * hidden and three period buttons: first ten days, middle ten days and month end. setEnable1 runs
 * at startup and again on every date change. It clears the choice, then enables only the periods
 * that are already settled for the picked month, judged against the current clock. The three
 * buttons share the type field as a single selection. The search button turns the picked year,
 * month and type into a reportDate, chooses a URL from Global, signs it with getMd5 and opens
 * HtmlActivity.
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
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.dratavel.babiandroid.util.Global;
import com.dratavel.babiandroid.util.StringUtil;
import com.dratavel.babiandroid.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.security.MessageDigest;
import java.util.Calendar;

/**
 * 结算查询
 *
 */
public class SettleQueryActivity4 extends Activity {

	// 上旬标示按钮
	ImageButton s1;
	// 中旬标示按钮
	ImageButton s2;
	// 月末标示按钮
	ImageButton s3;
	ImageView new1;
	ImageView new2;
	ImageView new3;
	// 选择类型（0：未选，1：上旬，2：中旬，3：月末）
	int type = 0;
	/**
	 * Read once when the class loads; below Honeycomb, the search handler switches to the "2" URL
	 * variants.
	 */
	private static final int currentApiVersion = android.os.Build.VERSION.SDK_INT;
	DatePicker dpStartDate;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// getContext gives the grandparent activity when this one has a parent, and this activity
		// otherwise; the layout is inflated with that context.
		LayoutInflater inflater = LayoutInflater
				.from(getContext());

		View view = inflater.inflate(R.layout.activity_settle_query4, null);

		setContentView(view);

		dpStartDate = (DatePicker)findViewById(R.id.dp_start_date);
		
		if(dpStartDate != null){
			// 隐藏日期选择器中的“日”
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			   ((ViewGroup) dpStartDate.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);

			} else {
				// On ICS and later, the picker's inner container holds up to three NumberPickers.
				// Only the day column has a maximum between 21 and 39 (28 to 31), so only it is
				// hidden. The month column's maximum of 11 fails the test.
				for (int i = 0; i <= 2; i++) {
					NumberPicker np = (NumberPicker) ((ViewGroup) ((ViewGroup) dpStartDate
							.getChildAt(0)).getChildAt(0)).getChildAt(i);
					if (np.getMaxValue() > 20 && np.getMaxValue() < 40) {
						np.setVisibility(View.GONE);
					}
				}
			}
		}
		
		// 获取变量实例
		s1 = (ImageButton) findViewById(R.id.s_1);
		s2 = (ImageButton) findViewById(R.id.s_2);
		s3 = (ImageButton) findViewById(R.id.s_3);
		new1 = (ImageView)findViewById(R.id.new1);
		new2 = (ImageView)findViewById(R.id.new2);
		new3 = (ImageView)findViewById(R.id.new3);
		
		
		// On screens narrower than 540 px, the three period buttons are set to 100 px wide so they
		// fit.
		if(this.getWindowManager().getDefaultDisplay().getWidth()<540){
			s1.getLayoutParams().width = 100;
			s2.getLayoutParams().width = 100;
			s3.getLayoutParams().width = 100;
		}
		
		
		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, the same as DatePicker, so it goes straight to init and
        // setEnable1.
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);
        /**
         * 根据日期设置是否可点
         */
        setEnable1(y,m);
        // The picker starts at today. Any later change reruns setEnable1, which also resets type
        // to 0, so a choice never outlives a date change.
        dpStartDate.init(y, m, d, new DatePicker.OnDateChangedListener() {
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                int y = dpStartDate.getYear();
                int m = dpStartDate.getMonth(); 
                /**
                 * 选择不同是否可点
                 */
                setEnable1(y,m);
            }
        });
		/**
		 * 上旬
		 */
		s1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicking the chosen button again clears the choice. The "_select" drawable marks
				// an enabled but unchosen button, and the plain drawable marks the chosen one.
				// Choosing a new period restores the previously chosen button to "_select".
				if (1 == type) {
					s1.setBackgroundResource(R.drawable.shangxun_select);
					type = 0;
				} else {
					s1.setBackgroundResource(R.drawable.shangxun);
					switch (type) {
					case 0:
						break;
					case 2:
						s2.setBackgroundResource(R.drawable.zongxun_select);
						break;
					case 3:
						s3.setBackgroundResource(R.drawable.yuemo_select);
						break;
					default:
						break;
					}
					
					type = 1;
				}
			}
		});
		/**
		 * 中旬
		 */
		s2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same toggle as the first button, with type 2.
				if (2 == type) {
					s2.setBackgroundResource(R.drawable.zongxun_select);
					type = 0;
				} else {
					s2.setBackgroundResource(R.drawable.zongxun);
					switch (type) {
					case 0:
						break;
					case 1:
						s1.setBackgroundResource(R.drawable.shangxun_select);
						break;
					case 3:
						s3.setBackgroundResource(R.drawable.yuemo_select);
						break;
					default:
						break;
					}
					type = 2;
				}
			}
		});
		/**
		 * 月末
		 */
		s3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same toggle, with type 3.
				if (3 == type) {
					s3.setBackgroundResource(R.drawable.yuemo_select);
					type = 0;
				} else {
					s3.setBackgroundResource(R.drawable.yuemo);
					switch (type) {
					case 0:
						break;
					case 1:
						s1.setBackgroundResource(R.drawable.shangxun_select);
						break;
					case 2:
						s2.setBackgroundResource(R.drawable.zongxun_select);
						break;
					default:
						break;
					}
					type = 3;
				}
			}
		});

		ImageButton ib = (ImageButton)findViewById(R.id.btn_back);
		ib.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				SettleQueryActivity4.this.finish();
			}
		});
		
		/**
		 * 查询按钮
		 */
		ib = (ImageButton)findViewById(R.id.btn_search);
		ib.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						
						int year = dpStartDate.getYear();
						// Converted to 1-based for the report date.
						int month = dpStartDate.getMonth()+1;
						Log.d("zhou>>>>",year+"-"+month+",,T:"+type);
						// type 0 means no period is chosen, so nothing is requested.
						if (type == 0) {
							ToastUtil.showToast(SettleQueryActivity4.this.getParent(),
									"请选择时间段！");
						} else {
							SharedPreferences userInfoPrefs = getSharedPreferences(
									"userInfo", Activity.MODE_PRIVATE);
							// reportDate ends in "-11" for type 2 and in "-01" for types 1 and 3.
							// For example, month 3 with type 2 gives Y-03-11. Month end and first
							// ten days differ only in which URL is used.
							SharedPreferences applicationPrefs = getSharedPreferences(
									"application", Activity.MODE_PRIVATE);
							// 获取门店号
							String storeCode = userInfoPrefs.getString("storeCode",
									"");
							// 获取用户ID
							String userId = userInfoPrefs.getString("user_id", "");
							// 获取用户类型
							String userType = applicationPrefs.getString("type", "");
							// 生成报表日期
							String reportDate = year
									+ "-"
									+ (month < 10 ? "0" + month : month)
									+ (2==type? "-11" : "-01");
							// 生成URL地址
							String url = "";
							
							/**
							 * 按类型和系统版本选择地址
							 */
							if(type == 3){
								url = Global.getMonthJM();
							}else{
								url = Global.getTenJM();
							}
							// Below Honeycomb, the URL picked above is replaced with the "2"
							// variant of the same kind.
							if(currentApiVersion < Build.VERSION_CODES.HONEYCOMB){
								if(type == 3){
									url = Global.getMonthJM2();
								}else{
									url = Global.getTenJM2();
								}
							}
							
							// For user type "zy", every earlier choice is replaced with the ZY
							// URLs, split by month or ten-day period and by API level in the same
							// way.
							if("zy".equals(userType)) {
								if(type == 3){
									url = Global.getMonthZY();
								}else{
									url = Global.getTenZY();
								}
								if(currentApiVersion < Build.VERSION_CODES.HONEYCOMB){
									if(type == 3){
										url = Global.getMonthZY2();
									}else{
										url = Global.getTenZY2();
									}
								}
							}
							String params = "?storeCode=" + storeCode
									+ "&userId=" + userId + "&reportDate="
									+ reportDate;

							// 获取md5加密后的字符串
							try {
								// macData is the hex MD5 of storeCode followed by reportDate,
								// prefixed inside getMd5 by the key bytes.
								String md5Str = getMd5(storeCode + reportDate);
								params = params + "&macData=" + md5Str;
								url = url + params;
								Log.i("Url=======", url);

								Intent intent = new Intent(
										SettleQueryActivity4.this,
										HtmlActivity.class);

								intent.putExtra("url", url);
								startActivity(intent);

							}  catch (Exception e) {
								// Any failure while hashing shows a failure toast, and
								// HtmlActivity is not started.
								ToastUtil
										.showToast(SettleQueryActivity4.this.getParent(),
												"查询失败！");
								e.printStackTrace();
							}
						}
					}
				});

	}

	/**
	 * MD5加密
	 */
	public String getMd5(String str) throws Exception {
		// The algorithm name comes from the system property MD5.algorithm and falls back to "MD5".
		MessageDigest md5 = MessageDigest.getInstance(System.getProperty(
				"MD5.algorithm", "MD5"));

		// md5 prefix key
		String buffString = "YOUR_MD5_PREFIX_KEY_HEX";
		// The prefix bytes go into the digest before the UTF-8 input, so the result is the hash of
		// prefix plus input, returned as a hex string.
		byte[] buff = StringUtil.hexStringToByteArray(buffString);

		// get md5 digest
		md5.update(buff);
		byte[] b = md5.digest(str.getBytes("utf-8"));

		return StringUtil.byteArrayToHexString(b);
	}
	/**
	 * 选择年后处理按钮及提示
	 * @param y 选择的年
	 * @param m 选择的月
	 */
	public void setEnable1(int y,int m){
		// Everything is disabled and hidden first. The checks below only switch things back on, so
		// any case that no branch reaches stays disabled.
		type = 0;
		setS1(false);
		setS2(false);
		setS3(false);
		new1.setVisibility(View.GONE);
		new2.setVisibility(View.GONE);
		new3.setVisibility(View.GONE);
		Calendar c = Calendar.getInstance();
		/**当前时间 */
		int dy = c.get(Calendar.YEAR);
        int dm = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);
        int h = c.get(Calendar.HOUR_OF_DAY);
        /**
         * 界面上选择的时间大于当前时间 不可点
         */
        if(dy >= y){
        	// Current month: the first ten days open from day 12 at 09:00, the middle ten from day
        	// 22 at 09:00, and month end never opens. Earlier month: the first and middle periods
        	// always open. Month end opens when the month is two or more back, or, for the
        	// previous month, from day 4 at 09:00. For example, a previous month picked on day 4
        	// at hour 8 keeps month end disabled.
        	if(dy == y && dm >= m){
        		if(dm == m){
        			if(d >= 12){
        				setS1(true);
        				if( d == 12 && h < 9){
        					setS1(false);
        				}
        			}
        			if(d >= 22){
        				setS2(true);
        				if( d == 22 && h < 9){
        					setS2(false);
        				}
        			}
        		}else{
        			setS1(true);
        			if(dm > m+1){
        				setS3(true);
        			}else if(d >= 4){
        				setS3(true);
        				if(d == 4 && h < 9){
        					setS3(false);
        				}
        			}
        			setS2(true);
        		}
        	}
        	// Any earlier year enables all three periods. The exception is December of last year
        	// before day 4 of January, which keeps month end disabled, with no hour check.
        	if(dy > y){
        		setS1(true);
        		setS2(true);
        		setS3(true);
        		if(11 == m && dy == y + 1 && dm == 0 && d < 4){ // 跨年结算，只限去年12月
        			setS3(false);
        		}
        	}
        	
        	/**
                     * 提示信息
        	 */
        	if(dy == y ){
        		if(dm == m){
        			if(d>=12 && d <= 21)new1.setVisibility(View.VISIBLE);
        			if(d >= 22)new2.setVisibility(View.VISIBLE);
        		}
        		if(dm == m+1){
        			if(d<=3)new2.setVisibility(View.VISIBLE);
        			if(d>=4 && d <= 11)new3.setVisibility(View.VISIBLE);
        		}
        	}
        }
	}
	/**
	 * 设置上旬按钮是否可点
	 * @param flag
	 */
	public void setS1(boolean flag){
		// Enabling also resets the look to the unchosen "_select" state.
		if(flag){
			s1.setBackgroundResource(R.drawable.shangxun_select);
		}else{
			s1.setBackgroundResource(R.drawable.shangxun_disible);
		}
		s1.setEnabled(flag);
	}
	/**
	 * 设置中旬按钮是否可点
	 * @param flag
	 */
	public void setS2(boolean flag){
		// Same pattern as setS1, for the middle-ten button.
		if(flag){
			s2.setBackgroundResource(R.drawable.zongxun_select);
		}else{
			s2.setBackgroundResource(R.drawable.zongxun_disible);
		}
		s2.setEnabled(flag);
	}
	/**
	 * 设置月末按钮是否可点
	 * @param flag
	 */
	public void setS3(boolean flag){
		// Same pattern as setS1, for the month-end button.
		if(flag){
			s3.setBackgroundResource(R.drawable.yuemo_select);
		}else{
			s3.setBackgroundResource(R.drawable.yuemo_disible);
		}
		s3.setEnabled(flag);
	}
	 @Override
	    public void onResume() {
	        super.onResume();
	        // Paired with onPause so the analytics agent records the time this screen is visible.
	        MobclickAgent.onResume(this);
	    }
	    @Override
	    public void onPause() {
	        super.onPause();
	        MobclickAgent.onPause(this);
	    }
		private Context getContext(){
			// When the activity is hosted by a parent, the parent's own parent is returned.
			if(getParent()!=null){
				return getParent().getParent();
			}
			return this;
		}

}
