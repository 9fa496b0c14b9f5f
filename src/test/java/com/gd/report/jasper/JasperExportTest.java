/*
 * Tests JasperReports exports over HTTP through TestHost and directly on the host's services: list
 * exports through the default template, one object printed through a bill template, and the
 * rebuild of a report's .jasper file. PDF bytes are turned into text with PDFBox so assertions can
 * search the rendered words. RTF and XLS bytes are read as ISO-8859-1 so that every byte maps to
 * one char.
 */
package com.gd.report.jasper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gd.magic.MagicFactory;
import com.gd.report.bill.BillPrintService;
import com.gd.report.bill.BillResult;
import com.gd.web.TestHost;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * JasperReports 导出的列表和单据
 */
public class JasperExportTest {

	/**
	 * The document is closed in finally even when text extraction throws.
	 */
	static String pdfText(byte[] pdf) throws Exception {
		PDDocument doc = PDDocument.load(pdf);
		try {
			return new PDFTextStripper().getText(doc);
		} finally {
			doc.close();
		}
	}

	@Test
	public void listPdfRtfAndHtmlThroughTheDefaultTemplate() throws Exception {
		// The path suffix picks the export format, and minSalary filters the rows.
		String text = pdfText(TestHost.get("/ejbQueryService/employees.pdf?minSalary=7000"));
		assertTrue(text, text.contains("员工列表") && text.contains("王五/A") && text.contains("8,000.00") && text.contains("2018-05-05"));
		// The filter drops the 5,000.00 salary, and raw field names such as f6 must not leak into
		// the output.
		assertTrue(text, !text.contains("f6") && !text.contains("5,000.00"));

		String rtf = new String(TestHost.get("/ejbQueryService/employees.rtf?exactName=Smith"), "ISO-8859-1");
		assertTrue(rtf.startsWith("{\\rtf1"));
		assertTrue(rtf.contains("Smith/A"));

		String html = TestHost.getText("/ejbQueryService/employees.html?name=Smi");
		assertTrue(html.contains(">Smith/A</span>"));
		assertTrue(html.contains("员工列表-Smi"));

		// An unknown template is answered with _error text naming the missing report.
		assertEquals("{_error: \"report schema not found: /report/nothere\"}",
				TestHost.getText("/ejbQueryService/employees.pdf?template=/report/nothere"));
	}

	@Test
	public void billPrintsOneObjectThroughItsTemplate() throws Exception {
		String text = pdfText(TestHost.get("/billPrintService/employeeBill.pdf?id=1"));
		assertTrue(text, text.contains("Employee No. 1: 张三") && text.contains("Salary 5000.00, hired 2020-01-15"));
		text = pdfText(TestHost.get("/billPrintService/employeeBillByService.pdf?id=5"));
		assertTrue(text, text.contains("Employee No. 5: Smith"));
		// no template: the default list template
		text = pdfText(TestHost.get("/billPrintService/employeeBillPlain.pdf?id=5"));
		// Without a template, the default list template prints field names such as f0 rather than
		// the object's data.
		assertTrue(text, text.contains("f0") && !text.contains("Smith"));

		assertTrue(new String(TestHost.get("/billPrintService/employeeBill.rtf?id=5"), "ISO-8859-1").contains("Employee No. 5: Smith"));
		byte[] xls = TestHost.get("/billPrintService/employeeBill.xls?id=5");
		// The first byte of the .xls answer is checked before its text is searched.
		assertEquals((byte) 0xD0, xls[0]);
		assertTrue(new String(xls, "ISO-8859-1").contains("Employee No. 5: Smith"));
		// With no suffix the bill is rendered as text that getText can read.
		assertTrue(TestHost.getText("/billPrintService/employeeBill?id=5").contains("Employee No. 5: Smith"));

		// An id that matches no row gives _error text naming the query.
		assertEquals("{_error: \"print object not found ,query =employeeBill\"}", TestHost.getText("/billPrintService/employeeBill.pdf?id=99"));
	}

	@Test
	public void selectDataBindsTheOptionsInOrder() {
		BillPrintService service = (BillPrintService) MagicFactory.getService(BillPrintService.class);
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", "3");
		// Calling the service directly gives the BillResult with its row as a Map.
		BillResult result = service.selectData("employeeBill", params);
		assertEquals("王五", ((Map) result.object).get("name"));
		assertEquals("员工单", result.title);
		assertEquals("/report/employee_bill", result.template);
	}

	@Test
	public void getReportCompilesWhenTheJasperIsMissingOrOlder() {
		JasperReportService service = (JasperReportService) MagicFactory.getService(JasperReportService.class);
		// The .jasper path is the workspace folder joined with the template name, hence the double
		// slash.
		File jasper = new File(MagicFactory.getAppContext().getRealPath("/workspace/report//report/employee_bill.jasper"));
		// Deleting the file makes getReport compile the report from its source.
		jasper.delete();
		assertEquals("employee_bill", service.getReport("/report/employee_bill").getName());
		assertTrue(jasper.exists());
		// A time of 0 makes the .jasper older than its source, so getReport must rebuild it and
		// write a newer time.
		jasper.setLastModified(0);
		service.getReport("/report/employee_bill");
		assertTrue(jasper.lastModified() > 0);
	}
}
