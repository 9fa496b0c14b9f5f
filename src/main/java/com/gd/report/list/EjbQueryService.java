/*
 * Runs named list queries from a SqlConfig and turns their rows into display columns, either as a
 * web export or through direct calls to selectData and getTableMeta. For a SQL-backed query it
 * builds the statement text from the configured statement, request-driven conditions and an
 * order-by column index. It then runs a capped count, optional aggregate stats and a paged select.
 * Otherwise it invokes a configured service method by reflection. Groovy scripts read params, the
 * page result, the column index map and the current row from EjbQueryMetaClass thread-locals,
 * which are set only for the duration of a call and cleared in finally blocks. The dialect flags
 * set in the constructor choose Oracle rownum or MySQL limit paging; other databases skip rows in
 * Java.
 */
package com.gd.report.list;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.magic.Service;
import com.gd.magic.db.JdbcService;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.util.FormatService;
import com.gd.magic.util.FormatUtil;
import com.gd.magic.util.JSONParser;
import com.gd.report.ReportConstants;
import com.gd.report.config.Dimension;
import com.gd.report.config.MethodParam;
import com.gd.report.config.SqlColumn;
import com.gd.report.config.SqlConfig;
import com.gd.report.config.SqlOpt;
import com.gd.report.config.SqlQuery;
import com.gd.report.util.QueryUtil;

import groovy.lang.Script;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.hibernate.hql.ast.QueryTranslatorImpl;

/**
 * ejb query 服务
 */
public class EjbQueryService implements Service {
    static Logger logger = Logger.getLogger(EjbQueryService.class);
    
    /**
     * Extensions keep their leading dot because handleWebRequest compares them against the
     * substring starting at the last '.' of the path.
     */
    public static final String EXT_PDF = ".pdf";
    public static final String EXT_XLS = ".xls";
    public static final String EXT_RTF = ".rtf";
    public static final String EXT_HTML = ".html";
    public static final String EXT_XML = ".xml";
    public static final String EXT_CSV = ".csv";
    
    /**
     * Collaborators are fetched once per instance from MagicFactory, and the renderer objects are
     * shared by every request this instance handles.
     */
    FormatService formatService = (FormatService) MagicFactory.getService(FormatService.class);
    EjbService ejbService = (EjbService) MagicFactory.getService(EjbService.class);
    ServiceHelper serviceHelper = (ServiceHelper) MagicFactory.getService(ServiceHelper.class);
    JasperListRender jasperRender = new JasperListRender();
    ListRender xmlRender = new XmlListRender();
    XlsListRender xlsRender = new XlsListRender();
    CsvListRender csvRender = new CsvListRender();
    JdbcService jdbcService = (JdbcService) MagicFactory.getService(JdbcService.class);
    
    /**
     * Holds the parsed query definitions, scripts and shared dimensions; getQuery, getScriptMap,
     * getSharedDimension and checkSqlFiles all delegate to it.
     */
    SqlConfig config = new SqlConfig();

    public SqlQuery getQuery(String queryName) {
        return config.getQuery(queryName);
    }

    public Map<String, Script> getScriptMap() {
        return config.getScriptMap();
    }

    public Dimension getSharedDimension(String dimName) {
        return config.getSharedDimension(dimName);
    }

    public static final String DB_DATEFORMAT = "yyyyMMddHHmmss";

    /**
     * Allowed text after a client-supplied column index: dotted identifier parts, then optional
     * asc/desc, then optional nulls first/last, then trailing spaces. For "2 desc, 3" the suffix "
     * desc, 3" fails at the comma, so no order by is emitted.
     */
    private static final Pattern ORDER_SUFFIX = Pattern.compile(
            "(\\.[A-Za-z_][A-Za-z0-9_]*)*(\\s+(asc|desc))?(\\s+nulls\\s+(first|last))?\\s*",
            Pattern.CASE_INSENSITIVE);

    /**
     * Set once from the current database dialect; they select the paging and count-capping syntax
     * in compileCountStmt, compileStmt and parseHardValue.
     */
    private boolean isOracle = false;
    private boolean isMySql = false;
    /**
     * Upper bound on counted rows; a count that reaches it marks the result oversize and
     * suppresses the stats query.
     */
    private int MAXCOUNT = 10000;

