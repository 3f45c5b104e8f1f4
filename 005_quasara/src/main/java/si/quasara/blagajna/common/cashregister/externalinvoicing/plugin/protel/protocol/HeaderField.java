/*
 * Names the known header fields. getField maps a wire name such as "Content-Length" back to
 * CONTENT_LENGTH; valueOf throws IllegalArgumentException for unknown names.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.protocol;

import si.quasara.common.util.StringUtils;

public enum HeaderField {

	CONTENT_LENGTH,
	TRANSACTION,
	RESERVATION,
	SUCCESS,
	OUTLET;
	
	@Override
	public String toString() {
		return StringUtils.toTitleCase(super.toString().replace("_", "-").toLowerCase());
	}
	
	public static HeaderField getField(String stringValue) {
		return HeaderField.valueOf(stringValue.replace("-", "_").toUpperCase());
	}
}
