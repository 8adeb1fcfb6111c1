package com.dalvozo.ui;

/** An entry of the main screen's drawer list. */
public class DrawerItem {
}
