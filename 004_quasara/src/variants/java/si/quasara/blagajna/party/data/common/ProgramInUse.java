/*
 * Lists the programs a customer may already be using, each tagged with the countries where it is
 * offered, and returns those for one country sorted by constant name. Each constant stores its
 * countries in its own set when it is constructed. countryValues filters every constant through
 * that set, then sorts the result with one shared comparator. Labels come from the I18n lookup,
 * keyed by constant name.
 */
package si.quasara.blagajna.party.data.common;

import static si.quasara.blagajna.party.data.common.address.Country.CROATIA;
import static si.quasara.blagajna.party.data.common.address.Country.SLOVENIA;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.common.i18n.Localized;

public enum ProgramInUse implements Localized {

    /**
     * Each constant lists either Slovenia alone or Slovenia and Croatia; declaration order does
     * not matter to countryValues, which sorts by name.
     */
    ADVANTIK(Country.SLOVENIA, Country.CROATIA), ADVANTIK_LITE(Country.SLOVENIA, Country.CROATIA),
    ASPIRO(Country.SLOVENIA), BIRO_ELEKTRONIK(Country.SLOVENIA),
    BIROKRAT(Country.SLOVENIA), BIROSISTEM_JARC(Country.SLOVENIA),
    ELEKTRONCEK_DOS(Country.SLOVENIA), ELEKTRONCEK(Country.SLOVENIA),
    LOGUS(Country.SLOVENIA), MICROCOCKTAIL(Country.SLOVENIA, Country.CROATIA),
    QUASARA_DOS(Country.SLOVENIA), NATURALIS(Country.SLOVENIA),
    NAVISION(Country.SLOVENIA), OBLAK_LOGATEC(Country.SLOVENIA),
    OPINFOS(Country.SLOVENIA), OPTIMA_SISTEMI(Country.SLOVENIA),
    PANTHEON(Country.SLOVENIA), POS_NUMERIC(Country.SLOVENIA),
    PROGRAMI_HODNIK(Country.SLOVENIA), TGS(Country.SLOVENIA),
    UNICUM(Country.SLOVENIA), VASCO(Country.SLOVENIA),
    VAVPYCOM(Country.SLOVENIA), GASTRODAT_ADVANTIK(Country.SLOVENIA),
    GASTRODAT_MICROCOCKTAIL(Country.SLOVENIA), FIDELITY(Country.SLOVENIA),
    FIDELITY_ADVANTIK(Country.SLOVENIA), FIDELITY_MICROCOCKTAIL(Country.SLOVENIA),
    HOTELINCO(Country.SLOVENIA), HOTELINCO_ADVANTIK(Country.SLOVENIA),
    HOTELINCO_MICROCOCKTAIL(Country.SLOVENIA),
    DRUGO(Country.SLOVENIA), GASTRODAT(Country.SLOVENIA),
    PROTEL(Country.SLOVENIA), E_BLAGAJNE(Country.SLOVENIA),
    MESEC(Country.SLOVENIA),

    REGISTRSKA_BLAGAJNA(SLOVENIA, CROATIA), ESC(SLOVENIA, CROATIA), TOMISLAV_1994(SLOVENIA, CROATIA),
    GRC(SLOVENIA, CROATIA), SIMPOS(SLOVENIA, CROATIA), LASER_LINE(SLOVENIA, CROATIA),
    ISTRA_INFORMATICKI_INZENJERING(SLOVENIA, CROATIA), E_SUSTAVI(SLOVENIA, CROATIA),
    ITI_COMPUTERS(SLOVENIA, CROATIA), INFOART(SLOVENIA, CROATIA), DIS(SLOVENIA,
    CROATIA), RI_POS(SLOVENIA, CROATIA), RACUNALNI_INZENJERING(SLOVENIA, CROATIA),
    BIOS_COCKTAIL(SLOVENIA, CROATIA), MIKROSTIL(SLOVENIA, CROATIA), POS_SECTOR(SLOVENIA, CROATIA),
    INFOS(SLOVENIA, CROATIA), LOGIN(SLOVENIA, CROATIA), ZIS_SOFTWARE(SLOVENIA, CROATIA),
    DRUGI_DOS_PROGRAMI(SLOVENIA, CROATIA), DRUGI_WINDOWS_PROGRAMI(SLOVENIA, CROATIA),

    DATALAB_POS(SLOVENIA), ROCNI_RACUNI(SLOVENIA),
    KASSA_POS(SLOVENIA), ARBIS(SLOVENIA),
    SKYPOS(SLOVENIA), SIMPOS_LITE(SLOVENIA),
    SUSTARSIC(SLOVENIA), TRONPOS(SLOVENIA),
    GEMPOS(SLOVENIA), MAIS_FIDELITY(SLOVENIA),
    MAIS_HOTELINCO(SLOVENIA),

    TELEMACH(SLOVENIA), SIMOBIL(SLOVENIA),
    TELEKOM(SLOVENIA), T2(SLOVENIA),
    KOBEIN(SLOVENIA),

    MINTPOS(SLOVENIA), QUORION(SLOVENIA),
    BIRO_KODA(SLOVENIA),

    ADVANTIK_POSREDNO(SLOVENIA), SIMPOS_OBCASNO(SLOVENIA),
    SIMPOS_LITE_OBCASNO(SLOVENIA),

    MEDIAORBIS(SLOVENIA);

    /**
     * Sorts by name(), so the order is by identifier, not by localized label; e.g. ASPIRO precedes
     * BIROKRAT in any language.
     */
    private static Comparator<ProgramInUse> COMPARATOR = new ProgramInUseComparator();

    /**
     * A set, so a country repeated in a constant's arguments counts once.
     */
    private Set<Country> countries = new HashSet<>();

    /**
     * Runs once per constant with its varargs; with no arguments the set stays empty and the
     * constant would appear for no country.
     */
    ProgramInUse(Country... countries) {
        this.countries.addAll(Arrays.asList(countries));
    }

    public String toLocalizedString() {
        // The key is "ProgramInUse." plus the constant name, e.g. "ProgramInUse.TGS".
        return I18n.i18n("ProgramInUse." + name());
    }

    private boolean isVisibleInCountry(Country country) {
        return this.countries.contains(country);
    }

    /**
     * Builds a new list on each call; a null or unlisted country gives an empty list, because no
     * constant's set contains it.
     */
    public static List<ProgramInUse> countryValues(Country country) {
        List<ProgramInUse> values = new ArrayList<>();
        for (ProgramInUse programInUse : values()) {
            if (programInUse.isVisibleInCountry(country)) {
                values.add(programInUse);
            }
        }
        Collections.sort(values, COMPARATOR);
        return values;
    }

    private static class ProgramInUseComparator implements Comparator<ProgramInUse> {
        @Override
        public int compare(ProgramInUse o1, ProgramInUse o2) {
            // Plain String comparison, case-sensitive and ordered by character code: SIMPOS
            // precedes SIMPOS_LITE because the shorter prefix comes first, and ELEKTRONCEK
            // precedes E_BLAGAJNE because '_' sorts after uppercase letters.
            return o1.name().compareTo(o2.name());
        }
    }

}
