/*
 * Queries the local notice table for the stored shop id and binds the cursor to a list through a
 * CursorAdapter that fills the title and publish time. Tapping a row sets is_read and opens the
 * row's url in HtmlActivity. The cursor and the DbService helper stay open for the life of the
 * activity and are closed in onDestroy, cursor first. With no rows, tv_empty is shown in place of
 * the list.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dratavel.babiandroid.util.DbService;
import com.umeng.analytics.MobclickAgent;

/**
 * 通知公告: this shop's notices from the local notice table, newest first. Opening one marks it
 * read and shows its url in HtmlActivity. Started from UserActivity inside the user tab and from
 * NoticeReceiver's notification outside it, so it does not rely on a parent.
 */
public class NoticeActivity extends Activity {

	/**
	 * Both fields are kept so onDestroy can close them. The database they come from is also used
	 * by the click listener for updates.
	 */
	private DbService dbService;
	private Cursor cursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);

		TextView tvTitle = (TextView) this.findViewById(R.id.tv_title);
		tvTitle.setText("通知公告");

		ImageButton imbtnBack = (ImageButton) this.findViewById(R.id.btn_back);
		imbtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoticeActivity.this.finish();
			}
		});

		SharedPreferences preferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		dbService = new DbService(this);
		// The database is opened writable because the click handler updates is_read through this
		// same handle.
		final SQLiteDatabase db = dbService.getWritableDatabase();
		// publish_time is "yyyy-MM-dd HH:mm", so it sorts as text.
		cursor = db.rawQuery("select _id, title, url, publish_time from notice where store_id= ? order by publish_time desc, _id desc",
				new String[] { String.valueOf(preferences.getInt("storeId", 0)) });

		ListView lvResult = (ListView) this.findViewById(R.id.lv_result);
		lvResult.setEmptyView(this.findViewById(R.id.tv_empty));
		// The false argument turns off auto-requery, so the is_read update does not redraw the
		// list; rows show only title and date anyway. CursorAdapter needs an _id column, which the
		// query selects.
		lvResult.setAdapter(new CursorAdapter(this, cursor, false) {
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return LayoutInflater.from(context).inflate(R.layout.view_notice_item, parent, false);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				((TextView) view.findViewById(R.id.tv_notice_title)).setText(cursor.getString(cursor.getColumnIndex("title")));
				((TextView) view.findViewById(R.id.tv_notice_date)).setText(cursor.getString(cursor.getColumnIndex("publish_time")));
			}
		});

		// 查看公告
		lvResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition returns the adapter's cursor moved to the tapped row, so the
				// url read next belongs to that row.
				Cursor item = (Cursor) parent.getItemAtPosition(position);
				String url = item.getString(item.getColumnIndex("url"));
				// id is the row's _id, which CursorAdapter passes to the listener, so the update
				// marks exactly the tapped notice.
				db.execSQL("update notice set is_read= 1 where _id= ?", new Object[] { id });

				Intent intent = new Intent(NoticeActivity.this, HtmlActivity.class);
				intent.putExtra("url", url);
				NoticeActivity.this.startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The cursor is closed before the helper, because closing the helper closes the database
		// the cursor reads from.
		cursor.close();
		dbService.close();
		super.onDestroy();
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
}
