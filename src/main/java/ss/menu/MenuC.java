/*
 * Menu constants: page name, source name, three source codes, the root entry's name and
 * description, and device codes.
 */
package ss.menu;

public class MenuC {

	public static final String MENU_pageName = "menu";

	public static final String MENU_src = "GrcdUse";

	public static final String MENU_persSrc = "0";
	public static final String MENU_defSrc = "1";
	public static final String MENU_rootSrc = "2";

	public static final String MENU_root = "menuRoot";
	public static final String MENU_rootDesc = "菜单根部";

	/**
	 * MenuB sets dev to DEV_all (1) by default.
	 */
	public static final int DEV_all = 1;
	public static final int DEV_pc = 2;
	public static final int DEV_md = 3;
}
