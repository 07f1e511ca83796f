/*
 * Tests the settlement screen: which of the period buttons s1 (上旬), s2 (中旬) and s3 (月末) are
 * enabled for a picked month and moment, how taps pick a period, and the signed report URL that
 * search opens. open drives the screen, takes the started intent from the screen's own shadow,
 * builds HtmlActivity from it and returns the URL its WebView last loaded; mac recomputes the
 * signature that URL has to carry. The "type" in the "application" preferences chooses the report
 * port.
 */
package com.dratavel.babiandroid;

import static com.dratavel.babiandroid.TestSupport.top;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import com.dratavel.babiandroid.util.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settlement query: its period buttons by date, and the signed report page it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettleQueryTest {

	/**
	 * Today moved back by the given number of months; a negative count moves forward, so month(-1)
	 * is next month.
	 */
	static Calendar month(int back) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -back);
		return c;
	}

	/** Picks the month in the screen's picker, taps the period and search; the URL HtmlActivity loads. */
	static String open(SettleQueryActivity4 s, Calendar month, int period) {
		((DatePicker) s.findViewById(R.id.dp_start_date)).updateDate(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
		// period is the id of a period button, such as R.id.s_2 or R.id.s_3.
		s.findViewById(period).performClick();
		s.findViewById(R.id.btn_search).performClick();
		// Search starts HtmlActivity from the settlement screen itself, so the intent is on that
		// screen's shadow.
		Intent next = shadowOf(s).getNextStartedActivity();
		// setup runs HtmlActivity's creation, which is when it loads the URL into its WebView.
		HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, next).setup().get();
		return shadowOf((WebView) html.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	/** The MAC the report server checks: MD5 over the shared key's bytes, then the shop code and date, in hex. */
	static String mac(String signed) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(StringUtil.hexStringToByteArray("YOUR_MD5_PREFIX_KEY_HEX")); // the key as shipped
		// A signum of 1 reads the digest as unsigned, and %032X pads it to 32 upper-case hex
		// digits, so a digest whose first byte is 0 still gives 32 characters.
		return String.format("%032X", new BigInteger(1, md5.digest(signed.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void settlementOpensTheSignedReportOfThePickedPeriod() throws Exception {
		ActivityGroup group = QueryTabTest.queryTab();
		SettleQueryActivity4 s = TestSupport.tap(group, top(group).findViewById(R.id.rl_query_settle), SettleQueryActivity4.class);
		s.findViewById(R.id.btn_search).performClick();
		// Searching with no period picked only toasts.
		assertEquals("请选择时间段！", ShadowToast.getTextOfLatestToast());

		// The shop is "zy": its reports are on port 8200; 中旬 is reported from the 11th. The MAC
		// signs the shop code and the report date.
		String date = new SimpleDateFormat("yyyy-MM").format(month(1).getTime()) + "-11";
		assertEquals("http://127.0.0.1:8200/storereport/storeReportTenDay.mvc?storeCode=MX1001&userId=zhangsan&reportDate="
				+ date + "&macData=" + mac("MX1001" + date), open(s, month(1), R.id.s_2));
		// The report opens outside the group, so the settlement screen is still on top.
		assertEquals(s, top(group));

		// Another shop's reports are on port 8500; 月末 is the month's report, dated the 1st.
		RuntimeEnvironment.getApplication().getSharedPreferences("application", 0).edit().putString("type", "jm").commit();
		date = new SimpleDateFormat("yyyy-MM").format(month(2).getTime()) + "-01";
		assertEquals("http://127.0.0.1:8500/storereport/storeReportMonth.mvc?storeCode=MX1001&userId=zhangsan&reportDate="
				+ date + "&macData=" + mac("MX1001" + date), open(s, month(2), R.id.s_3));
	}

	/**
	 * The first three views are judged by whether they are enabled and the rest by visibility,
	 * giving strings such as "on off off new - -"; trim drops the last space.
	 */
	static String states(View... views) {
		String text = "";
		for (int i = 0; i < views.length; i++) {
			text += i < 3 ? (views[i].isEnabled() ? "on " : "off ") : (views[i].getVisibility() == View.VISIBLE ? "new " : "- ");
		}
		return text.trim();
	}

	static String states(SettleQueryActivity4 s) {
		// The three period buttons, then the three "new" markers beside them.
		return states(s.s1, s.s2, s.s3, s.new1, s.new2, s.new3);
	}

	@Test
	public void periodButtonsFollowTheDayAndATapPicksOrUnpicks() {
		SettleQueryActivity4 s = Robolectric.setupActivity(SettleQueryActivity4.class);
		Calendar now = Calendar.getInstance();
		int d = now.get(Calendar.DAY_OF_MONTH);
		int h = now.get(Calendar.HOUR_OF_DAY);
		// This month: 上旬 from the 12th at 9:00, 中旬 from the 22nd at 9:00, never 月末; "new" beside
		// the latest period.
		s.setEnable1(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
		// 上旬 opens on the 12th at 9:00: on the 12th at 8:59 it is off, at 9:00 on. 中旬 opens the
		// same way on the 22nd.
		boolean first = d > 12 || d == 12 && h >= 9;
		boolean second = d > 22 || d == 22 && h >= 9;
		// The markers follow the day alone: new1 from the 12th to the 21st, new2 from the 22nd;
		// new3 never shows this month.
		assertEquals((first ? "on " : "off ") + (second ? "on " : "off ") + "off " + (d >= 12 && d <= 21 ? "new " : "- ")
				+ (d >= 22 ? "new " : "- ") + "-", states(s));
		// Next month: none yet. Two months back: all three.
		s.setEnable1(month(-1).get(Calendar.YEAR), month(-1).get(Calendar.MONTH));
		assertEquals("off off off - - -", states(s));
		// Two months back, every period has already been reported.
		s.setEnable1(month(2).get(Calendar.YEAR), month(2).get(Calendar.MONTH));
		assertEquals("on on on - - -", states(s));

		// A tap picks a period, a tap on another moves the pick, a second tap unpicks.
		s.s1.performClick();
		// type holds the picked period, 1 to 3, or 0 when none is picked.
		assertEquals(1, s.type);
		assertEquals(R.drawable.shangxun, shadowOf(s.s1.getBackground()).getCreatedFromResId());
		s.s3.performClick();
		assertEquals(3, s.type);
		// The picked button shows the drawable without "_select", and an unpicked one shows the
		// "_select" drawable.
		assertEquals(R.drawable.shangxun_select, shadowOf(s.s1.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.yuemo, shadowOf(s.s3.getBackground()).getCreatedFromResId());
		s.s3.performClick();
		assertEquals(0, s.type);
		assertEquals(R.drawable.yuemo_select, shadowOf(s.s3.getBackground()).getCreatedFromResId());
	}

	@Test
	public void olderSettlementScreenOpensAndEnablesTheSamePeriods() {
		// Picked below API 14 only: opened directly here. Its spinners count months from 1.
		SettleQueryActivity old = Robolectric.setupActivity(SettleQueryActivity.class);
		SettleQueryActivity4 s = Robolectric.setupActivity(SettleQueryActivity4.class);
		for (int back = -1; back <= 2; back++) {
			s.setEnable1(month(back).get(Calendar.YEAR), month(back).get(Calendar.MONTH));
			old.setEnable1(month(back).get(Calendar.YEAR), month(back).get(Calendar.MONTH) + 1);
			// The message names the month offset of the iteration that failed.
			assertEquals("months back: " + back, states(s), states(old.s1, old.s2, old.s3, old.new1, old.new2, old.new3));
		}
	}
}
