/*
 * Sends a pivot table as an HTML document served with the Excel content type as a download. render
 * wraps the table built earlier in PivotTableResult with a head of Office namespaces and style
 * rules, whose class names match the total and subtotal classes written on the cells. It adds a
 * title row spanning the table's column count, encodes the whole document as UTF-8, and writes it
 * with its length and an attachment file name.
 */
package com.gd.report.crosstab;

import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.report.config.SqlQuery;
import com.lowagie.text.DocumentException;

import groovy.lang.Binding;

import java.io.IOException;

/**
 * 支持跨单元格
 */
public class XlsCrosstabRender implements CrosstabRender {

    @Override
    public void render(Request req, Response rsp, SqlQuery query, PivotTableResult result) throws IOException, DocumentException
    {
        // A fresh, empty binding: the title script gets no variables from this method.
        Binding binding = new Binding();
        StringBuilder header = new StringBuilder(
                   "<html xmlns=\"http://www.w3.org/TR/REC-html40\" xmlns:x=\"urn:schemas-microsoft-com:office:excel\" xmlns:o=\"urn:schemas-microsoft-com:office:office\">\n");

        header.append("<head>\n");
        header.append("<meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\"/>\n");
        header.append("<meta name=\"ProgId content=Excel.Sheet\"/>\n");
        header.append("<style>\n");
        header.append("    body\n");
        header.append("    {font-family:SimSun}\n");
        header.append("    table\n");
        header.append("        {font-size:13px;mso-displayed-decimal-separator:\"\\.\";\n");
        header.append("        mso-displayed-thousand-separator:\"\\,\";}\n");
        header.append("\n");
        header.append("    @page\n");
        header.append("        {margin:1.0in .75in 1.0in .75in;\n");
        header.append("        mso-header-margin:.5in;\n");
        header.append("        mso-footer-margin:.5in;}\n");
        header.append("    tr\n");
        header.append("        {height:28px}\n");
        header.append("    br\n");
        header.append("        {mso-data-placement:same-cell;}\n");
        header.append("    .table-title\n");
        header.append("        {mso-style-parent:basestyle;\n");
        header.append("        font-size:18px;\n");
        header.append("        mso-generic-font-family:auto;\n");
        header.append("        mso-font-charset:0;\n");
        header.append("        text-align:center;\n");
        header.append("        vertical-align:middle;\n");
        header.append("        mso-pattern:auto none;}\n");
        header.append("    th\n");
        header.append("    \t\t{border-bottom:#333333 1px solid;\n");
        header.append("    \t\tborder-right:#333333 1px solid;\n");
        header.append("    \t\tword-wrap:break-word;\n");
        header.append("    \t\tbackground-color:#EFEFEF;}\n");
        header.append("    .rowSubTotal\n");
        header.append("    \t\t{background:#E0FFFF;}\n");
        header.append("    .rowTotal\n");
        header.append("    \t\t{background:#60FFFF;}\n");
        header.append("    .colSubTotal\n");
        header.append("    \t\t{background:#FFFFC0;}\n");
        header.append("    .colTotal\n");
        header.append("    \t\t{background:#FFFF60;}\n");
        header.append("    .subTotalSubTotal\n");
        header.append("    \t\t{background:#E0FFC0;}\n");
        header.append("    .subTotalTotal\n");
        header.append("    \t\t{background:#E0FF60;}\n");
        header.append("    .totalSubTotal\n");
        header.append("    \t\t{background:#60FFC0;}\n");
        header.append("    .totalTotal\n");
        header.append("    \t\t{background:#60FF60;}\n");
        header.append("</style>\n");
        header.append("</head>\n");
        header.append("<body>\n");
        StringBuffer sb = new StringBuffer();// 保留临时字串段，最终汇总
        sb.append(header);
        sb.append("<table><tr><td></td></tr></table>");
        sb.append("<table><tr>\n");
        //title
        sb.append("<th colspan=\"");
        // The title cell spans tableCol columns so it covers the width counted while the header
        // was written.
        sb.append( result.getTableCol());
        sb.append("\" class=\"table-title\" bgcolor=\"#F0F0F0\">");

        // A script title, when set, is run and its result's text used; otherwise the static query
        // title is written.
        if( query.dynaTitle!= null)
        {
            query.dynaTitle.setBinding(binding);
            sb.append(query.dynaTitle.run().toString());
        }else sb.append(query.title);

        sb.append("</th>\n");
        sb.append("</tr></table><br>");

        sb.append(result.getTable());
        sb.append("</body>\n");
        sb.append("</html>\n");
        // Length comes from the encoded bytes rather than the string, since UTF-8 takes several
        // bytes for non-ASCII characters such as the table's fixed labels.
        byte[] bytes = sb.toString().getBytes("UTF-8");
        rsp.setContentType("application/vnd.ms-excel");
        rsp.setContentLength(bytes.length);

        // A filename request parameter overrides the default of the query name plus .xls.
        String fName = req.getParameter("filename");
        if(fName == null){
            fName = query.name + ".xls";
        }
        // 去掉换行符，防止响应头注入
        fName = fName.replaceAll("[\\r\\n]", "");
        rsp.setHeader("Content-Disposition", "attachment; filename=" +fName );

        // The whole document is buffered and written in one call after the headers are set.
        rsp.getOutputStream().write(bytes);
    }
}
