/*
 * Prints whatever the inherited buffer holds to standard output, with no trailing newline, when
 * end is called.
 */
package org.dranotix.json;

public class StdoutStreamErrorListener extends BufferErrorListener {

	public void end() {
		System.out.print(buffer.toString());
	}

}
