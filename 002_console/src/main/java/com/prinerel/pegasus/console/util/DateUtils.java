/*
 * Date formatting and strict parsing with a given pattern; a new SimpleDateFormat is built on each
 * call, so the methods can be shared across threads.
 */
package com.prinerel.pegasus.console.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/**
	 * 当前时间按格式输出
	 */
	public static String getCurrenFormatTimestamp(String pattern) {
		return format(new Date(), pattern);
	}

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 按格式解析日期，不合法时返回null
	 */
	public static Date parse(String date, String pattern) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Strict mode rejects values such as month 13 instead of rolling them into the next year.
		format.setLenient(false);
		try {
			return format.parse(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
