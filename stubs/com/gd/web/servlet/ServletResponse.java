package com.gd.web.servlet;

import com.gd.magic.MagicException;
import com.gd.magic.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the Magic framework: a servlet response as a Response.
 */
public class ServletResponse implements Response {

	HttpServletResponse response;

	public ServletResponse(HttpServletResponse response) {
		this.response = response;
	}

	public PrintWriter getWriter() {
		try {
			return response.getWriter();
		} catch (IOException e) {
			throw new MagicException(e);
		}
	}

	public OutputStream getOutputStream() throws IOException {
		return response.getOutputStream();
	}

	public Locale getLocale() {
		return response.getLocale();
	}

	public void setContentType(String type) {
		response.setContentType(type);
	}

	public void setContentLength(int length) {
		response.setContentLength(length);
	}

	public void setHeader(String name, String value) {
		response.setHeader(name, value);
	}

	public void setCharacterEncoding(String encoding) {
		response.setCharacterEncoding(encoding);
	}
}
