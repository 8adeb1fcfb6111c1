package com.dalvozo.util.datamodel;

/**
 * The string fields start null; showItemHeader starts false and firstChar at the zero char.
 */
public class FriendItem 
{
	public String nickName = null;
	public String userName = null;
	public boolean isOnline = false;
	public String status = null;
	public int favor = 0;
	public boolean showItemHeader;
	public char firstChar;
	
	
}
