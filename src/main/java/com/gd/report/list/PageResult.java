/*
 * Holds one page of list results with its paging numbers, stats and display settings, and also
 * serves as the JasperReports data source over its rows. The engine calls next to advance a
 * cursor, then getFieldValue for each field. A field named f3 reads element 3 of the current
 * Object[] row.
 */
package com.gd.report.list;

import com.gd.magic.ViewObject;
import com.gd.report.config.SqlColumn;

import java.util.List;
import java.util.Locale;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * 一页查询结果，也是报表的数据源：字段 f0,f1... 对应第0,1...列
 */
public class PageResult implements ViewObject, JRDataSource {

	public int start;

	public int maxResult;

	public int total;

	// 第一个是总数，之后是stat的各项
	public Object[] stats;

	public List objects;

	public List<SqlColumn> columns;

	public String title;

	public String statTitle;

	public String template;

	public String exportType;

	public Locale locale;

	// 总数达到了最大数量
	public boolean oversize;

	/**
	 * Starts at -1 so that the first next() lands on row 0; nothing resets it, so the rows can be
	 * walked once.
	 */
	private int index = -1;

	public boolean next() throws JRException {
		index++;
		return objects != null && index < objects.size();
	}

	public Object getFieldValue(JRField field) throws JRException {
		int fieldIndex = Integer.parseInt(field.getName().substring(1));
		Object[] row = (Object[]) objects.get(index);
		// A field beyond the row's length and a null cell both give "".
		Object o = fieldIndex < row.length ? row[fieldIndex] : null;
		return o == null ? "" : o.toString();
	}
}
