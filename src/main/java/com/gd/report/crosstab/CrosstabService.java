/*
 * Builds crosstab (pivot) reports from configured queries. The row, column and measure strings are
 * resolved to configured SqlColumn objects. A grouped SQL/HQL statement is then built and run, or
 * a configured service method is called. The raw rows become display values, which PivotDataResult
 * and PivotTableResult aggregate, and web requests are rendered as XLS. While a call runs, the
 * params, the column index map, the current row and the current raw value are held in
 * EjbQueryMetaClass thread-locals so Groovy scripts can read them; each is cleared in a finally
 * block. For union queries, overrideDim is written onto the configured SqlColumn objects to point
 * them at each part's columns.
 */
package com.gd.report.crosstab;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.magic.Service;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.util.FormatService;
import com.gd.report.ReportConstants;
import com.gd.report.config.Dimension;
import com.gd.report.config.SqlColumn;
import com.gd.report.config.SqlQuery;
import com.gd.report.list.EjbQueryMetaClass;
import com.gd.report.list.EjbQueryService;
import com.gd.report.util.QueryUtil;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.hibernate.hql.ast.QueryTranslatorImpl;

public class CrosstabService implements Service {
    static Logger logger = Logger.getLogger(CrosstabService.class);
    /**
     * These collaborators are looked up once, when the service instance is created, and are reused
     * for every request.
     */
    EjbQueryService queryService = (EjbQueryService) MagicFactory.getService(EjbQueryService.class);
    EjbService ejbService = (EjbService) MagicFactory.getService(EjbService.class);
    FormatService formatService = (FormatService) MagicFactory.getService(FormatService.class);
    ServiceHelper serviceHelper = (ServiceHelper) MagicFactory.getService(ServiceHelper.class);

    XlsCrosstabRender xlsRender = new XlsCrosstabRender();

    /**
     * rest api like /queryId.xls
     *
     * @param req A request object.
     * @param rsp A response object.
     */
    public void handleWebRequest(Request req, Response rsp) {
        // The leading character of the path info is dropped, so "/sales.xls" becomes "sales.xls";
        // this runs before the try block.
        String queryId = req.getPathInfo().substring(1);
        try {
            if (queryId.length() == 0) {
                throw new MagicException("no queryId provided");
            }

            Map<String, String> params = new HashMap<String, String>(req.getParameterMap().size());
            // The split uses the last dot, so "a.b.xls" gives queryId "a.b" and ext ".xls"; ext
            // keeps its dot, while the export-type parameter gets "xls" without it.
            int extP = queryId.lastIndexOf('.');
            String ext = null;
            if (extP >= 0) {
                ext = queryId.substring(extP);
                queryId = queryId.substring(0, extP);
                params.put(ReportConstants.PARAM_EXPORTTYPE, ext.substring(1));
            }
            String name = null;
            String value = null;

            // Every non-empty request parameter is copied after the export type is set, so an
            // explicit export-type parameter replaces the one taken from the extension; empty
            // values are dropped and therefore count as absent.
            for (Object o : req.getParameterMap().keySet()) {
                name = (String) o;
                // 默认都是字符串
                value = req.getParameter(name);
                if (value != null && value.length() > 0) {
                    params.put(name, value);
                }
            }

            // The rows and columns specs come from request parameters, and the whole params map
            // also supplies the query's named parameter values.
            PivotTableResult ptr = getTable(queryId, params.get(ReportConstants.PARAM_ROWS), params.get(ReportConstants.PARAM_COLUMNS), params);
            if (params.get(ReportConstants.PARAM_TEMPLATE) != null) {
                ptr.template = params.get(ReportConstants.PARAM_TEMPLATE);
            }
            ptr.exportType = ext;
            SqlQuery query = queryService.getQuery(queryId); // already loaded

            // Output is rendered only when the extension equals EjbQueryService.EXT_XLS or no
            // extension was given; any other extension writes nothing to the response.
            if (EjbQueryService.EXT_XLS.equals(ext) || ext == null) {
                xlsRender.render(req, rsp, query, ptr);
            }
        }
        catch (Throwable ex) {
            // Any failure, including in rendering, is answered with a body of the form {_error:
            // "..."} instead of a report; a null message is replaced by a generic system-error
            // text.
            logger.warn("query " + queryId + " execution failed: ", ex);
            String msg = ex.getMessage();
            if (msg == null) {
                msg = "系统错误";
            }

            // escape the message so it stays a valid string literal
            msg = QueryUtil.escapeError(msg);
            String error = "{_error: \"" + msg + "\"}";
            PrintWriter out = rsp.getWriter();
            out.write(error);
            out.flush();
        }
    }


