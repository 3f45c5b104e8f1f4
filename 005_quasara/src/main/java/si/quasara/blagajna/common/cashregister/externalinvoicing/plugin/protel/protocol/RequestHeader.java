/*
 * Builds an outgoing request header as an HTTP-style text block. It has a "POST <function>
 * HTTP/1.1" line, then the fields, then a blank CRLF line that ends the header.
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
		return new StringBuilder()
			.append("POST " + functionName + " HTTP/1.1" + "\r\n")
			.toString();
	}

	@Override
	public String toString() {
		return getRequestLine() + getFieldsString() + "\r\n";
	}
}
