/*
 * Catalogue of programs a party may use, each with a flag marking Quasara software and the set of
 * countries where it is offered. The constructors fill that flag and set once per constant.
 * countryValues filters the constants by country through the private membership check and returns
 * them sorted by constant name with a shared comparator. The localized label is looked up by
 * constant name.
 */
package si.quasara.blagajna.party.data.common;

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

/**
 * Constants that pass true first are flagged as Quasara software; every constant is listed for
 * Country.SLOVENIA only.
 */
public enum ProgramInUse implements Localized {

//@formatter:off
    ADVANTIK(true, Country.SLOVENIA),
    ADVANTIK_LITE(true, Country.SLOVENIA),
    ADVANTIK_BENTRAL(true, Country.SLOVENIA),
    ASPIRO(Country.SLOVENIA),
    BIRO_ELEKTRONIK(Country.SLOVENIA),
    BIROKRAT(Country.SLOVENIA),
    BIROSISTEM_JARC(Country.SLOVENIA),
    BIROPOS(Country.SLOVENIA),
    ELEKTRONCEK_DOS(Country.SLOVENIA),
    ELEKTRONCEK(Country.SLOVENIA),
    LOGUS(Country.SLOVENIA),
    MICROCOCKTAIL(true, Country.SLOVENIA),
    MICROCOCKTAIL9(true, Country.SLOVENIA),
    MICROCOCKTAIL9_SIMPOS(true, Country.SLOVENIA),
    QUASARA_DOS(true, Country.SLOVENIA),
    MELOM(Country.SLOVENIA),
    NATURALIS(Country.SLOVENIA),
    NAVISION(Country.SLOVENIA),
    OBLAK_LOGATEC(Country.SLOVENIA),
    OPINFOS(Country.SLOVENIA),
    OPTIMA_SISTEMI(Country.SLOVENIA),
    PANTHEON(Country.SLOVENIA),
    POS_NUMERIC(Country.SLOVENIA),
    POS_SISTEM_JB_TOLMIN(Country.SLOVENIA),
    PROGRAMI_HODNIK(Country.SLOVENIA),
    TGS(Country.SLOVENIA),
    UNICUM(Country.SLOVENIA),
    VASCO(Country.SLOVENIA),
    VAVPYCOM(Country.SLOVENIA),
    GASTRODAT_ADVANTIK(true, Country.SLOVENIA),
    GASTRODAT_MICROCOCKTAIL(true, Country.SLOVENIA),
    FIDELITY(Country.SLOVENIA),
    FIDELITY_ADVANTIK(true, Country.SLOVENIA),
    FIDELITY_MICROCOCKTAIL(true, Country.SLOVENIA),
    HOTELINCO(Country.SLOVENIA),
    HOTELINCO_ADVANTIK(true, Country.SLOVENIA),
    HOTELINCO_MICROCOCKTAIL(Country.SLOVENIA),
    HISOFT(Country.SLOVENIA),
    GOFISKAL(Country.SLOVENIA),
    DRUGO(Country.SLOVENIA),
    GASTRODAT(Country.SLOVENIA),
    PROTEL(Country.SLOVENIA),
    E_BLAGAJNE(Country.SLOVENIA),
    MESEC(Country.SLOVENIA),
    REGISTRSKA_BLAGAJNA(Country.SLOVENIA),
    GRC(Country.SLOVENIA),
    SIMPOS(true, Country.SLOVENIA),
    LASER_LINE(Country.SLOVENIA),
    IMPRION(Country.SLOVENIA),
    ISTRA_INFORMATICKI_INZENJERING(Country.SLOVENIA),
    MIKROSTIL(Country.SLOVENIA),
    POS_SECTOR(Country.SLOVENIA),
    INFOS(Country.SLOVENIA),
    DRUGI_DOS_PROGRAMI(Country.SLOVENIA),
    DRUGI_WINDOWS_PROGRAMI(Country.SLOVENIA),
    DATALAB_POS(Country.SLOVENIA),
    ROCNI_RACUNI(Country.SLOVENIA),
    KASSA_POS(Country.SLOVENIA),
    ARBIS(Country.SLOVENIA),
    SKYPOS(Country.SLOVENIA),
    SIMPOS_LITE(true, Country.SLOVENIA),
    SUSTARSIC(Country.SLOVENIA),

