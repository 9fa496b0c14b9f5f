/*
 * Holds one parsed query definition: statement and title texts with their compiled scripts, filter
 * options, result columns, method call settings and, for cube queries, dimension and measure maps
 * in declaration order. SqlConfig.parseQuery sets every field.
 */
package com.gd.report.config;

import groovy.lang.Script;

import java.util.List;
import java.util.Map;

public class SqlQuery {

	public String name;

	public String title;

	public Script dynaTitle;

	public String stmt;

	public Script dynaStmt;

	public boolean isNative;

	// select 之后的字段，由各列的field拼成
	public String fieldStr;

	public List<SqlOpt> options;

	public List<SqlColumn> columns;

	// 列名 -> 列序号，供脚本中的 r.列名 使用
	public Map<String, Integer> columnIndexMap;

	public String orderby;

	public String stat;

	public String statTitle;

	public Script dynaStatTitle;

	public String hint;

	public String template;

	public String method;

	public List<MethodParam> params;

	// union的各个查询名
	public List<String> union;

	/**
	 * Name to dimension column in declaration order; null when the query has neither dimension nor
	 * measure elements.
	 */
	public Map<String, SqlColumn> dimensions;

	public Map<String, SqlColumn> measures;
}
