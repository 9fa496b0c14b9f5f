/*
 * One node in a measure title hierarchy, linked to its parent, with a level.
 */
package com.gd.report.config;

public class MeasureTitle {

	public String name;

	public MeasureTitle parent;

	public String title;

	public int level;

	public String tKey;

}
