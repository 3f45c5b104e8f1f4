/*
 * Holds the header fields that Protel requests and responses share, kept in a map keyed by
 * HeaderField. Subclasses add fields and render them through getFieldsString. The accessors parse
 * the Content-Length, Transaction and Success values as integers, so those fields must be present
 * and numeric before they are read.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * A base class for RequestHeader and ResponseHeader
 *
 */
public abstract class Header {

	private Map<HeaderField, String> fields = new HashMap<HeaderField, String>();
	
	@Override
	public abstract String toString();
	
	String getFieldsString() {
		StringBuilder sb = new StringBuilder();
		
		for (Map.Entry<HeaderField, String> propertyEntry : fields.entrySet()) {
			// Each field becomes a "Name: value" line ending in CRLF, in HashMap iteration order
			// rather than insertion order.
			sb.append(propertyEntry.getKey().toString() + ": " + propertyEntry.getValue() + "\r\n" );
		}

		return sb.toString();
	}

	void addField(HeaderField field, String value) {
		fields.put(field, value);
	}
	
	/**
	 * A body is expected only when Content-Length was set.
	 */
	public boolean idBodyExpected() {
		return fields.containsKey(HeaderField.CONTENT_LENGTH);
	}

	public int getContentLength() {
		return Integer.parseInt(fields.get(HeaderField.CONTENT_LENGTH));
	}
	
	public int getTransactionNumber() {
		return Integer.parseInt(fields.get(HeaderField.TRANSACTION));
	}

	public boolean isError() {
		return Integer.parseInt(fields.get(HeaderField.SUCCESS)) != 0;
	}
	
	public String getErrorMessage(String serverErrorMessage) {
		// A Success code of 1028 yields the localized NO_RESERVATION text; any other code falls
		// back to the server's message.
		Error error = Error.getErrorByCode(Integer.parseInt(fields.get(HeaderField.SUCCESS)));
		
		if (error != null) {
			return error.toLocalizedString();
		} else {
			return serverErrorMessage;
		}
	}
}
