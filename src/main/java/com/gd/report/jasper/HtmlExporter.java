package com.gd.report.jasper;

import net.sf.jasperreports.engine.export.JRHtmlExporter;

/**
 * 输出html
 */
public class HtmlExporter extends JRHtmlExporter {
}
