/*
 * Holds flat crosstab query rows and serves them to JasperReports as a data source. Each row lists
 * rowSize row-dimension values, then columnSize column-dimension values, then measureSize
 * measures. The dimensions list describes those slots in the same order, and
 * PivotDataResult.statData builds its pivot from these fields.
 */
package com.gd.report.crosstab;

import com.gd.magic.ViewObject;
import com.gd.report.config.SqlColumn;
import com.gd.report.config.SqlQuery;

import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class ListResult implements ViewObject, JRDataSource {

	public List<Object[]> objects;

	public String title;

	public int rowSize;

	public int columnSize;

	public int measureSize;

	public List<SqlColumn> dimensions;

	public SqlQuery query;

	/**
	 * Starts before the first row and only next moves it, so the rows can be read only once.
	 */
	private int index = -1;

	public boolean measureInRow = false;

	public List getObjects() {
		return objects;
	}

	public void setObjects(List objects) {
		this.objects = objects;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<SqlColumn> getDimensions() {
		return dimensions;
	}

	public void setDimensions(List<SqlColumn> columns) {
		this.dimensions = columns;
	}

	public boolean next() throws JRException {
		index++;
		return index < objects.size();
	}

	/**
	 * A field name is a letter plus an index: 'c' for column dimensions, 'm' for measures,
	 * anything else for row dimensions. With rowSize 2 and columnSize 1, "r1" reads slot 1, "c0"
	 * reads slot 2 and "m1" reads slot 4. Measures come back as double, with null as 0.0;
	 * everything else comes back as a string, with null as "".
	 */
	public Object getFieldValue(JRField field) throws JRException {
		char fLetter = field.getName().charAt(0);
		int fieldIndex = Integer.parseInt(field.getName().substring(1));
		if (fLetter == 'c') {
			if (this.columnSize == 0) {
				return "";
			}
			fieldIndex += rowSize;
		} else if (fLetter == 'm') {
			fieldIndex += rowSize + columnSize;
		} else {
			if (this.rowSize == 0) {
				return "";
			}
		}
		Object o = objects.get(index)[fieldIndex];

		if (fLetter == 'm') {
			return o == null ? 0.0 : ((Number) o).doubleValue();
		}
		return o == null ? "" : o.toString();
	}

	public int getRowSize() {
		return rowSize;
	}

	public void setRowSize(int rowSize) {
		this.rowSize = rowSize;
	}

	public int getColumnSize() {
		return columnSize;
	}

	public void setColumnSize(int columnSize) {
		this.columnSize = columnSize;
	}

	public int getMeasureSize() {
		return measureSize;
	}

	public void setMeasureSize(int measureSize) {
		this.measureSize = measureSize;
	}

	/**
	 * Returns null outside 0..rowSize-1; the column and measure lookups below shift by the same
	 * offsets.
	 */
	public SqlColumn getRowDim(int ind) {
		if (ind < 0 || ind >= rowSize) {
			return null;
		}
		return dimensions.get(ind);
	}

	public SqlColumn getColumnDim(int ind) {
		if (ind < 0 || ind >= columnSize) {
			return null;
		}
		return dimensions.get(ind + rowSize);
	}

	public SqlColumn getMeasureDim(int ind) {
		if (ind < 0 || ind >= measureSize) {
			return null;
		}
		return dimensions.get(ind + rowSize + columnSize);
	}

	public boolean isMeasureInRow() {
		return measureInRow;
	}

	public void setMeasureInRow(boolean measureInRow) {
		this.measureInRow = measureInRow;
	}
}
