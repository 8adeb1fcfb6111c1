/*
 * A plain holder for one plus friend's profile: its callers fill it and the home page reads it
 * field by field.
 */
package com.dalvozo.ui.plusfriend.datamodel;

/** A plus friend (an official account): its profile as its home page shows it. */
public class PlusFriendItem {
	public String userid;
	public String display_name;
	public String status_message;
	public String phone_number;
	public String website;
	public int follow_count;
	public int image_count;
	public boolean isFriend;
}
