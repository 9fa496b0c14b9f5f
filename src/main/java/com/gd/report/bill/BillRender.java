/*
 * Contract for rendering a bill result for a query into the response; it may fail with I/O or
 * iText document errors.
 */
package com.gd.report.bill;

import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.report.config.SqlQuery;
import com.lowagie.text.DocumentException;

import java.io.IOException;

public interface BillRender {

	public void renderList(Request req, Response rsp, SqlQuery query, BillResult dataResult) throws IOException, DocumentException;
}
