package com.gd.magic.util;

import com.google.gson.Gson;

/**
 * Stand-in for the Magic framework's JSON parser, handing on to Gson.
 */
public class JSONParser {

	static Gson gson = new Gson();

	public static Object strToObject(String str, Class type) {
		if (str == null || type == String.class) {
			return str;
		}
		return gson.fromJson(str, type);
	}
}
