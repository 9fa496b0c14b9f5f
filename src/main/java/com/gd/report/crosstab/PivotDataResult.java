/*
 * Turns a ListResult into a pivot table with subtotals. statData gathers the distinct row and
 * column dimension tuples into sorted title lists. Each list has a subtotal entry after each group
 * and an all-null grand-total entry last. statData then sizes dataMatrix from those lists and
 * fills it. Each title list has a parallel layout list: at each level, a positive value is the
 * number of entries the header cell spans, zero means a cell above covers it, and -w marks a total
 * label spanning w levels.
 */
package com.gd.report.crosstab;

import com.gd.magic.ViewObject;
import com.gd.report.config.SqlColumn;
import com.gd.report.config.SqlQuery;

import java.util.ArrayList;
import java.util.List;

public class PivotDataResult implements ViewObject {

	List<String[]> rowTitles;

	List<int[]> rowLayouts;

	List<String[]> columnTitles;

	List<int[]> columnLayouts;

	// 第一层是指标（measure）,第二层是行，第三层是列
	double[][][] dataMatrix;

	public String title;

	public int rowSize;

	public int columnSize;

	public int measureSize;

	public List<SqlColumn> dimensions;

	SqlQuery query;

	public boolean measureInRow = false;

	public SqlColumn getMeasureDim(int ind) {
		if (ind < 0 || ind >= measureSize) {
			return null;
		}
		return dimensions.get(ind + rowSize + columnSize);
	}

	public void statData(ListResult data) {
		this.title = data.title;
		this.rowSize = data.rowSize;
		this.columnSize = data.columnSize;
		this.measureSize = data.measureSize;
		this.dimensions = data.dimensions;
		this.measureInRow = data.measureInRow;
		this.query = data.query;
		rowTitles = new ArrayList<String[]>();
		rowLayouts = new ArrayList<int[]>();
		// An axis without dimensions still gets width one, so it keeps only the grand-total entry,
		// since addTitles returns at once for empty tuples.
		int r = data.rowSize == 0 ? 1 : data.rowSize;
		rowTitles.add(new String[r]);
		int[] rowLayout = new int[r];
		rowLayout[0] = -1 * r;
		rowLayouts.add(rowLayout);

		columnTitles = new ArrayList<String[]>();
		columnLayouts = new ArrayList<int[]>();
		int c = data.columnSize == 0 ? 1 : data.columnSize;
		columnTitles.add(new String[c]);
		int[] columnLayout = new int[c];
		columnLayout[0] = -1 * c;
		columnLayouts.add(columnLayout);
		for (Object[] o : data.objects) {
			addTitles(rowTitles, rowLayouts, o, 0, data.rowSize);
			addTitles(columnTitles, columnLayouts, o, data.rowSize, data.rowSize + data.columnSize);
		}

		dataMatrix = new double[data.measureSize][rowTitles.size()][columnTitles.size()];
		fillDataToMatrix(data.objects, data.rowSize, data.columnSize);
	}

