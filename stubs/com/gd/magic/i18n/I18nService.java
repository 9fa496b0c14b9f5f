package com.gd.magic.i18n;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Stand-in for the Magic framework's i18n service: resource bundles of the deploy folder.
 */
public class I18nService {

	ClassLoader loader;

	public I18nService() {
		try {
			loader = new URLClassLoader(new URL[] { MagicFactory.getDeployDir().toURI().toURL() });
		} catch (MalformedURLException e) {
			throw new MagicException(e);
		}
	}

	public String getString(String bundle, Locale locale, String key) {
		return ResourceBundle.getBundle(bundle, locale == null ? MagicFactory.getLocale() : locale, loader).getString(key);
	}
}
