package com.gd.web.servlet;

import com.gd.magic.Request;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the Magic framework: a servlet request as a Request; pathInfo is what follows the service name.
 */
public class ServletRequest implements Request {

	HttpServletRequest request;

	String pathInfo;

	public ServletRequest(HttpServletRequest request, String pathInfo) {
		this.request = request;
		this.pathInfo = pathInfo;
	}

	public HttpServletRequest getHttpRequest() {
		return request;
	}

	public String getPathInfo() {
		return pathInfo;
	}

	public Map getParameterMap() {
		return request.getParameterMap();
	}

	public String getParameter(String name) {
		return request.getParameter(name);
	}

	public String getCookie(String name) {
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}
}
