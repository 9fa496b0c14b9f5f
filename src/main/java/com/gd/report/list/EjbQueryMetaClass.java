/*
 * Lets Groovy scripts read report state by name. getProperty resolves a name through a fixed
 * chain: per-thread values, then query parameters, then registered services, then EJB lookups. The
 * thread locals are static, so callers must set them on the worker thread before a script runs,
 * and one metaclass can serve every thread. rowViewer and newRowViewer are shared Map views that
 * read the current thread's row arrays on each get.
 */
package com.gd.report.list;

import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.kernel.ServiceDef;
import com.gd.magic.kernel.ServiceHelper;

import groovy.lang.DelegatingMetaClass;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves script properties such as $r, $v, query parameters and services
 * from per-thread state.
 */
public class EjbQueryMetaClass extends DelegatingMetaClass {

	static final String R = "r";
	static final String R_LIST = "r_list";
	static final String R_NEW = "r_new";
	static final String R_NEW_LIST = "r_new_list";
	static final String V = "v";
	static final String PR = "pr";
	static final String PARAMS = "params";
	static final String _c_locale = "_c_locale";

	ServiceHelper serviceHelper;
	EjbService ejbService;

	/**
	 * Maps column names to row indexes for the string lookups in rowViewer and newRowViewer.
	 */
	public static ThreadLocal<Map<String, Integer>> columIndexMapLocal = new ThreadLocal<Map<String, Integer>> ();
	public static ThreadLocal<Map> paramLocal = new ThreadLocal<Map>();
	public static ThreadLocal<Object> rowLocal = new ThreadLocal<Object>();
	public static ThreadLocal<Object> rowNewLocal = new ThreadLocal<Object>();
	public static ThreadLocal<Object> valueLocal = new ThreadLocal<Object>();
	public static ThreadLocal<PageResult> pageResultLocal = new ThreadLocal<PageResult>();

	/**
	 * Names that getProperty answers straight from the matching thread local.
	 */
	static Map<String, ThreadLocal> localMap = new HashMap<String, ThreadLocal>();
	public static Map rowViewer;
	public static Map newRowViewer;
	static {
		localMap.put(R_LIST, rowLocal);
		localMap.put(R_NEW_LIST, rowNewLocal);
		localMap.put(V, valueLocal);
		localMap.put(PR, pageResultLocal);
		localMap.put(PARAMS, paramLocal);
		rowViewer = new HashMap() {
			// Numeric keys index the row array directly, and string keys go through the column
			// index map; an unknown name returns null. With {"amount"=2}, both get(2) and
			// get("amount") return the third cell.
			public Object get(Object key) {
				Object[] result = (Object[]) rowLocal.get();
				if (key instanceof Number) {
					return result[((Number) key).intValue()];
				} else if (key instanceof String) {
					Integer cIndex = columIndexMapLocal.get().get(
							key);
					if (cIndex != null)
						return result[cIndex.intValue()];
				}
				return null;
			}
		};

		newRowViewer = new HashMap() {
			public Object get(Object key) {
				Object[] result = (Object[]) rowNewLocal.get();
				if (key instanceof Number) {
					return result[((Number) key).intValue()];
				} else if (key instanceof String) {
					Integer cIndex = columIndexMapLocal.get().get(
							key);
					if (cIndex != null)
						return result[cIndex.intValue()];
				}
				return null;
			}
		};
	}

	public EjbQueryMetaClass(Class clazz) {
		super(clazz);
	}

	ServiceHelper getServiceHelper() {
		if (serviceHelper == null) {
			serviceHelper = (ServiceHelper) MagicFactory
					.getService(ServiceHelper.class);
		}
		return serviceHelper;
	}

	EjbService getEjbService() {
		if (ejbService == null) {
			ejbService = (EjbService) MagicFactory
					.getService(EjbService.class);
		}
		return ejbService;
	}

	public Object getProperty(Object object, String property) {
		if (property == null || property.length() == 0)
			return null;
		if (R.equals(property)) {
			// A row held as Object[] is exposed through the name-aware viewer; any other row
			// object is returned as is.
			if (rowLocal.get() instanceof Object[])
				return rowViewer;
			else
				return rowLocal.get();
		} else if (R_NEW.equals(property)) {
			return newRowViewer;
		} else {
			ThreadLocal local = localMap.get(property);
			if (local != null
					&& (property.equals(R_LIST) || property
							.equals(R_NEW_LIST) || property
							.equals(V)
							|| property.equals(PR) || property
							.equals(PARAMS))) {
				return local.get();
			}
			// Query parameters are checked before services, so a parameter that has a service's
			// name shadows that service.
			Map params = paramLocal.get();
			if (params != null && params.containsKey(property)) {
				return params.get(property);
			}
			Object target = null;

			ServiceDef sd = getServiceHelper().findServiceDef(property);
			if (sd != null) {
				target = MagicFactory.getService(sd.getService());
				if (target != null) {
					return target;
				}
			}

			// Only names that start with an uppercase letter reach the EJB lookup. "Order" is
			// tried there, while "order" ends at null.
			if (property.length() > 0
					&& Character.isUpperCase(property.charAt(0))) {
				target = getEjbService().getSingleObject(property);
				if (target != null) {
					return target;
				}
			}

			return null;
		}

	}


}