    TRONPOS(Country.SLOVENIA),
    GEMPOS(Country.SLOVENIA),
    MAIS_FIDELITY(Country.SLOVENIA),
    MAIS_HOTELINCO(Country.SLOVENIA),
    TELEMACH(Country.SLOVENIA),
    SIMOBIL(Country.SLOVENIA),
    TELEKOM(Country.SLOVENIA),
    T2(Country.SLOVENIA),
    KOBEIN(Country.SLOVENIA),
    REMARIS(Country.SLOVENIA),
	MINTPOS(Country.SLOVENIA),
	MARKETINO(Country.SLOVENIA),
	QUORION(Country.SLOVENIA),
	BIRO_KODA(Country.SLOVENIA),
	
	ADVANTIK_POSREDNO(true, Country.SLOVENIA),
	ADVANTIK_POSREDNO_FERLINC(true, Country.SLOVENIA),
	ADVANTIK_POSREDNO_STARTEKS(true,Country.SLOVENIA),
	SIMPOS_OBCASNO(true, Country.SLOVENIA),
	SIMPOS_POSTIM_OBCASNO(true,Country.SLOVENIA),
	SIMPOS_POSREDNO_FERLINC(true, Country.SLOVENIA),
	SIMPOS_POSREDNO_STARTEKS(true,Country.SLOVENIA),
	SIMPOS_POSREDNO_BONAJO(true, Country.SLOVENIA),
	SIMPOS_LITE_OBCASNO(true,Country.SLOVENIA),
	SIMPOS_LITE_POSREDNO_EVROS(true,Country.SLOVENIA),
	MITS(Country.SLOVENIA),
	MEDIAORBIS(Country.SLOVENIA),
    MICROPOS(Country.SLOVENIA);
//@formatter:on

    private boolean quasaraSoftware;
    /**
     * Each constant has its own set, filled once in the constructor; duplicate countries collapse.
     */
    private Set<Country> countries = new HashSet<>();

    private static Comparator<ProgramInUse> COMPARATOR = new ProgramInUseComparator();

    /**
     * Constants given only countries are not Quasara software.
     */
    ProgramInUse(Country... countries) {
        this(false, countries);
    }

    ProgramInUse(boolean quasaraSoftware, Country... countries) {
        this.quasaraSoftware = quasaraSoftware;
        // An empty country list would leave the constant visible in no country.
        this.countries.addAll(Arrays.asList(countries));
    }

    @Override
    public String toLocalizedString() {
        // Key example: "ProgramInUse.T2".
        return I18n.i18n("ProgramInUse." + name());
    }

    private boolean isVisibleInCountry(Country country) {
        // HashSet.contains returns false for a null country, so null matches no constant.
        return countries.contains(country);
    }

    public boolean isQuasaraSoftware() {
        return quasaraSoftware;
    }

    /**
     * Scans all constants in declaration order, keeps those whose set contains the country, then
     * sorts them. Each call returns a new list, which is empty when nothing matches.
     */
    public static List<ProgramInUse> countryValues(Country country) {
        List<ProgramInUse> values = new ArrayList<>();
        for (ProgramInUse programInUse : ProgramInUse.values()) {
            if (programInUse.isVisibleInCountry(country)) {
                values.add(programInUse);
            }
        }
        // String comparison uses character codes, so "T2" sorts before "TELEKOM" because '2' is
        // below 'E'. "SIMPOS" also sorts before "SIMPOS_LITE" because a prefix comes first. The
        // result therefore differs from declaration order, where TELEKOM precedes T2.
        Collections.sort(values, COMPARATOR);
        return values;
    }

    private static class ProgramInUseComparator implements Comparator<ProgramInUse> {
        @Override
        public int compare(ProgramInUse o1, ProgramInUse o2) {
            // name() is the constant identifier, not the localized label, so the order is the same
            // in every language.
            return o1.name().compareTo(o2.name());
        }
    }
}
