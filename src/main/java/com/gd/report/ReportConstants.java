/*
 * Names of the request parameters the report services read: export type, record limit, ordering,
 * shown fields, template, and rows and columns.
 */
package com.gd.report;

public class ReportConstants {

	/**
	 * 导出数据类型
	 */
	public static final String PARAM_EXPORTTYPE = "exportType";


	/**
	 * 导出记录的最大数量
	 */
	public static final String PARAM_MAXRESULT = "maxResult";
	
	/**
	 * 数据查询结构的排序
	 */
	public static final String PARAM_ORDERBY = "orderBy";
	
	/**
	 * 显示的字段
	 */
	public static final String PARAM_SHOWFIELDS = "showFields";
	
	/**
	 * 报表模版
	 */
	public static final String PARAM_TEMPLATE = "template";
	
	
	public static final String PARAM_ROWS = "rows";
	
	public static final String PARAM_COLUMNS = "columns";
	
	
}
