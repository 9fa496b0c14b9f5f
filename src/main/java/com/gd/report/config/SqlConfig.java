/*
 * Reads every *.xml query definition found at any depth under the deploy folder sql/. It builds
 * SqlQuery objects and shared Dimension objects from them and compiles embedded Groovy through a
 * cache keyed by source. checkSqlFiles compares a path to time/size stamp map with the one from
 * the last load and reloads everything only when the two differ. load parses all files first, then
 * reads dimensions and measure titles from every file, and only then builds queries, so a query
 * may use a title defined in any file. The new maps replace the old ones only when the whole load
 * succeeds, so a parse or compile error leaves the previous definitions in use.
 */
package com.gd.report.config;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.groovy.GroovyService;
import com.gd.report.list.EjbQueryMetaClass;

import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 读取部署目录 sql/ 下所有的 *.xml 查询定义，编译其中的脚本
 */
public class SqlConfig {
	static Logger logger = Logger.getLogger(SqlConfig.class);

	/**
	 * Query name to query; replaced as a whole by each successful load.
	 */
	Map<String, SqlQuery> queries = new HashMap<String, SqlQuery>();

	/**
	 * Dimension name to dimension; when two files define the same name, the one read later wins.
	 */
	Map<String, Dimension> sharedDimensions = new HashMap<String, Dimension>();

	// 脚本源码 -> 编译后的脚本
	Map<String, Script> scriptMap = new HashMap<String, Script>();

	// 已读取的文件 -> 修改时间和大小
	Map<String, String> fileStamps = new TreeMap<String, String>();

	/**
	 * Returns null for an unknown name.
	 */
	public SqlQuery getQuery(String name) {
		return queries.get(name);
	}

	public Dimension getSharedDimension(String name) {
		return sharedDimensions.get(name);
	}

	/**
	 * Returns the live cache map itself.
	 */
	public Map<String, Script> getScriptMap() {
		return scriptMap;
	}

	/**
	 * 有定义文件新增、修改或删除时重新读取全部定义
	 */
	public synchronized void checkSqlFiles() {
		// The method is synchronized, so only one check or reload runs at a time on this instance.
		List<File> files = new ArrayList<File>();
		// With no sql folder the stamp map is empty; on the first call it equals the initial empty
		// map and nothing loads, but after a load it differs and load runs with no files, leaving
		// no queries.
		File dir = MagicFactory.getDeployFile("sql");
		if (dir != null) {
			listFiles(dir, files);
		}
		// A TreeMap keys by path, so the comparison does not depend on the order in which files
		// are listed.
		Map<String, String> stamps = new TreeMap<String, String>();
		for (File f : files) {
			// The stamp joins modification time and length, e.g. "12345/2048"; changing either one
			// makes the maps unequal.
			stamps.put(f.getPath(), f.lastModified() + "/" + f.length());
		}
		// Map equality compares every entry, so an added, removed or changed file triggers a full
		// reload.
		if (stamps.equals(fileStamps)) {
			return;
		}
		load(files);
		// The stamps are stored only after load returns; when load throws, the old stamps stay and
		// the next call tries again.
		fileStamps = stamps;
	}

	private void listFiles(File dir, List<File> files) {
		// listFiles returns null when the path cannot be listed; that folder is then skipped.
		File[] fs = dir.listFiles();
		if (fs == null) {
			return;
		}
		for (File f : fs) {
			if (f.isDirectory()) {
				listFiles(f, files);
			} else if (f.getName().endsWith(".xml")) {
				files.add(f);
			}
		}
	}

