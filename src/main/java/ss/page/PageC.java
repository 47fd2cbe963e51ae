/*
 * Constants shared by the page code: patterns for reading fit-height or drag settings from page
 * markup, file extensions, page names and suffixes, and request parameter names.
 */
package ss.page;

public class PageC {
	/**
	 * Group 1 captures the attribute name and group 2 its value, one pattern per quote style, e.g.
	 * ssFith="300" yields ssFith and 300.
	 */
	public static String[] REG_fithOrDraghArr={
		"(ssFith|ssDragh)\\s*?=\\s*?\"([^\"]+)\"",
		"(ssFith|ssDragh)\\s*?=\\s*?'([^']+)'"
	};
	/**
	 * Group 1 captures the digits passed to fitHeightbqgd, e.g. 240.
	 */
	public static String[] REG_labelHeightArr={
		"wd\\.display\\.fitHeightbqgd\\(([0-9]+)\\)"
	};
	
	public static final int PAGE_baseInfoType=10111;
	
	public static final String PAGE_ssExt=".ss.jsp";
	public static final String PAGE_homeExt=".home.jsp";
	
	public static final String PAGE_info="info";
	public static final String PAGE_ssInp="objInp";
	public static final String PAGE_ddpEdit = "ddpEdit";
	public static final String PAGE_seqSort = "seqSort";

	/**
	 * Suffixes DataTag passes to ObjU.rdObjPageName to pick which sub-page of an object to
	 * include.
	 */
	public static final String PAGE_inpSfx="_inp";
	public static final String PAGE_miniInpSfx="_miniInp";
	public static final String PAGE_baseInfoSfx="_baseInfo";
	public static final String PAGE_miniInfoSfx="_miniInfo";
	public static final String PAGE_prtInfoSfx="_prtInfo";
	
	public static final String PAGE_pubEnd="_pub";
		
	public static final String PAGE_mdPmsg="ryxx";
	public static final String PAGE_mdSearch="ss";
	public static final String PAGE_mdTask="dbgg";
	
	public static final String REQ_pageName="wdComponentID";
	public static final String PAGE_objName="wdViewObject";
	public static final String PAGE_infoJson="wdpageinformation";
	public static final String PAGE_tokenList="wdPageTokenList";
	
	public static final String WIN_closeParm="wdclosewindowparam";
	
	
	public static final String SEP_subpageDesc="·";
}