    public EjbQueryService() {
        // Runs before the dialect lookup so the query configuration is checked as soon as the
        // service is built.
        checkSqlFiles();

        // Matching is a lower-cased substring test, so a dialect name such as one containing
        // "Oracle10g" still sets isOracle.
        String dialect = jdbcService.getCurrentDb().getDialect().toLowerCase();
        isOracle = dialect.contains("oracle");
        isMySql = dialect.contains("mysql");

        // Any failure while reading or parsing the list.maxcount property keeps the default of
        // 10000.
        try {
            MAXCOUNT = Integer.parseInt(MagicFactory.getHelper().getProperty("list.maxcount"));
        } catch (Exception e) {
        }
    }

    /**
     * Web entry point: the path after the leading slash names the query, and an optional extension
     * picks the export format. For "/orders.pdf", queryId becomes "orders", ext becomes ".pdf",
     * and the export type parameter becomes "pdf".
     */
    public void handleWebRequest(Request req, Response rsp) {
        String queryId = req.getPathInfo().substring(1);
        try {
            if (queryId.length() == 0) {
                throw new MagicException("no queryId provided");
            }

            // Only non-empty parameter values are copied, so a blank form field never activates a
            // condition in appendCond, which tests for a non-null value.
            Map<String, String> params = new HashMap(req.getParameterMap().size());
            // lastIndexOf keeps inner dots in the query name: "a.b.xls" gives queryId "a.b" and
            // ext ".xls".
            int extP = queryId.lastIndexOf('.');
            String ext = null;
            if (extP >= 0) {
                ext = queryId.substring(extP);
                queryId = queryId.substring(0, extP);
                params.put(ReportConstants.PARAM_EXPORTTYPE, ext.substring(1));
            }

            String value = null;
            Iterator iter = req.getParameterMap().keySet().iterator();
            while (iter.hasNext()) {
                String name = (String) iter.next();
                value = req.getParameter(name);
                if (value != null && value.length() > 0) {
                    params.put(name, value);
                }
            }

            // Exports default to 20000 rows; an unparseable max-result parameter keeps that
            // default.
            int maxResult = 20000;
            String s = params.get(ReportConstants.PARAM_MAXRESULT);
            if (s != null) {
                try {
                    maxResult = Integer.parseInt(s);
                } catch (Exception e) {
                }
            }

            // Always starts at row 0 and passes export=true, so columns marked hidden are left out
            // of the output.
            PageResult pr = this.internalSelectData(queryId, params, params.get(ReportConstants.PARAM_ORDERBY), 0, maxResult, params.get(ReportConstants.PARAM_SHOWFIELDS), true);
            // Applied after internalSelectData returns, because that method overwrites pr.template
            // with the query's own template.
            if (params.get(ReportConstants.PARAM_TEMPLATE) != null) {
                pr.template = params.get(ReportConstants.PARAM_TEMPLATE);
            }
            pr.exportType = ext;

            SqlQuery query = getQuery(queryId);
            // A path with no extension is rendered as xls; any extension other than xls, csv or
            // xml goes to the Jasper renderer.
            if (EXT_XLS.equals(ext) || ext == null) {
                xlsRender.render(req, rsp, query, pr);
            } else if (EXT_CSV.equals(ext)) {
                csvRender.render(req, rsp, query, pr);
            } else if (EXT_XML.equals(ext)) {
                xmlRender.render(req, rsp, query, pr);
            } else {
                jasperRender.render(req, rsp, query, pr);
            }
        } catch (Throwable ex) {
            logger.warn("query " + queryId + " execution failed: ", ex);

            String msg = ex.getMessage();
            if (msg == null) msg = "系统错误";
            msg = QueryUtil.escapeError(msg);
            String error = "{_error: \"" + msg + "\"}";
            PrintWriter out = rsp.getWriter();
            out.write(error);
            out.flush();
        }
    }

    /**
     * Removes one entity per comma-separated id. StringTokenizer skips empty tokens, so "1,,2"
     * removes 1 and 2. A non-numeric token throws NumberFormatException after the earlier ids have
     * already been removed.
     */
    public void del(String entity, String ids) {
        if (ids == null) {
            throw new MagicException("请选择需要删除的对象");
        }
        StringTokenizer st = new StringTokenizer(ids, ",");
        while (st.hasMoreTokens()) {
            ejbService.removeById(entity, Long.parseLong(st.nextToken()));
        }
    }

    /**
     * Adds a select clause only when the query configures a field list; otherwise the statement
     * text starts the query on its own.
     */
    public void appendField(StringBuffer sb, SqlQuery query, Map<String, String> params) {
        if (query.fieldStr != null) {
            sb.append("select ");
            sb.append(query.fieldStr);
            sb.append(' ');
        }
    }

