/*
 * Report menu opened from the home screen. It shows the same profile fields from "userInfo" and
 * one button per report type. Each of the sale, stock and fee buttons opens its category screen
 * with parentId "1" only when its flag equals "Y", ignoring case; otherwise the button is GONE and
 * leaves no gap in the layout. The back button finishes the activity.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class HomeDataReportActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_data_report);
		
		// Each profile value falls back to "", so a missing key leaves its view empty.
		SharedPreferences prefs=getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		
		TextView tvStoreName=(TextView)findViewById(R.id.tv_store_name);
		tvStoreName.setText(prefs.getString("storeName", ""));
		TextView tvUserName=(TextView)findViewById(R.id.tv_user_name);
		tvUserName.setText(prefs.getString("user_name", ""));
		TextView tvUserPhone=(TextView)findViewById(R.id.tv_user_phone);
		tvUserPhone.setText(prefs.getString("user_phone", ""));
		TextView tvSupervisor=(TextView)findViewById(R.id.tv_supervisor);
		tvSupervisor.setText(prefs.getString("supervisor", ""));
		TextView tvSupervisorPhone=(TextView)findViewById(R.id.tv_supervisor_phone);
		tvSupervisorPhone.setText(prefs.getString("supervisor_phone", ""));
		ImageButton btnBack=(ImageButton)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HomeDataReportActivity.this.finish();
			}
		});
		
		
		//判断有没有报表权限
		String report_sale=prefs.getString("report_sale", "");
		String report_fee=prefs.getString("report_fee", "");
		String report_stock=prefs.getString("report_stock", "");
		
		// Example: a missing flag reads as "", fails the "Y" test and hides the button.
		// HomeActivity hides its entry only when all three flags are "n", so three empty flags
		// show the entry there but no report buttons here.
		if(report_sale.equalsIgnoreCase("Y")){
			ImageButton btnSaleReport=(ImageButton)findViewById(R.id.btn_sale_report);
			btnSaleReport.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(HomeDataReportActivity.this.getParent(),SaleCategoryActivity.class);
					intent.putExtra("parentId", "1");
					startActivity(intent);
				}
			});
		}else{
			ImageButton btnSaleReport=(ImageButton)findViewById(R.id.btn_sale_report);
			btnSaleReport.setVisibility(View.GONE);
		}
		if(report_stock.equalsIgnoreCase("Y")){
			ImageButton btnStockReport=(ImageButton)findViewById(R.id.btn_stock_report);
			btnStockReport.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(HomeDataReportActivity.this.getParent(),StockCategoryActivity.class);
					intent.putExtra("parentId", "1");
					startActivity(intent);
				}
			});
		}else{
			ImageButton btnStockReport=(ImageButton)findViewById(R.id.btn_stock_report);
			btnStockReport.setVisibility(View.GONE);
		}
		if(report_fee.equalsIgnoreCase("Y")){
			ImageButton btnFeeReport=(ImageButton)findViewById(R.id.btn_fee_report);
			btnFeeReport.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(HomeDataReportActivity.this.getParent(),FeeCategoryActivity.class);
					intent.putExtra("parentId", "1");
					startActivity(intent);
				}
			});
		}else{
			ImageButton btnFeeReport=(ImageButton)findViewById(R.id.btn_fee_report);
			btnFeeReport.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics page session; it is paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
