/*
 * Reads the raw text body returned by the SMS web service and turns it into a localized status
 * message. The constructor splits the response on ## into parts, and a null or empty response
 * leaves no parts, which counts as success. Only when the first part is -1 is the second part
 * looked up in the fixed table of error codes, with the fourth part shown as the recipient.
 */
package si.quasara.blagajna.sms;

import java.util.HashMap;
import java.util.Map;

import si.quasara.common.i18n.I18n;

/**
 * Preberemo in predstavimo status vrnjenega sms-a.
 */
public class SmsApiStatus {

    /**
     * Stevilke,ki se vrnejo kot status operacije locene so s tem vzorcem.
     */
    private static final String DELIMITER = "##";

    /**
     * Ob napaki se celoten string razbije na dele, ki so locene s {@link #DELIMITER}-om.
     * Prvi del je lahko -1, kar pomeni napako.
     */
    private String[] errorParts = new String[0];

    // Indeksi sestavnih delov
    private static final int ERROR_PREFIX_INDEX = 0;
    private static final int ERROR_CODE_INDEX   = 1; // 1 dobimo le ob napaki
    private static final int FROM_NUMBER_INDEX  = 2;
    /**
     * Example: the response "-1##5##111##222" splits into "-1", "5", "111", "222", so the code is
     * "5" and the recipient is "222".
     */
    private static final int TO_NUMBER_INDEX    = 3;

    /**
     * Keys are the code strings exactly as received; a code missing from the table gives null from
     * get.
     */
    private static final Map<String, String> ERROR_CODES = new HashMap<>();

    static {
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
        ERROR_CODES.put("12", "Številka pošiljatelja ni potrjena. Številko pošiljatelja dodate v svojem profil na " +
                "strani smsapi in jo potrdite po navodilih.");
    }


    /**
     * Package-private, so it is built from a service reply; split also drops trailing empty parts.
     */
    SmsApiStatus(String response) {
        if (response != null && !response.isEmpty()) {
            errorParts = response.split(DELIMITER);
        }
    }

    /**
     * Any first part other than exactly "-1", including no parts at all, is treated as success.
     */
    private boolean isError() {
        return errorParts.length > 0 && errorParts[ERROR_PREFIX_INDEX].equals("-1");
    }


    public String getStatusMessage() {
        if (isError()) {
            // Relies on an error reply having at least four parts, since index 3 is read directly.
            return I18n.i18n("SmsApiStatus.Error", "Error: {0} accoured while sending SMS to {1}",
                    new Object[]{ERROR_CODES.get(errorParts[ERROR_CODE_INDEX]), errorParts[TO_NUMBER_INDEX]});
        }
        return I18n.i18n("SmsApiStatus.OK", "Message sent successfully.");
    }

}