    /**
     * A dynamic statement script, when present, fully replaces the static text. The existing-where
     * test is a case-sensitive search for " where " with surrounding spaces, which decides whether
     * appendCond opens a new where clause.
     */
    public void appendStatment(StringBuffer sb, SqlQuery query, Map<String, String> params) {
        String stmt = query.stmt;
        //如果有动态sql
        if (query.dynaStmt != null) {
            try {
                stmt = query.dynaStmt.run().toString();
            } catch (Exception e) {
                throw new MagicException("解析动态sql出错:" + query.stmt, e);
            }
        }
        sb.append(stmt);
        boolean hasWhere = stmt.lastIndexOf(" where ") >= 0;
        appendCond(sb, query, params, hasWhere);
    }

    /**
     * For each option that has a request value and a static or dynamic condition, appends " and "
     * plus the condition with every ? replaced by the literal from parseHardValue. The first match
     * adds " where 1=1" so all later conditions can uniformly start with and. Example: cond
     * "o.status = ?", type Integer, value "3" gives " where 1=1 and o.status = 3".
     */
    public boolean appendCond(StringBuffer sb, SqlQuery query, Map<String, String> params, boolean hasWhere) {
        for (SqlOpt opt : query.options) {
            //如果该参数在前台传过来的参数中存在
            String value = params.get(opt.name);
            //如果有cond或者dynaCond
            if (value != null && (opt.dynaCond != null || opt.cond != null)) {
                if (!hasWhere) {
                    sb.append(" where 1=1");
                    hasWhere = true;
                }
                sb.append(" and ");

                //有动态sql
                String cond;
                if (opt.dynaCond != null) {
                    try {
                        cond = opt.dynaCond.run().toString();
                    } catch (Exception e) {
                        throw new MagicException("解析动态sql出错:" + opt.cond, e);
                    }
                }
                //无动态sql
                else {
                    cond = opt.cond;
                }
                // quoteReplacement is needed because replaceAll otherwise treats $ and backslash
                // in the literal as group references and escapes.
                cond = cond.replaceAll("\\?", Matcher.quoteReplacement(parseHardValue(value, opt.type) + ""));
                sb.append(cond);
            }
        }
        // Returns the updated flag so a caller can append further conditions with and.
        return hasWhere;
    }

    /**
     * The client sends a column index rather than a field name. "2.name desc" splits at the dot
     * into token "2" and suffix ".name desc". "1 asc" splits at the space. "3" has no suffix. An
     * invalid index or suffix only logs a warning and adds no order by, and the configured default
     * is used only when orderBy is null.
     */
    public void appendOrderBy(StringBuffer sb, SqlQuery query, String orderBy) {
        if (orderBy != null) {
            orderBy = orderBy.trim();
            int i = orderBy.indexOf('.');
            String token = orderBy;
            if (i > 0) {
                token = orderBy.substring(0, i);
            } else {
                i = orderBy.indexOf(' ');
                if (i > 0) {
                    token = orderBy.substring(0, i);
                }
            }
            try {
                int j = Integer.parseInt(token);
                String suffix = i > 0 ? orderBy.substring(i) : "";
                // The index must address an existing column that has a field expression, and the
                // suffix must match ORDER_SUFFIX, before anything is appended.
                if (j >= 0 && query.columns != null && query.columns.size() > j && query.columns.get(j).field != null
                        && ORDER_SUFFIX.matcher(suffix).matches()) {
                    sb.append(" order by ");
                    sb.append(query.columns.get(j).field);
                    if (i > 0) {
                        sb.append(suffix);
                    }
                } else {
                    logger.warn("not support order by :" + query.stmt + "," + orderBy);
                }
            } catch (NumberFormatException nfe) {
                logger.warn("not support order by :" + query.stmt + "," + orderBy);
            }
        } else if (query.orderby != null) {
            sb.append(" order by ");
            sb.append(query.orderby);
        }
    }

    /**
     * Non-export variant: hidden columns are kept in the result.
     */
    public PageResult selectData(String queryName, Map params, String orderBy, int start, int maxResult, String showFields) {
        return internalSelectData(queryName, params, orderBy, start, maxResult, showFields, false);
    }