	/**
	 * @param columnTitles
	 *            (List<String[r]>),dimension value
	 * @param columnLayouts
	 *            (List<int[end - begin]>),dimension layout
	 * @param data
	 * @param begin
	 *            beginDimension
	 * @param end
	 *            endDimension
	 */
	private void addTitles(List<String[]> columnTitles, List<int[]> columnLayouts, Object[] data, int begin, int end) {
		// An equal entry returns with no change. The trailing all-null entry compares greater than
		// any tuple, so the scan stops at i with compare = k, where k is the 1-based first
		// differing level. lastCompare is then -m for the previous entry, or -1 when i is 0.
		int lastCompare = -1;
		int compare = -1;
		int i;
		for (i = 0; i < columnTitles.size(); i++) {
			Object[] theData = columnTitles.get(i);
			lastCompare = compare;
			compare = arrayCompare(theData, 0, data, begin, end - begin);
			if (compare == 0) {
				return;
			}
			if (compare > 0) {
				break;
			}
		}

		// Nulls are stored as "" to match arrayCompare, which keeps them apart from the nulls of
		// total entries.
		String[] newData = new String[end - begin];
		for (int j = 0; j < newData.length; j++) {
			newData[j] = data[j + begin] == null ? "" : data[j + begin].toString();
		}
		// diff is the first level that differs from the next entry, and nextDiff the first that
		// differs from the previous one. newData.length - diff entries are added: the tuple plus
		// one subtotal for each level from diff to the second last.
		int diff = compare - 1;
		int nextDiff = (-1 * lastCompare) - 1;
		int[] thisLayout = new int[newData.length];
		int[] nextLayout = columnLayouts.get(i);
		// These levels are shared with the next entry only, so the group cell moves to the new
		// tuple and widens by the number of added entries.
		for (int j = nextDiff; j < diff; j++) {
			thisLayout[j] = nextLayout[j] + (newData.length - diff);
			nextLayout[j] = 0;
		}

		// The subtotals and then the tuple are each inserted at i. With three levels and diff 0,
		// the order is (a,b,c), (a,b,null), (a,null,null), and the tuple's cell at level j spans
		// newData.length - j entries.
		for (int j = diff; j < newData.length - 1; j++) {
			String[] sumData = new String[newData.length];
			System.arraycopy(newData, 0, sumData, 0, j + 1);
			columnTitles.add(i, sumData);
			int[] columnLayout = new int[newData.length];
			columnLayout[j + 1] = j + 1 - newData.length;
			columnLayouts.add(i, columnLayout);
			thisLayout[j] = newData.length - j;
		}
		thisLayout[newData.length - 1] = 1;
		columnTitles.add(i, newData);
		columnLayouts.add(i, thisLayout);
		// add layouts to last dim
		for (int j = 0; j < nextDiff; j++) {
			for (int k = i - 1; k >= 0; k--) {
				int[] lastLayout = columnLayouts.get(k);
				if (lastLayout[j] != 0) {
					lastLayout[j] += newData.length - diff;
					break;
				}
			}
		}
	}

	// -i-1:array1的第i个元素小于array2的第i个元素
	private int arrayCompare(Object[] array1, int start1, Object[] array2, int start2, int length) {
		// Returns 0 when the arrays are equal over the whole length; otherwise the sign tells
		// which side is smaller at that 1-based position.
		for (int i = start2; i < start2 + length; i++) {
			Object o1 = array1[i - start2 + start1];
			Object o2 = array2[i] == null ? "" : array2[i]; // 标题中 null 值存为 ""
			int compare = compareObject(o1, o2);
			if (compare < 0) {
				return -1 * (i + 1 - start2);
			} else if (compare > 0) {
				return i + 1 - start2;
			}
		}
		return 0;
	}

	/**
	 * Prints one sample comparison.
	 */
	public static void main(String[] args) {
		PivotDataResult pdr = new PivotDataResult();
		System.out.println(pdr.compareObject("山东", "大连"));
	}

	/**
	 * Nulls sort last, which keeps total entries behind their groups. Other values compare by
	 * their GBK bytes, read back as ISO-8859-1 so that each char is one unsigned byte; an encoding
	 * failure counts as equal.
	 */
	public int compareObject(Object o1, Object o2) {
		if (o1 == null) {
			if (o2 == null) {
				return 0;
			} else {
				return 1;
			}
		} else {
			if (o2 == null) {
				return -1;
			} else {
				try {
					String s1 = new String(o1.toString().getBytes("GBK"), "ISO-8859-1");
					String s2 = new String(o2.toString().getBytes("GBK"), "ISO-8859-1");
					return s1.compareTo(s2);
				} catch (Exception e) {
					e.printStackTrace();
					return 0;
				}
			}
		}
	}

