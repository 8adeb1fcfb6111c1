/*
 * Plain data holder for one ranked event group row; its strings start empty, except adminNickName,
 * which stays null.
 */
package com.dalvozo.util.datamodel;

public class StudentEventGroupAdminItem 
{	
	public int rank = 0;
	public String gid = "";
	public String groupName = "";
	public String adminName = "";
	public int memberCount = 0;
	public String answers = "";
	public int groupPoint = 0;
	public String comment = "";
	public String adminNickName;
	
}