    /**
     * 计算总数语句
     */
    private String compileCountStmt(SqlQuery query, String fromStmt) {
        StringBuffer sb = new StringBuffer();
        sb.append("select 1 ");
        sb.append(fromStmt);
        String countStmt = sb.toString();
        countStmt = (query.isNative ? countStmt : QueryUtil.compileSql(countStmt).getSQLString());

        sb = new StringBuffer();
        sb.append("select count(*) from (");
        sb.append("select ");
        sb.append(QueryUtil.getHint(query, isOracle ? "first_rows" : null));
        sb.append(" 1 ");
        countStmt = countStmt.substring(("select 1 ").length());
        sb.append(countStmt);
        if (isOracle) {
            // The Oracle cap joins an existing where with and; otherwise it opens one.
            if (countStmt.lastIndexOf(" where ") >= 0) {
                sb.append(" and rownum<");
            } else {
                sb.append(" where rownum<");
            }
            sb.append(MAXCOUNT + 1);
        } else if (isMySql) {
            sb.append(" limit ");
            sb.append(MAXCOUNT);
        }
        sb.append(") x");
        return sb.toString();
    }

    /**
     * 计算合计语句
     */
    private String compileStatStmt(String stat, String fromStmt, String orderStmt, boolean isNative) {
        StringBuffer sb = new StringBuffer();
        sb.append("select ");
        sb.append(stat);
        sb.append(' ');
        sb.append(fromStmt);
        String stmt = sb.toString();
        stmt = (isNative ? stmt : QueryUtil.compileSql(stmt).getSQLString());
        return stmt;
    }

    /**
     * 计算普通sql
     */
    private Object[] compileStmt(SqlQuery query, String fromStmt, String orderStmt, Map params, PageResult pr) {
        StringBuffer sb = new StringBuffer();
        appendField(sb, query, params);
        sb.append(fromStmt);
        sb.append(orderStmt);

        String stmt = sb.toString();
        QueryTranslatorImpl translator = null;
        if (!query.isNative) {
            translator = QueryUtil.compileSql(stmt);
            stmt = translator.getSQLString();
        }

        sb = new StringBuffer();
        int start = pr.start;
        int maxResult = pr.maxResult;
        if (isOracle) {
            if (start > 0) {
                sb.append("select * from (");
            }
            sb.append("select ");
            sb.append(QueryUtil.getHint(query, null));
            sb.append("x.*, rownum as rownum_ from (");
            sb.append(stmt);
            sb.append(")x");
            // The upper rownum bound is added only for totals above 1000; smaller results are
            // limited by parseSqlResult's maxResult.
            if (pr.total > 1000) {
                sb.append(" where rownum<");
                sb.append(start + maxResult + 1);
            }
            if (start > 0) {
                sb.append(") where rownum_>");
                sb.append(start);
            }

            stmt = sb.toString();
        } else if (isMySql) {
            sb.append(stmt);
            sb.append(" limit ");
            sb.append(start);
            sb.append(",");
            sb.append(maxResult);

            stmt = sb.toString();
        }

        return new Object[]{stmt, translator};
    }
	
