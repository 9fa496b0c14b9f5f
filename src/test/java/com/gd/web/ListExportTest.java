/*
 * Exercises the list export of the query service through the running example host, requesting the
 * employees query as .xls, .csv and .xml. Filters, columns, ordering and limits are passed as URL
 * parameters. The expected strings depend on the example data and on each format's encoding: CSV
 * is decoded as GBK and the other formats as UTF-8. The class also checks the JSON-like error
 * answers and exports of queries whose rows come from service methods.
 */
package com.gd.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * 列表导出，经由运行中的示例主机
 */
public class ListExportTest {

	@Test
	public void exportsListAsExcelCsvAndXml() throws Exception {
		// With gender=2 only rows shown as 女 remain, so 张三 is absent. unit=USD appears in the
		// bonus heading. orderBy=4 desc orders by the bonus column, giving 李四 6,000.00, O'Brien
		// 5,500.00, 赵六 4,500.00.
		String xls = TestHost.getText("/ejbQueryService/employees.xls?gender=2&unit=USD&orderBy=4%20desc");
		assertTrue(xls.contains("class=\"table-title\" bgcolor=\"#F0F0F0\">员工列表</th>"));
		assertTrue(xls.contains("<th class=\"col-heading\" bgcolor=\"#C0C0C0\">奖金(USD)</th>"));
		assertFalse("hidden column", xls.contains("编号"));
		assertTrue(xls.contains("<td class=text>李四</td>\n<td class=text>女</td>\n<td class=text>李四/A</td>\n<td>6,000.00</td>"));
		assertTrue(xls.indexOf("李四") < xls.indexOf("O'Brien") && xls.indexOf("O'Brien") < xls.indexOf("赵六"));
		assertFalse(xls.contains("张三"));

		// showFields=1 4 6 picks name, bonus and date, matching the first, fourth and sixth cells
		// of the XML row checked below.
		String csv = new String(TestHost.get("/ejbQueryService/employees.csv?exactName=Smith&showFields=1%204%206"), "GBK");
		assertEquals("员工列表\n\"Smith\",\"8,000.00\",\"2018-05-05\"", csv);

		// maxResult=1 keeps only the first row in default order, 张三.
		String xml = TestHost.getText("/ejbQueryService/employees.xml?maxResult=1");
		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<table title=\"员工列表\">"));
		assertTrue(xml.contains("<td>张三</td>\n        <td>男</td>\n        <td>张三/B</td>\n        <td>5,000.00</td>\n        <td>1000.00</td>\n        <td>2020-01-15</td>"));
		assertFalse(xml.contains("李四"));

		// a quote in a cell stays inside it, markup in a cell stays text
		csv = new String(TestHost.get("/ejbQueryService/employees.csv?exactName=Smith&showFields=3&tag=%22"), "GBK");
		assertEquals("员工列表\n\"Smith/A\"\"\"", csv);
		xml = TestHost.getText("/ejbQueryService/employees.xml?exactName=Smith&tag=%3C%26");
		// Parsing with DOM proves the XML is well formed, with < and & escaped; item(2) is the
		// third cell of the only row.
		assertEquals("Smith/A<&", DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getElementsByTagName("td").item(2).getTextContent());
	}

	@Test
	public void badRequestsAnswerAnError() throws Exception {
		assertEquals("{_error: \"Unknown query nope\"}", TestHost.getText("/ejbQueryService/nope.xls"));
		assertEquals("{_error: \"no queryId provided\"}", TestHost.getText("/ejbQueryService/"));
		assertEquals("{_error: \"Unknown query \\u003cno\\\"pe\"}", TestHost.getText("/ejbQueryService/%3Cno%22pe.xls"));
		// A single quote in a filter value is refused as a dubious parameter before any query
		// runs.
		assertEquals("{_error: \"dubious parameter: x' or 1=1\"}",
				TestHost.getText("/ejbQueryService/employees.csv?exactName=x%27%20or%201=1"));
	}

	@Test
	public void methodAnswersReachTheExport() throws Exception {
		String csv = new String(TestHost.get("/ejbQueryService/employeesByService.csv?gender=2"), "GBK");
		assertEquals("员工(服务)\n\"李四\",\"女\",\"6,000.00\"\n\"赵六\",\"女\",\"4,500.00\"\n\"O'Brien\",\"女\",\"5,500.00\"", csv);
		// maxResult=1 is also honoured when the rows come from a service method, giving only 张三.
		csv = new String(TestHost.get("/ejbQueryService/employeesPage.csv?maxResult=1"), "GBK");
		assertEquals("员工(服务分页)\n\"张三\",\"男\",\"5,000.00\"", csv);
		csv = new String(TestHost.get("/ejbQueryService/employeesPageResult.csv?maxResult=1"), "GBK");
		assertEquals("员工(服务结果)\n\"张三\",\"男\",\"5,000.00\"", csv);
	}
}
