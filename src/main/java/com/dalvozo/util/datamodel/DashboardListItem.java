/*
 * Plain data holder of six public strings, with txt2 and btnName defaulting to "-" and the rest
 * empty.
 */
package com.dalvozo.util.datamodel;

public class DashboardListItem 
{
	public String txt1 = "";
	public String txt2 = "-";
	public String txt3 = "";
	public String txt4 = "";
	public String btnName = "-";
	public String did_id = "";
	
}