	/**
	 * Publishes params and the new page result to the script thread-locals before any statement or
	 * script runs, and clears them in the finally. A negative start becomes 0 and a maxResult
	 * below 1 becomes 20. Queries with a statement run as SQL; others call the configured service
	 * method.
	 */
	private PageResult internalSelectData(String queryName, Map params, String orderBy, 
	        int start, int maxResult, String showFields, boolean export) {
        PageResult pr = new PageResult();
        if (params == null) {
            params = new HashMap();
        }
		
		EjbQueryMetaClass.paramLocal.set(params);
		EjbQueryMetaClass.pageResultLocal.set(pr);
		try {
			SqlQuery query = getQuery(queryName);
			if (query == null) {
				throw new MagicException("Unknown query " + queryName);
			}
			EjbQueryMetaClass.columIndexMapLocal.set(query.columnIndexMap);
			
			if (start < 0) start = 0;
	        if (maxResult < 1) maxResult = 20;
	        
			pr.start = start;
		    pr.maxResult = maxResult;
			
            List results = null;
            if (query.stmt != null) {
                StringBuffer sb = new StringBuffer();

                appendStatment(sb, query, params);
                String fromStmt = sb.toString();

                sb = new StringBuffer();
                appendOrderBy(sb, query, orderBy);
                String orderStmt = sb.toString();

                // The connection belongs to ejbService and is not closed here; only the statements
                // and result sets opened below are closed.
                Connection conn = ejbService.currentConnection();
                ResultSet rs = null;
                ResultSet rs1 = null;
                Statement st = null;
                Statement st1 = null;
                try {
                    st1 = conn.createStatement();

                    String countStmt = compileCountStmt(query, fromStmt);
                    logger.debug("countStmt : ");
                    logger.debug(countStmt);

                    // The count runs first because its total gates the stats and row queries and
                    // feeds the Oracle rownum bound in compileStmt.
                    rs1 = st1.executeQuery(countStmt);
                    if (rs1.next()) {
                        pr.total = ((Number) rs1.getObject(1)).intValue();
                    }

                    if (pr.total > 0) {
                        // Stats run only when the count stayed below the cap, since a count at
                        // MAXCOUNT may be truncated. rs1 is closed before st1 is reused.
                        if (query.stat != null && pr.total < MAXCOUNT) {
                            rs1.close();
                            String statStmt = compileStatStmt(query.stat, fromStmt, orderStmt, query.isNative);
                            logger.debug("statStmt : ");
                            logger.debug(statStmt);
                            rs1 = st1.executeQuery(statStmt);
                            if (rs1.next()) {
                                //在 SqlConfig.parseStat中对stat进行trim处理
                                int statC = query.stat.split(",").length + 1; //加1因为增加第一个stat为count(*)
                                Object[] stats = new Object[statC];
                                stats[0] = pr.total;
                                for (int k = 1; k < stats.length; k++) {
                                    stats[k] = rs1.getObject(k);
                                    if (stats[k] == null) {
                                        stats[k] = 0;
                                    }
                                }
                                pr.stats = stats;
                            }
                        }

                        Object[] ss = compileStmt(query, fromStmt, orderStmt, params, pr);
                        String stmt = (String) ss[0];
                        logger.debug("stmt : ");
                        logger.debug(stmt);

                        st = conn.createStatement();
                        rs = st.executeQuery(stmt);
                        // Without SQL paging, the first start rows are consumed here; the loop
                        // stops early if the result has fewer rows.
                        if (!isOracle && !isMySql) {
                            //其他数据库: 跳过前start行
                            for (int k = 0; k < start && rs.next(); k++) ;
                        }

                        QueryTranslatorImpl translator = (QueryTranslatorImpl) ss[1];
                        results = QueryUtil.parseSqlResult(rs, query.columns.size(), maxResult, translator);
                    }
                } catch (SQLException sq) {
                    throw new MagicException(sq);
                } finally {
                    if (rs != null) try {
                        rs.close();
                    } catch (Exception e) {
                    }
                    if (rs1 != null) try {
                        rs1.close();
                    } catch (Exception e) {
                    }
                    if (st != null) try {
                        st.close();
                    } catch (Exception e) {
                    }
                    if (st1 != null) try {
                        st1.close();
                    } catch (Exception e) {
                    }
                }
            } else {
                // Method-backed query: paging arguments are written into params as strings so the
                // method's parameter scripts can read them. A null orderBy becomes the text
                // "null".
                MethodDef methodDef = serviceHelper.findMethodDef(query.method);
                if (methodDef == null) {
                    throw new MagicException("没有发现" + query.method);
                }
                try {
                    Object target = MagicFactory.getService(methodDef.getServiceDef().getService());
                    params.put(ReportConstants.PARAM_ORDERBY, "" + orderBy);
                    params.put("start", "" + start);
                    params.put(ReportConstants.PARAM_MAXRESULT, "" + maxResult);
                    Object r = methodDef.getMethod().invoke(target, toMethodParams(query, methodDef.getMethod()));
                    // Accepted return shapes: null gives an empty list and total 0. A List is
                    // paged in memory. A PageResult replaces pr outright; the thread-local still
                    // points at the earlier instance. A Map supplies "objects" and an Integer
                    // "total", falling back to the list size.
                    if (r == null) {
                        results = Collections.EMPTY_LIST;
                        pr.total = results.size();
                    } else if (r instanceof List) {
                        results = subResultList((List) r, pr);
                    } else if (r instanceof PageResult) {
                        pr = (PageResult) r;
                        results = pr.objects;
                    } else if (r instanceof Map) {
                        Map m = (Map) r;
                        results = (List) m.get("objects");
                        Integer sTotal = (Integer) m.get("total");
                        if (sTotal != null) {
                            pr.total = sTotal;
                        } else if (results != null) {
                            pr.total = results.size();
                        }
                    } else {
                        throw new MagicException("not support return type " + r.getClass());
                    }
                } catch (Throwable e) {
                    // Unwraps reflection's wrapper so the method's own exception becomes the
                    // cause; the unsupported-type exception is wrapped here too.
                    if (e instanceof InvocationTargetException) {
                        e = e.getCause();
                    }
                    throw new MagicException("调用" + query.method + "出错", e);
                }
            }
            // Results stay null when the count is 0 or a returned Map has no objects entry.
            if(results == null){
                results = Collections.EMPTY_LIST;
            }
						
			toColumnValues(pr, query, results, showFields, export);
	        
            pr.title = QueryUtil.getTitle(query, pr.locale);
            // The stat title script runs only when stats were actually computed.
            if (query.dynaStatTitle != null && pr.stats != null) {
                try {
                    pr.statTitle = query.dynaStatTitle.run().toString();
                } catch (Exception e) {
                    throw new MagicException("解析动态statTitle出错:" + query.statTitle, e);
                }
            }

            pr.template = query.template;
            // Equality with the cap marks a truncated count. With MAXCOUNT 10000, a capped Oracle
            // or MySQL count of exactly 10000 sets oversize.
            pr.oversize = (pr.total == MAXCOUNT);
	        
	        return pr;
		} finally {
			EjbQueryMetaClass.columIndexMapLocal.set(null);
	        EjbQueryMetaClass.paramLocal.set(null);
	        EjbQueryMetaClass.pageResultLocal.set(null);
		}
	}

