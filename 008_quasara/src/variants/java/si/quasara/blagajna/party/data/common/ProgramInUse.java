/*
 * Catalogue of programs a customer may have in use, each tagged with the countries where it is
 * offered. Callers ask for one country's list and get it filtered and sorted alphabetically by
 * constant name.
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
	 * Each constant lists its countries; a program shown in several countries names them all, for
	 * example both SLOVENIA and CROATIA.
	 */
	ADVANTIK(SLOVENIA, CROATIA),
	ADVANTIK_LITE(SLOVENIA, CROATIA),
	ASPIRO(SLOVENIA),
	BIRO_ELEKTRONIK(SLOVENIA),
	BIROKRAT(SLOVENIA),
	BIROSISTEM_JARC(SLOVENIA),
	BIROPOS(SLOVENIA),
	ELEKTRONCEK_DOS(SLOVENIA),
	ELEKTRONCEK(SLOVENIA),
	LOGUS(SLOVENIA),
	MICROCOCKTAIL(SLOVENIA, CROATIA),
	MICROCOCKTAIL9(SLOVENIA),
	MICROCOCKTAIL9_SIMPOS(SLOVENIA),
	QUASARA_DOS(SLOVENIA),
	MELOM(SLOVENIA),
	NATURALIS(SLOVENIA),
	NAVISION(SLOVENIA),
	OBLAK_LOGATEC(SLOVENIA),
	OPINFOS(SLOVENIA),
	OPTIMA_SISTEMI(SLOVENIA),
	PANTHEON(SLOVENIA),
	POS_NUMERIC(SLOVENIA),
	POS_SISTEM_JB_TOLMIN(SLOVENIA),
	PROGRAMI_HODNIK(SLOVENIA),
	TGS(SLOVENIA),
	UNICUM(SLOVENIA),
	VASCO(SLOVENIA),
	VAVPYCOM(SLOVENIA),
	GASTRODAT_ADVANTIK(SLOVENIA),
	GASTRODAT_MICROCOCKTAIL(SLOVENIA),
	FIDELITY(SLOVENIA),
	FIDELITY_ADVANTIK(SLOVENIA),
	FIDELITY_MICROCOCKTAIL(SLOVENIA),
	HOTELINCO(SLOVENIA),
	HOTELINCO_ADVANTIK(SLOVENIA),
	HOTELINCO_MICROCOCKTAIL(SLOVENIA),
	HISOFT(SLOVENIA),
	GOFISKAL(SLOVENIA),
	DRUGO(SLOVENIA),
	GASTRODAT(SLOVENIA),
	PROTEL(SLOVENIA),
	E_BLAGAJNE(SLOVENIA),
	MESEC(SLOVENIA),
	REGISTRSKA_BLAGAJNA(SLOVENIA, CROATIA),
	ESC(CROATIA),
	TOMISLAV_1994(CROATIA),
	GRC(SLOVENIA,CROATIA),
	SIMPOS(SLOVENIA,CROATIA),
	LASER_LINE(SLOVENIA,CROATIA),
	ISTRA_INFORMATICKI_INZENJERING(SLOVENIA,CROATIA),
	E_SUSTAVI(CROATIA),
	ITI_COMPUTERS(CROATIA),
	INFOART(CROATIA),
	DIS(CROATIA),
	RI_POS(CROATIA),
	RACUNALNI_INZENJERING(CROATIA),
	BIOS_COCKTAIL(CROATIA),
	MIKROSTIL(SLOVENIA, CROATIA),
	POS_SECTOR(SLOVENIA, CROATIA),
	INFOS(SLOVENIA, CROATIA),
	LOGIN(CROATIA),
	ZIS_SOFTWARE(CROATIA),
	DRUGI_DOS_PROGRAMI(SLOVENIA, CROATIA),
	DRUGI_WINDOWS_PROGRAMI(SLOVENIA, CROATIA),
	DATALAB_POS(SLOVENIA),
	ROCNI_RACUNI(SLOVENIA),
	KASSA_POS(SLOVENIA),
	ARBIS(SLOVENIA),
	SKYPOS(SLOVENIA),
	SIMPOS_LITE(SLOVENIA),
	SUSTARSIC(SLOVENIA),
	TRONPOS(SLOVENIA),
	GEMPOS(SLOVENIA),
	MAIS_FIDELITY(SLOVENIA),
	MAIS_HOTELINCO(SLOVENIA),
	TELEMACH(SLOVENIA),
	SIMOBIL(SLOVENIA),
	TELEKOM(SLOVENIA),
	T2(SLOVENIA),
	KOBEIN(SLOVENIA),
	MINTPOS(SLOVENIA),
	MARKETINO(SLOVENIA),
	QUORION(SLOVENIA),
	BIRO_KODA(SLOVENIA),
	ADVANTIK_POSREDNO(SLOVENIA),
	ADVANTIK_POSREDNO_FERLINC(SLOVENIA),
	ADVANTIK_POSREDNO_STARTEKS(SLOVENIA),
	SIMPOS_OBCASNO(SLOVENIA),
	SIMPOS_POSTIM_OBCASNO(SLOVENIA),
	SIMPOS_POSREDNO_FERLINC(SLOVENIA),
	SIMPOS_POSREDNO_STARTEKS(SLOVENIA),
	SIMPOS_POSREDNO_BONAJO(SLOVENIA),
	SIMPOS_LITE_OBCASNO(SLOVENIA),
	SIMPOS_LITE_POSREDNO_EVROS(SLOVENIA),
	MEDIAORBIS(SLOVENIA);

	/**
	 * Compares constant names, not localized labels, so the order in a translated display follows
	 * the identifiers rather than the shown text.
	 */
	private static Comparator<ProgramInUse> COMPARATOR;

	static {
		// Enum static initializers run after all constants are constructed, so the comparator
		// exists before countryValues can be called.
		COMPARATOR = new ProgramInUseComparator();
	}

	/**
	 * Each constant owns its own set; repeating a country in the constructor arguments leaves a
	 * single entry.
	 */
	private Set<Country> countries = new HashSet<Country>(); 
	
	ProgramInUse(Country... countries) {
		this.countries.addAll(Arrays.asList(countries));
	}
	
	public String toLocalizedString() {
		// The translation key is "ProgramInUse." plus the constant name, for example
		// "ProgramInUse.ADVANTIK".
		return I18n.i18n("ProgramInUse." + name());
	}

	private boolean isVisibleInCountry(Country country) {
		return countries.contains(country);
	}
	
	/**
	 * Returns a new list on every call, so callers may modify it. A country no constant names, or
	 * null, yields an empty list because HashSet.contains then finds nothing.
	 */
	public static List<ProgramInUse> countryValues(Country country) {
		List<ProgramInUse> values = new ArrayList<ProgramInUse>();
		for (ProgramInUse programInUse : values()) {
			if (programInUse.isVisibleInCountry(country)) {
				values.add(programInUse);
			}
		}
		// Declaration order is discarded: for CROATIA, ADVANTIK precedes ADVANTIK_LITE, and
		// BIOS_COCKTAIL precedes DIS.
		Collections.sort(values, COMPARATOR);
		return values;
	}	

	private static class ProgramInUseComparator implements Comparator<ProgramInUse> {
		public int compare(ProgramInUse o1, ProgramInUse o2) {
			return o1.name().compareTo(o2.name());
		}
	}
	
}
