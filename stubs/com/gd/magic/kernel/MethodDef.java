package com.gd.magic.kernel;

import java.lang.reflect.Method;

/**
 * Stand-in for the Magic framework: a method of a named service.
 */
public class MethodDef {

	ServiceDef serviceDef;

	Method method;

	public MethodDef(ServiceDef serviceDef, Method method) {
		this.serviceDef = serviceDef;
		this.method = method;
	}

	public ServiceDef getServiceDef() {
		return serviceDef;
	}

	public Method getMethod() {
		return method;
	}
}
