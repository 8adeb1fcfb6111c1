/*
 * Plain data holder pairing a phone number and a name with an int mark.
 */
package com.dalvozo.util.datamodel;

public class EventMemberItem {
	public String phoneNumber = null;
	public String name = null;
	public int mark = 0;
}
