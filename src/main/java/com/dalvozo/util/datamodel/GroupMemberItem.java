/*
 * Plain data holder for one group member, with the same fields and defaults as FriendItem.
 */
package com.dalvozo.util.datamodel;

public class GroupMemberItem 
{
	public String nickName = null;
	public String userName = null;
	public boolean isOnline = false;
	public String status = null;
	public int favor = 0;
	public boolean showItemHeader;
	public char firstChar;
	
}
