/*
 * Describes a dimension: its name, entity, primary key and level columns.
 */
package com.gd.report.config;

import java.io.File;
import java.util.List;

public class Dimension {

	public String name;

	public String entity;

	public String primaryKey;

	public List<SqlColumn> levels;

	File srcFile;
}
