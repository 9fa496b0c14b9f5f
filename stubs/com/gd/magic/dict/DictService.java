package com.gd.magic.dict;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * Stand-in for the Magic framework's dictionary service (dictService): the texts of codes,
 * from conf/dict.properties of the deploy folder as dict.value=text.
 */
public class DictService {

	Properties texts = new Properties();

	public DictService() {
		File file = MagicFactory.getDeployFile("conf/dict.properties");
		if (file != null) {
			try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
				texts.load(in);
			} catch (IOException e) {
				throw new MagicException(e);
			}
		}
	}

	public String getText(String dict, Integer value) {
		return texts.getProperty(dict + "." + value, String.valueOf(value));
	}
}
