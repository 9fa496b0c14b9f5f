/*
 * Compiles and caches JasperReports templates and streams filled reports to the client as PDF,
 * RTF, XLS or HTML. onCreate must run first: it sets the report compiler classpath from the class
 * loader chain and builds the Groovy object that addDefaultParameter passes into reports as
 * "Magic". getReport turns a deployed .jrxml into a loaded JasperReport and recompiles only when
 * needed. Callers fill that report and hand the JasperPrint to exportPrint, which picks an
 * exporter by extension.
 */
package com.gd.report.jasper;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.magic.ServiceLifecyle;
import com.gd.magic.groovy.GroovyService;
import com.gd.web.MagicWebHelper;
import com.gd.web.servlet.ServletRequest;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRXlsAbstractExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.util.FileBufferedOutputStream;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRProperties;

public class JasperReportService implements ServiceLifecyle {

	/**
	 * Instance of the Groovy class compiled in onCreate; null until onCreate runs, then given to
	 * reports through addDefaultParameter.
	 */
	Object magicScript;

	public void onCreate() {

		// Collect every URL of the class loader chain as the report compiler classpath
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		StringBuilder sb = new StringBuilder();
		// Walks from the context loader up through its parents, taking URLs only from
		// URLClassLoader instances. Each entry is prefixed with the path separator, so /a.jar and
		// /b.jar on a Unix host give ":/a.jar:/b.jar".
		while (loader != null) {
			if (loader instanceof URLClassLoader
					&& ((URLClassLoader) loader).getURLs() != null) {
				for (URL url : ((URLClassLoader) loader).getURLs()) {
					sb.append(File.pathSeparatorChar).append(url.getFile());
				}
			}
			loader = loader.getParent();
		}
		JRProperties.setProperty("net.sf.jasperreports.compiler.classpath", sb
				.toString());

		GroovyService groovyService = (GroovyService) MagicFactory
				.getService(GroovyService.class);

		// Any failure to compile or instantiate the script context is rethrown as MagicException,
		// which fails service creation.
		try {
			Class scriptContextClass = groovyService.getGroovyLoader()
					.parseClass(
							"class JasperScriptContext implements com.gd.magic.Service{}");
			this.magicScript = scriptContextClass.newInstance();
		} catch (Exception e) {
			throw new MagicException(e);
		}

	}

	public void onShutdown() {
	}

	String webContext = null;

	private String getWebContext() {
		if (webContext == null) {
			MagicWebHelper magicWebHelper = (MagicWebHelper) MagicFactory
					.getService(MagicWebHelper.class);
			webContext = magicWebHelper.getContextPath();
		}
		return webContext;
	}

	public void addDefaultParameter(Map parameters) {

		parameters.put("WebDir", MagicFactory.getAppContext().getRealPath("/"));
		parameters.put("Magic", magicScript);
	}

	/**
	 * Compiled reports are cached as <web root>/workspace/report/<template>.jasper. The source
	 * .jrxml comes from MagicFactory.getDeployFile, and a missing one raises MagicException.
	 */
	public JasperReport getReport(String template) {
		File jasperFile = new File(MagicFactory.getAppContext().getRealPath(
				"/workspace/report/" + template + ".jasper"));
		File file = MagicFactory.getDeployFile(template + ".jrxml");
		if (file == null) {
			throw new MagicException("report schema not found: " + template);
		}
		try {

			// Recompiles when no compiled file exists or the .jrxml is newer, so an edited
			// template is picked up on the next request; otherwise the cached file is loaded as
			// is.
			if (!jasperFile.exists() || (file.lastModified() > jasperFile.lastModified())) {
				if (!jasperFile.getParentFile().exists()) {
					jasperFile.getParentFile().mkdirs();
				}
				JasperCompileManager.compileReportToFile(file.getAbsolutePath(), jasperFile.getAbsolutePath());
			}
			return (JasperReport) JRLoader.loadObject(jasperFile);
		} catch (JRException e) {
			throw new MagicException(e);
		}
	}

	/**
	 * ext includes the leading dot. Anything other than .pdf, .rtf or .xls, null included, goes to
	 * the HTML branch. fileName names the download when the request has no filename parameter.
	 */
	public void exportPrint(Request req, Response rsp, String ext, JasperPrint jasperPrint, String fileName) throws IOException {

		if (".pdf".equals(ext) || ".rtf".equals(ext) || ".xls".equals(ext))
		{
			// Strips the dot, so ".xls" gives "xls", which is used both in the content type
			// application/xls and as the default file extension.
			String type = ext.substring(1);
			// The export is buffered so its full size is known before Content-Length is set.
			FileBufferedOutputStream fbos = new FileBufferedOutputStream();
			JRAbstractExporter exporter = null;
			if (".pdf".equals(ext)) {
				exporter = new JRPdfExporter();
			} else if (".rtf".equals(ext)) {
				exporter = new JRRtfExporter();
			} else if (".xls".equals(ext)) {
				exporter = new JRXlsExporter();
				// Keeps all pages on one sheet and leaves cell backgrounds unset.
				exporter.setParameter(JRXlsAbstractExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
				exporter.setParameter(JRXlsAbstractExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
			}
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, fbos);

			try {
				exporter.exportReport();
				fbos.close();

				// An empty export sends no headers or body; only the flush below runs.
				if (fbos.size() > 0) {
					rsp.setContentType("application/" + type);
					String fName = req.getParameter("filename");
					if (fName == null) {
						fName = fileName + "." + type;
					}
					rsp.setHeader("Content-Disposition",
							"attachment; filename=" + fName);
					rsp.setContentLength(fbos.size());
					fbos.writeData(rsp.getOutputStream());
					fbos.dispose();
				}
				rsp.getOutputStream().flush();
			} catch (JRException e) {
				throw new MagicException(e);
			} finally {
				fbos.close();
				fbos.dispose();
			}

		} else {
			// The print is also stored in the HTTP session under the attribute key that
			// JasperReports' image servlet reads by default.
			JRAbstractExporter exporter = new HtmlExporter();
			((ServletRequest) req).getHttpRequest().getSession().setAttribute("net.sf.jasperreports.j2ee.jasper_print", jasperPrint);
			exporter.setParameter(JRExporterParameter.JASPER_PRINT,jasperPrint);
			exporter.setParameter(JRExporterParameter.OUTPUT_WRITER,rsp.getWriter());
			exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
			exporter.setParameter(JRHtmlExporterParameter.IS_WRAP_BREAK_WORD, Boolean.TRUE);
			// Empty header and footer make the exporter write only the report markup, without its
			// default page wrapper.
			exporter.setParameter(JRHtmlExporterParameter.HTML_HEADER, "");
			exporter.setParameter(JRHtmlExporterParameter.HTML_FOOTER, "");
			// Image references are written as <context path>/jasper/image?image=<name>.
			exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, getWebContext() 
					+"/jasper/image?image=");
			try {
				exporter.exportReport();
			} catch (JRException e) {
				throw new MagicException(e);
			}
		}
	}
}
