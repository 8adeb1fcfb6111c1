/*
 * Plain data holder for one sticker category: its name, state, category key and sticker count
 * scount.
 */
package com.dalvozo.util.sticker;

public class Emoji {
	public String name;
	public int state;
	public String category;
	public int scount;
}
