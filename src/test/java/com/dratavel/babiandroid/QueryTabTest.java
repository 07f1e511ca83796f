/*
 * Drives the query tab of a freshly signed-in main screen and checks the screens its activity
 * group puts on top. The helpers chain together: queryTab signs in and selects tab 1, tap opens a
 * screen, loaded waits for a results screen's worker, search goes from a results screen back to
 * its form, refills it and searches again, and rows/rowsOf read the list back as strings. The
 * expected rows, colours and totals come from the data the app fetches, so they are fixed values
 * here rather than computed ones.
 */
package com.dratavel.babiandroid;

import static com.dratavel.babiandroid.TestSupport.tap;
import static com.dratavel.babiandroid.TestSupport.top;
import static com.dratavel.babiandroid.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The query tab: its menu, the report and complaint results, the complaint detail, the rating query. */
@RunWith(RobolectricTestRunner.class)
public class QueryTabTest {

	/** Taps a view and waits until a new screen of the class is on top of the group. */
	static ActivityGroup queryTab() throws Exception {
		// Tab index 1 is the query tab; every call signs in again, so each test gets its own
		// group.
		return TestSupport.tab(TestSupport.signIn("zhangsan", "123456"), 1);
	}

	/** The results screen once its worker thread has answered. */
	static OrderQueryResultActivity loaded(final OrderQueryResultActivity r) throws Exception {
		// The progress bar turning GONE is the only sign that the results thread has delivered;
		// reading the list before that may find no rows yet.
		waitUntil(() -> r.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		return r;
	}

	/**
	 * Today moved by the given number of days, formatted as the result screens print dates: if
	 * today is the 5th, day(1) is the 6th and day(-9) the month before's 27th or so, whatever the
	 * calendar gives.
	 */
	static String day(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** From a results screen: its search, a start date days back (end today), a status, search again. */
	static OrderQueryResultActivity search(ActivityGroup group, Activity results, int daysBack, int status) throws Exception {
		// The results screen's search button leads back to the query form, inside the same group.
		OrderQueryActivity q = tap(group, results.findViewById(R.id.btn_search), OrderQueryActivity.class);
		// Both pickers are set: under Robolectric a picker starts on its clock's day, in 1970.
		for (int picker : new int[] { R.id.dp_end_date, R.id.dp_start_date }) {
			// The end picker is offset by 0 (today) and the start picker by -daysBack, so daysBack
			// 1 covers yesterday and today, two days in all.
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, picker == R.id.dp_end_date ? 0 : -daysBack);
			((DatePicker) q.findViewById(picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		}
		((Spinner) q.findViewById(R.id.sn_status)).setSelection(status);
		// The status is a spinner position; on the complaint form, position 5 is 已结算.
		return loaded(tap(group, q.findViewById(R.id.btn_search), OrderQueryResultActivity.class));
	}

	/** The rows as the list shows them: the texts of the given views, joined by "|". */
	static List<String> rows(Activity screen, int... ids) {
		ListView lv = (ListView) screen.findViewById(R.id.lv_result);
		List<String> rows = new ArrayList<String>();
		// getView with a null convertView builds a fresh row for every position, so every row is
		// read, not only the ones laid out on screen.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			String text = "";
			for (int id : ids) {
				// Ids A,B,C give "a|b|c", and an empty later field keeps its separator ("…|个|").
				// Because the check looks at the text built so far, only an empty first field
				// loses its separator.
				text += (text.isEmpty() ? "" : "|") + ((TextView) row.findViewById(id)).getText();
			}
			rows.add(text);
		}
		return rows;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void queryMenuOpensEveryEntryOfTheShop() throws Exception {
		ActivityGroup group = queryTab();
		int[] entries = { R.id.rl_query_order, R.id.rl_query_sale, R.id.rl_query_fee, R.id.rl_query_stock, R.id.rl_query_complain,
				R.id.rl_query_settle, R.id.rl_query_marking };
		String[] titles = { "订单上报查询结果", "销量上报查询结果", "费用上报查询结果", "库存上报查询结果", "投诉建议查询结果", "结算查询", "评分查询" };
		for (int i = 0; i < entries.length; i++) {
			// The first five entries open one shared results screen, told apart only by its title;
			// entry 5 opens the settlement screen and entry 6 the rating query.
			Class<? extends Activity> screen = i < 5 ? OrderQueryResultActivity.class : i == 5 ? SettleQueryActivity4.class
					: MarkingQueryActivity.class;
			Activity a = tap(group, top(group).findViewById(entries[i]), screen);
			// Only the results screen loads on a worker thread, so only it is waited for.
			if (a instanceof OrderQueryResultActivity) {
				loaded((OrderQueryResultActivity) a);
			}
			assertEquals(titles[i], text(a, R.id.tv_title));
			// Back has to return to QueryActivity, because the next entry is looked up on whatever
			// top(group) is.
			tap(group, a.findViewById(R.id.btn_back), QueryActivity.class);
		}
	}

	@Test
	public void reportFlagsAndRoleHideEntries() {
		// QueryActivity reads these "userInfo" flags when it is created, so they are written
		// before setupActivity.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0);
		// "n" in any case hides, "Y" shows; role 5 hides the settlement and its line.
		prefs.edit().putString("report_sale", "N").putString("report_fee", "n").putString("report_stock", "Y").putInt("roleId", 5).commit();
		QueryActivity q = Robolectric.setupActivity(QueryActivity.class);
		assertEquals(View.GONE, q.findViewById(R.id.rl_query_sale).getVisibility());
		assertEquals(View.GONE, q.findViewById(R.id.rl_query_fee).getVisibility());
		assertEquals(View.VISIBLE, q.findViewById(R.id.rl_query_stock).getVisibility());
		assertEquals(View.GONE, q.findViewById(R.id.rl_query_settle).getVisibility());
		assertEquals(View.GONE, q.findViewById(R.id.img_settle).getVisibility());
		// No stored role at all hides the settlement too; the other entries show without flags.
		prefs.edit().clear().commit();
		// Each setupActivity creates a new screen, which reads the cleared preferences again.
		q = Robolectric.setupActivity(QueryActivity.class);
		assertEquals(View.VISIBLE, q.findViewById(R.id.rl_query_sale).getVisibility());
		assertEquals(View.GONE, q.findViewById(R.id.rl_query_settle).getVisibility());
	}

	@Test
	public void orderResultsDefaultToTomorrowAndMarkAddedAndChangedRows() throws Exception {
		ActivityGroup group = queryTab();
		// Before any search, the order results cover tomorrow to tomorrow and show the empty view.
		OrderQueryResultActivity r = loaded(tap(group, top(group).findViewById(R.id.rl_query_order), OrderQueryResultActivity.class));
		assertEquals("查询日期:" + day(1) + "至" + day(1), text(r, R.id.tv_date));
		assertEquals(View.VISIBLE, r.findViewById(R.id.tv_empty).getVisibility());
		// Yesterday's order, delivered today: 全麦吐司 changed after it was made, 矿泉水 added after 12:00.
		r = search(group, r, 0, 0);
		assertEquals("查询日期:" + day(0) + "至" + day(0), text(r, R.id.tv_date));
		// The fourth field is the flag text; unmarked rows end in an empty field.
		assertEquals(List.of("肉松面包|20|个|", "全麦吐司|10|条|[修改]", "红豆馅|5|公斤|", "矿泉水|24|瓶|[加单]"),
				rows(r, R.id.tv_name, R.id.tv_num, R.id.tv_unit, R.id.tv_flag));
		// Over two days the rows come without marks.
		r = search(group, r, 1, 0);
		assertEquals(List.of("肉松面包|16|个", "菠萝包|30|个", "肉松面包|20|个", "全麦吐司|10|条", "红豆馅|5|公斤", "矿泉水|24|瓶"),
				rows(r, R.id.tv_name, R.id.tv_num, R.id.tv_unit));
	}

	@Test
	public void feeResultsShowTheMoneyReported() throws Exception {
		ActivityGroup group = queryTab();
		// With daysBack 1 and status position 0, the form covers yesterday and today with the
		// first status.
		OrderQueryResultActivity r = search(group, tap(group, top(group).findViewById(R.id.rl_query_fee), OrderQueryResultActivity.class), 1, 0);
		assertEquals(List.of("水费|56.80"), rows(r, R.id.tv_name, R.id.tv_money));
	}

	@Test
	public void complaintResultsColourStatusesTotalSettledOnesAndOpenTheDetail() throws Exception {
		ActivityGroup group = queryTab();
		OrderQueryResultActivity r = loaded(tap(group, top(group).findViewById(R.id.rl_query_complain), OrderQueryResultActivity.class));
		// rows with no ids yields one empty string per row, so the size is the row count: none
		// before a search.
		assertEquals(0, rows(r).size());
		// 全部 over ten days: every complaint, newest first, its status coloured; no totals.
		r = search(group, r, 9, 0);
		assertEquals(List.of("产品投诉|肉松面包|待核实", "产品投诉|全麦吐司|待处理", "异物投诉|水果生日蛋糕(8寸)|待审核",
				"非产品投诉||待处理", "产品投诉|提拉米苏|待结算", "产品投诉|菠萝包|已结算", "异物投诉|肉松面包|已结算"),
				rowsOf(r, "complainType", "product", "status"));
		ListView lv = (ListView) r.findViewById(R.id.lv_result);
		// One expected text colour per row, in row order; the two 待处理 rows share a colour, and so
		// do the two 已结算 rows.
		int[] colours = { 0xffff0000, 0xff0000ff, 0xffff00ff, 0xff0000ff, 0xff00ff00, 0xffcccccc, 0xffcccccc };
		for (int i = 0; i < colours.length; i++) {
			TextView status = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_status);
			assertEquals(colours[i], status.getCurrentTextColor());
		}
		// With status 全部, the totals bar stays hidden.
		assertEquals(View.GONE, r.findViewById(R.id.rl_total).getVisibility());
		// 已结算 (index 5): the settled ones and their totals.
		r = search(group, r, 9, 5);
		assertEquals(List.of(day(-6) + "|菠萝包|已结算|6|6|15.00", day(-9) + "|肉松面包|已结算|2|4|12.00"), rows(r, R.id.tv_date,
				R.id.tv_product, R.id.tv_status, R.id.tv_complain_quantity_value, R.id.tv_pay_quantity_value, R.id.tv_pay_amount_value));
		assertEquals(View.VISIBLE, r.findViewById(R.id.rl_total).getVisibility());
		View total = r.findViewById(R.id.rl_total);
		// The totals add up the rows: 6+2=8 complained, 6+4=10 paid, and 15.00+12.00 shown as
		// "27.0", without the rows' two decimals.
		assertEquals("8", ((TextView) total.findViewById(R.id.tv_complain_quantity_value)).getText().toString());
		assertEquals("10", ((TextView) total.findViewById(R.id.tv_pay_quantity_value)).getText().toString());
		assertEquals("27.0", ((TextView) total.findViewById(R.id.tv_pay_amount_value)).getText().toString());
		// The total bar's views reuse the row layout's ids; a lookup on the whole screen finds the
		// bar's view, not one inside a row.
		assertSame(total.findViewById(R.id.tv_pay_amount_value), r.findViewById(R.id.tv_pay_amount_value));

		lv = (ListView) r.findViewById(R.id.lv_result);
		// This clicks row 0 (菠萝包) with a freshly built view; the detail screen opens through the
		// group, so the test waits for it below.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		waitUntil(() -> top(group) instanceof ComplainQueryDetailActivity);
		Activity d = top(group);
		// The detail's pay price 2.50 × pay quantity 6 = 15.00, the same amount as the list row.
		assertEquals("产品投诉|菠萝包|6个|中央工厂二厂|过期变质|到货即过期|已结算|情况属实，按进价赔付|2.50|6|15.00",
				String.join("|", text(d, R.id.tv_complain_type), text(d, R.id.tv_product), text(d, R.id.tv_quantity),
						text(d, R.id.tv_factory), text(d, R.id.tv_matter), text(d, R.id.tv_remark), text(d, R.id.tv_status),
						text(d, R.id.tv_checkSuggestion), text(d, R.id.tv_payPrice), text(d, R.id.tv_payQuantity),
						text(d, R.id.tv_payAmount)));
	}

	/** Fields of the rows' data, joined by "|". */
	@SuppressWarnings("unchecked")
	static List<String> rowsOf(Activity screen, String... keys) {
		ListView lv = (ListView) screen.findViewById(R.id.lv_result);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// The adapter's items are maps, so this cast is unchecked, which is why the method
			// suppresses the warning.
			Map<String, Object> m = (Map<String, Object>) lv.getAdapter().getItem(i);
			String text = "";
			for (String key : keys) {
				// A key missing from the map is printed as "null".
				text += (text.isEmpty() ? "" : "|") + m.get(key);
			}
			rows.add(text);
		}
		return rows;
	}

	@Test
	public void ratingQueryNeedsATypeThenListsTheMonthsRatings() throws Exception {
		ActivityGroup group = queryTab();
		MarkingQueryActivity q = tap(group, top(group).findViewById(R.id.rl_query_marking), MarkingQueryActivity.class);
		// Searching with no type chosen only toasts; the form stays on top.
		q.findViewById(R.id.btn_search).performClick();
		assertEquals("请选择评分类型", ShadowToast.getTextOfLatestToast());
		assertSame(q, top(group));

		Calendar c = Calendar.getInstance();
		// The month before this one, picked on its 1st below.
		c.add(Calendar.MONTH, -1);
		((DatePicker) q.findViewById(R.id.datePicker1)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
		((Spinner) q.findViewById(R.id.sn_status)).setSelection(1);
		final MarkingQueryResultActivity r = tap(group, q.findViewById(R.id.btn_search), MarkingQueryResultActivity.class);
		// This is the same wait as loaded, repeated because the rating results are a different
		// class.
		waitUntil(() -> r.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		String month = new SimpleDateFormat("yyyy-MM").format(c.getTime());
		assertEquals("配送评分查询结果", text(r, R.id.tv_title));
		assertEquals(month + " 配送评分信息：", text(r, R.id.tv_date));
		assertEquals("总共 1 条", text(r, R.id.marking_quantity));
		// Rows are numbered from "1. ", with a creation time inside the picked month.
		assertEquals(List.of("1. " + month + "-10 10:20:00|评分：8|配送准时，包装完好"), rows(r, R.id.create_time, R.id.score, R.id.remark));
	}
}
