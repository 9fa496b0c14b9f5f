package com.gd.magic.dict;

import com.gd.magic.MagicFactory;

import java.util.Properties;

/**
 * Stand-in for the Magic framework's dictionary service (dictService): the texts of codes,
 * from conf/dict.properties of the deploy folder as dict.value=text.
 */
public class DictService {

	Properties texts = MagicFactory.loadProperties("conf/dict.properties");

	public String getText(String dict, Integer value) {
		return texts.getProperty(dict + "." + value, String.valueOf(value));
	}
}