    /**
     * Assembles "select <row dim fields>,<column dim fields>,<measure fields> <from part> [,joined
     * shared dimensions] [where part] <param conditions> [join conditions] group by <dim fields>".
     * For example, base "from Sale s where s.y=1" with row field s.region and measure sum(s.amt)
     * gives "select s.region,sum(s.amt) from Sale s where s.y=1 ... group by s.region".
     */
    private String buildStmt(SqlQuery query, List<SqlColumn> rowDims, List<SqlColumn> columnDims, List<SqlColumn> measureDims, Map<String, String> params) {
        String stmt = query.stmt;
        if (query.dynaStmt != null) {
            try {
                // A dynamic statement script replaces the static stmt; it runs while paramLocal
                // holds the request params.
                stmt = query.dynaStmt.run().toString();

            }
            catch (Exception e) {
                throw new MagicException("解析动态sql出错:" + query.stmt, e);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append("select ");
        // cSize marks where the field list starts, so appendDimFields knows when a comma is needed
        // and the dimension fields can later be cut out for the group by.
        int cSize = sb.length();
        List<SqlColumn> mainDims = appendDimFields(rowDims, sb, cSize);

        mainDims.addAll(appendDimFields(columnDims, sb, cSize));
        // The field list is captured before the measures are appended, so the group by lists only
        // dimension fields.
        String fieldStr = sb.substring(cSize);

        for (SqlColumn measureDim : measureDims) {
            sb.append(',');
            sb.append(getField(measureDim));
        }
        sb.append(' ');

        // from
        boolean hasWhere = false;
        // The split is at the last lowercase " where " with spaces on both sides, so joins go in
        // before it. A where inside an earlier subquery stays in the from part; if none matches,
        // the whole stmt is the from part and hasWhere stays false.
        int wIndex = stmt.lastIndexOf(" where ");
        if (wIndex >= 0) {
            hasWhere = true;
            sb.append(stmt.substring(0, wIndex));
        }
        else {
            sb.append(stmt);
        }
        int dupIndex = 0;
        String mainDimToken = null;

        // dimensions that need no extra join
        Set<String> predefineDims = new HashSet(3);

        for (SqlColumn mainDim : mainDims) {
            // ignore dimension
            if (isIgnoreDimension(mainDim)) {
                predefineDims.add(mainDim.name);
                continue;
            }
            // The alias token is " name" for native SQL and " as name" for HQL. It counts as
            // already joined only if its first occurrence is followed by the end of the string or
            // by a non-identifier character, so " as regionX" does not match "region".
            mainDimToken = (query.isNative ? " " : " as ") + mainDim.name;
            dupIndex = stmt.indexOf(mainDimToken);
            if (dupIndex >= 0) {
                dupIndex += mainDimToken.length();
                if (dupIndex == stmt.length() || !Character.isJavaIdentifierPart(stmt.charAt(dupIndex))) {
                    //already joined
                    predefineDims.add(mainDim.name);
                    continue;
                }
            }

            // This adds a cross-join entry, "tbl_<entity> name" for native SQL or "<entity> as
            // name" for HQL; the join condition is added after the where part.
            sb.append(",");
            if (query.isNative) {
                sb.append("tbl_");
            }
            sb.append(queryService.getSharedDimension(mainDim.dimensionUsage).entity);
            sb.append(mainDimToken);
        }

        if (wIndex >= 0) {
            // where
            sb.append(stmt.substring(wIndex));
        }
        // Conditions built from params are appended; the return value tells whether a where clause
        // now exists.
        hasWhere = queryService.appendCond(sb, query, params, hasWhere);

        // " where 1=1" is added at most once, and only when there is at least one shared
        // dimension, so the " and ..." joins always follow a where.
        for (SqlColumn mainDim : mainDims) {
            if (!hasWhere) {
                sb.append(" where 1=1");
                hasWhere = true;
            }
            if (predefineDims.contains(mainDim.name)) {
                continue;
            }
            //join on
            sb.append(" and ");
            // The join condition is "<dimension field>=<alias>.<primary key>", linking the fact
            // row to the shared-dimension entity.
            sb.append(getField(mainDim));
            sb.append('=');
            sb.append(mainDim.name);
            sb.append('.');
            sb.append(queryService.getSharedDimension(mainDim.dimensionUsage).primaryKey);
        }

        //group by
        sb.append(" group by ");

        sb.append(fieldStr);
        return sb.toString();
    }


    /**
     * The field is chosen as the override field, then the column's own field, then the literal
     * "0". A dynamic field script (the override's first) wins over all of these, and the static
     * field then appears only in the error message.
     */
    private String getField(SqlColumn dim){
       String  field = dim.overrideDim != null && dim.overrideDim.field != null ? dim.overrideDim.field : dim.field != null ?dim.field :"0";
       Script dynaField =  dim.overrideDim != null && dim.overrideDim.dynaField != null ? dim.overrideDim.dynaField : dim.dynaField;
       if(dynaField != null){
           try {
            return dynaField.run().toString();
           }
           catch (Exception e) {
               throw new MagicException("解析动态field出错:" + field, e);
           }
      }
      return field;
    }

    /**
     * This and the following getters return the union part's override value when it is set and
     * non-null, and otherwise the column's own value.
     */
    private Script getDynaValue(SqlColumn dim){
        return dim.overrideDim != null && dim.overrideDim.dynaValue != null ? dim.overrideDim.dynaValue : dim.dynaValue;
    }

    private String  getValue(SqlColumn dim){
        return dim.overrideDim != null && dim.overrideDim.value != null ? dim.overrideDim.value : dim.value;
    }

    private String  getDict(SqlColumn dim){
        return dim.overrideDim != null && dim.overrideDim.dict != null ? dim.overrideDim.dict : dim.dict;
    }

    private String  getFormat(SqlColumn dim){
        return dim.overrideDim != null && dim.overrideDim.format != null ? dim.overrideDim.format : dim.format;
    }

    /**
     * Only an override can mark a dimension as ignored; a column with no override is never
     * ignored.
     */
    private boolean isIgnoreDimension(SqlColumn mainDim) {
        return mainDim.overrideDim != null && mainDim.overrideDim.ignore;
    }

    /**
     * Columns carrying a dimensionUsage are shared-dimension markers. They are not selected; they
     * are collected and become mainDim for the level columns that follow. The method relies on
     * parseDimParam placing each level right after its dimension.
     */
    private List<SqlColumn> appendDimFields(List<SqlColumn> rowDims, StringBuffer sb, int cSize) {
        List<SqlColumn> mainDims = new ArrayList<SqlColumn>(1);
        SqlColumn mainDim = null;
        for (SqlColumn rowDim : rowDims) {
            if (rowDim.dimensionUsage != null) {
                mainDim = rowDim;
                mainDims.add(rowDim);
                continue;
            }
            // The comma test uses the shared buffer, so the second call, for column dimensions,
            // continues the list started by the row dimensions.
            if (sb.length() > cSize) {
                sb.append(",");
            }
            if (rowDim.parentDimension == null) {
                //main dimension
                sb.append(getField(rowDim));
            }
            else {
                // When the shared dimension is ignored, the override's field is written as-is,
                // without an alias prefix, because no alias is joined for it.
                if (isIgnoreDimension(mainDim)) {
                    sb.append(mainDim.overrideDim.field);
                    continue;
                }
                // A level column is qualified with its dimension's alias, e.g. "time.year" for
                // level field "year" under dimension "time".
                sb.append(mainDim.name);
                sb.append('.');
                sb.append(getField(rowDim));
            }
        }
        return mainDims;
    }

    /**
     * select data.
     *
     * @param queryName the query name defined in the xml file.
     * @param rows      semicolon separated dimension names, each optionally followed by comma separated level names;
     *                  measures may follow after '|' as [measureName1;measureName2;....]
     * @param columns   same as rows
     * @param params    provide the parameter value for the named parameter in the currentQuery
     * @return the selected data
     * @throws MagicException if the currentQuery is not found.
     */
    public ListResult selectData(String queryName, String rows, String columns, Map params) {
        // The result holds flat rows with dimension values converted for display; no pivot
        // aggregation is done here.
        return internalSelectData(queryName, rows, columns, params);
    }

    /**
     * select data and compute the pivot statistic.
     *
     * @param queryName the query name defined in the xml file.
     * @param rows      semicolon separated dimension names, each optionally followed by comma separated level names;
     *                  measures may follow after '|' as [measureName1;measureName2;....]
     * @param columns   same as rows
     * @param params    provide the parameter value for the named parameter in the currentQuery.
     * @return the pivot data statistic result.
     * @throws MagicException if the currentQuery is not found.
     */
    public PivotDataResult statData(String queryName, String rows, String
            columns, Map params) {

        PivotDataResult result = new PivotDataResult();
        // The flat rows are aggregated into pivot statistics.
        result.statData(internalSelectData(queryName, rows, columns, params));
        return result;
    }

    public PivotTableResult getTable(String queryName, String rows, String
            columns, Map params) {
        PivotDataResult result = new PivotDataResult();
        // The flat list feeds PivotDataResult, which in turn feeds PivotTableResult.
        result.statData(internalSelectData(queryName, rows, columns, params));
        PivotTableResult ptr = new PivotTableResult();
        ptr.statData(result);
        return ptr;
    }

    /**
     * Returns the query's title, dimensions and measures for building a crosstab UI. The maps are
     * copied, and columns with a dynamic title are replaced in the copy by clones, so the
     * configured columns keep their titles.
     */
    public CrosstabMeta getCrosstaMeta(String queryName, Map params) {
        // Title scripts read the request params through paramLocal; the finally block clears it.
        EjbQueryMetaClass.paramLocal.set(params);
        try {
            SqlQuery query = queryService.getQuery(queryName);
            if (query == null) {
                throw new MagicException("Unknown query " + queryName);
            }
            CrosstabMeta meta = new CrosstabMeta();
            meta.title = QueryUtil.getTitle(query);

            meta.dimensions = query.dimensions == null ? new HashMap() : new HashMap(query.dimensions);
            // Replacing the value of an existing key is not a structural change to a HashMap, so
            // the put inside this keySet loop does not break the iteration.
            for(String key :meta.dimensions.keySet()){
                SqlColumn column = meta.dimensions.get(key);
                if(column.dynaTitle != null){
                    try{
                   SqlColumn newColumn = column.clone();
                   newColumn.title =  column.dynaTitle.run().toString();
                   meta.dimensions.put(key, newColumn);
                    }
                    catch (Exception e){
                        throw new MagicException("解析动态title出错:" + column.title, e);
                    }

                }
            }

            meta.measures = query.measures == null ? new HashMap() : new HashMap(query.measures);
            for(String key :meta.measures.keySet()){
              SqlColumn column = meta.measures.get(key);
                if(column.dynaTitle != null){
                    try{
                    SqlColumn newColumn = column.clone();
                    newColumn.title = column.dynaTitle.run().toString();
                    meta.measures.put(key, newColumn);
                    }
                    catch (Exception e){
                        throw new MagicException("解析动态title出错:" + column.title, e);
                    }
                }
            }

            return meta;
        }
        finally {
            EjbQueryMetaClass.paramLocal.set(null);
        }
    }

    /**
     * Resolves the query and parses the dimension and measure specs. It lays out the output
     * columns, publishes the column index map for scripts, and fetches and converts the rows. For
     * a union, this is done once per part and the results are concatenated.
     */
    private ListResult internalSelectData(String queryName, String rows, String
            columns, Map params) {
        // A null params becomes an empty map, so scripts, condition building and the
        // service-method path always get a map.
        if (params == null) {
            params = new HashMap();
        }
        EjbQueryMetaClass.paramLocal.set(params);
        try {
            SqlQuery query = queryService.getQuery(queryName);
            if (query == null) {
                throw new MagicException("Unknown query " + queryName);
            }

            String measures = null;
            boolean measureInRow = false;
            if (rows != null) {
                // Measures follow a '|', e.g. rows "region;time,year|[amount;qty]" give rows
                // "region;time,year" and measures "[amount;qty]"; the columns spec is searched
                // only when rows has no '|'.
                int ind = rows.indexOf("|");
                if (ind >= 0) {
                    // measure name fragement provided in row parameter
                    measures = rows.substring(ind + 1);
                    rows = rows.substring(0, ind);
                    measureInRow = true;
                }
            }
            if (measures == null && columns != null) {
                int ind = columns.indexOf("|");
                if (ind >= 0) {
                    // measure name fragement provided in column parameter
                    measures = columns.substring(ind + 1);
                    columns = columns.substring(0, ind);
                }
            }
            List<SqlColumn> rowDims = parseDimParam(query, rows);
            List<SqlColumn> columnDims = parseDimParam(query, columns);
            List<SqlColumn> measureDims = parseMeasureParam(query, measures);
            // At least one dimension on either axis and at least one measure are required.
            if (rowDims.isEmpty() && columnDims.isEmpty()) {
                throw new MagicException("must provide a dimension");
            }
            if (measureDims.isEmpty()) {
                throw new MagicException("must provide a measure");
            }

            ListResult pr = new ListResult();
            List<SqlColumn> cols = new ArrayList(rowDims.size() + columnDims.size() + measureDims.size());
            // The columns are laid out as row columns, then column columns, then measures. Each
            // count excludes the shared-dimension markers, so the sum equals the number of fields
            // selected by buildStmt.
            pr.rowSize = addColumnsToResult(cols, rowDims, params);
            pr.columnSize = addColumnsToResult(cols, columnDims, params);
            pr.measureSize = addColumnsToResult(cols, measureDims, params);
            pr.dimensions = cols;
            // This maps each column name to its position, letting value scripts read other columns
            // of the current row; for a repeated name the later position wins.
            Map<String, Integer> dimIndexMap = new HashMap<String, Integer>(cols.size());
            SqlColumn col = null;
            for (int i = 0; i < cols.size(); i++) {
                col = cols.get(i);
                dimIndexMap.put(col.name, i);
            }
            EjbQueryMetaClass.columIndexMapLocal.set(dimIndexMap);

            int colSize = pr.rowSize + pr.columnSize + pr.measureSize;

            //handle union clause
            List<Object[]> results = null;
            // Each union part runs with the same requested columns, and each column's override is
            // pointed at the part's column of the same name. Rows are appended in union order, and
            // the overrides from the last part stay set afterwards.
            if (query.union != null) {
                results = new ArrayList();
                for (String part : query.union) {
                    SqlQuery partQ = queryService.getQuery(part);
                    if (partQ == null) {
                        throw new MagicException("Unknown query " + part);
                    }

                    for (SqlColumn dim : rowDims) {
                        setOverrideField(dim, partQ.dimensions);
                    }
                    for (SqlColumn dim : columnDims) {
                        setOverrideField(dim, partQ.dimensions);
                    }
                    for (SqlColumn dim : measureDims) {
                        setOverrideField(dim, partQ.measures);
                    }

                    results.addAll(toColumnValues(pr, getListResult(partQ, colSize,
                            rowDims, columnDims, measureDims, params)));
                }

            }
            else {
                results = toColumnValues(pr, getListResult(query, colSize,
                        rowDims, columnDims, measureDims, params));
            }

            pr.objects = results; // all in memory now
            pr.query = query;
            pr.title = QueryUtil.getTitle(query);
            pr.measureInRow = measureInRow;
            return pr;
        }
        finally {
            // Both thread-locals are cleared even on failure, so a later call on the same thread
            // does not see stale params or indexes.
            EjbQueryMetaClass.columIndexMapLocal.set(null);
            EjbQueryMetaClass.paramLocal.set(null);
        }
    }



    private void setOverrideField(SqlColumn dim, Map<String, SqlColumn> dimensions) {
        // The override is reset first, so a part lacking this column falls back to the column's
        // own settings instead of the previous part's.
        dim.overrideDim = null;
        if (dimensions != null) {
            SqlColumn cDimension = dimensions.get(dim.name);
            if (cDimension != null) {
                dim.overrideDim = cDimension;
            }
        }
    }

    /**
     * Rows come from a statement when stmt is set; otherwise they come from a configured service
     * method. With a statement, HQL is compiled to SQL unless the query is native, an optional
     * hint is spliced in, and the statement runs on the current EJB connection. Results are parsed
     * into colSize-wide rows with no row limit.
     */
    private List getListResult(SqlQuery query, int colSize, List<SqlColumn> rowDims, List<SqlColumn> columnDims, List<SqlColumn> measureDims, Map params) {
        if (query.stmt != null) {
            // The connection is taken from ejbService and is not closed here; only the result set
            // and statement are closed.
            Connection conn = ejbService.currentConnection();
            ResultSet rs = null;
            Statement st = null;
            try {
                String stmt = buildStmt(query, rowDims, columnDims, measureDims, params);
                QueryTranslatorImpl translator = null;
                if (!query.isNative) {
                    translator = QueryUtil.compileSql(stmt);
                    stmt = translator.getSQLString();
                }

                if (query.hint != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("select ");
                    sb.append(QueryUtil.getHint(query, null));
                    // The hint goes right after the leading "select ", whose seven characters are
                    // cut from the generated SQL, e.g. "select a from t" becomes "select " + hint
                    // + "a from t".
                    sb.append(stmt.substring("select ".length()));
                    stmt = sb.toString();
                }
                st = conn.createStatement();
                rs = st.executeQuery(stmt);
                logger.debug("generate sql : " + stmt);

                // The translator is null for native queries and is passed along so the parser can
                // use the compiled HQL's metadata.
                return QueryUtil.parseSqlResult(rs, colSize, Integer.MAX_VALUE, translator);
            }
            catch (SQLException sq) {
                // Only SQLException is wrapped; other runtime exceptions pass through unchanged.
                throw new MagicException(sq);
            }
            finally {
                if (rs != null) {
                    try {
                        rs.close();
                    }
                    catch (Exception e) {
                        // Close failures are ignored so they cannot replace the result or the
                        // exception already in flight.
                        ;
                    }
                }
                if (st != null) {
                    try {
                        st.close();
                    }
                    catch (Exception e) {
                        ;
                    }
                }
            }
        }
        // try to find service method
        MethodDef methodDef = serviceHelper.findMethodDef(query.method);
        if (methodDef != null) {
            try {
                Object target = MagicFactory.getService(methodDef.getServiceDef().getService());

                // The requested column lists are put into the caller's params map, the same map
                // paramLocal exposes, so the target method can see which columns are wanted.
                params.put("rowDims", rowDims);
                params.put("columnDims", columnDims);
                params.put("measureDims", measureDims);

                return (List) methodDef.getMethod().invoke(target, queryService.toMethodParams(query, methodDef.getMethod()));
            }
            catch (Throwable e) {
                if (e instanceof InvocationTargetException) {
                    // A reflective call wraps the method's own exception, so the cause is
                    // unwrapped to report the real error.
                    e = e.getCause();
                }
                throw new MagicException("调用" + query.method + "出错", e);
            }
        }
        throw new MagicException("没有发现" + query.method);
    }


    /**
     * Appends the output columns for one axis and returns how many were added; shared-dimension
     * markers are skipped and not counted. Level columns are always cloned, so title changes never
     * reach the configured columns; e.g. main title "Region" and level title "City" give
     * "RegionCity".
     */
    private int addColumnsToResult(List<SqlColumn> columns, List<SqlColumn> rowDims, Map params) {
        int count = 0;
        SqlColumn mainDim = null;
        SqlColumn newColumn;
        for (SqlColumn rowDim : rowDims) {
            if (rowDim.dimensionUsage != null) {
                mainDim = rowDim;
                continue;
            }
            if (rowDim.parentDimension == null) {
                // A plain column with a dynamic title is cloned with the script's result as its
                // title; otherwise the configured object itself is added.
                if (rowDim.dynaTitle != null) {
                    try {
                        newColumn = rowDim.clone();
                        newColumn.title =  rowDim.dynaTitle.run().toString();
                        columns.add(newColumn);
                    }
                    catch (Exception e) {
                        throw new MagicException("解析动态title出错:" + rowDim.title, e);
                    }

                }
                else{
                    columns.add(rowDim);
                }
            }
            else {
                newColumn = rowDim.clone();

                // When both the dimension and the level have i18n name scripts, both run with
                // their current bindings and their results are joined.
                if (newColumn.dynaI18Name != null && mainDim.dynaI18Name != null) {
                    Script s = newColumn.dynaI18Name;
                    newColumn.title = mainDim.dynaI18Name.run().toString() + s.run().toString();
                }
                else if (newColumn.dynaI18Name != null) {
                    Binding b = new Binding();
                    // When only one side has a script, that script gets a fresh empty Binding
                    // before it runs, and its result is joined to the other side's static title.
                    newColumn.dynaI18Name.setBinding(b);
                    newColumn.title = mainDim.title + newColumn.dynaI18Name.run().toString();

                }
                else if (mainDim.dynaI18Name != null) {
                    Binding b = new Binding();
                    mainDim.dynaI18Name.setBinding(b);
                    newColumn.title = mainDim.dynaI18Name.run().toString() + newColumn.title;
                }
                else {
                    newColumn.title = mainDim.title + rowDim.title;
                }
                columns.add(newColumn);
            }
            count++;
        }
        return count;
    }

    /**
     * Turns raw rows into display rows of the same column order. Each value is either the raw
     * value at the same index or the result of the column's value script. The first
     * rowSize+columnSize values are dimensions: they are run through the dictionary and format and
     * turned into strings. Missing measures become 0.
     */
    private List<Object[]> toColumnValues(ListResult pr, List<Object> results) {
        // do value conversion (first several are dimension)
        MethodDef dictMethodDef = serviceHelper.getMethodDef("dictService_getText");
        Object dictService = MagicFactory.getService(dictMethodDef.getServiceDef().getService());

        List<Object[]> columnValues = new ArrayList<Object[]>(results.size());
        Object[] rowData = null;
        List<SqlColumn> columns = pr.dimensions;
        try {
            for (Object result : results) {
                // rowLocal exposes the whole raw row to value scripts while that row is converted.
                EjbQueryMetaClass.rowLocal.set(result);

                rowData = new Object[columns.size()];

                for (int i = 0; i < columns.size(); i++) {
                    SqlColumn column = columns.get(i);
                    // Whether a value script is used depends on the value text being set; the
                    // compiled dynaValue script is what actually runs. Without a script, the raw
                    // row must be an Object[] with an entry at this index.
                    if(getValue(column) == null){
                        //no value script, take the raw value
                        rowData[i] = ((Object[]) result)[i];
                    }
                    else {
                    try {
                        if (result instanceof Object[] && ((Object[]) result).length > i) {
                            // The raw value is exposed only when the row has this index; otherwise
                            // valueLocal keeps whatever it held before.
                            EjbQueryMetaClass.valueLocal.set(((Object[]) result)[i]);
                        }
                        Script s = getDynaValue(column);
                        if(s.getBinding() != null){
                            rowData[i] = s.run();
                        }
                        else {
                            rowData[i] = getDynaValue(column).run();
                        }
                    }
                    catch (Exception e) {
                        throw new MagicException("parse column value error:" + column.value, e);
                    }
                    }

                    // Dimension or measure is decided by position: with rowSize 2 and columnSize
                    // 1, indices 0 to 2 are dimensions and 3 onward are measures.
                    if (i < pr.rowSize + pr.columnSize) {
                        if (rowData[i] != null) {
                            String dict = getDict(column);
                            if (dict != null) {
                                try {
                                    // The dict key must be an Integer or text that parses as one,
                                    // e.g. "3" becomes 3; anything else fails and is reported as a
                                    // column value error.
                                    Integer dictValue = (Integer) (rowData[i] == null ? 0 : rowData[i] instanceof Integer ? rowData[i] : Integer.parseInt(rowData[i] + ""));
                                    rowData[i] = dictMethodDef.getMethod().invoke(dictService, dict, dictValue);
                                }
                                catch (Exception e) {
                                    throw new MagicException("parse column value error:" + column.value, e);
                                }
                            }

                            String format = getFormat(column);
                            if (format != null) {
                                 // Formatting is applied after the dictionary lookup, so it
                                 // receives the dictionary text when a dict is set.
                                 rowData[i] = formatService.format(format, rowData[i]);
                            }
                            // The dictionary or the format may return null, and that is also shown
                            // as an empty string.
                            if (rowData[i] == null) {
                                rowData[i] = "";
                            }
                            else if (!(rowData[i] instanceof String)) {
                                rowData[i] = rowData[i].toString();
                            }
                        }
                        else {
                            rowData[i] = ""; // won't want to show 'null'
                        }
                    }
                    else {
                        //for measures,better a 0 number
                        if (rowData[i] == null) {
                            // A null measure becomes the Integer 0, so aggregation always gets a
                            // number.
                            rowData[i] = 0;
                        }
                    }
                }
                columnValues.add(rowData);
            }

        }
        finally {
            // Both row thread-locals are cleared even when a script or lookup fails midway.
            EjbQueryMetaClass.rowLocal.set(null);
            EjbQueryMetaClass.valueLocal.set(null);
        }


        return columnValues;
    }

    /**
     * Parses "dim1;dim2,levelA,levelB" into configured columns, each dimension followed by its
     * chosen levels, e.g. "region;time,month,year" gives [region, time, year, month]. Levels
     * follow the shared dimension's declared order, not the request order, and a repeated level
     * name is added once. A null or blank spec gives an immutable empty list.
     */
    private List<SqlColumn> parseDimParam(SqlQuery query, String dimParam) {
        if (dimParam == null || dimParam.trim().length() == 0) {
            return Collections.EMPTY_LIST;
        }
        if (query.dimensions == null) {
            throw new MagicException("dimensions not defined for  " + query.name);
        }
        String[] tokens = dimParam.split(";");
        List<SqlColumn> result = new ArrayList<SqlColumn>(tokens.length);

        for (String token : tokens) {
            String[] dims = token.split(",");
            SqlColumn dimension = query.dimensions.get(dims[0]);
            if (dimension == null) {
                throw new MagicException("dimension " + dims[0] + " not found ");
            }

            result.add(dimension);
            if (dims.length > 1) {
                // Only a dimension with a dimensionUsage can have levels; the first token is
                // looked up among the query's dimensions, and the rest among the shared
                // dimension's levels.
                if (dimension.dimensionUsage == null) {
                    throw new MagicException(token + " is not a multi-level dimension");
                }
                Dimension sharedDim = queryService.getSharedDimension(dimension.dimensionUsage);
                if (sharedDim == null) {
                    throw new MagicException(" shared dimension " + dimension.dimensionUsage + " not found");
                }
                HashSet<String> set = new HashSet<String>();
                set.addAll(Arrays.asList(dims).subList(1, dims.length));
                // keep the order
                for (SqlColumn level : sharedDim.levels) {
                    if (set.contains(level.name)) {
                        result.add(level);
                        set.remove(level.name);
                    }
                }
                // Names left in the set matched no level; only the first of them is reported.
                if (!set.isEmpty()) {
                    throw new MagicException(" level " + set.iterator().next() + " not found for dimension " + dimension.dimensionUsage);
                }
            }
        }
        return result;
    }

    /**
     * '[', ']' and ';' are all delimiters and empty tokens are skipped, so "[amount;qty]" and
     * "amount;qty" both give amount and qty, and a duplicate name is kept twice. An empty or
     * bracket-only string gives an empty list, which the caller rejects as no measure.
     */
    private List<SqlColumn> parseMeasureParam(SqlQuery query, String measureParam) {
        if (measureParam == null) {
            return Collections.EMPTY_LIST;
        }
        if (query.measures == null) {
            throw new MagicException("measure not defined for  " + query.name);
        }

        StringTokenizer st = new StringTokenizer(measureParam, "[];");
        List<SqlColumn> result = new ArrayList<SqlColumn>(st.countTokens());

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            SqlColumn measure = query.measures.get(token);
            if (measure == null) {
                throw new MagicException("measure " + token + " not found ");
            }
            result.add(measure);
        }

        return result;
    }

}
