package com.gd.magic.kernel;

/**
 * Stand-in for the Magic framework: a named service and its class.
 */
public class ServiceDef {

	String name;

	Class service;

	public ServiceDef(String name, Class service) {
		this.name = name;
		this.service = service;
	}

	public Class getService() {
		return service;
	}
}
