/*
 * Robolectric tests that sign in, open the complaint tab (index 2) and drive the complaint screens
 * through clicks. They then read today's complaints back from the server's query to check what was
 * stored. Helpers open a screen by tapping an entry and then category names, fill form rows, and
 * submit by confirming the dialog. Because the app sends requests on worker threads, each step
 * that waits on the server polls with TestSupport.waitUntil.
 */
package com.dratavel.babiandroid;

import static com.dratavel.babiandroid.TestSupport.top;
import static com.dratavel.babiandroid.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratavel.babiandroid.util.DateUtil;
import com.dratavel.babiandroid.util.DbService;
import com.dratavel.babiandroid.util.Global;
import com.dratavel.babiandroid.util.HttpClientUtil;

import java.net.URLEncoder;
import java.util.Date;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16 and 17: product, foreign-matter and non-product complaints from the complaint tab. */
@RunWith(RobolectricTestRunner.class)
public class ComplainTest {

	private MainActivity main;
	private ActivityGroup group;

	@Before
	public void signIn() throws Exception {
		main = TestSupport.signIn("zhangsan", "123456");
		group = TestSupport.tab(main, 2);
		// Dialog and toast shadows are cleared before each test, so getLatestAlertDialog and
		// getTextOfLatestToast see only that test's output.
		ShadowAlertDialog.reset();
		ShadowToast.reset();
	}

	@Test
	public void productComplaint() throws Exception {
		// isTodayComplained on the home tab is checked before and after the submit, to show that a
		// complaint changes it.
		HomeActivity home = (HomeActivity) top(TestSupport.tab(main, 0));
		assertFalse(home.isTodayComplained());
		// The complaint group is fetched again after the home tab was fetched.
		group = TestSupport.tab(main, 2);
		top(group).findViewById(R.id.rl_complain_normal).performClick();
		// The category list fills asynchronously, so the test waits until 成品 appears before
		// reading the names.
		waitUntil(() -> position(top(group), "成品") >= 0);
		assertEquals("[成品, 外购品, 馅料, 其他]", names(top(group)));
		// Entry 0 skips the entry tap, because the normal-complaint entry was already tapped
		// above.
		Activity form = open(0, ComplainNormalActivity.class, "成品", "面包");
		assertEquals("面包", text(form, R.id.tv_title));
		View row = rows(form).getChildAt(0);
		// 肉松面包 has one factory: preselected, no 请选择; yesterday's order brings 20 of it today.
		waitUntil(() -> text(row, R.id.tvOrderQuantity).equals("20"));
		// A single factory gives a spinner with one item and no placeholder.
		assertEquals(1, spinner(row, R.id.snFactory).getCount());
		assertEquals("中央工厂一厂", spinner(row, R.id.snFactory).getSelectedItem());
		// Index 2 of the matter spinner, which the stored complaint later names 质量问题.
		spinner(row, R.id.snMatter).setSelection(2);
		type(row, R.id.etQuantity, "3");
		type(row, R.id.etRemark, "发硬");
		submit(form, R.id.btn_submit_complain);

		// todays() returns the server's rows; index 0 is the only complaint made so far in this
		// test.
		JSONObject c = todays().getJSONObject(0);
		assertEquals("产品投诉 肉松面包 3 中央工厂一厂 质量问题 发硬 待核实", fields(c));
		assertTrue(home.isTodayComplained());
	}

	@Test
	public void foreignMatterComplaint() throws Exception {
		Activity form = open(R.id.rl_complain_foreign_matter, ComplainNormalActivity.class, "成品", "蛋糕", "生日蛋糕");
		View row = rows(form).getChildAt(0);
		// Store-tied products show only for this shop: 105 (1001) yes, 106 (1002) no.
		assertEquals(2, spinner(row, R.id.snProduct).getCount());
		// The foreign-matter row has no matter spinner; it has the free-text etMatter field
		// instead.
		assertNull(row.findViewById(R.id.snMatter));
		spinner(row, R.id.snProduct).setSelection(1);
		// Yesterday's order had none of this cake, so the ordered quantity reads 0.
		waitUntil(() -> text(row, R.id.tvOrderQuantity).equals("0"));
		type(row, R.id.etQuantity, "1");
		type(row, R.id.etMatter, "蛋糕中有头发");
		submit(form, R.id.btn_submit_complain);

		assertEquals("异物投诉 巧克力生日蛋糕(6寸) 1 蛋糕工厂 异物 蛋糕中有头发 待核实", fields(todays().getJSONObject(0)));
	}