    /**
     * 分页
     */
    private List subResultList(List results, PageResult pr) {
        pr.total = results.size();
        if (pr.start > pr.total) {
            pr.start = pr.total;
        }
        int endIndex = pr.start + pr.maxResult;
        if (endIndex > pr.total) {
            endIndex = pr.total;
        }
        return results.subList(pr.start, endIndex);
    }

    //比较方法定义的参数类型和param值的类型，校验类型并且将格式强制转成一致,便于反射调用
    public Object[] toMethodParams(SqlQuery query, Method method) {
        if (query.params == null) {
            return null;
        }

        Class[] types = method.getParameterTypes();
        Object[] params = new Object[types.length];
        MethodParam param = null;
        int size = query.params == null ? 0 : Math.min(query.params.size(), types.length);
        Object o = null;
        for (int i = 0; i < size; i++) {
            param = query.params.get(i);
            try {
                o = param.dynaValue.run();
                if (o == null || !types[i].isAssignableFrom(o.getClass())) {
                    params[i] = JSONParser.strToObject(o == null ? null : o.toString(), types[i]);
                } else {
                    params[i] = o;
                }
            } catch (Exception e) {
                throw new MagicException("解析动态param出错:" + param.value, e);
            }
        }
        return params;
    }

    /**
     * Maps raw rows onto the visible columns and stores both lists in pr. With no configured
     * columns it returns early and pr.columns and pr.objects are left as they were.
     */
    private void toColumnValues(PageResult pr, SqlQuery query, List<Object> results, String showFields, boolean export) {
        MethodDef dictMethodDef = serviceHelper.getMethodDef("dictService_getText");
        Object dictService = MagicFactory.getService(dictMethodDef.getServiceDef().getService());

        if (query.columns == null || query.columns.size() == 0) {
			return;
        }
        List columnValues = new ArrayList(results.size());
        Object[] rowData = null;

        List<SqlColumn> columns = null;
        List<Integer> dataColIndex = new ArrayList();
        // With no showFields, every column is kept in configured order, except hidden ones when
        // exporting.
        if (showFields == null) {
            columns = new ArrayList(query.columns.size());
            SqlColumn column = null;
            SqlColumn newColumn = null;
            for (int i = 0; i < query.columns.size(); i++) {
                column = query.columns.get(i);
                if (export && column.hidden) {
                    continue;
                }

                // A dynamic title is applied to a clone so the shared configured column is not
                // changed for later requests.
                if (column.dynaTitle != null) {
                    try {
                        newColumn = column.clone();
                        newColumn.title = column.dynaTitle.run().toString();
                        columns.add(newColumn);
                    } catch (Exception e) {
                        throw new MagicException("解析动态title出错:" + column.title, e);
                    }
                } else {
                    columns.add(column);
                }
                // dataColIndex maps each output position to the raw result index it reads from.
                dataColIndex.add(i);
            }
        } else {
            // showFields is a whitespace-separated list of column indices; non-numeric or
            // out-of-range tokens are dropped and duplicates kept. With 5 columns, "3 0 x 9"
            // selects columns 3 then 0.
            StringTokenizer st = new StringTokenizer(showFields);
            List<Integer> fList = new ArrayList(st.countTokens());
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                try {
                    int f = Integer.parseInt(s);
                    if (f >= 0 && f < query.columns.size()) {
                        fList.add(f);
                    }
                } catch (Exception e) {
                }
            }
            columns = new ArrayList(fList.size());
            SqlColumn column = null;
            SqlColumn newColumn = null;
            for (int i = 0; i < fList.size(); i++) {
                column = query.columns.get(fList.get(i));
                if (export && column.hidden) {
                    continue;
                }

                if (column.dynaTitle != null) {
                    try {
                        newColumn = column.clone();
                        newColumn.title = column.dynaTitle.run().toString();
                        columns.add(newColumn);
                    } catch (Exception e) {
                        throw new MagicException("解析动态title出错:" + column.title, e);
                    }
                } else {
                    columns.add(column);
                }
                dataColIndex.add(fList.get(i));
            }
        }

