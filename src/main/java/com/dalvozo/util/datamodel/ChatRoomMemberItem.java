/*
 * Plain data holder for one chat room member, with int constants for its status and type fields.
 */
package com.dalvozo.util.datamodel;

public class ChatRoomMemberItem 
{
	public static int STATUS_NORMAL = 1;
	public static int STATUS_BLOCKED = 2;
	
	public static int TYPE_ME = 1;
	public static int TYPE_FRIEND = 0;

	public String address = "";
	public String nickName = "";
	/**
	 * Starts at 0, which is neither STATUS_NORMAL nor STATUS_BLOCKED.
	 */
	public int status = 0;
	public int type = TYPE_FRIEND;
	
	
}
