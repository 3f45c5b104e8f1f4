/*
 * Answers one question about a party: may its invoices be changed by revision. It does this by
 * matching the party's name against a fixed set of names that a static initializer fills when the
 * class loads.
 */
package si.quasara.blagajna.party.data.common;

import java.util.HashSet;
import java.util.Set;

public class CanChangeInvoiceParties
{
    /**
     * Holds the exact names, including any embedded newline, so a match needs the stored name
     * character for character.
     */
    private static Set<String> parties = new HashSet<>();

    static {
        parties.add("Detajl in celota d.o.o.");
        parties.add("Marko Vzorec s.p.");
        parties.add("Luka Primerni s.p.");
        parties.add("Zgled, Jure Testni, s.p.");
        parties.add("Matej Poskusni s.p.");
        parties.add("Computel d.o.o.");
        parties.add("Športno - Kulturno Društvo Trnje");
        parties.add("Strix Sistemi,\nAvtomatizacija industrijskih procesov d.o.o.");
        parties.add("Quasara knjižnica artiklov");
        parties.add("Tomaž Vzorčni s.p.");
        parties.add("GMR, gostinstvo, d.o.o.");
        parties.add("Valerian d.o.o.");
        parties.add("Nejc Izmišljeni s.p.");
    }

    public static boolean isCanChangeInvoiceWithRevision(Party party)
    {
        // Compares the raw name with no case folding or trimming, and throws NullPointerException
        // when party is null.
        return parties.contains(party.getName());
    }

}
