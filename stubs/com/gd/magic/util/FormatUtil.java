package com.gd.magic.util;

import com.gd.magic.MagicException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the Magic framework's date helpers: yyyy-MM-dd, optionally with HH:mm:ss.
 */
public class FormatUtil {

	public static Date parseDate(String value) {
		try {
			String pattern = value.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
			return new SimpleDateFormat(pattern).parse(value.trim());
		} catch (ParseException e) {
			throw new MagicException("bad date: " + value, e);
		}
	}

	/**
	 * the last moment of the day of value
	 */
	public static Date parseDateEnd(String value) {
		Calendar c = Calendar.getInstance();
		c.setTime(parseDate(value.trim().substring(0, Math.min(10, value.trim().length()))));
		c.add(Calendar.DATE, 1);
		c.add(Calendar.SECOND, -1);
		return c.getTime();
	}

	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