	private void load(List<File> files) {
		// The LinkedHashMap keeps the listing order for both later passes, which decides which
		// duplicate name wins.
		Map<File, Document> docs = new LinkedHashMap<File, Document>();
		for (File f : files) {
			try {
				// Every file is parsed before anything is built, so one malformed file aborts the
				// whole load with a MagicException naming it.
				docs.put(f, new SAXReader().read(f));
			} catch (DocumentException e) {
				throw new MagicException("解析查询定义文件出错:" + f, e);
			}
		}
		Map<String, Dimension> newDimensions = new HashMap<String, Dimension>();
		Map<String, MeasureTitle> measureTitles = new HashMap<String, MeasureTitle>();
		Map<MeasureTitle, String> titleParents = new HashMap<MeasureTitle, String>();
		for (Map.Entry<File, Document> entry : docs.entrySet()) {
			Element root = entry.getValue().getRootElement();
			for (Element e : (List<Element>) root.elements("dimension")) {
				Dimension dim = new Dimension();
				dim.name = e.attributeValue("name");
				dim.entity = e.attributeValue("entity");
				dim.primaryKey = e.attributeValue("primaryKey");
				dim.srcFile = entry.getKey();
				dim.levels = new ArrayList<SqlColumn>();
				for (Element l : (List<Element>) e.elements("level")) {
					SqlColumn level = parseColumn(l);
					// Each level points back to the dimension it belongs to.
					level.parentDimension = dim;
					dim.levels.add(level);
				}
				newDimensions.put(dim.name, dim);
			}
			for (Element e : (List<Element>) root.elements("measureTitle")) {
				MeasureTitle mt = new MeasureTitle();
				mt.name = e.attributeValue("name");
				mt.title = e.attributeValue("title");
				mt.tKey = e.attributeValue("tKey");
				// Parent names are set aside and resolved after all files are read, so a parent
				// may be defined in a later file.
				titleParents.put(mt, e.attributeValue("parent"));
				measureTitles.put(mt.name, mt);
			}
		}
		for (Map.Entry<MeasureTitle, String> entry : titleParents.entrySet()) {
			if (entry.getValue() != null) {
				// A parent name that matches no measureTitle aborts the load.
				entry.getKey().parent = measureTitles.get(entry.getValue());
				if (entry.getKey().parent == null) {
					throw new MagicException("measureTitle " + entry.getValue() + " not found");
				}
			}
		}
		for (MeasureTitle mt : measureTitles.values()) {
			// level gains one for the title itself and one for each ancestor; e.g. a title under a
			// root title gains 2.
			for (MeasureTitle t = mt; t != null; t = t.parent) {
				mt.level++;
			}
		}
		Map<String, SqlQuery> newQueries = new HashMap<String, SqlQuery>();
		// Queries are built only after every title chain is resolved, because parseQuery follows
		// those chains.
		for (Document doc : docs.values()) {
			for (Element e : (List<Element>) doc.getRootElement().elements("query")) {
				SqlQuery query = parseQuery(e, measureTitles);
				// A later query with the same name replaces the earlier one.
				newQueries.put(query.name, query);
			}
		}
		// Both maps are swapped in only here, after nothing has thrown.
		sharedDimensions = newDimensions;
		queries = newQueries;
		logger.debug(files.size() + " sql files loaded");
	}

