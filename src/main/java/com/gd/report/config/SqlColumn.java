/*
 * Holds one column, dimension level, query dimension or measure read from a query definition: the
 * raw attribute texts, their compiled scripts, display settings and the links that SqlConfig fills
 * in. clone is shallow, so scripts, arrays and linked objects stay shared with the original.
 */
package com.gd.report.config;

import groovy.lang.Script;

public class SqlColumn implements Cloneable {

	public String name;

	public String title;

	public Script dynaTitle;

	public String field;

	public Script dynaField;

	public String value;

	public Script dynaValue;

	public String dict;

	public String format;

	public boolean hidden;

	public String width;

	public String align;

	public Script dynaI18Name;

	// 共享维度名
	public String dimensionUsage;

	// 共享维度的层次所属的维度
	public Dimension parentDimension;

	// union时各部分查询中同名的维度或指标
	public SqlColumn overrideDim;

	// union的部分查询不使用该共享维度
	public boolean ignore;

	// 多层指标表头，从上到下，最后一个是指标自己的标题
	public String[] parentTitles;

	/**
	 * The row span for each entry of parentTitles at the same index; 0 marks an unused trailing
	 * entry.
	 */
	public int[] parentTitlesSpans;

	public String getTitle() {
		return title;
	}

	public String getAlign() {
		return align;
	}

	@Override
	public SqlColumn clone() {
		try {
			return (SqlColumn) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
