package com.gd.magic.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the Magic framework's format service: dates through SimpleDateFormat, numbers through DecimalFormat.
 */
public class FormatService {

	public String format(String pattern, Object value) {
		if (value instanceof Date) {
			return new SimpleDateFormat(pattern).format((Date) value);
		}
		if (value instanceof Number) {
			return new DecimalFormat(pattern).format(value);
		}
		return value == null ? null : value.toString();
	}
}
