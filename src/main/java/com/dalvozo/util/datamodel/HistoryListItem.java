/*
 * Plain data holder of three strings for one history list row, with txtTime defaulting to "-".
 */
package com.dalvozo.util.datamodel;

public class HistoryListItem 
{
	public String txtNumber = "";
	public String txtTime = "-";
	public String txtState = "";
	
}
