/*
 * Renders a query's page result as a small XML table and sends it to the client as a UTF-8 file
 * download. It writes a title attribute, a header row built from the result's columns, then one
 * row per result record, passing every piece of text through PivotTableFormatter.escapeHtml. Title
 * and column-name Groovy scripts are evaluated against one shared binding whose only variable is
 * the result locale, `_c_locale`.
 */
package com.gd.report.list;

import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.report.config.SqlColumn;
import com.gd.report.config.SqlQuery;
import com.gd.report.crosstab.PivotTableFormatter;
import com.lowagie.text.DocumentException;

import groovy.lang.Binding;

import java.io.IOException;

public class XmlListRender implements ListRender {

    @Override
    public void render(Request req,Response rsp,SqlQuery query,PageResult result) throws IOException,DocumentException {
        StringBuffer sb = new StringBuffer();
        // A single binding is reused for the title script and every column-name script, so each
        // script sees only `_c_locale` and any variable one script sets stays visible to those run
        // after it.
        Binding binding = new Binding();
        binding.setVariable("_c_locale",result.locale);
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<table title=\"");
        // A dynaTitle script takes precedence over the static title; its result's toString is
        // escaped before it lands inside the quoted attribute.
        if(query.dynaTitle != null) {
            query.dynaTitle.setBinding(binding);
            sb.append(PivotTableFormatter.escapeHtml(query.dynaTitle.run().toString()));
        } else sb.append(PivotTableFormatter.escapeHtml(query.title));
        sb.append("\">\n");
        sb.append("    <tr>\n");
        SqlColumn column = null;
        //add headerline
        for(int i = 0; i < result.columns.size(); i++) {
            column = result.columns.get(i);
            sb.append("        <th>");
            
            if(column.dynaI18Name!= null) {
                column.dynaI18Name.setBinding(binding);
                sb.append(PivotTableFormatter.escapeHtml(column.dynaI18Name.run().toString()));
            } else sb.append(PivotTableFormatter.escapeHtml(column.title));
            
            sb.append("</th>\n");
        }
        sb.append("    </tr>\n");
        
        Object[] rowData = null;
        Object cellData = null;
        //start data row loop
        for(int i = 0; i < result.objects.size(); i++) {
            sb.append("    <tr>\n");
            // Each element of result.objects is cast to Object[]; any other element type raises
            // ClassCastException and nothing is sent.
            rowData = (Object[]) result.objects.get(i);
            // start data col loop
            for(Object o : rowData) {
                cellData = o;
                sb.append("        <td>");
                // A null cell becomes an empty `<td></td>` rather than the text "null".
                sb.append(cellData == null? "": PivotTableFormatter.escapeHtml(cellData.toString()));
                sb.append("</td>\n");
            }
            sb.append("    </tr>\n");
        }
        sb.append("</table>");
        
        // The content length is counted in encoded bytes, not characters; for example a
        // two-character Chinese title adds 6 bytes in UTF-8, matching the encoding declared in the
        // XML prolog.
        byte[] bytes = sb.toString().getBytes("UTF-8");
        rsp.setContentLength(bytes.length);
        
        // The `filename` request parameter overrides the default name, which is query.name plus
        // ".xml"; for example a query named `sales` downloads as `sales.xml`.
        String fName = req.getParameter("filename");
        if(fName == null)  fName = query.name + ".xml";
        rsp.setHeader("Content-Disposition", "attachment; filename=" + fName);
        rsp.getOutputStream().write(bytes);
    }

}
