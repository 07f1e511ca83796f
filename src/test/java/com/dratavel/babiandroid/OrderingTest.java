/*
 * Walks the ordering flow through a signed-in MainActivity. It covers the home screen and the
 * order button's two gates, the weekly ratings on Saturdays and yesterday's order confirmation. It
 * then goes through the category and product screens and the order cart, ending in an order the
 * server holds for tomorrow. homeTab sets the fields main and home, and every helper reads the
 * current screen as the top of home, so homeTab must run first. Setup that would take many
 * screens, such as ratings, a complaint and cart items, is posted straight to the server with
 * HttpClientUtil's client. The shared-session comment on those helpers states what that relies on.
 */
package com.dratavel.babiandroid;

import static com.dratavel.babiandroid.TestSupport.top;
import static com.dratavel.babiandroid.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dratavel.babiandroid.util.DateUtil;
import com.dratavel.babiandroid.util.Global;
import com.dratavel.babiandroid.util.HttpClientUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 to 7: the home screen, its order button's checks, the order confirmation and the order goods screens. */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest {

	/** HomeActivity checks the weekly ratings only on Saturdays, by the same clock. */
	private static final boolean SATURDAY = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;

	/**
	 * Set by homeTab: the signed-in main activity, used to switch tabs.
	 */
	private MainActivity main;
	/**
	 * The home tab's group, whose top activity every helper reads.
	 */
	private ActivityGroup home;

	@Test
	public void homeShowsShopUserAndSupervisorAndHidesReportsWhenAllFlagsAreN() throws Exception {
		Activity h = homeTab(TestSupport.signIn("zhangsan", "123456"));
		assertEquals("麦香坊人民路店", text(h, R.id.tv_store_name));
		assertEquals("张三 13800001111", text(h, R.id.tv_user_name) + " " + text(h, R.id.tv_user_phone));
		assertEquals("王建国 13900003333", text(h, R.id.tv_supervisor) + " " + text(h, R.id.tv_supervisor_phone));
		// This account's report flags leave the data-report button visible.
		assertEquals(View.VISIBLE, h.findViewById(R.id.btn_data_report).getVisibility());

		// lisi (report flags N, N, N) last signed in elsewhere: the warning comes first.
		LoginActivity login = TestSupport.openLogin();
		// This account last signed in on another device, so a warning dialog comes before the main
		// screen.
		TestSupport.tapLogin(login, "lisi", "654321");
		waitUntil(() -> dialogSays("在另外一台设备登录"));
		// Here the negative button continues into the app, as the started activity below shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		// Robolectric records the started intent without launching it, so the main activity is
		// built from that intent by hand.
		h = homeTab(Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get());
		assertEquals("李四", text(h, R.id.tv_user_name));
		// With every report flag N, the button is INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, h.findViewById(R.id.btn_data_report).getVisibility());
	}

	@Test
	public void orderButtonHasTheWeeksRatingsAndYesterdaysOrderConfirmedThenOpensTheOrderCategories() throws Exception {
		HomeActivity h = (HomeActivity) homeTab(TestSupport.signIn("zhangsan", "123456"));
		// The weekly ratings, checked on Saturdays: delivery first, then supervision, each rated
		// on the user tab's rating screen.
		ActivityGroup user = TestSupport.tab(main, 3);
		TestSupport.tap(user, top(user).findViewById(R.id.rl_store_marking), MarkingHomeActivity.class);
		String[] reminders = { "本周尚未进行配送评分，请先去评分", "本周尚未进行督导评分，请先去评分" };
		int[] ratings = { R.id.btn_marking_1, R.id.btn_marking_2 };
		for (int i = 0; i < 2; i++) {
			// On the first pass only the delivery rating is due. The supervision rating stays due
			// until the second pass gives it.
			assertEquals(i == 0, h.isWeekendMarking1());
			assertTrue(h.isWeekendMarking2());
			// The order button checks the ratings only on Saturdays, so the reminder dialog is
			// expected only then. The ratings themselves are given every day so the flags can be
			// checked.
			if (SATURDAY) {
				h.findViewById(R.id.btn_order_report).performClick();
				String reminder = reminders[i];
				// reminder is copied into a local because the lambda can't capture the loop
				// variable i.
				waitUntil(() -> dialogSays(reminder));
			}
			Activity rating = TestSupport.tap(user, top(user).findViewById(ratings[i]), MarkingDataActivity.class);
			((RatingBar) rating.findViewById(R.id.my_ratingbar)).setRating(8);
			rating.findViewById(R.id.btn_confirm).performClick();
			// Confirms the rating dialog. The wait below then needs the user tab back on the
			// rating home screen.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitUntil(() -> top(user) instanceof MarkingHomeActivity);
		}
		// With both ratings given, neither is due any longer.
		assertFalse(h.isWeekendMarking1() || h.isWeekendMarking2());

		// Returns to the home tab before its order button is tapped.
		TestSupport.tab(main, 0);
		Activity confirm = tap(R.id.btn_order_report, ConfirmOrderActivity.class);
		ListView lv = (ListView) confirm.findViewById(R.id.lv_result);
		waitUntil(() -> lv.getAdapter() != null);
		// The confirmation screen shows yesterday's date, computed with dateAdd and -1.
		assertEquals("订货日期:" + DateUtil.convertDateToString(DateUtil.dateAdd(new Date(), -1)), text(confirm, R.id.tv_date));
		assertEquals("[肉松面包 20 个, 全麦吐司 10 条, 红豆馅 5 公斤, 矿泉水 24 瓶]", rows(lv).toString());

		tap(R.id.btn_correct, HomeActivity.class);
		// Confirming writes a flag keyed by store id and today's date into the "order_confirm"
		// preferences. The test only requires it to be non-empty and not "wrong".
		String flag = RuntimeEnvironment.getApplication().getSharedPreferences("order_confirm", 0)
				.getString("correctFlag_1001_" + DateUtil.convertDateToString(new Date()), "");
		assertTrue(flag.length() > 0 && !flag.equals("wrong"));
		Activity categories = tap(R.id.btn_order_report, OrderCategoryActivity.class);
		assertEquals("全部分类", text(categories, R.id.tv_title));
	}

	@Test
	public void wrongOrderAsksForAComplaintFiledTodayBeforeOrdering() throws Exception {
		openConfirm();
		tap(R.id.btn_wrong, HomeActivity.class);
		// The wrong answer blocks the order button until a complaint exists, so the screen stays
		// HomeActivity.
		top(home).findViewById(R.id.btn_order_report).performClick();
		waitUntil(() -> dialogSays("昨日订单有差异，请先去投诉"));
		assertTrue(top(home) instanceof HomeActivity);

		// Files today's complaint through the server in the app's session. After that, the same
		// button opens the categories.
		call(post("/report/reportComplain.htm", "productId", "102", "productNum", "2", "factory", "中央工厂二厂",
				"matter", "数量短缺", "remark", "少送2条", "type", "0", "source", "1"));
		tap(R.id.btn_order_report, OrderCategoryActivity.class);
	}

	@Test
	public void categoriesLeadToProductsWhichAddToTheOrderCart() throws Exception {
		Activity categories = openCategories();
		// Waiting for 购物车(0) ensures the cart count has loaded before the list is read.
		waitUntil(() -> text(categories, R.id.tv_cart).equals("购物车(0)"));
		ListView lv = (ListView) categories.findViewById(R.id.category_container);
		assertEquals("[成品, 外购品, 馅料, 其他]", items(lv).toString());
		lv.performItemClick(null, 0, 0);
		// The sub-category screen is also an OrderCategoryActivity, so the wait requires a screen
		// other than categories.
		waitUntil(() -> top(home) != categories && top(home) instanceof OrderCategoryActivity);
		ListView sub = (ListView) top(home).findViewById(R.id.category_container);
		assertEquals("[面包, 蛋糕]", items(sub).toString());
		sub.performItemClick(null, 1, 1);
		// The next screen is recognised by its title, 蛋糕.
		waitUntil(() -> top(home) != categories && text(top(home), R.id.tv_title).equals("蛋糕"));
		((ListView) top(home).findViewById(R.id.category_container)).performItemClick(null, 0, 0);
		// Only two of the category's products pass the filters named in the comment, so the
		// container holds two rows.
		ViewGroup container = products("生日蛋糕"); // active, and open to every shop or to this one
		assertEquals("水果生日蛋糕(8寸) 巧克力生日蛋糕(6寸)", text(container.getChildAt(0), R.id.tv_product) + " "
				+ text(container.getChildAt(1), R.id.tv_product));
		// Two product rows plus the add button as the last child.
		assertEquals(3, container.getChildCount());
		quantity(container, 0).setText("2");
		quantity(container, 1).setText("1");
		container.getChildAt(2).performClick();
		waitUntil(() -> ShadowToast.showedToast("已加入购物车"));
		// The badge counts products, not units: two products added gives "2".
		assertEquals("2", text(top(home), R.id.tv_cart_num));
		assertEquals(View.VISIBLE, top(home).findViewById(R.id.iv_cart_num).getVisibility());
	}

	@Test
	public void eachQuantityRuleToastsAndResetsTheField() throws Exception {
		openCategories();
		// Puts product 103 in the cart at 12 first, so the product screen starts at 12, the value
		// every refused entry falls back to.
		call(post("/cart/addCartItem.htm", "cartName", "order_cart", "productId", "103", "quantity", "12"));
		((ListView) top(home).findViewById(R.id.category_container)).performItemClick(null, 0, 0);
		waitUntil(() -> top(home) instanceof OrderCategoryActivity && text(top(home), R.id.tv_title).equals("成品"));
		((ListView) top(home).findViewById(R.id.category_container)).performItemClick(null, 0, 0);
		ViewGroup container = products("面包");
		EditText pineapple = quantity(container, 2), wholemeal = quantity(container, 1); // 菠萝包: multiple 6, limit 60
		assertEquals("12", pineapple.getText().toString());
		String[][] rules = { { "-6", "菠萝包的数量不能为负数" }, { "9", "菠萝包的数量必须为6的倍数" }, { "66", "菠萝包的数量不能大于60" },
				{ "99999999999", "菠萝包的数量不正确" } };
		// Moving focus to another field runs the checks. Each rule must show its toast and restore
		// 12.
		for (String[] rule : rules) { // leaving the field
			pineapple.requestFocus();
			pineapple.setText(rule[0]);
			wholemeal.requestFocus();
			assertEquals(rule[1], ShadowToast.getTextOfLatestToast());
			assertEquals("12", pineapple.getText().toString());
		}
		// The add button runs the same checks with the same messages and the same restore.
		for (String[] rule : rules) { // the add button
			pineapple.setText(rule[0]);
			container.getChildAt(container.getChildCount() - 1).performClick();
			assertEquals(rule[1], ShadowToast.getTextOfLatestToast());
			assertEquals("12", pineapple.getText().toString());
		}
		pineapple.setText(""); // nothing to add
		container.getChildAt(container.getChildCount() - 1).performClick();
		assertEquals("请输入订购数量", ShadowToast.getTextOfLatestToast());
		// The cart still holds 103 at "12", so no refused value reached the server.
		assertTrue(TestSupport.serverGet("/cart/getCartItems.htm?cartName=order_cart")
				.contains("\"product_id\":103,\"quantity\":\"12\"}]"));
	}

	@Test
	public void cartShowsRowsByCategoryWithYesterdaysQuantityAndSubmitsTheOrder() throws Exception {
		// The cart holds 肉松面包 20, 全麦吐司 4 and 矿泉水 24, set up by openCart.
		Activity cart = openCart();
		ViewGroup bread = block(cart, "面包"), drinks = block(cart, "饮料");
		// A row reads as product, quantity, yesterday's quantity and that label's colour. Here it
		// is black where 20 matches 20, and red below where 4 differs from 10.
		assertEquals("肉松面包 20 昨日:20 black", row(bread.getChildAt(1)));
		assertEquals("全麦吐司 4 昨日:10 red", row(bread.getChildAt(2)));
		assertEquals("矿泉水 24 昨日:24 black", row(drinks.getChildAt(1)));
		// The 面包 header ticks both bread rows and the drink is ticked on its own, so all three
		// products are submitted.
		bread.getChildAt(0).findViewById(R.id.cb_select_category).performClick();
		drinks.getChildAt(1).findViewById(R.id.cb_select_product).performClick();
		cart.findViewById(R.id.btn_submit_order).performClick();
		assertTrue(dialogSays("确定提交吗？"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> ShadowToast.showedToast("订单提交成功"));
		// The submitted order is dated tomorrow, so the server is queried with tomorrow at both
		// ends of the range.
		String tomorrow = DateUtil.convertDateToString(DateUtil.dateAdd(new Date(), 1));
		String order = TestSupport.serverGet("/query/queryOrder.htm?startDate=" + tomorrow + "&endDate=" + tomorrow + "&status=");
		assertTrue(order, order.contains("\"product\":\"肉松面包\",\"quantity\":20") && order.contains("\"product\":\"全麦吐司\",\"quantity\":4")
				&& order.contains("\"product\":\"矿泉水\",\"quantity\":24"));
	}

	@Test
	public void cartDeletesItsLastDrinkEmptiesOnClearAndRefusesBadSubmits() throws Exception {
		Activity cart = openCart();
		ViewGroup container = (ViewGroup) cart.findViewById(R.id.ll_container);
		// Deletes the only drink, which removes its whole block and leaves just 面包.
		block(cart, "饮料").getChildAt(1).findViewById(R.id.iv_delete).performClick();
		assertTrue(dialogSays("确定要删除吗？"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> container.getChildCount() == 1);
		assertEquals("面包", text(container.getChildAt(0), R.id.tv_category));

		// Nothing is ticked, so submit only shows a toast.
		cart.findViewById(R.id.btn_submit_order).performClick();
		assertEquals("请选择提交项", ShadowToast.getTextOfLatestToast());
		View wholemeal = block(cart, "面包").getChildAt(2);
		wholemeal.findViewById(R.id.cb_select_product).performClick();
		((EditText) wholemeal.findViewById(R.id.et_quantity)).setText("3");
		cart.findViewById(R.id.btn_submit_order).performClick();
		// 3 is not a multiple of 2, so the toast appears and the field goes back to its cart value
		// of 4.
		assertEquals("全麦吐司的数量必须为2的倍数", ShadowToast.getTextOfLatestToast());
		assertEquals("4", text(wholemeal, R.id.et_quantity));
		((EditText) wholemeal.findViewById(R.id.et_quantity)).setText("99999999999");
		cart.findViewById(R.id.btn_submit_order).performClick();
		// An eleven-digit value also gets a toast and is put back to 4.
		assertEquals("全麦吐司的数量不正确", ShadowToast.getTextOfLatestToast());
		assertEquals("4", text(wholemeal, R.id.et_quantity));

		// Clears the cart; the dialog's text isn't checked here.
		cart.findViewById(R.id.btn_delete_all).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ViewGroup content = (ViewGroup) cart.findViewById(R.id.ll_content);
		waitUntil(() -> content.getChildAt(0) instanceof TextView
				&& ((TextView) content.getChildAt(0)).getText().toString().equals("购物车为空"));
	}

	// Helpers: the home tab as a user reaches it, and the order screens it leads to.

	private Activity homeTab(MainActivity signedIn) throws Exception {
		// Keeps the signed-in activity so later steps can switch tabs through it.
		main = signedIn;
		home = TestSupport.tab(main, 0);
		return top(home);
	}

	/** Signs in, does this week's ratings on Saturdays, and taps the order button: yesterday's order to confirm. */
	private Activity openConfirm() throws Exception {
		homeTab(TestSupport.signIn("zhangsan", "123456"));
		// On Saturdays the order button requires both ratings, so they are posted through the
		// server first.
		if (SATURDAY) {
			rate("1");
			rate("2");
		}
		// With the ratings in place, the order button shows yesterday's order to confirm.
		return tap(R.id.btn_order_report, ConfirmOrderActivity.class);
	}

	private Activity openCategories() throws Exception {
		openConfirm();
		// Confirming yesterday's order returns to the home screen, where the same button then
		// opens the categories.
		tap(R.id.btn_correct, HomeActivity.class);
		return tap(R.id.btn_order_report, OrderCategoryActivity.class);
	}

	/** The cart holding 肉松面包 20 and 全麦吐司 4 (面包) and 矿泉水 24 (饮料), opened from the categories. */
	private Activity openCart() throws Exception {
		openCategories();
		// Repeated productId and quantity names go into one form. post keeps them in the given
		// order, so they stay paired.
		call(post("/cart/addCartItem.htm", "cartName", "order_cart", "productId", "101", "quantity", "20",
				"productId", "102", "quantity", "4", "productId", "109", "quantity", "24"));
		Activity cart = tap(R.id.tv_cart, OrderCartActivity.class);
		// Two category blocks, 面包 and 饮料.
		waitUntil(() -> ((ViewGroup) cart.findViewById(R.id.ll_container)).getChildCount() == 2);
		return cart;
	}

	private Activity tap(int id, Class<? extends Activity> next) throws Exception {
		// Taps a view on the current home screen and waits for a screen of the given class.
		return TestSupport.tap(home, top(home).findViewById(id), next);
	}

	/** The product screen of a category once its rows and add button are there. */
	private ViewGroup products(String category) throws Exception {
		// Waits for the product screen and for its rows, then checks the title against the
		// expected category.
		waitUntil(() -> top(home) instanceof OrderProductActivity
				&& ((ViewGroup) top(home).findViewById(R.id.ll_container)).getChildCount() > 0);
		assertEquals(category, text(top(home), R.id.tv_title));
		return (ViewGroup) top(home).findViewById(R.id.ll_container);
	}

	private static EditText quantity(ViewGroup container, int row) {
		return (EditText) container.getChildAt(row).findViewById(R.id.et_quantity);
	}

	private static ViewGroup block(Activity cart, String category) {
		ViewGroup container = (ViewGroup) cart.findViewById(R.id.ll_container);
		// Returns the first block whose header names the category, and fails the test when none
		// does.
		for (int i = 0; i < container.getChildCount(); i++) {
			if (text(container.getChildAt(i), R.id.tv_category).equals(category)) {
				return (ViewGroup) container.getChildAt(i);
			}
		}
		throw new AssertionError("no category " + category);
	}

	private static String row(View v) {
		// Colours other than pure black or pure red read as "?", so an unexpected colour fails the
		// comparison.
		int colour = ((TextView) v.findViewById(R.id.tv_quantity_2)).getCurrentTextColor();
		return text(v, R.id.tv_product) + " " + text(v, R.id.et_quantity) + " " + text(v, R.id.tv_quantity_2) + " "
				+ (colour == android.graphics.Color.BLACK ? "black" : colour == android.graphics.Color.RED ? "red" : "?");
	}

	private static List<String> rows(ListView lv) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row, from which name, number and
			// unit are read.
			View v = lv.getAdapter().getView(i, null, lv);
			rows.add(text(v, R.id.tv_name) + " " + text(v, R.id.tv_num) + " " + text(v, R.id.tv_unit));
		}
		return rows;
	}

	private static List<String> items(ListView lv) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			items.add(String.valueOf(lv.getAdapter().getItem(i)));
		}
		return items;
	}

	private static String text(Object parent, int id) {
		// Takes an Activity or a View, since each has its own findViewById.
		View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static boolean dialogSays(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog that is still showing counts, and its message need only contain the text.
		// String.valueOf turns a null message into "null", which avoids a NullPointerException.
		return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(message);
	}

	// Setup through the server, in the app's session: ratings, a complaint, cart items.

	private static void rate(String gener) throws Exception {
		// A rating of 8 with a remark, for the kind given by gener.
		call(post("/marking/markingSystem.htm", "gener", gener, "score", "8", "remark", "好", "source", "1"));
	}

	private static HttpPost post(String path, String... pairs) throws Exception {
		// The path is appended to Global.getBaseUrl(), the same base the app uses.
		HttpPost post = new HttpPost(Global.getBaseUrl() + path);
		List<BasicNameValuePair> params = new ArrayList<>();
		// pairs alternate name and value and must come in an even number; an odd count reads past
		// the end of the array.
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		// The form is encoded in UTF-8, so Chinese values such as the complaint text arrive
		// intact.
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return post;
	}

	private static String call(HttpRequestBase request) throws Exception {
		// Runs the request on HttpClientUtil's client and returns the response body read as UTF-8.
		// The callers here ignore that body.
		return EntityUtils.toString(HttpClientUtil.getHttpClient(null).execute(request).getEntity(), "UTF-8");
	}
}
