/*
 * Fills a JasperReports template with a bill result and passes the filled print to
 * JasperReportService, which exports it in the result's format.
 */
package com.gd.report.bill;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.report.config.SqlQuery;
import com.gd.report.jasper.JasperReportService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

public class JasperBillRender {

	/**
	 * Used when the result names no template.
	 */
	static final String DEFAULT_TEMPLATE = "/report/default_list";

	JasperReportService jasperService = (JasperReportService) MagicFactory.getService(JasperReportService.class);

	public void render(Request req, Response rsp, SqlQuery query, BillResult result) throws IOException {

		// A "locale" cookie takes precedence over the response locale, and its whole value is
		// taken as the language.
		String localeName = req.getCookie("locale");
		Locale locale = localeName == null ? rsp.getLocale() : new Locale(localeName);

		JasperPrint jasperPrint = fillData(result, locale);

		jasperService.exportPrint(req, rsp, result.exportType, jasperPrint, query.name);
	}

	private JasperPrint fillData(BillResult result, Locale locale) {
		JasperReport report = jasperService.getReport(result.template != null ? result.template : DEFAULT_TEMPLATE);

		Map parameters = new HashMap();

		// Only the language is kept, so zh_CN becomes zh.
		parameters.put(JRParameter.REPORT_LOCALE, new Locale(locale.getLanguage()));

		parameters.put("ReportTitle", result.title);

		parameters.put("Result", result.object);

		jasperService.addDefaultParameter(parameters);

		JRDataSource dataSource = null;

		// A result that is itself a data source, such as ListResult, drives the rows. Otherwise
		// JREmptyDataSource supplies one empty record, and the template reads the object from the
		// Result parameter.
		if (result.object != null && result.object instanceof JRDataSource) {
			dataSource = (JRDataSource) result.object;
		} else {
			dataSource = new JREmptyDataSource();
		}

		try {
			return JasperFillManager.fillReport(report, parameters, dataSource);
		} catch (JRException e) {
			// Rethrown unchecked, because fillData declares no exceptions.
			throw new MagicException(e);
		}
	}

}
