package com.gd.magic;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * Stand-in for the Magic framework: the answer to a web request.
 */
public interface Response {

	public PrintWriter getWriter();

	public OutputStream getOutputStream() throws IOException;

	public Locale getLocale();

	public void setContentType(String type);

	public void setContentLength(int length);

	public void setHeader(String name, String value);

	public void setCharacterEncoding(String encoding);
}
