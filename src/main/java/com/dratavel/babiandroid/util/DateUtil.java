/*
 * Day-level date helpers: formatting as yyyy-MM-dd in the default time zone, and adding days
 * through Calendar, which carries across month and year ends.
 */
package com.dratavel.babiandroid.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/**
	 * yyyy-MM-dd
	 */
	public static String convertDateToString(Date date) {
		// A new formatter is made on every call, so callers on different threads share no
		// SimpleDateFormat state.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public static Date dateAdd(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Negative days go back. For example, -1 from the first of March gives the last day of
		// February.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}
}
