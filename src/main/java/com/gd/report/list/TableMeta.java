/*
 * Carries a query's title and column list for display.
 */
package com.gd.report.list;

import com.gd.magic.ViewObject;
import com.gd.report.config.SqlColumn;

import java.util.List;

public class TableMeta implements ViewObject {

	public String title;

	public List<SqlColumn> columns;
}
