/*
 * Sends each request to a framework service chosen by the first path segment, then calls that
 * service's handleWebRequest(Request, Response) by reflection with the servlet objects wrapped.
 * The rest of the path is passed on as path info. init hands the context path to MagicWebHelper
 * before any request is served. Once dispatch is attempted, the EJB session is closed in finally,
 * whether the handler returned, threw or had no entry method.
 */
package com.gd.web;

import com.gd.magic.MagicFactory;
import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.kernel.ServiceDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.web.servlet.ServletRequest;
import com.gd.web.servlet.ServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The host's part (a stand-in for the Magic framework's web entry): /&lt;serviceName&gt;/&lt;rest&gt; goes to
 * that service's handleWebRequest(Request, Response) with /&lt;rest&gt; as path info.
 */
public class MagicServlet extends HttpServlet {

	/**
	 * Runs once before service, so MagicWebHelper holds the context path by the time any handler
	 * runs.
	 */
	@Override
	public void init() {
		((MagicWebHelper) MagicFactory.getService(MagicWebHelper.class)).setContextPath(getServletContext().getContextPath());
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException {
		// A request with no path info is treated as "/", which gives an empty service name.
		String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
		// Example: "/crosstabService/payCube.xls" gives i = 16, service name "crosstabService" and
		// rest "/payCube.xls"; "/crosstabService" gives i = -1 and rest "/".
		int i = path.indexOf('/', 1);
		String serviceName = i < 0 ? path.substring(1) : path.substring(1, i);
		ServiceDef def = ((ServiceHelper) MagicFactory.getService(ServiceHelper.class)).findServiceDef(serviceName);
		// Unknown names return before the try, so no encoding is set and no session is closed for
		// them.
		if (def == null) {
			rsp.sendError(HttpServletResponse.SC_NOT_FOUND, "no service " + serviceName);
			return;
		}
		// The request encoding must be set before the wrapped request reads any parameter, or the
		// parameters are decoded another way.
		req.setCharacterEncoding("UTF-8");
		rsp.setCharacterEncoding("UTF-8");
		// The finally closes the EJB session after every dispatch attempt, including a missing
		// method or a failing handler.
		try {
			Object service = MagicFactory.getService(def.getService());
			// The lookup uses the class from the service definition and needs a public method
			// taking exactly (Request, Response).
			Method m = def.getService().getMethod("handleWebRequest", Request.class, Response.class);
			m.invoke(service, new ServletRequest(req, i < 0 ? "/" : path.substring(i)), new ServletResponse(rsp));
		} catch (NoSuchMethodException e) {
			rsp.sendError(HttpServletResponse.SC_NOT_FOUND, serviceName + " has no web entry");
		} catch (InvocationTargetException e) {
			// The handler's own exception is unwrapped, so the container reports the real cause
			// and not the reflection wrapper.
			throw new ServletException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new ServletException(e);
		} finally {
			((EjbService) MagicFactory.getService(EjbService.class)).closeSession();
		}
	}
}