	private SqlQuery parseQuery(Element e, Map<String, MeasureTitle> measureTitles) {
		SqlQuery query = new SqlQuery();
		query.name = e.attributeValue("name");
		query.title = e.attributeValue("title");
		// dynaTitle is non-null only when the title contains "${"; callers then use the plain
		// title.
		query.dynaTitle = compileText(query.title);
		query.stmt = e.elementText("stmt");
		if (query.stmt != null) {
			// Whitespace runs become single spaces before compiling, e.g. "from  Dept\n d" becomes
			// "from Dept d".
			query.stmt = query.stmt.trim().replaceAll("\\s+", " ");
			query.dynaStmt = compileText(query.stmt);
		}
		// Only the exact text "true" sets the flag; an absent attribute or "TRUE" leaves it false.
		query.isNative = "true".equals(e.attributeValue("isNative"));
		query.orderby = e.attributeValue("orderby");
		query.stat = parseStat(e.attributeValue("stat"));
		query.statTitle = e.attributeValue("statTitle");
		query.dynaStatTitle = compileText(query.statTitle);
		query.hint = e.attributeValue("hint");
		query.template = e.attributeValue("template");
		query.method = e.attributeValue("method");
		String union = e.attributeValue("union");
		if (union != null) {
			query.union = new ArrayList<String>();
			// "a, b ,c" becomes [a, b, c].
			for (String part : union.split(",")) {
				query.union.add(part.trim());
			}
		}

		// options is always a list, possibly empty, while params stays null when there is no param
		// element.
		query.options = new ArrayList<SqlOpt>();
		for (Element o : (List<Element>) e.elements("option")) {
			SqlOpt opt = new SqlOpt();
			opt.name = o.attributeValue("name");
			opt.type = o.attributeValue("type");
			opt.cond = o.attributeValue("cond");
			opt.dynaCond = compileText(opt.cond);
			query.options.add(opt);
		}

		for (Element p : (List<Element>) e.elements("param")) {
			if (query.params == null) {
				query.params = new ArrayList<MethodParam>();
			}
			MethodParam param = new MethodParam();
			param.value = p.attributeValue("value");
			// A param value is compiled as a plain Groovy script, not as template text.
			param.dynaValue = compileScript(param.value);
			query.params.add(param);
		}

		query.columns = new ArrayList<SqlColumn>();
		query.columnIndexMap = new HashMap<String, Integer>();
		StringBuilder fields = new StringBuilder();
		boolean hasField = false;
		for (Element c : (List<Element>) e.elements("column")) {
			SqlColumn column = parseColumn(c);
			// The index is taken before the add, so it equals the column's position; a duplicate
			// name maps to the last such column.
			query.columnIndexMap.put(column.name, query.columns.size());
			query.columns.add(column);
			if (fields.length() > 0) {
				fields.append(", ");
			}
			// A column without a field adds the literal 0 so that positions stay aligned; fields
			// a, none and c give "a, 0, c".
			fields.append(column.field != null ? column.field : "0");
			hasField |= column.field != null;
		}
		// fieldStr stays null when no column has a field.
		if (hasField) {
			query.fieldStr = fields.toString();
		}

		// Both the dimensions and the measures maps are created once the query has either element;
		// otherwise both stay null.
		if (!e.elements("dimension").isEmpty() || !e.elements("measure").isEmpty()) {
			query.dimensions = new LinkedHashMap<String, SqlColumn>();
			for (Element d : (List<Element>) e.elements("dimension")) {
				SqlColumn dim = parseColumn(d);
				dim.dimensionUsage = d.attributeValue("dimensionUsage");
				dim.ignore = "true".equals(d.attributeValue("ignore"));
				query.dimensions.put(dim.name, dim);
			}
			query.measures = new LinkedHashMap<String, SqlColumn>();
			List<List<MeasureTitle>> chains = new ArrayList<List<MeasureTitle>>();
			int levels = 0;
			for (Element m : (List<Element>) e.elements("measure")) {
				SqlColumn measure = parseColumn(m);
				query.measures.put(measure.name, measure);
				List<MeasureTitle> chain = new ArrayList<MeasureTitle>();
				String parent = m.attributeValue("parent");
				// The chain is built root first by inserting at the front; a parent "fixed" under
				// "pay" gives [pay, fixed].
				for (MeasureTitle mt = parent == null ? null : measureTitles.get(parent); mt != null; mt = mt.parent) {
					chain.add(0, mt);
				}
				// A parent that names no known title leaves the chain empty, which is reported
				// with the query name.
				if (parent != null && chain.isEmpty()) {
					throw new MagicException("measureTitle " + parent + " not found in query " + query.name);
				}
				chains.add(chain);
				levels = Math.max(levels, chain.size());
			}
			// parentTitles is set only when at least one measure has a parent; otherwise it stays
			// null on every measure.
			if (levels > 0) {
				// The extra level is the row for the measure's own title.
				setParentTitles(query, chains, levels + 1);
			}
		}
		return query;
	}

