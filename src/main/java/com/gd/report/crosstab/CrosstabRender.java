/*
 * Contract for rendering a pivot table result for a query into the response; failures surface as
 * I/O or iText document errors.
 */
package com.gd.report.crosstab;

import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.report.config.SqlQuery;
import com.lowagie.text.DocumentException;

import java.io.IOException;

public interface CrosstabRender {

	public void render(Request req, Response rsp, SqlQuery query, PivotTableResult result) throws IOException, DocumentException;
}
