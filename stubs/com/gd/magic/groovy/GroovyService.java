package com.gd.magic.groovy;

import groovy.lang.GroovyClassLoader;

/**
 * Stand-in for the Magic framework's groovy service: one class loader for the application's scripts.
 */
public class GroovyService {

	GroovyClassLoader loader = new GroovyClassLoader(GroovyService.class.getClassLoader());

	public GroovyClassLoader getGroovyLoader() {
		return loader;
	}
}
