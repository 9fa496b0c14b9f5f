/*
 * Static helpers shared by the query services. compileSql turns HQL into a compiled Hibernate
 * translator on the EJB session factory. getHint builds an optimizer hint prefix, and getTitle
 * evaluates a query's title, which may be dynamic. escapeError escapes a message for the {_error:
 * "..."} reply, and parseSqlResult copies a JDBC result set into fixed-width Object[] rows.
 */
package com.gd.report.util;

import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;
import com.gd.report.config.SqlQuery;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.hql.ast.QueryTranslatorImpl;

public class QueryUtil {

	/**
	 * 把hql编译成sql
	 */
	public static QueryTranslatorImpl compileSql(String hql) {
		EjbService ejbService = (EjbService) MagicFactory.getService(EjbService.class);
		// The HQL serves as both the query identifier and the query text, and no substitutions are
		// passed.
		QueryTranslatorImpl translator = new QueryTranslatorImpl(hql, hql, Collections.EMPTY_MAP,
				(SessionFactoryImplementor) ejbService.getSessionFactory());
		// compile must run before the translator's SQL is read by callers.
		translator.compile(Collections.EMPTY_MAP, false);
		return translator;
	}

	// 返回 "/*+ hint */ " ，没有hint时为""
	public static String getHint(SqlQuery query, String fallback) {
		String hint = query.hint != null ? query.hint : fallback;
		return hint == null ? "" : "/*+ " + hint + " */ ";
	}

	public static String getTitle(SqlQuery query) {
		return getTitle(query, null);
	}

	public static String getTitle(SqlQuery query, Locale locale) {
		if (query.dynaTitle == null) {
			return query.title;
		}
		// Because compiled scripts are cached and shared by source, the locale is set in the
		// shared binding right before each run; the one-argument form sets null.
		query.dynaTitle.getBinding().setVariable("_c_locale", locale);
		return query.dynaTitle.run().toString();
	}

	/**
	 * 错误信息放进 {_error: "..."} 的引号中：转义反斜杠、引号和 '<'
	 */
	public static String escapeError(String msg) {
		return msg.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c");
	}

	/**
	 * 读取结果集，每行为前columns列的Object[]
	 */
	public static List<Object[]> parseSqlResult(ResultSet rs, int columns, int maxRows, QueryTranslatorImpl translator)
			throws SQLException {
		// Rows always have length columns; when the result has fewer columns, the extra slots stay
		// null, e.g. 5 requested and 3 returned gives rows ending in two nulls.
		int count = Math.min(columns, rs.getMetaData().getColumnCount());
		List<Object[]> results = new ArrayList<Object[]>();
		// The size check comes first, so rs.next() is not called again once maxRows rows are held.
		while (results.size() < maxRows && rs.next()) {
			Object[] row = new Object[columns];
			for (int i = 0; i < count; i++) {
				row[i] = rs.getObject(i + 1);
			}
			results.add(row);
		}
		return results;
	}
}
