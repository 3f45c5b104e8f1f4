/*
 * Replaces short status texts shown by the POS terminal with longer Slovenian explanations for the
 * cashier and returns any other text unchanged. The map is filled once, in the static block, and
 * is only read afterwards.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart.gui;

import java.util.HashMap;
import java.util.Map;

import si.quasara.common.util.StringUtils;

public class MessageSubstitution {

    /**
     * Keys are stored in upper case because lookups upper-case the incoming message, so a key
     * added in lower or mixed case would not be found.
     */
    private static Map<String, String> TERMINAL_MESSAGE_SUBSTITUTIONS = new HashMap<>();
    static {

        TERMINAL_MESSAGE_SUBSTITUTIONS
            .put("POTEGNI/VSTAVI KART.",
                    "Čakam, da kupec brezstično prisloni ali vstavi kartico.\n" + "Postopka ni možno prekiniti tu na blagajni, ga je pa možno\n"
                        + "na POS terminalu tako, da pritisnete rdečo tipko.\n" + "Če pritisnete na rdečo tipko, plačilo ne bo sprovedeno!");

        TERMINAL_MESSAGE_SUBSTITUTIONS.put("CARD PROCESSING", "Izvajanje plačila s kartico.");
        TERMINAL_MESSAGE_SUBSTITUTIONS.put("NEUSPESNO", "Izvedba plačila je bila neuspešna.");
        TERMINAL_MESSAGE_SUBSTITUTIONS.put("PREKINJENO", "Izvedba plačila je bila prekinjena na POS terminalu.");
        TERMINAL_MESSAGE_SUBSTITUTIONS.put("PONOVI PRENOS PROMETA",
                "Izvedba plačila s kartico ni možna, ker se ni izvedel zadnji\n"
                    + "prenos prometa med POS terminalom in banko.\n"
                    + "Na POS terminalu je potrebno ročno pognati ponoven prenos prometa.\n"
                    + "Na starejših POS terminalih zraven tipke F3 piše PRENOS in pritisnete F3.\n"
                    + "Če zraven F3 piše kaj drugega, npr. Flik, pritisnite tipko 'Tarča',\n"
                    + "nato 1-ZBIRNIK, nato 0-PRENOS PROMETA.\n"
                    + "Način ni nujno enak na vseh POS terminalih, zato vam Kasomat ne more\n"
                    + "povedati točno, kaj pritisnete.");
    }

    /**
     * Matching ignores case: "card processing" and "Card Processing" both return the text stored
     * under CARD PROCESSING. Null and empty input is returned as is, and an unknown message passes
     * through unchanged, so callers can apply this to every terminal message.
     */
    public static String substituteMessage(String message) {
        if (StringUtils.isEmptyOrNull(message)) {
            return message;
        }
        if (TERMINAL_MESSAGE_SUBSTITUTIONS.containsKey(message.toUpperCase())) {
            return TERMINAL_MESSAGE_SUBSTITUTIONS.get(message.toUpperCase());
        }
        return message;
    }
}
