package com.gd.magic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the Magic framework's factory: one instance a service class, made on first use.
 * The deploy folder is the system property magic.deploy, the web folder magic.web.
 */
public class MagicFactory {

	static Map<Class, Object> services = new HashMap<Class, Object>();

	static Helper helper;

	public static synchronized Object getService(Class clazz) {
		Object service = services.get(clazz);
		if (service == null) {
			try {
				service = clazz.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new MagicException("can't create service " + clazz.getName(), e);
			}
			services.put(clazz, service);
			if (service instanceof ServiceLifecyle) {
				((ServiceLifecyle) service).onCreate();
			}
		}
		return service;
	}

	public static File getDeployDir() {
		return new File(System.getProperty("magic.deploy", "deploy"));
	}

	/**
	 * the file under the deploy folder, else a classpath resource of the same path, else null
	 */
	public static File getDeployFile(String path) {
		File file = new File(getDeployDir(), path);
		if (file.exists()) {
			return file;
		}
		URL url = MagicFactory.class.getClassLoader().getResource(path.startsWith("/") ? path.substring(1) : path);
		if (url != null && "file".equals(url.getProtocol())) {
			try {
				return new File(url.toURI());
			} catch (URISyntaxException e) {
				throw new MagicException(e);
			}
		}
		return null;
	}

	/**
	 * a UTF-8 properties file of the deploy folder, empty when there is none
	 */
	public static Properties loadProperties(String path) {
		Properties properties = new Properties();
		File file = getDeployFile(path);
		if (file != null) {
			try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
				properties.load(in);
			} catch (IOException e) {
				throw new MagicException(e);
			}
		}
		return properties;
	}

	public static AppContext getAppContext() {
		return new AppContext();
	}

	public static synchronized Helper getHelper() {
		if (helper == null) {
			helper = new Helper();
		}
		return helper;
	}

	public static Locale getLocale() {
		return Locale.getDefault();
	}

	public static class AppContext {
		public String getRealPath(String path) {
			return new File(System.getProperty("magic.web", "web"), path).getAbsolutePath();
		}
	}

	/**
	 * the properties of conf/magic.properties in the deploy folder
	 */
	public static class Helper {
		Properties properties = loadProperties("conf/magic.properties");

		public String getProperty(String name) {
			return properties.getProperty(name);
		}
	}
}
