package com.velneria.timapi.constants;

/**
 * Distinguishes the two kinds of WOL list: match entries and program entries.
 */
public enum VasInfoListType {
	/** WOL matching */
	WOL_MATCH,
	/** WOL program */
	WOL_PROGRAM;
}
