/*
 * Builds the header text of an HTTP/1.1 POST request whose target is the function name. The
 * request line is followed by the inherited header fields and a closing blank line.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.protocol;

import org.jetbrains.annotations.NotNull;

public class RequestHeader extends Header {
	private String functionName;
	
	public RequestHeader(@NotNull String functionName) {
		this.functionName = functionName;
	}
	
	public void addFieldProperty(HeaderField field, String value) {
		addField(field, value);
	}
	
	private String getRequestLine() {
		return "POST " + functionName + " HTTP/1.1\r\n";
	}
	
	@Override
	public String toString() {
		return getRequestLine() + getFieldsString() + "\r\n";
	}
}