	/**
	 * 多层指标表头：每个指标一行一项，从上到下，指标自己的标题在最后并占满余下的行
	 */
	private void setParentTitles(SqlQuery query, List<List<MeasureTitle>> chains, int levels) {
		// This relies on the LinkedHashMap giving the measures in the same order as chains was
		// filled. With levels 3: a chain [pay, fixed] gives spans [1, 1, 1]; a chain [pay] gives
		// titles [pay, own, null] and spans [1, 2, 0]; an empty chain gives spans [3, 0, 0].
		int j = 0;
		for (SqlColumn measure : query.measures.values()) {
			List<MeasureTitle> chain = chains.get(j++);
			measure.parentTitles = new String[levels];
			measure.parentTitlesSpans = new int[levels];
			for (int i = 0; i < chain.size(); i++) {
				MeasureTitle mt = chain.get(i);
				// A title with a tKey is stored as "@" followed by the key instead of its text.
				measure.parentTitles[i] = mt.tKey != null ? "@" + mt.tKey : mt.title;
				measure.parentTitlesSpans[i] = 1;
			}
			measure.parentTitles[chain.size()] = measure.title;
			measure.parentTitlesSpans[chain.size()] = levels - chain.size();
		}
	}

	/**
	 * Every attribute is optional; an absent one leaves both the text and its script null.
	 */
	private SqlColumn parseColumn(Element c) {
		SqlColumn column = new SqlColumn();
		column.name = c.attributeValue("name");
		column.title = c.attributeValue("title");
		column.dynaTitle = compileText(column.title);
		column.field = c.attributeValue("field");
		column.dynaField = compileText(column.field);
		column.value = c.attributeValue("value");
		// value and i18Name are always compiled as scripts, while title and field are compiled
		// only when they contain "${".
		column.dynaValue = compileScript(column.value);
		column.dict = c.attributeValue("dict");
		column.format = c.attributeValue("format");
		column.hidden = "true".equals(c.attributeValue("hidden"));
		column.width = c.attributeValue("width");
		column.align = c.attributeValue("align");
		column.dynaI18Name = compileScript(c.attributeValue("i18Name"));
		return column;
	}

	/**
	 * 在SqlConfig.parseStat中对stat进行trim处理
	 */
	private String parseStat(String stat) {
		// A null or blank stat gives null, so the query then has no stat.
		if (stat == null || stat.trim().length() == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Empty items are dropped and the rest trimmed: " sum(a), ,max(b) " becomes
		// "sum(a),max(b)".
		for (String s : stat.split(",")) {
			if (s.trim().length() > 0) {
				sb.append(sb.length() > 0 ? "," : "").append(s.trim());
			}
		}
		return sb.toString();
	}

	/**
	 * 含有${的文字编译成GString脚本
	 */
	private Script compileText(String text) {
		// Text without "${" returns null, so that text is used as it stands.
		if (text == null || !text.contains("${")) {
			return null;
		}
		// Triple quotes make the text a multi-line GString; "List-${name}" becomes
		// """List-${name}""".
		return compileScript("\"\"\"" + text + "\"\"\"");
	}

	private Script compileScript(String source) {
		if (source == null) {
			return null;
		}
		// Entries survive reloads, so text that has not changed is not compiled again.
		Script script = scriptMap.get(source);
		if (script == null) {
			GroovyService groovyService = (GroovyService) MagicFactory.getService(GroovyService.class);
			try {
				// The script is parsed with the framework's Groovy class loader.
				script = new GroovyShell(groovyService.getGroovyLoader()).parse(source);
			} catch (Exception e) {
				throw new MagicException("编译脚本出错:" + source, e);
			}
			// The script gets an initialized EjbQueryMetaClass before it is cached, so every user
			// of the cached instance sees that metaclass.
			EjbQueryMetaClass metaClass = new EjbQueryMetaClass(script.getClass());
			metaClass.initialize();
			script.setMetaClass(metaClass);
			scriptMap.put(source, script);
		}
		return script;
	}
}
