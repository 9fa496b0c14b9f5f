/*
 * Contract for writing a query's PageResult to the response in one output format.
 */
package com.gd.report.list;

import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.report.config.SqlQuery;
import com.lowagie.text.DocumentException;

import java.io.IOException;

public interface ListRender {

	public void render(Request req, Response rsp,
			SqlQuery query, PageResult result) throws IOException,
			DocumentException;

}
