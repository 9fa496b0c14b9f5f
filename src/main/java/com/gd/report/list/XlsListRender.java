/*
 * Writes a PageResult as an HTML table served as application/vnd.ms-excel. A fixed header with
 * Excel-specific styles comes first, then a title row spanning all columns, a heading row, and one
 * table row per result row. The title and headings may come from Groovy scripts run with the
 * result locale bound as _c_locale. The page is built in memory and sent as UTF-8 with its byte
 * length as Content-Length.
 */
package com.gd.report.list;

import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.report.config.SqlColumn;
import com.gd.report.config.SqlQuery;
import com.lowagie.text.DocumentException;

import groovy.lang.Binding;

import java.io.IOException;
import java.util.List;

public class XlsListRender implements ListRender {
	public void render(Request req, Response rsp, SqlQuery query,
			PageResult result) throws IOException, DocumentException {
		// One binding is shared by the title script and every column heading script.
		Binding binding = new Binding();
		binding.setVariable("_c_locale", result.locale);

		// HTML that Excel opens as a worksheet
		StringBuffer header = new StringBuffer(
				"<html xmlns=\"http://www.w3.org/TR/REC-html40\" ");

		header
				.append("xmlns:x=\"urn:schemas-microsoft-com:office:excel\" xmlns:o=\"urn:schemas-microsoft-com:office:office\">\n");
		header.append("<head>\n");
		header
				.append("<meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\"/>\n");
		header.append("<meta name=\"ProgId content=Excel.Sheet\"/>\n");
		header.append("<style>\n");
		header.append("    table\n");
		// Tells Excel to show a dot as the decimal separator and a comma as the thousands
		// separator, whatever the reader's locale.
		header
				.append("        {mso-displayed-decimal-separator:\"\\.\";\n");
		header
				.append("        mso-displayed-thousand-separator:\"\\,\";}\n");
		header.append("\n");
		// Print margins for the worksheet page and for its header and footer.
		header.append("    @page\n");
		header
				.append("        {margin:1.0in .75in 1.0in .75in;\n");
		header.append("        mso-header-margin:.5in;\n");
		header.append("        mso-footer-margin:.5in;}\n");
		header.append("    tr\n");
		header.append("        {mso-height-source:auto;}\n");
		header.append("    col\n");
		header.append("        {mso-width-source:auto;}\n");
		// Keeps a <br> inside the cell instead of starting a new row.
		header.append("    br\n");
		header
				.append("        {mso-data-placement:same-cell;}\n");
		// Base cell style that the other classes name as mso-style-parent.
		header.append("    .basestyle\n");
		header
				.append("        {mso-number-format:General;\n");
		header.append("        text-align:general;\n");
		header.append("        vertical-align:bottom;\n");
		header.append("        white-space:nowrap;\n");
		header.append("        mso-rotate:0;\n");
		header.append("        mso-background-source:auto;\n");
		header.append("        mso-pattern:auto;\n");
		header.append("        color:windowtext;\n");
		header.append("        font-size:10.0pt;\n");
		header.append("        font-weight:400;\n");
		header.append("        font-style:normal;\n");
		header.append("        text-decoration:none;\n");
		header.append("        font-family:Arial;\n");
		header
				.append("        mso-generic-font-family:auto;\n");
		header.append("        mso-font-charset:0;\n");
		header.append("        border:none;\n");
		header.append("        mso-protection:locked visible;\n");
		header.append("        mso-style-name:Normal;\n");
		header.append("        mso-style-id:0;}\n");
		// Style of the title cell written below; col-heading styles the column headings.
		header.append("    .table-title\n");
		header
				.append("        {mso-style-parent:basestyle;\n");
		header.append("        font-weight:750;\n");
		header
				.append("        font-family:\"Arial Unicode MS\";\n");
		header
				.append("        mso-generic-font-family:auto;\n");
		header.append("        mso-font-charset:0;\n");
		header.append("        text-align:center;\n");
		header.append("        vertical-align:middle;\n");
		header.append("        border:.5pt solid black;\n");
		header
				.append("        mso-pattern:auto none;}\n");
		header.append("    .col-heading\n");
		header
				.append("        {mso-style-parent:basestyle;\n");
		header.append("        font-weight:700;\n");
		header
				.append("        font-family:\"Arial Unicode MS\";\n");
		header
				.append("        mso-generic-font-family:auto;\n");
		header.append("        mso-font-charset:0;\n");
		header.append("        text-align:left;\n");
		header.append("        vertical-align:middle;\n");
		header.append("        border:.5pt solid black;\n");
		header
				.append("        mso-pattern:auto none;}\n");
		header.append("    .row-heading\n");
		header
				.append("        {mso-style-parent:basestyle;\n");
		header.append("        font-weight:700;\n");
		header
				.append("        font-family:\"Arial Unicode MS\";\n");
		header
				.append("        mso-generic-font-family:auto;\n");
		header.append("        mso-font-charset:0;\n");
		header.append("        text-align:left;\n");
		header.append("        vertical-align:top;\n");
		// Row heading style, with a border on every side except the bottom.
		header.append("        border-top:.5pt solid black;\n");
		header.append("        border-right:.5pt solid black;\n");
		header.append("        border-bottom:none;\n");
		header.append("        border-left:.5pt solid black;\n");
		header
				.append("        mso-pattern:auto none;}\n");
		header.append("    .dataitem\n");
		header
				.append("        {mso-style-parent:basestyle;\n");
		header
				.append("        font-family:\"Arial Unicode MS\";\n");
		header
				.append("        mso-generic-font-family:auto;\n");
		header.append("        mso-font-charset:0;\n");
		header.append("        text-align:right;\n");
		header.append("        vertical-align:top;\n");
		header.append("        border:.5pt solid black;\n");
		header.append("        background:white;\n");
		header
				.append("        mso-pattern:auto none;}\n");
		// Class given to data cells that are not right-aligned. Its number format \@ makes Excel
		// keep their values as text, and white-space normal lets them wrap.
		header.append("    .text\n");
		header.append("    \t\t{mso-style-parent:style0;\n");
		header.append("    \t\tfont-size:10.0pt;\n");
		header
				.append("    \t\tfont-family:\"Arial Unicode MS\", sans-serif;\n");
		header.append("   \t \tmso-font-charset:0;\n");
		header.append("    \t\tmso-number-format:\"\\@\";\n");
		header.append("    \t\tborder:.5pt solid black;\n");
		header.append("    \t\twhite-space:normal;}\n");
		header.append("</style>\n");
		header.append("</head>\n");
		header.append("<body>\n");
		// The table stays open here; the title, headings and rows are appended before it is closed
		// below.
		header.append("<table border=\"1\">\n");

		StringBuffer sb = new StringBuffer();
		sb.append(header);
		sb.append("<tr>\n");
		// The title spans as many columns as the result has, e.g. colspan="5" for five columns.
		sb.append("<th colspan=\"");
		sb.append(result.columns.size());
		sb
				.append("\" class=\"table-title\" bgcolor=\"#F0F0F0\">");
		// A dynamic title script wins over the static query title.
		if (query.dynaTitle != null) {
			query.dynaTitle.setBinding(binding);
			sb.append(query.dynaTitle.run().toString());
		} else
			sb.append(query.title);
		sb.append("</th>\n");
		sb.append("</tr>");

		SqlColumn column = null;

		sb.append("<tr>\n");
		List<SqlColumn> columns = result.columns;
		// Each heading uses its script output when dynaI18Name is set, and otherwise the static
		// title.
		for (int i = 0; i < result.columns.size(); i++) {
			column = columns.get(i);
			sb
					.append("<th class=\"col-heading\" bgcolor=\"#C0C0C0\">");
			if (column.dynaI18Name != null) {
				column.dynaI18Name.setBinding(binding);
				sb.append(column.dynaI18Name.run().toString());
			} else
				sb.append(column.title);
			sb.append("</th>\n");
		}
		sb.append("</tr>\n");

		Object[] rowData = null;
		Object cellData = null;

		for (int i = 0; i < result.objects.size(); i++) {
			sb.append("<tr>\n");
			rowData = (Object[]) result.objects.get(i);

			// Cells are matched to columns by position, so a row may hold at most as many values
			// as result.columns has entries.
			for (int j = 0; j < rowData.length; j++) {
				cellData = rowData[j];
				column = columns.get(j);
				sb.append("<td");
				// Right-aligned columns get no class and keep Excel's default number handling; all
				// other columns are written as text.
				if (!"right".equals(column.getAlign())) {
					sb.append(" class=text>");
				} else{
					sb.append(">");
				}
				// Null cells are written empty; other values go in as their toString text.
				sb.append((cellData == null ? "" : cellData.toString()));
				sb.append("</td>\n");
			}
			sb.append("</tr>\n");
		}

		sb.append("</table>\n");
		sb.append("</body>\n");
		sb.append("</html>\n");
		// Encoded as UTF-8 to match the charset declared in the meta tag.
		byte[] bytes = sb.toString().getBytes("UTF-8");
		rsp.setContentType("application/vnd.ms-excel");
		rsp.setContentLength(bytes.length);
		// A filename request parameter overrides the default <query name>.xls.
		String fName = req.getParameter("filename");
		if (fName == null) {
			fName = query.name + ".xls";
		}
		rsp
				.setHeader("Content-Disposition", "attachment; filename="
						+ fName);
		rsp.getOutputStream().write(bytes);

	}
}
