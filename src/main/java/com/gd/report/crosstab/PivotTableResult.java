/*
 * Holds what a renderer needs to show a pivot: title, dimension list, query, measure orientation,
 * and the finished HTML table with its column count. statData fills it in a fixed order, first
 * copying metadata from a PivotDataResult and then building the table through PivotTableFormatter,
 * so getTable and getTableCol return null and 0 until it has run.
 */
package com.gd.report.crosstab;

import com.gd.magic.ViewObject;
import com.gd.report.config.SqlColumn;
import com.gd.report.config.SqlQuery;

import java.util.List;

public class PivotTableResult implements ViewObject
{
    public String title;
    public List<SqlColumn> dimensions;
    SqlQuery query;
    public boolean measureInRow = false;
    public String template = null;
    public String exportType = null;
    String table;
    int tableCol;
    int pageWidth = 595;
    int pageHeight = 842;

    /**
     * measureInRow is copied as stored in the data; the axis the formatter may force for its own
     * layout is not written back.
     */
    public void statData(PivotDataResult data){
        perStatData(data);
        PivotTableFormatter ptr = new PivotTableFormatter(data);
        table = ptr.getTable();
        tableCol = ptr.getTableCol();
    }

    private void perStatData(PivotDataResult data)
    {
        this.title = data.title;
        dimensions = data.dimensions;
        measureInRow = data.measureInRow;
        this.query = data.query;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public List<SqlColumn> getDimensions()
    {
        return dimensions;
    }

    public void setDimensions(List<SqlColumn> dimensions)
    {
        this.dimensions = dimensions;
    }

    public boolean isMeasureInRow()
    {
        return measureInRow;
    }

    public void setMeasureInRow(boolean measureInRow)
    {
        this.measureInRow = measureInRow;
    }

    public String getTable()
    {
        return table;
    }

    public void setTable(String table)
    {
        this.table = table;
    }

    public int getTableCol() {
        return tableCol;
    }

    public void setTableCol(int tableCol) {
        this.tableCol = tableCol;
    }
}
