/*
 * Drives the data-report flow through the home tab of a signed-in MainActivity: the report menu,
 * the category lists, the product screens and the carts with their confirm dialogs. It then reads
 * back, through TestSupport.serverGet, what the server holds. signIn sets the field home, and
 * every navigation helper takes the current screen as the top of that group, so signIn or openMenu
 * must run before tap, pick or openCart. Screen contents appear after the triggering call returns,
 * so each step waits with waitUntil for a row count, a cart label or a toast instead of asserting
 * at once.
 */
package com.dratavel.babiandroid;

import static com.dratavel.babiandroid.TestSupport.top;
import static com.dratavel.babiandroid.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dratavel.babiandroid.http.AccountHttp;
import com.dratavel.babiandroid.util.DateUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 8 to 11: the report menu and the sale, stock and fee reports, from 数据上报 on the home tab
 * to a report the server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class DataReportTest {

	/**
	 * The home tab's ActivityGroup, set by signIn. It is null until then, so every helper that
	 * calls top(home) depends on signIn having run.
	 */
	private ActivityGroup home;

	@Test
	public void menuShowsStoreAndOneButtonPerReport() throws Exception {
		Activity menu = openMenu();
		assertEquals("麦香坊人民路店", text(menu, R.id.tv_store_name));
		assertEquals("张三", text(menu, R.id.tv_user_name));
		assertEquals("王建国", text(menu, R.id.tv_supervisor));
		assertEquals("13900003333", text(menu, R.id.tv_supervisor_phone));
		for (int id : new int[] { R.id.btn_sale_report, R.id.btn_stock_report, R.id.btn_fee_report }) {
			// No flags are changed after sign-in here, and each of the three report buttons is
			// visible.
			assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
		}
	}

	@Test
	public void flagsHideMenuButtons() throws Exception {
		// Signs in first, so the preferences written next replace what sign-in stored before the
		// menu reads them.
		signIn();
		// The flags come from getUserInfo at sign-in; the menu reads them when it opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
				.putString("report_sale", "y").putString("report_fee", "N").remove("report_stock").commit();
		// The assertions below show that a lower-case "y" still shows its button, while "N" and a
		// missing key both hide theirs.
		Activity menu = tap(top(home).findViewById(R.id.btn_data_report), HomeDataReportActivity.class);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_sale_report).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.btn_fee_report).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.btn_stock_report).getVisibility());
		// The button left visible still leads to the sale categories.
		tap(menu.findViewById(R.id.btn_sale_report), SaleCategoryActivity.class);
	}

	@Test
	public void saleReportReachesServer() throws Exception {
		Activity category = tap(openMenu().findViewById(R.id.btn_sale_report), SaleCategoryActivity.class);
		// The cart label is filled in after the screen opens. Waiting for 销量车(0) means the empty
		// count has arrived before the list is read.
		waitUntil(() -> text(top(home), R.id.tv_cart).equals("销量车(0)"));
		assertEquals("[成品, 外购品]", names(category));
		pick("成品", SaleCategoryActivity.class);
		Activity product = pick("面包", SaleProductActivity.class);
		addToCart(product, "全麦吐司", "8", "已加入销量车");
		// The cart badge counts products, not units, so one product at 8 shows "1".
		assertEquals("1", text(product, R.id.tv_cart_num));

		Activity cart = openCart(product, SaleCartActivity.class);
		tickAllAndSubmit(cart, "销量提交成功");
		// The server must hold exactly one sale row for today, with the quantity as a number
		// rather than text.
		assertEquals("[{\"product\":\"全麦吐司\",\"quantity\":8}]", held("querySale", "quantity"));
	}

	@Test
	public void saleCartNothingTickedDeleteAndClear() throws Exception {
		tap(openMenu().findViewById(R.id.btn_sale_report), SaleCategoryActivity.class);
		pick("外购品", SaleCategoryActivity.class);
		Activity product = pick("饮料", SaleProductActivity.class);
		addToCart(product, "矿泉水", "12", "已加入销量车");
		addToCart(product, "鲜橙汁", "6", "已加入销量车");
		Activity cart = openCart(product, SaleCartActivity.class);
		// Nothing is ticked yet, so submit only shows a toast and opens no dialog.
		refused(cart, "请选择提交项");

		ViewGroup block = (ViewGroup) rows(cart).getChildAt(0);
		// Child 0 of a block is the category header and the products are children 1 and 2. The
		// test does not rely on their order and picks the juice row by its name.
		View juice = text(block.getChildAt(1), R.id.tv_product).equals("鲜橙汁") ? block.getChildAt(1) : block.getChildAt(2);
		confirm(juice.findViewById(R.id.iv_delete), "确定要删除吗？");
		// After one delete the block keeps its header and the other row.
		waitUntil(() -> block.getChildCount() == 2);
		// The product screen opened again shows what the cart holds.
		tap(cart.findViewById(R.id.btn_add), SaleCategoryActivity.class);
		pick("外购品", SaleCategoryActivity.class);
		product = pick("饮料", SaleProductActivity.class);
		// The kept product shows its cart quantity and the deleted one shows an empty field.
		assertEquals("12", quantity(product, "矿泉水").getText().toString());
		assertEquals("", quantity(product, "鲜橙汁").getText().toString());

		Activity again = openCart(product, SaleCartActivity.class);
		confirm(again.findViewById(R.id.btn_delete_all), "确定要全部删除吗？");
		ViewGroup content = (ViewGroup) again.findViewById(R.id.ll_content);
		// Once cleared, the first child of the content area becomes a TextView carrying the
		// empty-cart message.
		waitUntil(() -> content.getChildAt(0) instanceof TextView);
		assertEquals("销量车为空", ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void stockReportReachesServer() throws Exception {
		Activity category = tap(openMenu().findViewById(R.id.btn_stock_report), StockCategoryActivity.class);
		waitUntil(() -> text(top(home), R.id.tv_cart).equals("库存车(0)"));
		assertEquals("[成品, 外购品, 馅料, 其他]", names(category));
		Activity product = pick("馅料", StockProductActivity.class);
		addToCart(product, "红豆馅", "4", "已加入库存车");

		Activity cart = openCart(product, StockCartActivity.class);
		tickAllAndSubmit(cart, "库存提交成功");
		assertEquals("[{\"product\":\"红豆馅\",\"quantity\":4}]", held("queryStock", "quantity"));
	}

	@Test
	public void stockCartRefusesEmptyNegativeAndOverlongQuantities() throws Exception {
		tap(openMenu().findViewById(R.id.btn_stock_report), StockCategoryActivity.class);
		Activity product = pick("馅料", StockProductActivity.class);
		// The product screen accepts a negative value. It is the cart's submit that refuses it.
		addToCart(product, "红豆馅", "-3", "已加入库存车");
		Activity cart = openCart(product, StockCartActivity.class);
		// Ticking the category header selects its only row, so the checks below apply to that
		// row's quantity.
		cart.findViewById(R.id.cb_select_category).performClick();
		refused(cart, "红豆馅的数量不能小于0");
		((EditText) cart.findViewById(R.id.et_quantity)).setText("");
		// An empty field gets its own message, also without a dialog.
		refused(cart, "红豆馅的数量不能为空");
		((EditText) cart.findViewById(R.id.et_quantity)).setText("99999999999");
		// An eleven-digit value gets the message for an incorrect quantity.
		refused(cart, "红豆馅的数量不正确");
		// None of the refused submits reached the server.
		assertEquals("[]", held("queryStock", "quantity"));
	}

	@Test
	public void stockAddAfterTheSessionEndedOpensLogin() throws Exception {
		tap(openMenu().findViewById(R.id.btn_stock_report), StockCategoryActivity.class);
		Activity product = pick("馅料", StockProductActivity.class);
		// Waits for the rows while the session is still valid, so only the add below runs after
		// logout.
		rows(product);
		AccountHttp.logout(RuntimeEnvironment.getApplication()); // the server ends the session
		// The add fails with the session-timeout toast, and the app then starts LoginActivity.
		// That shows as the application's next started activity.
		addToCart(product, "红豆馅", "4", "会话超时，请重新登录。");
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feeReportReachesServer() throws Exception {
		Activity category = tap(openMenu().findViewById(R.id.btn_fee_report), FeeCategoryActivity.class);
		// Same wait as for the sale cart: the fee cart label must read 费用车(0) before the list is
		// read.
		waitUntil(() -> text(top(home), R.id.tv_cart).equals("费用车(0)"));
		assertEquals("[费用及营业款缴存表]", names(category));
		pick("费用及营业款缴存表", FeeCategoryActivity.class);
		Activity product = pick("日常费用", FeeProductActivity.class);
		addToCart(product, "电费", "123.4", "已加入费用车");

		Activity cart = openCart(product, FeeCartActivity.class);
		tickAllAndSubmit(cart, "费用提交成功");
		// Money comes back as a two-decimal string, so 123.4 reads "123.40".
		assertEquals("[{\"product\":\"电费\",\"money\":\"123.40\"}]", held("queryFee", "money"));
	}

	@Test
	public void feeAmountsZeroAndDecimals() throws Exception {
		tap(openMenu().findViewById(R.id.btn_fee_report), FeeCategoryActivity.class);
		pick("费用及营业款缴存表", FeeCategoryActivity.class);
		Activity product = pick("日常费用", FeeProductActivity.class);
		// "0" and "0.0" count as nothing typed.
		quantity(product, "水费").setText("0.0");
		quantity(product, "电费").setText("0");
		addButton(product).performClick();
		assertEquals("请输入上报数量", ShadowToast.getTextOfLatestToast());

		// Three decimals pass the product screen; the cart refuses them on submit.
		addToCart(product, "水费", "12.345", "已加入费用车");
		Activity cart = openCart(product, FeeCartActivity.class);
		cart.findViewById(R.id.cb_select_category).performClick();
		refused(cart, "水费的金额的小数点不能大于2位");

		((EditText) cart.findViewById(R.id.et_quantity)).setText("12.35");
		// With two decimals the submit goes through, and the server keeps 12.35 unchanged.
		submit(cart, "费用提交成功");
		assertEquals("[{\"product\":\"水费\",\"money\":\"12.35\"}]", held("queryFee", "money"));
	}

	// Reaching the screens

	private void signIn() throws Exception {
		// Tab 0 is the home tab.
		home = TestSupport.tab(TestSupport.signIn("zhangsan", "123456"), 0);
	}

	private Activity openMenu() throws Exception {
		signIn();
		// The 数据上报 button on the home screen opens the report menu inside the home group.
		return tap(top(home).findViewById(R.id.btn_data_report), HomeDataReportActivity.class);
	}

	/** Taps a view and waits for a new screen of the class on top of the home group. */
	private Activity tap(View view, Class<? extends Activity> next) throws Exception {
		return TestSupport.tap(home, view, next);
	}

	private Activity pick(String name, Class<? extends Activity> next) throws Exception {
		// Keeps the current screen so the wait needs a different activity. A category screen can
		// open another screen of its own class, as with 成品 under SaleCategoryActivity, and then
		// the class check alone would pass at once.
		Activity before = top(home);
		ListView list = (ListView) before.findViewById(R.id.category_container);
		int position = 0;
		// Walks the adapter until an item equals name. A missing name runs past the last item and
		// fails there.
		while (!list.getAdapter().getItem(position).equals(name)) {
			position++;
		}
		// performItemClick with a null view calls the list's item-click listener, with the found
		// index as both position and id.
		list.performItemClick(null, position, position);
		waitUntil(() -> top(home) != before && next.isInstance(top(home)));
		return top(home);
	}

	private static String names(Activity category) {
		ListView list = (ListView) category.findViewById(R.id.category_container);
		StringBuilder names = new StringBuilder("[");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds the same form as List.toString, for example "[成品, 外购品]", so it can be
			// compared with a literal.
			names.append(i == 0 ? "" : ", ").append(list.getAdapter().getItem(i));
		}
		return names.append("]").toString();
	}

	// Product and cart screens

	private static ViewGroup rows(Activity screen) throws Exception {
		ViewGroup container = (ViewGroup) screen.findViewById(R.id.ll_container);
		// Waits until the screen has put at least one child in its container.
		waitUntil(() -> container.getChildCount() > 0);
		return container;
	}

	private static ImageButton addButton(Activity product) throws Exception {
		ViewGroup container = rows(product);
		// The add button is the container's last child, after the product rows.
		return (ImageButton) container.getChildAt(container.getChildCount() - 1);
	}

	private static EditText quantity(Activity product, String name) throws Exception {
		ViewGroup container = rows(product);
		// Stops before the last child, the add button, which has no product name.
		for (int i = 0; i < container.getChildCount() - 1; i++) {
			View row = container.getChildAt(i);
			if (((TextView) row.findViewById(R.id.tv_product)).getText().toString().equals(name)) {
				return (EditText) row.findViewById(R.id.et_quantity);
			}
		}
		// Fails the test when no row carries the name.
		throw new AssertionError("no product " + name);
	}

	private static void addToCart(Activity product, String name, String value, String toast) throws Exception {
		quantity(product, name).setText(value);
		// Clears earlier toasts, so the wait below can't be satisfied by an identical toast from a
		// previous add.
		ShadowToast.reset();
		addButton(product).performClick();
		waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private Activity openCart(Activity product, Class<? extends Activity> cartClass) throws Exception {
		Activity cart = tap(product.findViewById(R.id.btn_cart), cartClass);
		// Returns only once the cart shows its rows.
		rows(cart);
		return cart;
	}

	private static void tickAllAndSubmit(Activity cart, String toast) throws Exception {
		// Ticks the category header, which ticks every product under it.
		cart.findViewById(R.id.cb_select_category).performClick();
		submit(cart, toast);
	}

	/** Taps submit and sees the toast, with no confirm dialog. */
	private static void refused(Activity cart, String toast) {
		// Keeps the latest dialog, so the check below can prove that no new confirm dialog
		// appeared.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		cart.findViewById(R.id.btn_submit_order).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	private static void submit(Activity cart, String toast) throws Exception {
		// Clears earlier toasts, so an old success toast can't end the wait.
		ShadowToast.reset();
		confirm(cart.findViewById(R.id.btn_submit_order), "确定提交吗？");
		waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps the view and 确定 in the dialog it shows. */
	private static void confirm(View view, String question) {
		view.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checks the dialog's message, so only the expected dialog is confirmed.
		assertEquals(question, text(dialog.findViewById(android.R.id.message)));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	// Reading

	private static String text(Activity screen, int id) {
		return text(screen.findViewById(id));
	}

	private static String text(View row, int id) {
		return text(row.findViewById(id));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** Today's reports of a kind as the query tab asks for them: product and one field. */
	private static String held(String query, String field) throws Exception {
		// Today's date in the app's own format, used for both ends of the range.
		String today = DateUtil.convertDateToString(new Date());
		JSONArray result = new JSONObject(TestSupport.serverGet("/query/" + query + ".htm?startDate=" + today
				+ "&endDate=" + today + "&status=")).getJSONArray("result");
		JSONArray rows = new JSONArray();
		for (int i = 0; i < result.length(); i++) {
			// Keeps only product and the one named field, so the result doesn't depend on any
			// other columns the server returns.
			rows.put(new JSONObject().put("product", result.getJSONObject(i).get("product"))
					.put(field, result.getJSONObject(i).get(field)));
		}
		return rows.toString();
	}
}