        Integer[] dataColIndexArray = dataColIndex.toArray(new Integer[0]);
        try {
            for (Object result : results) {
                rowData = new Object[columns.size()];

                // Scripts see the raw row and the row being built through these thread-locals,
                // which are reset in the finally even if a script fails.
                EjbQueryMetaClass.rowLocal.set(result);
                EjbQueryMetaClass.rowNewLocal.set(rowData);
                SqlColumn column = null;
                for (int i = 0; i < columns.size(); i++) {
                    column = columns.get(i);

                    //select th.DOCTOR_ID, th.DOCTOR_NAME 会返回Object[]对象
                    if (result instanceof Object[]) {
                        // An array row is read at the mapped index if it is long enough. A scalar
                        // row fills only the output position mapped to index 0.
                        if (((Object[]) result).length > dataColIndexArray[i]) {
                            rowData[i] = ((Object[]) result)[dataColIndexArray[i]];
                        }
                    } else //select th.DOCTOR_NAME只会返回一个值
                    {
                        if (dataColIndexArray[i] == 0) {
                            rowData[i] = result;
                        }
                    }

                    //如果有动态value
                    if (column.value != null) {
                        try {
                            EjbQueryMetaClass.valueLocal.set(rowData[i]);
                            rowData[i] = column.dynaValue.run();
                        } catch (Exception e) {
                            throw new MagicException("parse column value error:" + column.value, e);
                        }
                    }

                    // Post-processing applies only to non-null cells, in this order: trim strings,
                    // translate dictionary codes, then format. A raw " 2 " becomes "2", then
                    // Integer 2, then the dictionary text for that code.
                    if (rowData[i] != null) {
                        if (rowData[i] instanceof String) {
                            rowData[i] = ((String) rowData[i]).trim();
                        }

                        if (column.dict != null) {
                            try {
                                Integer dictValue = (Integer) (rowData[i] == null ? 0 :
                                        (rowData[i] instanceof Integer ? rowData[i] : Integer.parseInt(rowData[i] + "")));
                                // Calls the dictionary service's getText through reflection with
                                // the column's dictionary name and the integer code.
                                rowData[i] = dictMethodDef.getMethod().invoke(dictService, column.dict, dictValue);
                            } catch (Exception e) {
                                throw new MagicException("parse column value error:" + column.value, e);
                            }
                        }

                        if (column.format != null) {
                            rowData[i] = formatService.format(column.format, rowData[i]);
                        }
                    }

                }
                columnValues.add(rowData);
            }
        } finally {
            EjbQueryMetaClass.rowLocal.set(null);
            EjbQueryMetaClass.rowNewLocal.set(null);
            EjbQueryMetaClass.valueLocal.set(null);
        }

