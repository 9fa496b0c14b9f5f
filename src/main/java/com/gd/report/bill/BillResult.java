/*
 * View object for one printed object with its title, template and export type.
 */
package com.gd.report.bill;

import com.gd.magic.ViewObject;

public class BillResult implements ViewObject {

	public Object object;

	public String title;

	public String template;

	public String exportType;
}
