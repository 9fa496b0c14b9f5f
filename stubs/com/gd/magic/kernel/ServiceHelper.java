package com.gd.magic.kernel;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.groovy.GroovyService;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the Magic framework's service registry: service names from conf/services.properties
 * of the deploy folder, each a class name or a .groovy file of the deploy folder.
 */
public class ServiceHelper {

	Properties names = MagicFactory.loadProperties("conf/services.properties");

	Map<String, ServiceDef> defs = new HashMap<String, ServiceDef>();

	public synchronized ServiceDef findServiceDef(String name) {
		ServiceDef def = defs.get(name);
		String source = names.getProperty(name);
		if (def == null && source != null) {
			try {
				Class clazz;
				if (source.endsWith(".groovy")) {
					GroovyService groovyService = (GroovyService) MagicFactory.getService(GroovyService.class);
					clazz = groovyService.getGroovyLoader().parseClass(MagicFactory.getDeployFile(source));
				} else {
					clazz = Class.forName(source);
				}
				def = new ServiceDef(name, clazz);
				defs.put(name, def);
			} catch (Exception e) {
				throw new MagicException("can't load service " + name, e);
			}
		}
		return def;
	}

	/**
	 * @param name serviceName_methodName
	 * @return null when the service or its method is unknown
	 */
	public MethodDef findMethodDef(String name) {
		int i = name == null ? -1 : name.indexOf('_');
		if (i < 0) {
			return null;
		}
		ServiceDef def = findServiceDef(name.substring(0, i));
		if (def == null) {
			return null;
		}
		for (Method m : def.getService().getMethods()) {
			if (m.getName().equals(name.substring(i + 1))) {
				return new MethodDef(def, m);
			}
		}
		return null;
	}

	public MethodDef getMethodDef(String name) {
		MethodDef def = findMethodDef(name);
		if (def == null) {
			throw new MagicException("method not found: " + name);
		}
		return def;
	}
}
