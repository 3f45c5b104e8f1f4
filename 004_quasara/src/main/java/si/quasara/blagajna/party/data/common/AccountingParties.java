/*
 * Holds a fixed set of party names, filled once when the class loads, and answers whether a party
 * is one of them by its name alone.
 */
package si.quasara.blagajna.party.data.common;

import java.util.HashSet;
import java.util.Set;

public class AccountingParties {

	private static Set<String> parties = new HashSet<>();

	static {
		parties.add("Detajl in celota d.o.o.");
		parties.add("Andrej Primer s.p.");
		parties.add("Luka Vzorec s.p.");
		parties.add("Andrej Zgled s.p.");
		parties.add("Matej Testni s.p.");
		parties.add("Mave d.o.o.");
		parties.add("Madeira d.o.o.");
		parties.add("Computel d.o.o.");
		parties.add("Strix Sistemi,\nAvtomatizacija industrijskih procesov d.o.o.");
		parties.add("Quasara knji\u017enica artiklov");
	}

	/**
	 * Exact, case-sensitive match on the whole name, embedded line breaks included; a party with a
	 * null name is simply not found.
	 */
	public static boolean isAccounting(Party party) {
		return parties.contains(party.getName());
	}
}
