/*
 * Describes how receipts are delivered to one recipient. Terminal keeps a live list of these,
 * which callers edit in place. Each value is stored unchecked, so a zero or negative width or a
 * null format passes through as given.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.PrintFlag;
import com.velneria.timapi.constants.PrintFormat;
import com.velneria.timapi.constants.Recipient;

import java.util.EnumSet;

/**
 * How the receipts for one recipient are delivered: their format, width in characters and flags.
 */
public class PrintOption {

	private final Recipient recipient;
	private final PrintFormat printFormat;
	private final int printWidth;
	private final EnumSet<PrintFlag> printFlags;

	/**
	 * The EnumSet is kept, not copied, so later edits to the caller's set show through
	 * getPrintFlags.
	 */
	public PrintOption(Recipient recipient, PrintFormat printFormat, int printWidth, EnumSet<PrintFlag> printFlags) {
		this.recipient = recipient;
		this.printFormat = printFormat;
		this.printWidth = printWidth;
		this.printFlags = printFlags;
	}

	public Recipient getRecipient() {
		return recipient;
	}

	public PrintFormat getPrintFormat() {
		return printFormat;
	}

	public int getPrintWidth() {
		return printWidth;
	}

	public EnumSet<PrintFlag> getPrintFlags() {
		return printFlags;
	}
}
