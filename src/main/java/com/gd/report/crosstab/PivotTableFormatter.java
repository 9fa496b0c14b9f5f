/*
 * Turns a computed pivot result into one HTML table string plus a column count. The constructor
 * does the whole build: generateTable picks the measure axis, writes the header by one of two
 * paths, then the body rows, and stores the markup in table. Header and body share colStyles,
 * which marks total and subtotal columns while column headers are written, so the header must come
 * before the content. tableCol is counted by the header code as the table's width for a title row
 * placed above it. Layout arrays from the result set rowspan and colspan, and a zero entry writes
 * no cell.
 */
package com.gd.report.crosstab;

import com.gd.magic.MagicFactory;
import com.gd.report.config.SqlColumn;
import com.gd.report.util.Tools;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class PivotTableFormatter
{

    /**
     * CSS class names written on total and subtotal cells; in the two-part names the first part is
     * the row style and the second the column style, as getClassForCell picks them.
     */
    public static final String TOTALTOTAL    = "totalTotal";
    public static final String TOTALSUBTOTAL = "totalSubTotal";

    public static final String ROWTOTAL      = "rowTotal";

    public static final String SUBTOTALTOTAL = "subTotalTotal";

    public static final String SUBTOTALSUBTOTAL = "subTotalSubTotal";

    public static final String ROWSUBTOTAL = "rowSubTotal";

    /**
     * Column classes, also used alone on the header cells of total and subtotal columns.
     */
    public static final String COLTOTAL    = "colTotal";

    public static final String COLSUBTOTAL = "colSubTotal";

    /**
     * Full table element produced by the constructor.
     */
    String                     table;

    PivotDataResult result;
    /**
     * Table width in columns, counted while the header is written.
     */
    int tableCol;

    /**
     * Builds the table at once, so getTable and getTableCol hold their values as soon as
     * construction returns.
     */
    public PivotTableFormatter(PivotDataResult data)
    {
        this.result = data;
        generateTable();
    }
    private void generateTable()
    {
        // One side with no dimensions forces the measure axis: no row dimensions puts measures on
        // rows, otherwise no column dimensions puts them on columns; in other cases the result's
        // own setting holds.
        boolean measureInRow = result.isMeasureInRow();
        if (result.rowSize == 0) {
            measureInRow = true;
        } else if (result.columnSize == 0) {
            measureInRow = false;
        }

        int colHeadLength = result.getColumnSize();// 表头列数
        int rowHeadLength = result.getRowSize();// 表头行数
        // Example: 2 row and 2 column dimensions with measures on columns give rowHeadLength 2 and
        // colHeadLength 3.
        if (measureInRow) {
            rowHeadLength++;// 如果度量放在行上，算表头一列
        } else {
            colHeadLength++;// 表头底下第一个为度量单位
        }

        StringBuffer sb = new StringBuffer();
        StringBuffer script = new StringBuffer();
        sb.append("<table class=plist border=1>");

        // Only generateHeader fills this; the grouped-header path leaves every entry 0, so no
        // column gets total styling there.
        int[] colStyles = new int[result.getColumnTitles().size()];// 统计列，1为小计，2为总计，否则为0

        // Parent-title spans of the first measure, which sits right after the row and column
        // dimensions in the dimension list; with no column dimensions and these present, measure
        // headers are grouped under multi-level parent titles.
        int[] chTitles= result.dimensions.get(result.rowSize + result.columnSize).parentTitlesSpans;
        if(result.getColumnSize()==0 && chTitles!= null) generateChinaHeader(sb,measureInRow,colHeadLength,rowHeadLength, colStyles);
        else generateHeader(sb, script, measureInRow, colHeadLength, rowHeadLength, colStyles);

        // Content comes after the header because it reads the colStyles the header marked.
        generateContent(sb, measureInRow, rowHeadLength, colStyles);
        sb.append("</table>");
        table = sb.toString();
    }

    /**
     * Writes chLevels header rows in which each measure's parentTitles give its label per level
     * and parentTitlesSpans its row span per level. The level count comes from the first measure,
     * and every other measure is read to that many levels. A zero span leaves the grid cell null,
     * so nothing is written for that measure at that level.
     */
    void generateChinaHeader(StringBuffer sb, boolean measureInRow, int colHeadLength, int rowHeadLength, int[] colStyles){
       List<SqlColumn> dimensions = result.dimensions;
       int measureCount = result.getMeasureSize();
       int[] chTitles= dimensions.get(result.rowSize + result.columnSize).parentTitlesSpans;
       int chLevels = 1;
       Span[][] tss = null;
       Span ts = null;

           chLevels = chTitles.length;
           tss = new Span[chLevels][measureCount];

       SqlColumn[] columns = new SqlColumn[measureCount];
       for(int j=0;j< measureCount;j++){
           columns[j] = dimensions.get(result.rowSize + result.columnSize+j);
           chTitles = columns[j].parentTitlesSpans;
           for(int i=0;i<chLevels;i++){
               if(chTitles[i]!=0)
               {
                   ts = new Span();
                   ts.row = chTitles[i];
                   tss[i][j] = ts;
               }
           }
       }

        String str = null;
       // 合并同一层中标题相同且行跨度相同的相邻单元格
       for( int i=0;i<chLevels;i++){
           int j = 0;
           // Walks one level left to right; each non-null span absorbs the following run with
           // equal row span and equal title, growing its col and nulling those cells. Example:
           // titles A, A, B with row span 1 give A colSpan 2, a null second cell, and B alone.
           while( j< measureCount -1){
               ts = tss[i][j];
               if(ts==null){
                   j++;
                   continue;
               }

               str = columns[j].parentTitles[i];
               j++;
               Span next = tss[i][j];

               while(next!=null && ts.row == next.row && str.equals(columns[j].parentTitles[i])) {
                   ts.col ++;
                   tss[i][j]=null;
                   j++;
                   // Stopping at measureCount keeps j inside the grid and also ends the outer
                   // walk.
                   if(j==measureCount) break;
                   next = tss[i][j];
               }
           }

       }
        // Width is the row header columns plus one column per measure.
        tableCol = rowHeadLength + measureCount;

       for(int i=0;i<chLevels; i++){
           sb.append("<tr>");
           // Row dimension titles appear only in the first header row, each spanning every level
           // downward when there is more than one.
           if(i == 0)
           for(int j=0;j<rowHeadLength;j++){
               sb.append("<th");
               if(chLevels>1){
                   sb.append(" rowspan=");
                   sb.append(chLevels);
               }
               sb.append(" wrap>");
               sb.append(dimensions.get(j).getTitle());
               sb.append("</th>");
           }
           for(int j=0;j<measureCount;j++){
               ts = tss[i][j];
               // Null marks a cell merged into its left neighbour or one with zero span.
               if(ts== null) continue;
               sb.append("<th wrap ");
               if(ts.row>1){
                   sb.append(" rowSpan=");
                   sb.append(ts.row);
               }
               if(ts.col>1){
                   sb.append(" colSpan=");
                   sb.append(ts.col);
               }
               sb.append(">");
               str = dimensions.get(result.rowSize + result.columnSize +j).parentTitles[i];
               // A title starting with @ is passed without the @ to Tools.getStr and that result
               // is written; any other title is written as it is.
               sb.append(str.startsWith("@") ? Tools.getStr(str.substring(1),null):str);
               sb.append("</th>");
           }
           sb.append("</tr>");
       }
    }
    /**
     * 输出列表头行
     */
    void generateHeader(StringBuffer sb, StringBuffer script, boolean measureInRow, int colHeadLength,
            int rowHeadLength, int[] colStyles)
    {
        String str = null;
        // Recounted from zero as header cells are written.
        tableCol = 0;

        List<String[]> columnTitles = result.getColumnTitles();// 取列的表头
        List<SqlColumn> dimensions = result.getDimensions();// 取维的配置
        List<int[]> columnSpans = result.getColumnLayouts();// 列的层次信息，每一列上层大小
        int measureSize = result.getMeasureSize();// 统计计算值个数
        // A column title covers one table column when measures are on rows, or measureSize columns
        // when each column title repeats all measures.
        int colHeadWidthUnit = measureInRow ? 1 : measureSize;

        // 填入内容
        for (int i = 0; i < colHeadLength + 1; i++)
        {
            // Writes colHeadLength+1 rows: row 0 names the column dimensions, rows 1 to columnSize
            // carry the column title levels, and the last row also starts with the row dimension
            // titles. Without column dimensions row 0 is skipped.
            if (result.getColumnSize() == 0 && i == 0) {
                continue;
            }
            sb.append("<tr>");
            // 行维和度量头填入
            if (i == 0)
            {
                // The blank corner spans the column header rows and the row header columns; it is
                // written and counted only with more than one header row and at least one row
                // header column.
                if (colHeadLength > 1 && rowHeadLength > 0)
                {
                    sb.append("<th rowspan=").append(colHeadLength).append(" colspan=").append(rowHeadLength)
                            .append(" wrap>&nbsp;</th>");
                    tableCol+=rowHeadLength;
                }

                // 第一行输出列维标题
                if (measureInRow || colHeadLength > 1)
                {
                    // One cell per header level: the column dimension titles, with a fixed measure
                    // label last when measures are on columns.
                    for (int j = 0; j < colHeadLength; j++)
                    {
                        sb.append("<th >");
                        if (!measureInRow && j == colHeadLength - 1)
                        {
                            sb.append("统计值");
                        } else
                        {
                            sb.append(dimensions.get(result.rowSize + j).getTitle());
                        }
                        sb.append("</th>");
                        tableCol++;
                    }
                }
            }

            if (i == colHeadLength)
            {
                // The last header row starts with the row dimension titles, plus the measure label
                // when measures are on rows; these count toward tableCol only when there are no
                // column dimensions.
                for (int j = 0; j < rowHeadLength; j++)
                {
                    sb.append("<th wrap >");
                    if (measureInRow && j == rowHeadLength - 1)
                    {
                        sb.append("统计值");
                    } else
                    {
                        sb.append(dimensions.get(j).getTitle());
                    }
                    sb.append("</th>");
                    if(result.getColumnSize() == 0)
                        tableCol++;
                }
            }

            if (i == 0 && (measureInRow || colHeadLength > 1))
            {
                // Pads row 0 to the data width. Example: 4 column titles with 3 measures on
                // columns and colHeadLength 3 leave 4*3-3 = 9 columns for one blank cell.
                int leftSpan = colHeadWidthUnit * columnTitles.size() - colHeadLength; // 第一行剩余的空格子
                if (leftSpan > 0)
                {
                    sb.append("<th colspan=").append(leftSpan).append(" wrap>&nbsp;</th>");
                    tableCol+=leftSpan;
                }
            }
            if (i > 0)
            {
                if (!measureInRow && i == colHeadLength)
                {
                    // Measures on columns: under each column title one header per measure, in
                    // measure order, styled by the column's mark from earlier rows.
                    for (int j = 0; j < columnTitles.size(); j++)
                        for (int k = 0; k < measureSize; k++)
                        {
                            sb.append("<th wrap ");
                            if (colStyles[j] != 0)
                                sb.append("class=").append(colStyles[j] == 2 ? COLTOTAL : COLSUBTOTAL);
                            sb.append(">");
                            sb.append(dimensions.get(result.rowSize + result.columnSize + k).getTitle());
                            sb.append("</th>");
                            if(result.getColumnSize() == 0)
                                tableCol++;
                        }
                } else
                {
                    for (int j = 0; j < columnTitles.size(); j++)
                    {
                        // Layout value at level i-1: 0 writes nothing, a positive n spans n
                        // titles, a negative value covers one title across -span rows. Example
                        // with 2 measures on columns: span 3 gives colSpan 6, span -2 gives
                        // colSpan 2 and rowSpan 2.
                        int span = columnSpans.get(j)[i - 1];
                            {
                            str = columnTitles.get(j)[i - 1];

                            if (span != 0)
                            {
                                sb.append("<th ");
                                // A null title marks a total column: a grand total (2) at the
                                // first level, a subtotal (1) deeper; colStyles keeps it for the
                                // measure row and the body.
                                if (str == null)
                                {
                                    colStyles[j] = i == 1 ? 2 : 1;
                                    sb.append("class=").append(i == 1 ? COLTOTAL : COLSUBTOTAL);
                                }

                                if (span >= 1)
                                    sb.append(" colSpan=").append(colHeadWidthUnit * span);
                                else if (span < 0)
                                    sb.append(" colSpan=").append(colHeadWidthUnit);

                                if (span < -1)
                                    sb.append(" rowSpan=").append(-1 * span);
                                sb.append(" wrap>");// 加入行头部数据
                                // Totals get a fixed label; subtotals show the parent title one
                                // level up, escaped, followed by a fixed suffix.
                                sb.append(str != null ? escapeHtml(str) : i == 1 ? "总计" : escapeHtml(columnTitles.get(j)[i - 2]) + "汇总");
                                sb.append("</th>");
                            }
                        }
                    }
                }
            }
            sb.append("</tr>");
        }
    }

    /**
     * Writes one body row per row title, or measureSize rows per row title when measures are on
     * rows, each made of row header cells and then the data cells of every column title. Values
     * come from the matrix indexed by measure, row title and column title.
     */
    void generateContent(StringBuffer sb, boolean measureInRow, int rowHeadLength, int[] colStyles)
    {
        List<SqlColumn> dimensions = result.dimensions;
        String str = null;
        List<String[]> columnTitles = result.getColumnTitles();
        List<String[]> rowTitles = result.getRowTitles();
        double[][][] matrix = result.getDataMatrix();
        List<int[]> rowSpans = result.getRowLayouts();
        int measureSize = result.getMeasureSize();

        // With measures on rows each row title spans measureSize table rows, so header row spans
        // are multiplied by it.
        int rowHeadHeightUnit = !measureInRow ? 1 : measureSize;
        int measureCount = measureInRow ? measureSize : 1;
        //format by user
        NumberFormat[] formatters = new NumberFormat[result.measureSize];
        // One formatter per measure: the measure's pattern as a DecimalFormat, or the locale's
        // default number format when no pattern is set.
        for( int i=0; i< result.measureSize; i++){
              formatters[i] = result.getMeasureDim(i).format==null ? NumberFormat.getInstance(MagicFactory.getLocale()):new DecimalFormat(result.getMeasureDim(i).format);
        }
        for (int i = 0; i < rowTitles.size(); i++)
        {
            // Set during the k == 0 pass and kept for the other measure rows of this row title, so
            // their cells share its total styling.
            int rowStyle = 0;
            for (int k = 0; k < measureCount; k++)
            {
                sb.append("<tr>");
                // 输出行头行中的行维和度量头
                for (int j = 0; j < rowHeadLength; j++)
                {
                    // The measure title is the last header cell in the row, so it already sees the
                    // rowStyle set by the dimension cells before it.
                    if (measureInRow && j == rowHeadLength - 1)
                    {
                        sb.append("<th wrap ");
                        if (rowStyle > 0)
                            sb.append(" class=").append(rowStyle == 2 ? ROWTOTAL : ROWSUBTOTAL);
                        sb.append(">");
                        sb.append(dimensions.get(result.rowSize + result.columnSize + k).getTitle());
                        sb.append("</th>");
                    } else if (k == 0)
                    {
                        // Dimension cells are written only in the first measure row; the later
                        // rows fall under their rowSpan. Codes mirror the column header with the
                        // axes swapped, so a negative value gives one row unit and -span columns.
                        int span = rowSpans.get(i)[j];
                        str = rowTitles.get(i)[j];
                        if (span != 0)
                        {
                            sb.append("<th ");
                            if (span >= 1)
                                sb.append(" rowSpan=").append(rowHeadHeightUnit * span);
                            else if (span < 0)
                                sb.append(" rowSpan=").append(rowHeadHeightUnit);

                            if (span < -1)
                                sb.append(" colSpan=").append(-1 * span);

                            // A null title marks a total row: grand total (2) at the first level,
                            // subtotal (1) deeper.
                            if (str == null)
                            {
                                rowStyle = j == 0 ? 2 : 1;
                                sb.append(" class=").append(j == 0 ? ROWTOTAL : ROWSUBTOTAL);
                            }
                            sb.append(" wrap>");// 加入行头部数据
                            sb.append(str == null ? (j == 0 ? "总计" : escapeHtml(rowTitles.get(i)[j - 1]) + "汇总")
                                    : escapeHtml(str));
                            sb.append("</th>");
                        }
                    }
                }
                // --填入内容
                for (int j = 0; j < columnTitles.size(); j++)
                {
                    String cellClass = null;
                    sb.append("<td nowrap align=right");
                    // A class is added only when the row or column is a total or subtotal;
                    // getClassForCell merges both marks.
                    if (rowStyle > 0 || colStyles[j] != 0)
                    {
                        cellClass = getClassForCell(rowStyle, colStyles[j]);
                        sb.append(" class=").append(cellClass);
                    }
                    sb.append(" wrap>");
                    // With measures on rows k picks the measure; otherwise k is 0 and the first
                    // measure goes here.
                    sb.append(formatData(matrix[k][i][j],formatters[k]));

                    sb.append("</td>");

                    // Measures on columns: the other measures follow in adjacent cells with the
                    // same class, matching the per-measure headers under each column title.
                    if (!measureInRow && measureSize > 1){
                        for (int l = 1; l < measureSize; l++){
                            sb.append("<td nowrap align=right");
                            if (cellClass != null)
                                sb.append(" class=").append(cellClass);
                            sb.append(" wrap>");
                            sb.append(formatData(matrix[l][i][j],formatters[l]));
                            sb.append("</td>");
                        }
                    }
                }

                sb.append("</tr>");
            }

        }
    }
    /**
     * format the value by user config
     */
    public Object formatData(double d, NumberFormat decimalFormat)
    {
        // Zero prints as plain 0 whatever the pattern, so with pattern 0.00 the value 1.5 prints
        // 1.50 but 0 prints 0. A null formatter returns the boxed double, which append writes with
        // Double.toString.
        if(d ==0.0) return "0";
        if(decimalFormat ==null) return d;
        return decimalFormat.format(d);
    }

    /**
     * Swaps the five HTML-special characters for entities and leaves the rest; for example a<b &
     * 'c' becomes a&lt;b &amp; &#39;c&#39;. Null input returns null.
     */
    public static String escapeHtml(String s)
    {
        if (s == null)
            return null;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&#39;"); break;
            default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Row style is checked first: a total (2) or subtotal (1) row gives a two-part name when the
     * column is also marked, else the row class; an unmarked row falls back to the column class,
     * or null when neither is marked. Example: rowStyle 1 with colStyle 2 gives subTotalTotal.
     */
    private String getClassForCell(int rowStyle, int colStyle)
    {
        if (rowStyle == 2 && colStyle == 2)
            return TOTALTOTAL;
        else if (rowStyle == 2 && colStyle == 1)
            return TOTALSUBTOTAL;
        else if (rowStyle == 2)
            return ROWTOTAL;
        else if (rowStyle == 1 && colStyle == 2)
            return SUBTOTALTOTAL;
        else if (rowStyle == 1 && colStyle == 1)
            return SUBTOTALSUBTOTAL;
        else if (rowStyle == 1)
            return ROWSUBTOTAL;
        else if (colStyle == 2)
            return COLTOTAL;
        else if (colStyle == 1)
            return COLSUBTOTAL;
        else
            return null;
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
