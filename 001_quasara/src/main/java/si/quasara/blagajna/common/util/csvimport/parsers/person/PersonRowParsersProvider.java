/*
 * Builds the list of person-row parsers offered for import and looks a parser up by its format
 * name. Customer-specific parsers are chosen from flags of the default party, and
 * MgPersonRowParser is added last every time.
 */
package si.quasara.blagajna.common.util.csvimport.parsers.person;

import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.util.csvimport.parsers.RowParser;
import si.quasara.blagajna.party.data.common.Party;

public class PersonRowParsersProvider {

    /**
     * Each call builds a new list with new parser instances, so the caller owns what it gets.
     */
    public static List<RowParser> getParsers() {
        List<RowParser> rowParsers = new ArrayList<>();

        rowParsers.addAll(getCustomParsers());
        rowParsers.add(new MgPersonRowParser());

        return rowParsers;
    }

    public static RowParser getParserForName(String formatName) {
        // The match ignores case, and the first parser in list order wins; null means no format
        // matched. Custom parsers come before MgPersonRowParser, so they are found first if names
        // coincide.
        for (RowParser rowParser : getParsers()) {
            if (rowParser.getFormatName().equalsIgnoreCase(formatName)) {
                return rowParser;
            }
        }

        return null;
    }

    private static List<RowParser> getCustomParsers() {
        Party party = Party.defaultParty();
        List<RowParser> customParsers = new ArrayList<>();

        // The demo party receives all six custom parsers, and each later flag adds the one parser
        // tied to it.
        if (party.isDemoFiscalisationParty()) {
            customParsers.add(new BK300PersonRowParser());
            customParsers.add(new NjamkoPersonRowParser());
            customParsers.add(new LekPersonRowParser());
            customParsers.add(new DomelPersonRowParser());
            customParsers.add(new TelekomPersonRowParser());
            customParsers.add(new PolycomPersonRowParser());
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

        if (party.isDulcis()) {
            customParsers.add(new TelekomPersonRowParser());
        }

        if (party.isPolycom()) {
            customParsers.add(new PolycomPersonRowParser());
        }

        return customParsers;
    }
}
