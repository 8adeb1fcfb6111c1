/*
 * An immutable entry for the action bar's navigation. icon and selIcon are drawable resource ids.
 */
package com.dalvozo.actionbar.model;

/** An entry of the action bar's list navigation: its title and its icon, plain and chosen. */
public class SpinnerNavItem {

	public final String title;
	public final int icon;
	public final int selIcon;

	public SpinnerNavItem(String title, int icon, int selIcon) {
		this.title = title;
		this.icon = icon;
		this.selIcon = selIcon;
	}
}
