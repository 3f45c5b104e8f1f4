/*
 * Parses the plain-text reply of the SMS service into a message for the user. The reply is split
 * on "##", and a first part of "-1" marks an error. For an error, the second part is looked up in
 * a fixed table of service error codes and the fourth part is reported as the recipient. Any other
 * reply, including a null or empty one, yields the success message.
 */
package si.quasara.blagajna.sms;

import java.util.HashMap;
import java.util.Map;

import si.quasara.common.i18n.I18n;

public class SmsApiStatus {
	private static final String DELIMITER = "##";
	
	/**
	 * The array starts empty, so a null or empty response leaves isError false and reports
	 * success.
	 */
	private String[] errorParts = new String[] {};

	private static final int ERROR_PREFIX_INDEX = 0;
	private static final int ERROR_CODE_INDEX = 1;
	private static final int FROM_NUMBER_INDEX = 2;
	private static final int TO_NUMBER_INDEX = 3;
	
	/**
	 * This table maps the service's error code text to a Slovenian description. An unlisted code
	 * makes get return null, which is passed into the message unchanged.
	 */
	private static final Map<String, String> ERROR_CODES;
	
	static {
		ERROR_CODES = new HashMap<>();
		ERROR_CODES.put("1", "Napačno uporabniško ime ali geslo (bodite pozorni na male/velike črke)");
		ERROR_CODES.put("2", "Sporočilo je predolgo ali prazno. Sporočilo je daljše od 480 znakov ali pa je prazno.");
		ERROR_CODES.put("3", "Številka pošiljatelja ni pravilno tvorjena ali pa je prazna.");
		ERROR_CODES.put("4", "Številka prejemnika ni pravilno tvorjena ali pa je prazna.");
		ERROR_CODES.put("5", "Uporabnik nima dovolj kreditov.");
		ERROR_CODES.put("6", "Napaka na serverju");
		ERROR_CODES.put("7", "Številka pošiljatelja ni registrirana.");
		ERROR_CODES.put("8", "Referenca uporabnika ni veljavna.");
		ERROR_CODES.put("9", "Koda države ni veljavna.");
		ERROR_CODES.put("10", "ID pošiljatelja ni potrjen.");
		ERROR_CODES.put("11", "Koda države ni podprta");
		ERROR_CODES.put("12", "Številka pošiljatelja ni potrjena. Številko dodate na www.smsapi.si kot sms@vendor.example,\ngreste na Moja stran, Podatki računa, Dodaj številko pošiljatelja.\nSistem pošlje SMS s kodo na številko pošiljatelja in pri potrditvi javi napako, vendar vseeno doda številko.");
	}
	
	SmsApiStatus(String response) {
		if( response != null && !response.isEmpty() ) {
			errorParts = response.split(DELIMITER);
		}
	}
	
	private boolean isError() {
		return errorParts.length>0 && errorParts[0].equals("-1");
	}

	public String getStatusMessage() {
		if( isError() ) {
			// An error reply needs at least four parts. For example, "-1##5##111##222" gives code
			// "5" and recipient "222".
			return I18n.i18n("SmsApiStatus.Error", "Error: {0} accoured while sending SMS to {1}", ERROR_CODES.get(errorParts[ERROR_CODE_INDEX]), errorParts[TO_NUMBER_INDEX]);
		}
		return I18n.i18n("SmsApiStatus.OK", "Message sent successfully.");
	}

}
