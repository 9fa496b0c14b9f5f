/*
 * Writes a PageResult as a CSV download: the title on the first line, then one line per row, with
 * every cell in double quotes. The text is encoded as GBK and sent with its byte length as
 * Content-Length.
 */
package com.gd.report.list;

import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.report.config.SqlQuery;
import com.lowagie.text.DocumentException;

import java.io.IOException;

public class CsvListRender implements ListRender {

	public void render(Request req, Response rsp, SqlQuery query,
			PageResult result) throws IOException, DocumentException {
		StringBuffer sb = new StringBuffer();
		sb.append(result.title);

		Object[] rowData = null;
		boolean first = true;

		for (int i = 0; i < result.objects.size(); i++) {
			sb.append("\n");
			first = true;
			rowData = (Object[]) result.objects.get(i);
			for (Object cellData : rowData) {
				if (first) {
					first = false;
				} else {
					sb.append(",");
				}
				// Null cells become "" and inner quotes are doubled, so a value a"b is written as
				// "a""b".
				sb.append("\"").append((cellData == null ? "" : cellData
						.toString().replace("\"", "\"\""))).append("\"");
			}
		}

		byte[] bytes = sb.toString().getBytes("GBK");

		rsp.setCharacterEncoding("GBK");
		rsp.setContentType("application/obj");
		rsp.setContentLength(bytes.length);
		String fName = req.getParameter("filename");
		if (fName == null) {
			fName = query.name + ".csv";
		}
		rsp.setHeader("Content-Disposition", "attachment; filename=" + fName);

		rsp.getOutputStream().write(bytes);
	}

}