        pr.columns = columns;
        pr.objects = columnValues;
    }

    /**
     * Delegates the query-file check to the shared config.
     */
    public void checkSqlFiles() {
        config.checkSqlFiles();
    }

    /**
     * Returns the query title and columns without running the query. Only the params thread-local
     * is set, so title scripts can read params but no page result or row. Columns are copied into
     * a new list so clones with dynamic titles replace entries without touching the config's list.
     */
    public TableMeta getTableMeta(String queryName, Map params) {
        EjbQueryMetaClass.paramLocal.set(params);
        try {
            SqlQuery query = getQuery(queryName);
            if (query == null) {
                throw new MagicException("Unknown query " + queryName);
            }

            TableMeta meta = new TableMeta();
            meta.title = QueryUtil.getTitle(query);
            meta.columns = new ArrayList(query.columns);

            for (int i = 0; i < meta.columns.size(); i++) {
                SqlColumn column = meta.columns.get(i);
                //如果有动态title
                if (column.dynaTitle != null) {
                    try {
                        SqlColumn newColumn = column.clone();
                        newColumn.title = column.dynaTitle.run().toString();
                        meta.columns.set(i, newColumn);
                    } catch (Exception e) {
                        throw new MagicException("解析动态title出错:" + column.title, e);
                    }
                }
            }

            return meta;
        } finally {
            EjbQueryMetaClass.paramLocal.set(null);
        }
    }

    /**
     * Rejects any value containing the exact lower-case sequences " or " or ")or(" by throwing
     * MagicException.
     */
    private void checkInject(String value) {
        if (value.contains(" or ") || value.contains(")or(")) {
            throw new MagicException("dubious parameter: " + value);
        }
    }

    /**
     * 转义sql字符串常量中的引号（mysql下同时转义反斜杠）
     */
    private String escapeSql(String value) {
        String escaped = isMySql ? value.replace("\\", "\\\\") : value;
        return escaped.replace("'", "''");
    }

    /**
     * 将前台传过来的值转换成java类型并且可以用于sql拼接
     *
     * @param value 前台传过来的值
     * @param type  参数类型
     */
    public Object parseHardValue(String value, String type) {
        Object trueValue = null;

        if (value == null) {
            throw new MagicException("value cant be null");
        }

        //如果不是String类型
        if (type != null && !type.equals("String")) {
            //int
            if (type.equals("Integer")) {
                trueValue = Integer.parseInt(value);
            } else if (type.equals("Date")) {
                // Oracle dates are reformatted and wrapped in to_date with a matching mask. Other
                // databases get the escaped client string in quotes.
                if (isOracle) {
                    trueValue = "to_date('" + formatService.format(DB_DATEFORMAT, FormatUtil.parseDate(value))
                            + "','yyyymmddhh24miss')";
                } else {
                    trueValue = "'" + escapeSql(value) + "'";
                }
            } else if (type.equals("EndDate")) {
                // EndDate parses with parseDateEnd; outside Oracle the formatted date is quoted
                // without passing through escapeSql.
                if (isOracle) {
                    trueValue = "to_date('" + formatService.format(DB_DATEFORMAT, FormatUtil.parseDateEnd(value))
                            + "','yyyymmddhh24miss')";
                } else {
                    trueValue = "'" + FormatUtil.formatDate(FormatUtil.parseDateEnd(value)) + "'";
                }
            } else if (type.equals("Long")) {
                trueValue = Long.parseLong(value);
            } else if (type.equals("Boolean")) {
                trueValue = value.equals("true");
            } else if (type.equals("Float")) {
                trueValue = Float.parseFloat(value);
            } else if (type.equals("Double")) {
                trueValue = Double.parseDouble(value);
            } else if (type.equals("Like")) {
                checkInject(value);
                trueValue = escapeSql(value);
                // The % checks look at the original value, and escaping only adds quote or
                // backslash characters, so existing wildcards at the ends are detected unchanged.
                if (!value.startsWith("%")) {
                    trueValue = "%" + trueValue;
                }
                if (!value.endsWith("%")) {
                    trueValue = trueValue + "%";
                }
                trueValue = "'" + trueValue + "'";
            } else if (type.equals("LeftLike")) {
                checkInject(value);
                trueValue = escapeSql(value);
                if (!value.endsWith("%")) {
                    trueValue = trueValue + "%";
                }
                trueValue = "'" + trueValue + "'";
            } else if (type.equals("RightLike")) {
                checkInject(value);
                trueValue = escapeSql(value);
                if (!value.startsWith("%")) {
                    trueValue = "%" + trueValue;
                }
                trueValue = "'" + trueValue + "'";
            }
        }
        //String
        else {
            checkInject(value);
            trueValue = "'" + escapeSql(value) + "'";
        }
        return trueValue;
    }

    /**
     * 将对象转换成相应类型 例 date,date_end,string
     */
    public Object parseValue(String value, String type) {
        Object trueValue = null;

        if (value == null || value.length() == 0) {
            trueValue = null;
        } else //如果不是String类型
        {
            if (type != null && !type.equals("String")) {
                //int
                if (type.equals("Integer")) {
                    trueValue = Integer.parseInt(value);
                } else if (type.equals("Date")) {
                    trueValue = FormatUtil.parseDate(value);
                } else if (type.equals("EndDate")) {
                    trueValue = FormatUtil.parseDateEnd(value);
                } else if (type.equals("Long")) {
                    trueValue = Long.parseLong(value);
                } else if (type.equals("Boolean")) {
                    trueValue = value.equals("true") ? Boolean.TRUE : Boolean.FALSE;
                } else if (type.equals("Float")) {
                    trueValue = Float.parseFloat(value);
                } else if (type.equals("Double")) {
                    trueValue = Double.parseDouble(value);
                } else if (type.equals("Like")) {
                    trueValue = value;
                    if (!value.startsWith("%")) {
                        trueValue = "%" + trueValue;
                    }
                    if (!value.endsWith("%")) {
                        trueValue = trueValue + "%";
                    }
                }
            }
            //String
            else {
                trueValue = value;
            }
        }

        return trueValue;
    }

}