	@Test
	public void notProductComplaint() throws Exception {
		Activity form = open(R.id.rl_complain_not_product, ComplainNotProductActivity.class);
		assertEquals("非产品投诉", text(form, R.id.tv_title));
		// Confirm with empty text must toast and open no dialog.
		form.findViewById(R.id.btn_confirm).performClick();
		assertEquals("投诉内容不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// type searches inside a View, so the form's decor view is passed instead of the activity.
		type(form.getWindow().getDecorView(), R.id.et_matter, "门口路灯坏了");
		submit(form, R.id.btn_confirm);
		// A non-product complaint has no product, quantity, factory or matter, so fields prints
		// null for each through opt.
		assertEquals("非产品投诉 null null null null 门口路灯坏了 待核实", fields(todays().getJSONObject(0)));

		// A session the server no longer knows: 403, toast, back to LoginActivity.
		HttpClientUtil.getHttpClient(null).execute(new HttpGet(Global.getBaseUrl() + "/logout.htm")).getEntity().getContent().close();
		// The logout above went through the same shared client, so the app's session is the one
		// that ended, and this confirm gets the 403 path.
		form.findViewById(R.id.btn_confirm).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for both the toast and the start of LoginActivity, which the worker thread does in
		// that order off the test thread.
		waitUntil(() -> "登录超时，请重新登录。".equals(ShadowToast.getTextOfLatestToast())
				&& shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(group.getParent().isFinishing()); // the tab's finish reaches the main screen
	}

	@Test
	public void refusalsFactoryListsAndRows() throws Exception {
		Activity form = open(R.id.rl_complain_normal, ComplainNormalActivity.class, "成品", "面包");
		LinearLayout rows = rows(form);
		View first = rows.getChildAt(0);
		// The first row shows no delete icon, so it cannot be removed.
		assertEquals(View.GONE, first.findViewById(R.id.iv_delete).getVisibility());
		// 全麦吐司 has two factories: 请选择 first.
		spinner(first, R.id.snProduct).setSelection(1);
		// Three items: 请选择 plus the two factories, loaded after the product changes.
		waitUntil(() -> spinner(first, R.id.snFactory).getCount() == 3);
		assertEquals("请选择", spinner(first, R.id.snFactory).getSelectedItem());
		assertEquals("请选择", spinner(first, R.id.snMatter).getSelectedItem());

		// With nothing chosen, each failed check leaves its own toast. The quantity message is the
		// last one shown.
		form.findViewById(R.id.btn_submit_complain).performClick();
		assertTrue(ShadowToast.showedToast("请选择厂商"));
		assertTrue(ShadowToast.showedToast("请选择事项"));
		assertEquals("全麦吐司的投诉量不能为空", ShadowToast.getTextOfLatestToast());
		spinner(first, R.id.snFactory).setSelection(2);
		spinner(first, R.id.snMatter).setSelection(1);
		// "0" passes as an integer but is refused because it is not above zero.
		type(first, R.id.etQuantity, "0");
		form.findViewById(R.id.btn_submit_complain).performClick();
		assertEquals("全麦吐司的投诉量必须大于0", ShadowToast.getTextOfLatestToast());
		// No dialog: failed validation stops before the confirmation step.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		type(first, R.id.etQuantity, "2");

		// A second row to fill, a third to delete.
		form.findViewById(R.id.btn_add).performClick();
		form.findViewById(R.id.btn_add).performClick();
		// Two taps add two rows after the first one.
		assertEquals(3, rows.getChildCount());
		View second = rows.getChildAt(1);
		View third = rows.getChildAt(2);
		// Added rows show a delete icon, unlike the first.
		assertEquals(View.VISIBLE, third.findViewById(R.id.iv_delete).getVisibility());
		third.findViewById(R.id.iv_delete).performClick();
		assertEquals(2, rows.getChildCount());
		spinner(second, R.id.snProduct).setSelection(2);
		// 菠萝包 has one factory, which gets preselected once its factory list loads, so the test
		// waits for it.
		waitUntil(() -> "中央工厂二厂".equals(spinner(second, R.id.snFactory).getSelectedItem()));
		spinner(second, R.id.snMatter).setSelection(4);
		type(second, R.id.etQuantity, "5");
		submit(form, R.id.btn_submit_complain);

		// The order of the two returned rows is not fixed, so both are joined and checked with
		// contains.
		JSONArray today = todays();
		assertEquals(2, today.length());
		String both = fields(today.getJSONObject(0)) + "|" + fields(today.getJSONObject(1));
		assertTrue(both, both.contains("产品投诉 全麦吐司 2 中央工厂二厂 数量短缺 null 待核实"));
		assertTrue(both, both.contains("产品投诉 菠萝包 5 中央工厂二厂 过期变质 null 待核实"));
	}

	@Test
	public void categoryWithoutActiveProductsRefusesTheComplaint() throws Exception {
		// Marks every product of category 13 inactive in the local database; the test relies on 乳品
		// being that category.
		new DbService(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("update product set active='N' where category_id=13");
		Activity form = open(R.id.rl_complain_normal, ComplainNormalActivity.class, "外购品", "乳品");
		// With no active product, the product spinner is empty.
		assertEquals(0, spinner(rows(form).getChildAt(0), R.id.snProduct).getCount());
		form.findViewById(R.id.btn_submit_complain).performClick();
		assertEquals("该类别没有可投诉的产品", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Taps an entry of the complaint screen, then the categories named, and returns the screen on top. */
	private Activity open(int entry, Class<?> screen, String... categories) throws Exception {
		// Entry 0 means the entry was already tapped by the caller.
		if (entry != 0) {
			top(group).findViewById(entry).performClick();
		}
		for (String name : categories) {
			// Each category tap opens a new screen, so the test waits until a category screen is
			// on top and lists the name.
			waitUntil(() -> top(group) instanceof ComplainCategoryActivity
					&& position(top(group), name) >= 0);
			ListView list = (ListView) top(group).findViewById(R.id.category_container);
			int at = position(top(group), name);
			// The position is passed as the id too.
			list.performItemClick(null, at, at);
		}
		waitUntil(() -> screen.isInstance(top(group)));
		return top(group);
	}

	private static String names(Activity categories) {
		Adapter adapter = ((ListView) categories.findViewById(R.id.category_container)).getAdapter();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Names are joined with commas inside brackets, for example [成品, 外购品].
			names.append(i == 0 ? "" : ", ").append(adapter.getItem(i));
		}
		return "[" + names + "]";
	}

	private static int position(Activity categories, String name) {
		Adapter adapter = ((ListView) categories.findViewById(R.id.category_container)).getAdapter();
		// The adapter can be null while the list is loading. The method then returns -1, which
		// keeps waitUntil polling.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the button, confirms the dialog and waits for the success toast. */
	private static void submit(Activity form, int button) throws Exception {
		form.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button starts the request on a worker thread, so the wait ends only when
		// the success toast is the latest one.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "投诉提交成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	private static LinearLayout rows(Activity form) {
		return (LinearLayout) form.findViewById(R.id.ll_container);
	}

	private static Spinner spinner(View row, int id) {
		return (Spinner) row.findViewById(id);
	}

	private static String text(Object in, int id) {
		// Takes an Activity or a View, so screens and single rows share one helper.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static void type(View in, int id, String text) {
		((EditText) in.findViewById(id)).setText(text);
	}

	/** Today's complaints as the complaint query reads them from the server. */
	private static JSONArray todays() throws Exception {
		// The same yyyy-MM-dd format as the app is used for both the start and end date, so only
		// today's complaints come back, in every status.
		String today = DateUtil.convertDateToString(new Date());
		return new JSONObject(TestSupport.serverGet("/query/queryComplain.htm?startDate=" + today + "&endDate="
				+ today + "&status=" + URLEncoder.encode("全部", "UTF-8"))).getJSONArray("result");
	}

	private static String fields(JSONObject c) {
		// opt returns null for absent keys, which the concatenation prints as "null".
		return c.opt("complainType") + " " + c.opt("product") + " " + c.opt("quantity") + " " + c.opt("factory")
				+ " " + c.opt("matter") + " " + c.opt("remark") + " " + c.opt("status");
	}
}
