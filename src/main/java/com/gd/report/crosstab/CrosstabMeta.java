/*
 * View object carrying a crosstab's title and its dimension and measure columns, each in a map
 * keyed by string. It only stores and returns what the setters receive, and the maps are kept by
 * reference.
 */
package com.gd.report.crosstab;

import com.gd.magic.ViewObject;
import com.gd.report.config.SqlColumn;

import java.util.Map;

public class CrosstabMeta implements ViewObject {

	String title;

	Map<String, SqlColumn> dimensions;

	Map<String, SqlColumn> measures;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Map<String, SqlColumn> getDimensions() {
		return dimensions;
	}

	public void setDimensions(Map<String, SqlColumn> dimensions) {
		this.dimensions = dimensions;
	}

	public Map<String, SqlColumn> getMeasures() {
		return measures;
	}

	public void setMeasures(Map<String, SqlColumn> measures) {
		this.measures = measures;
	}

}
