/*
 * Maps numeric Protel error codes to enum constants that carry a localized message. The static
 * block fills the lookup map from values() when the class loads, so getErrorByCode returns null
 * for any code without a constant.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.protocol;

import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum Error implements Localized {
	NO_RESERVATION(1028);
	
	private static Map<Integer, Error> codeToError;
	
	static {
		codeToError = new HashMap<Integer, Error>();
		
		for (Error error : values()) {
			codeToError.put(error.getCode(), error);
		}
	}
	
	public static Error getErrorByCode(Integer code) {
		return codeToError.get(code);
	}
	
	private Integer code;
	
	private Error(Integer code) {
		this.code = code;
	}
	
	public Integer getCode() {
		return code;
	}
	
	@Override
	public String toLocalizedString() {
		// The key is built from the constant name, for example "ProtelError.NO_RESERVATION".
		return I18n.i18n("ProtelError." + name());
	}
}
