/*
 * Builds the list of person row parsers available to the default party and looks one up by its
 * format name.
 */
package si.quasara.blagajna.common.util.csvimport.parsers.person;

import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.util.csvimport.parsers.RowParser;
import si.quasara.blagajna.party.data.common.Party;

public class PersonRowParsersProvider {

	public static List<RowParser> getParsers() {

		List<RowParser> parsers = new ArrayList<RowParser>();
		// Custom parsers come first and MgPersonRowParser is always last; a new list with new
		// parser instances is created on every call.
		parsers.addAll(getCustomParsers());
		parsers.add(new MgPersonRowParser());
		return parsers;

	}

	public static RowParser getParserForName(String name) {

		for (RowParser rowParser : getParsers()) {
			// Matching ignores case and the first hit wins, so list order decides which parser is
			// returned; a null or unknown name yields null.
			if (rowParser.getFormatName().equalsIgnoreCase(name)) {
				return rowParser;
			}
		}

		return null;
	}


	private static List<RowParser> getCustomParsers() {

		Party party = Party.defaultParty();

		List<RowParser> customParsers = new ArrayList<>();

		// Each flag is checked independently, so a party that is both the demo party and, for
		// example, isNjamko gets that parser added twice.
		if(party.isDemoFiscalisationParty()) {
			customParsers.add(new BK300PersonRowParser());
			customParsers.add(new NjamkoPersonRowParser());
			customParsers.add(new LekPersonRowParser());
			customParsers.add(new DomelPersonRowParser());
		}

		if (party.isKlub300()) {
			customParsers.add(new BK300PersonRowParser());
		}

		if (party.isNjamko()) {
			customParsers.add(new NjamkoPersonRowParser());
		}

		if (party.isVivo()) {
			customParsers.add(new LekPersonRowParser());
		}

		if (party.isDomelIgorMarin()) {
			customParsers.add(new DomelPersonRowParser());
		}

		return customParsers;
	}
}
