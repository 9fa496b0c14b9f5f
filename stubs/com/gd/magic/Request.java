package com.gd.magic;

import java.util.Map;

/**
 * Stand-in for the Magic framework: a web request handed to a service.
 */
public interface Request {

	public String getPathInfo();

	public Map getParameterMap();

	public String getParameter(String name);

	public String getCookie(String name);
}
