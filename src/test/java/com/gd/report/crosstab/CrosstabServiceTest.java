/*
 * Tests crosstab selection, pivoting, HTML rendering and definition parsing on the running example
 * host, both over HTTP through TestHost and directly on the CrosstabService from MagicFactory. A
 * dimension spec names a dimension, optionally followed by comma-separated levels; semicolons
 * separate dimensions, and after "|" the bracketed measures are separated by semicolons. Expected
 * figures come from the example deployment's employee data.
 */
package com.gd.report.crosstab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.report.config.SqlColumn;
import com.gd.report.list.EjbQueryService;
import com.gd.web.TestHost;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * 交叉表，经由运行中的示例主机和主机创建的 CrosstabService
 */
public class CrosstabServiceTest {

	/**
	 * Each test instance looks the service up in the host's factory.
	 */
	CrosstabService service = (CrosstabService) MagicFactory.getService(CrosstabService.class);

	/**
	 * Joins each row's Arrays.toString, e.g. "[a, 1][b, 2]", so that assertions can check a
	 * sequence of rows with contains.
	 */
	static String rows(List<Object[]> objects) {
		StringBuilder sb = new StringBuilder();
		for (Object[] o : objects) {
			sb.append(Arrays.toString(o));
		}
		return sb.toString();
	}

	@Test
	public void pivotTableThroughTheHost() throws Exception {
		// The .xls suffix picks the export; the columns spec is only measures, with an empty
		// dimension part before "|".
		String xls = TestHost.getText("/crosstabService/payCube.xls?rows=dept,region;gender&columns=|[salary;bonus]");
		assertTrue(xls.contains("class=\"table-title\" bgcolor=\"#F0F0F0\">薪酬统计</th>"));
		// the measure header: 薪酬 (an i18n key) over 固定 over 工资, and over 奖金
		assertTrue(xls.contains("<th wrap  colSpan=2>薪酬</th></tr><tr><th wrap >固定</th><th wrap  rowSpan=2>奖金</th></tr><tr><th wrap >工资</th></tr>"));
		assertTrue(xls.contains("<th  rowSpan=1 class=rowSubTotal wrap>北京汇总</th><td nowrap align=right class=rowSubTotal wrap>24,500.00</td><td nowrap align=right class=rowSubTotal wrap>3,800</td>"));
		assertTrue(xls.contains("class=rowTotal wrap>总计</th><td nowrap align=right class=rowTotal wrap>36,000.00</td>"));
		// %7C%5B is the encoded "|[", so columns is "|[salary]" and rows are absent; the error
		// comes back as _error text.
		assertEquals("{_error: \"must provide a dimension\"}", TestHost.getText("/crosstabService/payCube?columns=%7C%5Bsalary%5D"));
	}

	@Test
	public void totalsAndSubtotalsInRowsAndColumns() {
		// The rows spec has dimension dept with levels region and name, so each row title has two
		// entries.
		PivotDataResult pdr = service.statData("payCube", "dept,region,name", "gender|[salary;count]", new HashMap());
		List<String[]> rowTitles = pdr.getRowTitles();
		// Two Beijing departments, a Beijing subtotal, one Shanghai department, its subtotal and
		// the grand total make six rows; null marks a subtotal or total position.
		assertEquals(6, rowTitles.size());
		assertArrayEquals(new String[] { "北京", "市场部" }, rowTitles.get(0));
		assertArrayEquals(new String[] { "北京", null }, rowTitles.get(2));
		assertArrayEquals(new String[] { null, null }, rowTitles.get(5));
		// The column titles are male, female and then null for the total column.
		assertArrayEquals(new String[] { "男" }, pdr.getColumnTitles().get(0));
		assertArrayEquals(new String[] { null }, pdr.getColumnTitles().get(2));
		// The matrix is indexed [measure][row][column]; salary row 2 is the Beijing subtotal 13000
		// + 11500 = 24500.
		double[][] salary = pdr.getDataMatrix()[0];
		assertArrayEquals(new double[] { 8000, 5500, 13500 }, salary[0], 0);
		assertArrayEquals(new double[] { 13000, 11500, 24500 }, salary[2], 0);
		assertArrayEquals(new double[] { 20000, 16000, 36000 }, salary[5], 0);
		assertArrayEquals(new double[] { 3, 3, 6 }, pdr.getDataMatrix()[1][5], 0);

		// a null dimension value has a row of its own, titled ""
		ListResult lr = new ListResult();
		lr.rowSize = 2;
		lr.measureSize = 1;
		// Two row dimensions and one measure, with a null value in the first dimension of one row
		// and in the second of the other.
		lr.objects = Arrays.asList(new Object[] { null, "x", 1 }, new Object[] { "a", null, 2 });
		pdr = new PivotDataResult();
		pdr.statData(lr);
		assertArrayEquals(new String[] { "", "x" }, pdr.getRowTitles().get(0));
		assertArrayEquals(new String[] { "a", "" }, pdr.getRowTitles().get(2));
		// Each leaf row is followed by its subtotal and the grand total comes last, giving 1, 1,
		// 2, 2, 3.
		assertArrayEquals(new double[] { 1, 1, 2, 2, 3 }, new double[] { pdr.getDataMatrix()[0][0][0], pdr.getDataMatrix()[0][1][0],
				pdr.getDataMatrix()[0][2][0], pdr.getDataMatrix()[0][3][0], pdr.getDataMatrix()[0][4][0] }, 0);
	}

