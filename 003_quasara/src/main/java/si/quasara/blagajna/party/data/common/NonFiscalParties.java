/*
 * Tells whether a party, or a party name, belongs to a fixed set treated as non-fiscal. The static
 * initializer loads the names when the class is first used. Each name passes through
 * StringUtils.removeCarons on the way in and again at lookup. That way a stored name and a queried
 * name are compared in the same normalized form.
 */
package si.quasara.blagajna.party.data.common;

import java.util.HashSet;
import java.util.Set;

import si.quasara.common.util.StringUtils;

public class NonFiscalParties
{
    /**
     * Stores names after caron removal; a name listed twice is kept once.
     */
    private static Set<String> parties = new HashSet<>();

    static {
        addNonFiscalParty("Kralj Miha");
        addNonFiscalParty("Zupan Gregor");
        addNonFiscalParty("Airfu d.o.o.");
        addNonFiscalParty("Primerno, Blaž Kovač");
        addNonFiscalParty("Rambit d.o.o., Ljubljana");
        addNonFiscalParty("Sportno kulturno turisticno drustvo Sinji vrh");
        addNonFiscalParty("MCG d.o.o.");
        addNonFiscalParty("Marko Vzorec s.p.");
        addNonFiscalParty("Luka Primerni s.p.");
        addNonFiscalParty("Zgled, Jure Testni, s.p.");
        addNonFiscalParty("Matej Poskusni s.p.");
        addNonFiscalParty("Computel d.o.o.");
        addNonFiscalParty("Športno - Kulturno Društvo Trnje");
        addNonFiscalParty("Strix Sistemi,\nAvtomatizacija industrijskih procesov d.o.o.");
        addNonFiscalParty("Quasara knjižnica artiklov");
        addNonFiscalParty("Tomaž Vzorčni s.p.");
        addNonFiscalParty("GMR, gostinstvo, d.o.o.");
        addNonFiscalParty("AD Welding service d.o.o.");
        addNonFiscalParty("Valerian d.o.o.");
        addNonFiscalParty("Gast Grosist d.o.o.");
        addNonFiscalParty("Gast servis d.o.o.");
        addNonFiscalParty("SGTŠ Radovljica");
        addNonFiscalParty("Nejc Izmišljeni s.p.");
        addNonFiscalParty("Modra Pomoč d.o.o.");
        addNonFiscalParty("DRŽAVNI ZBOR REPUBLIKE SLOVENIJE\nRedna dejavnost");
        addNonFiscalParty("D2 d.o.o. proizvodnja");
        addNonFiscalParty("MCG d.o.o.");
        addNonFiscalParty("Polycom Škofja Loka d.o.o.");
        addNonFiscalParty("Foto 123 d.o.o.");
        addNonFiscalParty("Vzor, Nina Hribar s.p.");
        addNonFiscalParty("Esol d.o.o.");
        addNonFiscalParty("Quasara Time, Prvi Hotel Center d.o.o.");
    }

    private static void addNonFiscalParties(String ... partyNames)
    {
        // Adds each given name through addNonFiscalParty, so it gets the same normalization.
        for (String partyName : partyNames) {
            addNonFiscalParty(partyName);
        }
    }

    private static void addNonFiscalParty(String partyName)
    {
        // Normalizing here and in isNonFiscal must stay paired; changing only one side would make
        // matches fail.
        parties.add(StringUtils.removeCarons(partyName));
    }

    public static boolean isNonFiscal(Party party)
    {
        // Looks up the party by name, so a null party throws NullPointerException.
        return isNonFiscal(party.getName());
    }

    public static boolean isNonFiscal(String partyName)
    {
        return parties.contains(StringUtils.removeCarons(partyName));
    }
}
