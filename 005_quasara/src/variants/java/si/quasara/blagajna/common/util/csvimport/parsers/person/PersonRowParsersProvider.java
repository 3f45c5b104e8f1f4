/*
 * Builds the list of person row parsers for the default party, with the party-specific parsers
 * first and MgPersonRowParser always last.
 */
package si.quasara.blagajna.common.util.csvimport.parsers.person;

import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.util.csvimport.parsers.RowParser;
import si.quasara.blagajna.party.data.common.Party;

public class PersonRowParsersProvider {

	public static List<RowParser> getParsers() {
		List<RowParser> parsers = new ArrayList<>();
		parsers.addAll(getCustomParsers());
		parsers.add(new MgPersonRowParser());
		return parsers;
	}

	private static List<RowParser> getCustomParsers() {
		Party party = Party.defaultParty();
		List<RowParser> customParsers = new ArrayList<>();
		// The flags are checked independently, so a party with several of them set can get the
		// same parser type twice; a demo party that also has isKlub300 gets two
		// BK300PersonRowParser instances.
		if(party.isDemoFiscalisationParty()) {
			customParsers.add(new BK300PersonRowParser());
			customParsers.add(new CimosPersonRowParser());
		}
		if(party.isKlub300()) {
			customParsers.add(new BK300PersonRowParser());
		}
		if(party.isNjamko()) {
			customParsers.add(new CimosPersonRowParser());
		}
		return customParsers;
	}
}
