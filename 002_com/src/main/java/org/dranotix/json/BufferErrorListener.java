package org.dranotix.json;

/**
 * Collects error text in a buffer; end() is called when there is no more to collect.
 */
public class BufferErrorListener {

	protected final StringBuffer buffer = new StringBuffer();

	public void end() {
	}
}