	@Test
	public void measuresInRowsOrColumns() {
		// Measures given with the row dimension become an extra header column, so each gender
		// spans two rows, one for each measure.
		String inRows = service.getTable("payCube", "gender|[salary;count]", "dept,region", new HashMap()).getTable();
		assertTrue(inRows.contains("<th  rowSpan=2 wrap>男</th><th wrap >工资</th><td nowrap align=right wrap>13,000.00</td><td nowrap align=right wrap>7,000.00</td>"));
		assertTrue(inRows.contains("<th wrap >人数</th><td nowrap align=right wrap>2</td>"));
		// Measures given with the columns put salary and count side by side in one row per gender.
		String inColumns = service.getTable("payCube", "gender", "dept,region|[salary;count]", new HashMap()).getTable();
		assertTrue(inColumns.contains("<th  rowSpan=1 wrap>男</th><td nowrap align=right wrap>13,000.00</td><td nowrap align=right wrap>2</td>"));
	}

	@Test
	public void unionOverridesAndIgnoresDimensions() {
		// allCube is a union query whose parts map their own fields onto the shared dimensions.
		ListResult lr = service.selectData("allCube", "dept,region;gender|[salary;count]", null, new HashMap());
		assertEquals("全部人员", lr.title);
		String rows = rows(lr.objects);
		assertTrue(rows, rows.contains("[北京, 男, 13000.00, 2]"));
		// contractors: no dept (ignored), their sex in place of gender (overridden)
		assertTrue(rows, rows.contains("[外包, 男, 3000.00, 1][外包, 女, 2000.00, 1]"));
		assertEquals(6, lr.objects.size());
	}

	@Test
	public void serviceMethodAnswersTheRowsWithoutParams() {
		// A null parameter map is accepted when the query's method needs no params.
		ListResult lr = service.selectData("payCubeByService", "gender|[salary]", null, null);
		assertEquals("[男, 20000.00][女, 16000.00]", rows(lr.objects));
	}

	@Test
	public void nativeQueryJoinsTheSharedDimensionTable() {
		ListResult lr = service.selectData("payCubeNative", "dept,region,name|[salary]", null, new HashMap());
		String rows = rows(lr.objects);
		assertEquals(3, lr.objects.size());
		// The three department rows match the row titles checked in
		// totalsAndSubtotalsInRowsAndColumns.
		assertTrue(rows, rows.contains("[北京, 市场部, 13500.00]") && rows.contains("[北京, 研发部, 11000.00]") && rows.contains("[上海, 销售部, 11500.00]"));
	}

	@Test
	public void measureHeaderSpans() {
		EjbQueryService queryService = (EjbQueryService) MagicFactory.getService(EjbQueryService.class);
		Map<String, SqlColumn> measures = queryService.getQuery("payCube").measures;
		// These arrays follow SqlConfig.setParentTitles; "@pay" is a title with a tKey, and
		// bonus's unused last entry is null with span 0.
		assertArrayEquals(new String[] { "@pay", "固定", "工资" }, measures.get("salary").parentTitles);
		assertArrayEquals(new int[] { 1, 1, 1 }, measures.get("salary").parentTitlesSpans);
		assertArrayEquals(new String[] { "@pay", "奖金", null }, measures.get("bonus").parentTitles);
		assertArrayEquals(new int[] { 1, 2, 0 }, measures.get("bonus").parentTitlesSpans);
		assertArrayEquals(new int[] { 3, 0, 0 }, measures.get("count").parentTitlesSpans);
		// allCube measures have no parents, so parentTitles stays null.
		assertNull(queryService.getQuery("allCube").measures.get("salary").parentTitles);
	}

	@Test
	public void badDimensionsAndMeasuresAreErrors() {
		// Each case pairs a dimension spec with the exact message expected; the trailing and
		// leading spaces belong to the messages.
		String[][] cases = { { "", "must provide a dimension" }, { "gender", "must provide a measure" },
				{ "foo|[salary]", "dimension foo not found " }, { "dept,foo|[salary]", " level foo not found for dimension dept" },
				{ "gender,x|[salary]", "gender,x is not a multi-level dimension" }, { "gender|[foo]", "measure foo not found " } };
		for (String[] c : cases) {
			try {
				service.selectData("payCube", c[0], null, new HashMap());
				fail(c[0]);
			} catch (MagicException e) {
				assertEquals(c[1], e.getMessage());
			}
		}
	}

	@Test
	public void crosstabMetaRunsDynamicTitles() {
		Map params = new HashMap();
		// The src parameter reaches the dynamic dimension title, giving "性别(x)".
		params.put("src", "x");
		CrosstabMeta meta = service.getCrosstaMeta("payCubeNative", params);
		assertEquals("薪酬统计(SQL)", meta.getTitle());
		assertEquals(new HashSet<String>(Arrays.asList("dept", "gender")), meta.getDimensions().keySet());
		assertEquals("性别(x)", meta.getDimensions().get("gender").getTitle());
		assertEquals("工资", meta.getMeasures().get("salary").getTitle());
	}
}
