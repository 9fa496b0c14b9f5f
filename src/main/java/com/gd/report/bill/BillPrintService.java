/*
 * Prints a single bill. The request path names a query, the query yields one object, and
 * JasperBillRender fills a report with it and exports it. A query runs either as a Hibernate
 * statement with positional parameters or as a reflective call to a registered service method.
 * selectData runs the same lookup without rendering. Failures are logged and answered with an
 * error object instead of a report.
 */
package com.gd.report.bill;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.magic.Service;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.report.ReportConstants;
import com.gd.report.config.SqlOpt;
import com.gd.report.config.SqlQuery;
import com.gd.report.list.EjbQueryMetaClass;
import com.gd.report.list.EjbQueryService;
import com.gd.report.util.QueryUtil;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;

public class BillPrintService implements Service {
	static Logger logger = Logger.getLogger(BillPrintService.class);
	EjbService ejbService = (EjbService) MagicFactory.getService(EjbService.class);

	ServiceHelper serviceHelper = (ServiceHelper) MagicFactory.getService(ServiceHelper.class);

	JasperBillRender jasperRender = new JasperBillRender();
	EjbQueryService queryService = (EjbQueryService) MagicFactory.getService(EjbQueryService.class);

	public void handleWebRequest(Request req, Response rsp) {
		String queryId = req.getPathInfo().substring(1);
		try {
			if (queryId.length() == 0) {
				throw new MagicException("no queryId provided");
			}

			Map<String, String> params = new HashMap<String, String>(req.getParameterMap().size());
			// Only the last extension is split off: "/orders.pdf" gives query "orders" and
			// exportType "pdf", while "a.b.xls" keeps "a.b" as the query.
			int extP = queryId.lastIndexOf('.');
			String ext = "";
			if (extP >= 0) {
				ext = queryId.substring(extP);
				queryId = queryId.substring(0, extP);
				params.put(ReportConstants.PARAM_EXPORTTYPE, ext.substring(1));
			}

			// Runs after the extension step, so a non-empty exportType request parameter overrides
			// the one taken from the path; empty values are skipped.
			for (Object element : req.getParameterMap().keySet()) {
				String name = (String) element;
				String value = req.getParameter(name);
				if (value != null && value.length() > 0) {
					params.put(name, value);
				}
			}

			BillResult result = this.internalSelectData(queryId, params, true);

			if (result.object == null) {
				throw new MagicException("print object not found ,query =" + queryId);
			}

			if (params.get(ReportConstants.PARAM_TEMPLATE) != null) {
				result.template = params.get(ReportConstants.PARAM_TEMPLATE);
			}
			// Keeps the leading dot, e.g. ".pdf", and is empty when the path had no extension.
			result.exportType = ext;

			SqlQuery query = queryService.getQuery(queryId);

			jasperRender.render(req, rsp, query, result);
		} catch (Throwable ex) {
			logger.warn("query " + queryId + " execution failed: ", ex);
			String msg = ex.getMessage();
			if (msg == null) {
				msg = "系统错误";
			}
			// keep the message inside the quoted value
			msg = QueryUtil.escapeError(msg);

			String error = "{_error: \"" + msg + "\"}";

			PrintWriter out = rsp.getWriter();
			out.write(error);
			out.flush();
		}
	}

	private String buildStmt(SqlQuery query, Map params) {
		StringBuffer sb = new StringBuffer();

		queryService.appendField(sb, query, params);

		queryService.appendStatment(sb, query, params);

		return sb.toString();
	}

	public BillResult selectData(String queryName, Map params) {
		return this.internalSelectData(queryName, params, false);
	}

	private BillResult internalSelectData(String queryName, Map params, boolean export) {

		// Params are exposed through paramLocal only for the length of this call; the finally
		// block resets it to null even when the call fails.
		EjbQueryMetaClass.paramLocal.set(params);

		try {
			if (params == null) {
				params = Collections.EMPTY_MAP;
			}

			SqlQuery query = queryService.getQuery(queryName);
			if (query == null) {
				throw new MagicException("Unknown query " + queryName);
			}

			BillResult result = new BillResult();

			if (query.stmt != null) {
				// hibernate query
				String stmt = this.buildStmt(query, params);

				Query q = ejbService.createQuery(stmt);

				// The index advances only for options that have a value, so the statement built
				// from these params needs one placeholder per supplied option, in options order.
				int i = 0;

				for (SqlOpt opt : query.options) {

					String value = (String) params.get(opt.name);

					if (value != null) {

						q.setParameter(i++, queryService.parseValue(value, opt.type));

					}

				}

				// Hibernate returns null when nothing matches, which handleWebRequest rejects, and
				// throws when more than one row matches.
				result.object = q.uniqueResult();
			} else {

				MethodDef methodDef = serviceHelper.findMethodDef(query.method);

				if (methodDef == null) {
					throw new MagicException("没有发现" + query.method);
				}

				try {

					Object target = MagicFactory.getService(methodDef.getServiceDef().getService());

					result.object = methodDef.getMethod().invoke(target, queryService.toMethodParams(query, methodDef.getMethod()));
				} catch (Throwable e) {
					// Unwrapping InvocationTargetException reports the method's own exception
					// rather than the reflection wrapper.
					Throwable cause = e;
					if (cause instanceof InvocationTargetException)
						cause = ((InvocationTargetException) cause).getCause();
					throw new MagicException("调用" + query.method + "出错", cause);
				}
			}

			// Set after the data, so handleWebRequest can still override the template.
			result.title = QueryUtil.getTitle(query);
			result.template = query.template;

			return result;
		} finally {
			EjbQueryMetaClass.paramLocal.set(null);
		}

	}

}
