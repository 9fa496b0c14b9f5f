package com.gd.web;

/**
 * Stand-in for the Magic framework's web helper: the context path of the web application.
 */
public class MagicWebHelper {

	String contextPath = "";

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}
}
