/*
 * Replaces known status texts from the card terminal with longer Slovenian explanations for the
 * cashier. A text matches when its upper-cased form equals a key exactly. Texts with no match come
 * back unchanged.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart.gui;

import java.util.HashMap;
import java.util.Map;

import si.quasara.common.util.StringUtils;

public class MessageSubstitution {

	/**
	 * Keys must be stored in upper case because lookups use the upper-cased message, so a key
	 * containing lower-case letters could never match.
	 */
	private static Map<String, String> TERMINAL_MESSAGE_SUBSTITUTIONS = new HashMap<String, String>();

	static {
		TERMINAL_MESSAGE_SUBSTITUTIONS.put("POTEGNI/VSTAVI KART.", "Čakam, da kupec brezstično prisloni ali vstavi kartico.\nPostopka ni možno prekiniti tu na blagajni, ga je pa možno\n"
				+ "na POS terminalu tako, da pritisnete rdečo tipko.\n"
				+ "Če pritisnete na rdečo tipko, plačilo ne bo sprovedeno!");
		
		TERMINAL_MESSAGE_SUBSTITUTIONS.put("CARD PROCESSING", "Izvajanje plačila s kartico.");
		TERMINAL_MESSAGE_SUBSTITUTIONS.put("NEUSPESNO", "Izvedba plačila je bila neuspešna.");
		TERMINAL_MESSAGE_SUBSTITUTIONS.put("PREKINJENO", "Izvedba plačila je bila prekinjena na POS terminalu.");
		TERMINAL_MESSAGE_SUBSTITUTIONS.put("PONOVI PRENOS PROMETA", "Izvedba plačila s kartico ni možna, ker se ni izvedel zadnji\n"
				+ "prenos prometa med POS terminalom in banko.\n"
				+ "Na terminalu obstaja tipka za ponovni prenos prometa, ki jo pritisnite.\n"
				+ "Ponavadi je ta tipka F3. Tipka ni nujno enaka na vseh\n"
				+ "POS terminalih, zato vam Kasirnik ne more povedati točno, kaj pritisnete.");
	}
	
	public static String substituteMessage(String message) {
		// Null and empty messages are returned as they are, before toUpperCase could be called on
		// a null.
		if (StringUtils.isEmptyOrNull(message)) {
			return message;
		}
		
		// For example, "prekinjeno" upper-cases to "PREKINJENO" and gets that entry's text, while
		// "Prekinjeno " with a trailing space matches no key and is returned unchanged.
		if (TERMINAL_MESSAGE_SUBSTITUTIONS.containsKey(message.toUpperCase())) {
			return TERMINAL_MESSAGE_SUBSTITUTIONS.get(message.toUpperCase());
		}
		
		return message;
	}
}
