/*
 * Renders a list PageResult through a JasperReports template by reshaping the template's column
 * elements at runtime. fillData loads the template, lays out one header text and one detail field
 * per shown column, and removes the spare ones. It then fills the report with the PageResult as
 * data source. render passes the print to JasperReportService.exportPrint in the requested format.
 */
package com.gd.report.list;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.report.config.SqlColumn;
import com.gd.report.config.SqlQuery;
import com.gd.report.jasper.JasperReportService;

import groovy.lang.Binding;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRAlignment;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseStaticText;
import net.sf.jasperreports.engine.base.JRBaseTextField;

public class JasperListRender implements ListRender {
	final static String DEFAULT_TEMPLATE = "/report/default_list";
	JasperReportService jasperService = (JasperReportService) MagicFactory
			.getService(JasperReportService.class);


	public JasperPrint fillData(PageResult result) {
		JasperReport report = jasperService.getReport(result.template != null ? result.template
				: DEFAULT_TEMPLATE);

		// Only as many columns are shown as the template has fields; extra result columns are
		// dropped.
		int showCount = Math.min(report.getFields().length, result.columns.size());
		int columnWidth = report.getColumnWidth();
		SqlColumn column = null;
		int remainingWidth = columnWidth;
		int count = showCount;
		int[] widths = new int[showCount];
		for (int i = 0; i < showCount; i++) {
			column = result.columns.get(i);
			// A width is a percentage of the template column width, so with columnWidth 500 a
			// width of "20" gives 100. Columns without a width share the rest evenly: for three
			// columns with one at 20, avgW is 400/2 = 200.
			if (column.width != null) {
				widths[i] = Math.round(columnWidth
						* Integer.parseInt(column.width) / 100);
				remainingWidth -= widths[i];
				count--;
			}
		}
		int avgW = count > 0 ? Math.round(remainingWidth / count) : 0;
		int left = 0;
		Map parameters = new HashMap();
		parameters.put("ReportTitle", result.title);
		jasperService.addDefaultParameter(parameters);

		List heads = report.getPageHeader().getChildren();
		List details = report.getDetail().getChildren();

		for (int i = 0; i < showCount; i++) {
			column = result.columns.get(i);
			int width = column.width != null ? widths[i] : avgW;
			// The first page-header child is not a column heading and is left untouched, so
			// heading i sits at index i+1 while detail field i sits at index i.
			JRBaseStaticText head = (JRBaseStaticText) heads.get(i + 1);
			JRBaseTextField detail = (JRBaseTextField) details.get(i);
			head.setX(left);
			head.setWidth(width);

			// A dynamic title script is run with the result locale bound as _c_locale.
			if (column.dynaI18Name != null) {
				Binding binding = new Binding();
				binding.setVariable("_c_locale", result.locale);
				column.dynaI18Name.setBinding(binding);
				head.setText(column.dynaI18Name.run().toString());
			} else
				head.setText(column.getTitle());

			detail.setX(left);
			detail.setWidth(width);
			if ("right".equals(column.align)) {
				head
						.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_RIGHT);
				detail
						.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_RIGHT);
			} else {
				head
						.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_LEFT);
				detail
						.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_LEFT);
			}
			// Columns are placed left to right with no gaps.
			left += width;

		}
		// 移除多余的字段定义
		for (int i = showCount; i < report.getFields().length; i++) {
			// Each pass removes the element just past the shown ones, so with 10 fields and 6
			// columns four headings and four detail fields are removed.
			heads.remove(showCount + 1);
			details.remove(showCount);
		}

		try {
			return JasperFillManager.fillReport(report, parameters, result);
		} catch (JRException e) {
			throw new MagicException(e);
		}
	}

	public void render(Request req, Response rsp, SqlQuery query,
			PageResult result) throws IOException {

		JasperPrint jasperPrint = fillData(result);
		jasperService.exportPrint(req,rsp, result.exportType, jasperPrint, query.name);
	}

}
