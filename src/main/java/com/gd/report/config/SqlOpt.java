/*
 * Query option: parameter name, value type, and a text or Groovy condition.
 */
package com.gd.report.config;

import groovy.lang.Script;

public class SqlOpt {

	public String name;

	public String type;

	public String cond;

	public Script dynaCond;

}
