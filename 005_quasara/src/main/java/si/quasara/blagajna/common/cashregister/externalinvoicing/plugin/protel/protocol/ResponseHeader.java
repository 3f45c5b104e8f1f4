/*
 * Holds a parsed response header. It keeps the status line as received and fills fields from lines
 * read one at a time.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.protocol;

import org.jetbrains.annotations.NotNull;

public class ResponseHeader extends Header {

	private String statusLine;
	
	public ResponseHeader(@NotNull String statusLine) {
		this.statusLine = statusLine;
	}
	
	public void addFieldProperty(@NotNull String responseLine) {
		// Each line must contain ": ", otherwise keyValue[1] does not exist.
		String[] keyValue = responseLine.split(": ");
		addField(HeaderField.getField(keyValue[0]), keyValue[1]);
	}

	@Override
	public String toString() {
		return statusLine + getFieldsString() + "\r\n";
	}
}
