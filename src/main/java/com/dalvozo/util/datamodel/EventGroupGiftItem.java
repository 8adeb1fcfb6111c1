/*
 * Plain data holder for one event group gift entry; ints start at 0, imgUrl and name at null,
 * isConfirmed at false.
 */
package com.dalvozo.util.datamodel;

public class EventGroupGiftItem 
{
	public int id = 0;
	public int giftid = 0;
	public int category = 0;
	public String imgUrl = null;
	public String name = null;
	public int plusNum = 0;
	public int minipoint = 0;
	public boolean isConfirmed = false;
	public int selectable = 0;
	
}