	/**
	 * Every data tuple was inserted by addTitles, so both searches find a detail entry, and rows
	 * with the same tuples are added together.
	 */
	private void fillDataToMatrix(List trueResult, int rowSize, int colSize) {
		for (Object aTrueResult : trueResult) {
			Object[] rowData = (Object[]) aTrueResult;
			int rowIndex;
			for (rowIndex = 0; rowIndex < rowTitles.size(); rowIndex++) {
				if (arrayCompare(rowTitles.get(rowIndex), 0, rowData, 0, rowSize) == 0) {
					break;
				}
			}
			int colIndex;
			for (colIndex = 0; colIndex < columnTitles.size(); colIndex++) {
				if (arrayCompare(columnTitles.get(colIndex), 0, rowData, rowSize, colSize) == 0) {
					break;
				}
			}
			for (int dataIndex = 0; dataIndex < dataMatrix.length; dataIndex++) {
				dataMatrix[dataIndex][rowIndex][colIndex] = dataMatrix[dataIndex][rowIndex][colIndex] + ((Number) rowData[rowSize + colSize + dataIndex]).doubleValue();
			}
		}
		// Column sum
		if (colSize > 0) {
			for (int rowIndex = 0; rowIndex < rowTitles.size(); rowIndex++) {
				double[][] rowSumData = new double[dataMatrix.length][colSize];
				for (int colIndex = 0; colIndex < columnTitles.size(); colIndex++) {
					Object[] columnTitle = columnTitles.get(colIndex);
					if (columnTitle[colSize - 1] == null) {
						int i;
						for (i = colSize - 2; i >= 0; i--) {
							if (columnTitle[i] != null) {
								break;
							}
						}
						if (i < 0) {
							i = colSize - 1;
						}
						for (int dataIndex = 0; dataIndex < dataMatrix.length; dataIndex++) {
							dataMatrix[dataIndex][rowIndex][colIndex] = rowSumData[dataIndex][i];
							rowSumData[dataIndex][i] = 0;
						}
					} else {
						for (int i = 0; i < colSize; i++) {
							for (int dataIndex = 0; dataIndex < dataMatrix.length; dataIndex++) {
								rowSumData[dataIndex][i] += dataMatrix[dataIndex][rowIndex][colIndex];
							}
						}
					}
				}
			}
		}

		// Row sum
		if (rowSize > 0) {
			for (int colIndex = 0; colIndex < columnTitles.size(); colIndex++) {

				double[][] colSumData = new double[dataMatrix.length][rowSize];
				for (int rowIndex = 0; rowIndex < rowTitles.size(); rowIndex++) {
					Object[] rowTitle = rowTitles.get(rowIndex);
					if (rowTitle[rowSize - 1] == null) {
						int i;
						for (i = rowSize - 2; i >= 0; i--) {
							if (rowTitle[i] != null) {
								break;
							}
						}
						if (i < 0) {
							i = rowSize - 1;
						}
						for (int dataIndex = 0; dataIndex < dataMatrix.length; dataIndex++) {
							dataMatrix[dataIndex][rowIndex][colIndex] = colSumData[dataIndex][i];
							colSumData[dataIndex][i] = 0;
						}
					} else {
						for (int i = 0; i < rowSize; i++) {
							for (int dataIndex = 0; dataIndex < dataMatrix.length; dataIndex++) {
								colSumData[dataIndex][i] += dataMatrix[dataIndex][rowIndex][colIndex];
							}
						}
					}
				}
			}
		}
	}

	public List<String[]> getRowTitles() {
		return rowTitles;
	}

	public void setRowTitles(List<String[]> rowTitles) {
		this.rowTitles = rowTitles;
	}

	public List<int[]> getRowLayouts() {
		return rowLayouts;
	}

	public void setRowLayouts(List<int[]> rowLayouts) {
		this.rowLayouts = rowLayouts;
	}

	public List<String[]> getColumnTitles() {
		return columnTitles;
	}

	public void setColumnTitles(List<String[]> columnTitles) {
		this.columnTitles = columnTitles;
	}

	public List<int[]> getColumnLayouts() {
		return columnLayouts;
	}

	public void setColumnLayouts(List<int[]> columnLayouts) {
		this.columnLayouts = columnLayouts;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public List<SqlColumn> getDimensions() {
		return dimensions;
	}

	public void setDimensions(List<SqlColumn> dimensions) {
		this.dimensions = dimensions;
	}

	public boolean isMeasureInRow() {
		return measureInRow;
	}

	public void setMeasureInRow(boolean measureInRow) {
		this.measureInRow = measureInRow;
	}

	public double[][][] getDataMatrix() {
		return dataMatrix;
	}

	public void setDataMatrix(double[][][] dataMatrix) {
		this.dataMatrix = dataMatrix;
	}
}
