/*
 * Tests the list-query rules of EjbQueryService obtained from the running host: paging with totals
 * and stats, column value scripts, dicts and formats, each option type, hard-value quoting,
 * order-by and field selection, service-method queries, deletion and reloading of definition
 * files. With no parameters the employees query answers six rows.
 */
package com.gd.report.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * 列表查询的规则，经由主机创建的 EjbQueryService
 */
public class EjbQueryServiceTest {

	EjbQueryService service = (EjbQueryService) MagicFactory.getService(EjbQueryService.class);

	/**
	 * Builds a map from alternating keys and values; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static Map<String, String> params(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	static Object cell(PageResult pr, int row, int col) {
		return ((Object[]) pr.objects.get(row))[col];
	}

	@Test
	public void pagesThroughLimitWithTotalAndStats() {
		// Start 2 with page size 2 gives the third and fourth rows, while the total and the stats
		// cover all six.
		PageResult pr = service.selectData("employees", params(), null, 2, 2, null);
		assertEquals(6, pr.total);
		assertEquals(2, pr.objects.size());
		assertEquals("王五", cell(pr, 0, 1));
		assertEquals("赵六", cell(pr, 1, 1));
		// stats[0] holds the total, followed by the stat items in order.
		assertEquals(6, pr.stats[0]);
		// compareTo ignores BigDecimal scale, so 36000 matches a sum such as 36000.00.
		assertEquals(0, new BigDecimal("36000").compareTo((BigDecimal) pr.stats[1]));
		assertEquals(0, new BigDecimal("5800").compareTo((BigDecimal) pr.stats[2]));
		assertEquals("工资合计: 36000.00", pr.statTitle);
		assertEquals("员工列表", pr.title);

		// The name filter also shows up in the dynamic title.
		pr = service.selectData("employees", params("name", "三"), null, 0, 10, null);
		assertEquals("员工列表-三", pr.title);
		assertEquals(1, pr.total);
	}

	@Test
	public void columnsTakeValueScriptsDictsAndFormats() {
		// dept filters the rows, and tag is picked up by the name column's value script.
		PageResult pr = service.selectData("employees", params("dept", "2", "tag", "!"), null, 0, 10, null);
		// not an export: the hidden id stays
		assertEquals(7, pr.columns.size());
		// The hidden id is still column 0, as a Long.
		assertEquals(Long.valueOf(3), cell(pr, 0, 0));
		assertEquals("男", cell(pr, 0, 2));
		assertEquals("王五/A!", cell(pr, 0, 3));
		assertEquals("7,000.00", cell(pr, 0, 4));
		assertEquals("-", cell(pr, 1, 5));
		assertEquals("2022-11-11", cell(pr, 1, 6));
		assertEquals("奖金(元)", pr.columns.get(5).title);
		// The unit parameter reaches the dynamic column title through getTableMeta.
		assertEquals("奖金(USD)", service.getTableMeta("employees", params("unit", "USD")).columns.get(5).title);
	}

	@Test
	public void eachOptionTypeFilters() {
		// Each case is a parameter, its value and the expected total.
		String[][] cases = { { "name", "三", "1" }, { "nameStart", "Sm", "1" }, { "nameEnd", "六", "1" },
				{ "exactName", "O'Brien", "1" }, { "gender", "2", "3" }, { "dept", "3", "2" },
				{ "minSalary", "6000", "3" }, { "active", "false", "1" }, { "hiredFrom", "2021-03-01", "3" },
				{ "hiredTo", "2019-07-20", "2" }, { "nameStart", "三", "0" }, { "nameEnd", "Sm", "0" } };
		for (String[] c : cases) {
			assertEquals(c[0] + "=" + c[1], Integer.parseInt(c[2]), service.selectData("employees", params(c[0], c[1]), null, 0, 10, null).total);
		}
		// String doubles quotes, Like wraps in % and doubles backslashes, and EndDate appends the
		// last second of the day.
		assertEquals("'O''Brien'", service.parseHardValue("O'Brien", "String"));
		assertEquals("'%a\\\\b%'", service.parseHardValue("a\\b", "Like"));
		assertEquals("'2021-03-01 23:59:59'", service.parseHardValue("2021-03-01", "EndDate"));
		try {
			// A value that parseHardValue judges dubious is rejected with a MagicException.
			service.parseHardValue("1 or 1=1", "Like");
			fail();
		} catch (MagicException e) {
			assertEquals("dubious parameter: 1 or 1=1", e.getMessage());
		}
	}

	@Test
	public void orderByOnlyTakesAColumnIndex() {
		// "4 desc" sorts on column 4 descending, which puts Smith first.
		assertEquals("Smith", cell(service.selectData("employees", params(), "4 desc", 0, 1, null), 0, 1));
		// not a column index, or a suffix that is not a direction: the query's own order
		assertEquals("张三", cell(service.selectData("employees", params(), "name desc", 0, 1, null), 0, 1));
		// A list or subquery after the index is ignored, leaving the query's own order.
		assertEquals("张三", cell(service.selectData("employees", params(), "4,(select 1)", 0, 1, null), 0, 1));
		// An index past the last column is ignored as well.
		assertEquals("张三", cell(service.selectData("employees", params(), "9", 0, 1, null), 0, 1));
	}

	@Test
	public void showFieldsPicksColumns() {
		// The indexes are space separated and kept in their order; "x" and 42 are skipped, leaving
		// columns 6 and 1.
		PageResult pr = service.selectData("employees", params(), null, 0, 1, "6 1 x 42");
		assertEquals(2, pr.columns.size());
		assertEquals("2020-01-15", cell(pr, 0, 0));
		assertEquals("张三", cell(pr, 0, 1));
	}

	@Test
	public void methodAnswersAreListMapOrPageResult() {
		// Start 1 with size 1 of the three gender-1 rows gives the second one.
		PageResult pr = service.selectData("employeesByService", params("gender", "1"), null, 1, 1, null);
		assertEquals(3, pr.total);
		assertEquals(1, pr.objects.size());
		assertEquals("王五", cell(pr, 0, 0));
		// no parameters at all: the method still gets its own
		assertEquals(6, service.selectData("employeesByService", null, null, 0, 10, null).total);

		// Start 4 of six rows leaves two.
		pr = service.selectData("employeesPage", params(), null, 4, 10, null);
		assertEquals(6, pr.total);
		assertEquals(2, pr.objects.size());
		assertEquals("Smith", cell(pr, 0, 0));

		// A method that returns a PageResult keeps its own title.
		pr = service.selectData("employeesPageResult", params(), null, 5, 10, null);
		assertEquals(6, pr.total);
		assertEquals("O'Brien", cell(pr, 0, 0));
		assertEquals("女", cell(pr, 0, 1));
		assertEquals("员工(服务结果)", pr.title);
	}

	@Test
	public void unknownQueryIsAnError() {
		try {
			service.selectData("nope", params(), null, 0, 1, null);
			fail();
		} catch (MagicException e) {
			assertEquals("Unknown query nope", e.getMessage());
		}
	}

	@Test
	public void delRemovesEachId() throws Exception {
		EjbService ejb = (EjbService) MagicFactory.getService(EjbService.class);
		// The statement is closed by try-with-resources; deleting first keeps a leftover from an
		// earlier run from clashing with the insert.
		try (Statement st = ejb.currentConnection().createStatement()) {
			st.executeUpdate("delete from tbl_Employee where id in (100, 101)");
			st.executeUpdate("insert into tbl_Employee (id, name, gender) values (100, 'tmp1', 1), (101, 'tmp2', 1)");
		}
		// The six example rows plus the two inserted ones make 8.
		assertEquals(8, service.selectData("employees", params(), null, 0, 1, null).total);
		// Ids are passed as one comma-separated string.
		service.del("Employee", "100,101");
		assertEquals(6, service.selectData("employees", params(), null, 0, 1, null).total);
	}

	@Test
	public void checkSqlFilesPicksUpAnEditedFile() throws Exception {
		File file = new File(MagicFactory.getDeployFile("sql"), "zz_test.xml");
		try {
			Files.writeString(file.toPath(), "<sqls><query name=\"zz\" title=\"v1\"><stmt>from Dept d</stmt></query></sqls>");
			service.checkSqlFiles();
			assertEquals("v1", service.getQuery("zz").title);
			// The new text is one char longer, so the size part of the stamp changes even if the
			// modification time does not.
			Files.writeString(file.toPath(), "<sqls><query name=\"zz\" title=\"v2.\"><stmt>from Dept d</stmt></query></sqls>");
			service.checkSqlFiles();
			assertEquals("v2.", service.getQuery("zz").title);
		} finally {
			// Deleting the file and checking again makes the next reload drop zz.
			file.delete();
			service.checkSqlFiles();
		}
		assertNull(service.getQuery("zz"));
		// The reload after deletion keeps the other definitions.
		assertNotNull(service.getQuery("employees"));
	}
}
