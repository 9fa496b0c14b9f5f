/*
 * Method argument given as a fixed string or as a Groovy script.
 */
package com.gd.report.config;

import groovy.lang.Script;

public class MethodParam {
	public String value;

	public Script dynaValue;
}
