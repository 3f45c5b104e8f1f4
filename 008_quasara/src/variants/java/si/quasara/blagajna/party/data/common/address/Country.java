/*
 * Models countries as a fixed set of instances, one per public static constant. Each instance
 * carries a two-letter code, an upper-case English name and a three-character numeric code. When
 * the class initializes, reflection walks those constants and registers each one in lookup maps
 * keyed by code, name and numeric code, and in a flat list; a separate hand-written list marks the
 * EU subset. Static finders read these maps, while instances render a translated name through the
 * i18n layer and sort by it. Because the constructors are private, the constants are the only
 * instances, so reference identity works as value equality.
 */
package si.quasara.blagajna.party.data.common.address;

import java.lang.reflect.Field;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.I18nBundle;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.i18n.Localized;

/**
 * Implements Localized through toLocalizedString and Comparable through a collation of those
 * localized names, so the natural ordering depends on the active translations rather than on the
 * codes.
 */
public class Country implements Localized, Comparable<Country> {

	/**
	 * Two-letter code. It is the main key of countriesCodesMap and the suffix of the translation
	 * key, so "SI" gives "Country.SI".
	 */
	private String code;
	/**
	 * Extra code accepted by getCountryByCode for the same country. It is null for every constant
	 * except KOSOVO, where it is "KS". It is never put into the name or numeric maps and has no
	 * getter.
	 */
	private String oldCode;
	/**
	 * Upper-case English name. It is both the key of countriesNamesMap and the fallback display
	 * text when no translation is returned.
	 */
	private String name;
	/**
	 * Kept as a String so leading zeros survive: AFGHANISTAN holds "004", and a lookup with "4"
	 * finds nothing. For KOSOVO it is null.
	 */
	private String numericCode;

	/**
	 * Each constant passes code, name and numeric code to the three-argument constructor, which
	 * leaves oldCode null. Declaring another public static final Country here is enough to make it
	 * findable, because the static initializer discovers constants by reflection. It must still be
	 * declared before the static block below.
	 */
	public static final Country AFGHANISTAN = new Country("AF", "AFGHANISTAN", "004");
	public static final Country ALAND_ISLANDS = new Country("AX", "ALAND ISLANDS", "248");
	public static final Country ALBANIA = new Country("AL", "ALBANIA", "008");
	public static final Country ALGERIA = new Country("DZ", "ALGERIA", "012");
	public static final Country AMERICAN_SAMOA = new Country("AS", "AMERICAN SAMOA", "016");
	public static final Country ANDORRA = new Country("AD", "ANDORRA", "020");
	public static final Country ANGOLA = new Country("AO", "ANGOLA", "024");
	public static final Country ANGUILLA = new Country("AI", "ANGUILLA", "660");
	public static final Country ANTARCTICA = new Country("AQ", "ANTARCTICA", "010");
	public static final Country ANTIGUA_AND_BARBUDA = new Country("AG", "ANTIGUA AND BARBUDA", "028");
	public static final Country ARGENTINA = new Country("AR", "ARGENTINA", "032");
	public static final Country ARMENIA = new Country("AM", "ARMENIA", "051");
	public static final Country ARUBA = new Country("AW", "ARUBA", "533");
	public static final Country AUSTRALIA = new Country("AU", "AUSTRALIA", "036");
	public static final Country AUSTRIA = new Country("AT", "AUSTRIA", "040");
	public static final Country AZERBAIJAN = new Country("AZ", "AZERBAIJAN", "031");
	public static final Country BAHAMAS = new Country("BS", "BAHAMAS", "044");
	public static final Country BAHRAIN = new Country("BH", "BAHRAIN", "048");
	public static final Country BANGLADESH = new Country("BD", "BANGLADESH", "050");
	public static final Country BARBADOS = new Country("BB", "BARBADOS", "052");
	public static final Country BELARUS = new Country("BY", "BELARUS", "112");
	public static final Country BELGIUM = new Country("BE", "BELGIUM", "056");
	public static final Country BELIZE = new Country("BZ", "BELIZE", "084");
	public static final Country BENIN = new Country("BJ", "BENIN", "204");
	public static final Country BERMUDA = new Country("BM", "BERMUDA", "060");
	public static final Country BHUTAN = new Country("BT", "BHUTAN", "064");
	public static final Country BOLIVIA = new Country("BO", "BOLIVIA", "068");
	public static final Country BOSNIA_AND_HERZEGOVINA = new Country("BA", "BOSNIA AND HERZEGOVINA", "070");
	public static final Country BOTSWANA = new Country("BW", "BOTSWANA", "072");
	public static final Country BOUVET_ISLAND = new Country("BV", "BOUVET ISLAND", "074");
	public static final Country BRAZIL = new Country("BR", "BRAZIL", "076");
	public static final Country BRITISH_INDIAN_OCEAN_TERRITORY = new Country("IO", "BRITISH INDIAN OCEAN TERRITORY", "086");
	public static final Country BRUNEI_DARUSSALAM = new Country("BN", "BRUNEI DARUSSALAM", "096");
	public static final Country BULGARIA = new Country("BG", "BULGARIA", "100");
	public static final Country BURKINA_FASO = new Country("BF", "BURKINA FASO", "854");
	public static final Country BURUNDI = new Country("BI", "BURUNDI", "108");
	public static final Country CAMBODIA = new Country("KH", "CAMBODIA", "116");
	public static final Country CAMEROON = new Country("CM", "CAMEROON", "120");
	public static final Country CANADA = new Country("CA", "CANADA", "124");
	public static final Country CAPE_VERDE = new Country("CV", "CAPE VERDE", "132");
	public static final Country CAYMAN_ISLANDS = new Country("KY", "CAYMAN ISLANDS", "136");
	public static final Country CENTRAL_AFRICAN_REPUBLIC = new Country("CF", "CENTRAL AFRICAN REPUBLIC", "140");
	public static final Country CHAD = new Country("TD", "CHAD", "148");
	public static final Country CHILE = new Country("CL", "CHILE", "152");
	public static final Country CHINA = new Country("CN", "CHINA", "156");
	public static final Country CHRISTMAS_ISLAND = new Country("CX", "CHRISTMAS ISLAND", "162");
	public static final Country COCOS_KEELING_ISLANDS = new Country("CC", "COCOS (KEELING) ISLANDS", "166");
	public static final Country COLOMBIA = new Country("CO", "COLOMBIA", "170");
	public static final Country COMOROS = new Country("KM", "COMOROS", "174");
	public static final Country CONGO = new Country("CG", "CONGO", "178");
	public static final Country CONGO_THE_DEMOCRATIC_REPUBLIC_OF_THE = new Country("CD", "CONGO, THE DEMOCRATIC REPUBLIC OF THE", "180");
	public static final Country COOK_ISLANDS = new Country("CK", "COOK ISLANDS", "184");
	public static final Country COSTA_RICA = new Country("CR", "COSTA RICA", "188");
	public static final Country COTE_DIVOIRE = new Country("CI", "COTE D'IVOIRE", "384");
	public static final Country CROATIA = new Country("HR", "CROATIA", "191");
	public static final Country CUBA = new Country("CU", "CUBA", "192");
	public static final Country CYPRUS = new Country("CY", "CYPRUS", "196");
	public static final Country CZECH_REPUBLIC = new Country("CZ", "CZECH REPUBLIC", "203");
	public static final Country DENMARK = new Country("DK", "DENMARK", "208");
	public static final Country DJIBOUTI = new Country("DJ", "DJIBOUTI", "262");
	public static final Country DOMINICA = new Country("DM", "DOMINICA", "212");
	public static final Country DOMINICAN_REPUBLIC = new Country("DO", "DOMINICAN REPUBLIC", "214");
	public static final Country ECUADOR = new Country("EC", "ECUADOR", "218");
	public static final Country EGYPT = new Country("EG", "EGYPT", "818");
	public static final Country EL_SALVADOR = new Country("SV", "EL SALVADOR", "222");
	public static final Country EQUATORIAL_GUINEA = new Country("GQ", "EQUATORIAL GUINEA", "226");
	public static final Country ERITREA = new Country("ER", "ERITREA", "232");
	public static final Country ESTONIA = new Country("EE", "ESTONIA", "233");
	public static final Country ETHIOPIA = new Country("ET", "ETHIOPIA", "231");
	public static final Country FALKLAND_ISLANDS_MALVINAS = new Country("FK", "FALKLAND ISLANDS (MALVINAS)", "238");
	public static final Country FAROE_ISLANDS = new Country("FO", "FAROE ISLANDS", "234");
	public static final Country FIJI = new Country("FJ", "FIJI", "242");
	public static final Country FINLAND = new Country("FI", "FINLAND", "246");
	public static final Country FRANCE = new Country("FR", "FRANCE", "250");
	public static final Country FRENCH_GUIANA = new Country("GF", "FRENCH GUIANA", "254");
	public static final Country FRENCH_POLYNESIA = new Country("PF", "FRENCH POLYNESIA", "258");
	public static final Country FRENCH_SOUTHERN_TERRITORIES = new Country("TF", "FRENCH SOUTHERN TERRITORIES", "260");
	public static final Country GABON = new Country("GA", "GABON", "266");
	public static final Country GAMBIA = new Country("GM", "GAMBIA", "270");
	public static final Country GEORGIA = new Country("GE", "GEORGIA", "268");
	public static final Country GERMANY = new Country("DE", "GERMANY", "276");
	public static final Country GHANA = new Country("GH", "GHANA", "288");
	public static final Country GIBRALTAR = new Country("GI", "GIBRALTAR", "292");
	public static final Country GREECE = new Country("GR", "GREECE", "300");
	public static final Country GREENLAND = new Country("GL", "GREENLAND", "304");
	public static final Country GRENADA = new Country("GD", "GRENADA", "308");
	public static final Country GUADELOUPE = new Country("GP", "GUADELOUPE", "312");
	public static final Country GUAM = new Country("GU", "GUAM", "316");
	public static final Country GUATEMALA = new Country("GT", "GUATEMALA", "320");
	public static final Country GUERNSEY = new Country("GG", "GUERNSEY", "831");
	public static final Country GUINEA = new Country("GN", "GUINEA", "324");
	public static final Country GUINEA_BISSAU = new Country("GW", "GUINEA-BISSAU", "624");
	public static final Country GUYANA = new Country("GY", "GUYANA", "328");
	public static final Country HAITI = new Country("HT", "HAITI", "332");
	public static final Country HEARD_ISLAND_AND_MCDONALD_ISLANDS = new Country("HM", "HEARD ISLAND AND MCDONALD ISLANDS", "334");
	public static final Country HOLY_SEE_VATICAN_CITY_STATE = new Country("VA", "HOLY SEE (VATICAN CITY STATE)", "336");
	public static final Country HONDURAS = new Country("HN", "HONDURAS", "340");
	public static final Country HONG_KONG = new Country("HK", "HONG KONG", "344");
	public static final Country HUNGARY = new Country("HU", "HUNGARY", "348");
	public static final Country ICELAND = new Country("IS", "ICELAND", "352");
	public static final Country INDIA = new Country("IN", "INDIA", "356");
	public static final Country INDONESIA = new Country("ID", "INDONESIA", "360");
	public static final Country IRAN_ISLAMIC_REPUBLIC_OF = new Country("IR", "IRAN, ISLAMIC REPUBLIC OF", "364");
	public static final Country IRAQ = new Country("IQ", "IRAQ", "368");
	public static final Country IRELAND = new Country("IE", "IRELAND", "372");
	public static final Country ISLE_OF_MAN = new Country("IM", "ISLE OF MAN", "833");
	public static final Country ISRAEL = new Country("IL", "ISRAEL", "376");
	public static final Country ITALY = new Country("IT", "ITALY", "380");
	public static final Country JAMAICA = new Country("JM", "JAMAICA", "388");
	public static final Country JAPAN = new Country("JP", "JAPAN", "392");
	public static final Country JERSEY = new Country("JE", "JERSEY", "832");
	public static final Country JORDAN = new Country("JO", "JORDAN", "400");
	public static final Country KAZAKHSTAN = new Country("KZ", "KAZAKHSTAN", "398");
	public static final Country KENYA = new Country("KE", "KENYA", "404");
	public static final Country KIRIBATI = new Country("KI", "KIRIBATI", "296");
	public static final Country KOREA_DEMOCRATIC_PEOPLES_REPUBLIC_OF = new Country("KP", "KOREA, DEMOCRATIC PEOPLE'S REPUBLIC OF", "408");
	public static final Country KOREA_REPUBLIC_OF = new Country("KR", "KOREA, REPUBLIC OF", "410");
	/**
	 * The only constant built with the four-argument constructor. Its numeric code is null, and
	 * "KS" is registered as an extra key, so getCountryByCode returns this instance for both "XK"
	 * and "KS". HashMap accepts null as a key, so getCountryByIso3166NumericCode(null) also
	 * returns it.
	 */
	public static final Country KOSOVO = new Country("XK", "KOSOVO", null, "KS");
	public static final Country KUWAIT = new Country("KW", "KUWAIT", "414");
	public static final Country KYRGYZSTAN = new Country("KG", "KYRGYZSTAN", "417");
	public static final Country LAO_PEOPLES_DEMOCRATIC_REPUBLIC = new Country("LA", "LAO PEOPLE'S DEMOCRATIC REPUBLIC", "418");
	public static final Country LATVIA = new Country("LV", "LATVIA", "428");
	public static final Country LEBANON = new Country("LB", "LEBANON", "422");
	public static final Country LESOTHO = new Country("LS", "LESOTHO", "426");
	public static final Country LIBERIA = new Country("LR", "LIBERIA", "430");
	public static final Country LIBYAN_ARAB_JAMAHIRIYA = new Country("LY", "LIBYAN ARAB JAMAHIRIYA", "434");
	public static final Country LIECHTENSTEIN = new Country("LI", "LIECHTENSTEIN", "438");
	public static final Country LITHUANIA = new Country("LT", "LITHUANIA", "440");
	public static final Country LUXEMBOURG = new Country("LU", "LUXEMBOURG", "442");
	public static final Country MACAO = new Country("MO", "MACAO", "446");
	public static final Country MACEDONIA_THE_FORMER_YUGOSLAV_REPUBLIC_OF = new Country("MK", "MACEDONIA, THE FORMER YUGOSLAV REPUBLIC OF", "807");
	public static final Country MADAGASCAR = new Country("MG", "MADAGASCAR", "450");
	public static final Country MALAWI = new Country("MW", "MALAWI", "454");
	public static final Country MALAYSIA = new Country("MY", "MALAYSIA", "458");
	public static final Country MALDIVES = new Country("MV", "MALDIVES", "462");
	public static final Country MALI = new Country("ML", "MALI", "466");
	public static final Country MALTA = new Country("MT", "MALTA", "470");
	public static final Country MARSHALL_ISLANDS = new Country("MH", "MARSHALL ISLANDS", "584");
	public static final Country MARTINIQUE = new Country("MQ", "MARTINIQUE", "474");
	public static final Country MAURITANIA = new Country("MR", "MAURITANIA", "478");
	public static final Country MAURITIUS = new Country("MU", "MAURITIUS", "480");
	public static final Country MAYOTTE = new Country("YT", "MAYOTTE", "175");
	public static final Country MEXICO = new Country("MX", "MEXICO", "484");
	public static final Country MICRONESIA_FEDERATED_STATES_OF = new Country("FM", "MICRONESIA, FEDERATED STATES OF", "583");
	public static final Country MOLDOVA_REPUBLIC_OF = new Country("MD", "MOLDOVA, REPUBLIC OF", "498");
	public static final Country MONACO = new Country("MC", "MONACO", "492");
	public static final Country MONGOLIA = new Country("MN", "MONGOLIA", "496");
	public static final Country MONTENEGRO = new Country("ME", "MONTENEGRO", "499");
	public static final Country MONTSERRAT = new Country("MS", "MONTSERRAT", "500");
	public static final Country MOROCCO = new Country("MA", "MOROCCO", "504");
	public static final Country MOZAMBIQUE = new Country("MZ", "MOZAMBIQUE", "508");
	public static final Country MYANMAR = new Country("MM", "MYANMAR", "104");
	public static final Country NAMIBIA = new Country("NA", "NAMIBIA", "516");
	public static final Country NAURU = new Country("NR", "NAURU", "520");
	public static final Country NEPAL = new Country("NP", "NEPAL", "524");
	public static final Country NETHERLANDS = new Country("NL", "NETHERLANDS", "528");
	public static final Country NETHERLANDS_ANTILLES = new Country("AN", "NETHERLANDS ANTILLES", "599");
	public static final Country NEW_CALEDONIA = new Country("NC", "NEW CALEDONIA", "540");
	public static final Country NEW_ZEALAND = new Country("NZ", "NEW ZEALAND", "554");
	public static final Country NICARAGUA = new Country("NI", "NICARAGUA", "558");
	public static final Country NIGER = new Country("NE", "NIGER", "562");
	public static final Country NIGERIA = new Country("NG", "NIGERIA", "566");
	public static final Country NIUE = new Country("NU", "NIUE", "570");
	public static final Country NORFOLK_ISLAND = new Country("NF", "NORFOLK ISLAND", "574");
	public static final Country NORTHERN_MARIANA_ISLANDS = new Country("MP", "NORTHERN MARIANA ISLANDS", "580");
	public static final Country NORWAY = new Country("NO", "NORWAY", "578");
	public static final Country OMAN = new Country("OM", "OMAN", "512");
	public static final Country PAKISTAN = new Country("PK", "PAKISTAN", "586");
	public static final Country PALAU = new Country("PW", "PALAU", "585");
	public static final Country PALESTINIAN_TERRITORY_OCCUPIED = new Country("PS", "PALESTINIAN TERRITORY, OCCUPIED", "275");
	public static final Country PANAMA = new Country("PA", "PANAMA", "591");
	public static final Country PAPUA_NEW_GUINEA = new Country("PG", "PAPUA NEW GUINEA", "598");
	public static final Country PARAGUAY = new Country("PY", "PARAGUAY", "600");
	public static final Country PERU = new Country("PE", "PERU", "604");
	public static final Country PHILIPPINES = new Country("PH", "PHILIPPINES", "608");
	public static final Country PITCAIRN = new Country("PN", "PITCAIRN", "612");
	public static final Country POLAND = new Country("PL", "POLAND", "616");
	public static final Country PORTUGAL = new Country("PT", "PORTUGAL", "620");
	public static final Country PUERTO_RICO = new Country("PR", "PUERTO RICO", "630");
	public static final Country QATAR = new Country("QA", "QATAR", "634");
	public static final Country REUNION = new Country("RE", "REUNION", "638");
	public static final Country ROMANIA = new Country("RO", "ROMANIA", "642");
	public static final Country RUSSIAN_FEDERATION = new Country("RU", "RUSSIAN FEDERATION", "643");
	public static final Country RWANDA = new Country("RW", "RWANDA", "646");
	public static final Country SAINT_HELENA = new Country("SH", "SAINT HELENA", "654");
	public static final Country SAINT_KITTS_AND_NEVIS = new Country("KN", "SAINT KITTS AND NEVIS", "659");
	public static final Country SAINT_LUCIA = new Country("LC", "SAINT LUCIA", "662");
	public static final Country SAINT_PIERRE_AND_MIQUELON = new Country("PM", "SAINT PIERRE AND MIQUELON", "666");
	public static final Country SAINT_VINCENT_AND_THE_GRENADINES = new Country("VC", "SAINT VINCENT AND THE GRENADINES", "670");
	public static final Country SAMOA = new Country("WS", "SAMOA", "882");
	public static final Country SAN_MARINO = new Country("SM", "SAN MARINO", "674");
	public static final Country SAO_TOME_AND_PRINCIPE = new Country("ST", "SAO TOME AND PRINCIPE", "678");
	public static final Country SAUDI_ARABIA = new Country("SA", "SAUDI ARABIA", "682");
	public static final Country SENEGAL = new Country("SN", "SENEGAL", "686");
	public static final Country SERBIA = new Country("RS", "SERBIA", "688");
	public static final Country SEYCHELLES = new Country("SC", "SEYCHELLES", "690");
	public static final Country SIERRA_LEONE = new Country("SL", "SIERRA LEONE", "694");
	public static final Country SINGAPORE = new Country("SG", "SINGAPORE", "702");
	public static final Country SLOVAKIA = new Country("SK", "SLOVAKIA", "703");
	public static final Country SLOVENIA = new Country("SI", "SLOVENIA", "705");
	public static final Country SOLOMON_ISLANDS = new Country("SB", "SOLOMON ISLANDS", "090");
	public static final Country SOMALIA = new Country("SO", "SOMALIA", "706");
	public static final Country SOUTH_AFRICA = new Country("ZA", "SOUTH AFRICA", "710");
	public static final Country SOUTH_GEORGIA_AND_THE_SOUTH_SANDWICH_ISLANDS = new Country("GS", "SOUTH GEORGIA AND THE SOUTH SANDWICH ISLANDS", "239");
	public static final Country SPAIN = new Country("ES", "SPAIN", "724");
	public static final Country SRI_LANKA = new Country("LK", "SRI LANKA", "144");
	public static final Country SUDAN = new Country("SD", "SUDAN", "729");
	public static final Country SURINAME = new Country("SR", "SURINAME", "740");
	public static final Country SVALBARD_AND_JAN_MAYEN = new Country("SJ", "SVALBARD AND JAN MAYEN", "744");
	public static final Country SWAZILAND = new Country("SZ", "SWAZILAND", "748");
	public static final Country SWEDEN = new Country("SE", "SWEDEN", "752");
	public static final Country SWITZERLAND = new Country("CH", "SWITZERLAND", "756");
	public static final Country SYRIAN_ARAB_REPUBLIC = new Country("SY", "SYRIAN ARAB REPUBLIC", "760");
	public static final Country TAIWAN_PROVINCE_OF_CHINA = new Country("TW", "TAIWAN, PROVINCE OF CHINA", "158");
	public static final Country TAJIKISTAN = new Country("TJ", "TAJIKISTAN", "762");
	public static final Country TANZANIA_UNITED_REPUBLIC_OF = new Country("TZ", "TANZANIA, UNITED REPUBLIC OF", "834");
	public static final Country THAILAND = new Country("TH", "THAILAND", "764");
	public static final Country TIMOR_LESTE = new Country("TL", "TIMOR-LESTE", "626");
	public static final Country TOGO = new Country("TG", "TOGO", "768");
	public static final Country TOKELAU = new Country("TK", "TOKELAU", "772");
	public static final Country TONGA = new Country("TO", "TONGA", "776");
	public static final Country TRINIDAD_AND_TOBAGO = new Country("TT", "TRINIDAD AND TOBAGO", "780");
	public static final Country TUNISIA = new Country("TN", "TUNISIA", "788");
	public static final Country TURKEY = new Country("TR", "TURKEY", "792");
	public static final Country TURKMENISTAN = new Country("TM", "TURKMENISTAN", "795");
	public static final Country TURKS_AND_CAICOS_ISLANDS = new Country("TC", "TURKS AND CAICOS ISLANDS", "796");
	public static final Country TUVALU = new Country("TV", "TUVALU", "798");
	public static final Country UGANDA = new Country("UG", "UGANDA", "800");
	public static final Country UKRAINE = new Country("UA", "UKRAINE", "804");
	public static final Country UNITED_ARAB_EMIRATES = new Country("AE", "UNITED ARAB EMIRATES", "784");
	public static final Country UNITED_KINGDOM = new Country("GB", "UNITED KINGDOM", "826");
	public static final Country UNITED_STATES = new Country("US", "UNITED STATES", "840");
	public static final Country UNITED_STATES_MINOR_OUTLYING_ISLANDS = new Country("UM", "UNITED STATES MINOR OUTLYING ISLANDS", "581");
	public static final Country URUGUAY = new Country("UY", "URUGUAY", "858");
	public static final Country UZBEKISTAN = new Country("UZ", "UZBEKISTAN", "860");
	public static final Country VANUATU = new Country("VU", "VANUATU", "548");
	public static final Country VENEZUELA = new Country("VE", "VENEZUELA", "862");
	public static final Country VIET_NAM = new Country("VN", "VIET NAM", "704");
	public static final Country VIRGIN_ISLANDS_BRITISH = new Country("VG", "VIRGIN ISLANDS, BRITISH", "092");
	public static final Country VIRGIN_ISLANDS_US = new Country("VI", "VIRGIN ISLANDS, U.S.", "850");
	public static final Country WALLIS_AND_FUTUNA = new Country("WF", "WALLIS AND FUTUNA", "876");
	public static final Country WESTERN_SAHARA = new Country("EH", "WESTERN SAHARA", "732");
	public static final Country YEMEN = new Country("YE", "YEMEN", "887");
	public static final Country ZAMBIA = new Country("ZM", "ZAMBIA", "894");
	public static final Country ZIMBABWE = new Country("ZW", "ZIMBABWE", "716");

	/**
	 * Keyed by the three-character numeric code; filled only by addCountry during class
	 * initialization.
	 */
	private static final Map<String, Country> countriesByIso3166CodesMap = new HashMap<String, Country>();
	/**
	 * Keyed by the two-letter code and, for KOSOVO, also by its old code; lookups are an exact,
	 * case-sensitive string match.
	 */
	private static final Map<String, Country> countriesCodesMap = new HashMap();
	/**
	 * Keyed by the upper-case English name, which is why both getCountryByName overloads
	 * upper-case their argument before looking it up.
	 */
	private static final Map<String, Country> countriesNamesMap = new HashMap();
	/**
	 * Every registered constant in the order Class.getFields returned them. The reflection API
	 * does not specify that order, so callers needing a display order must sort, for example with
	 * the natural ordering.
	 */
	private static final List<Country> countriesList = new ArrayList();
	/**
	 * Hand-maintained subset read only by isEu. It is filled separately from the reflective scan,
	 * so a constant appears here only if it is listed explicitly in addEuCountriesToList.
	 */
	private static final List<Country> euCountriesList = new ArrayList();

	static {
		// Static initializers run in textual order, so at this point every constant above and all
		// five collections already exist. A constant declared after this block would still be null
		// when reflected, and addCountry would then throw a NullPointerException on getCode().
		addCountriesToMapAndList();
		// The two steps are independent: this one reads only the constants and writes only
		// euCountriesList.
		addEuCountriesToList();
	}

	/**
	 * Lists 28 constants. isEu returns true for exactly these instances and false for every other
	 * constant.
	 */
	private static void addEuCountriesToList() {
		euCountriesList.add(AUSTRIA);
		euCountriesList.add(BELGIUM);
		euCountriesList.add(BULGARIA);
		euCountriesList.add(CROATIA);
		euCountriesList.add(CYPRUS);
		euCountriesList.add(CZECH_REPUBLIC);
		euCountriesList.add(DENMARK);
		euCountriesList.add(ESTONIA);
		euCountriesList.add(FINLAND);
		euCountriesList.add(FRANCE);
		euCountriesList.add(GERMANY);
		euCountriesList.add(GREECE);
		euCountriesList.add(HUNGARY);
		euCountriesList.add(IRELAND);
		euCountriesList.add(ITALY);
		euCountriesList.add(LATVIA);
		euCountriesList.add(LITHUANIA);
		euCountriesList.add(LUXEMBOURG);
		euCountriesList.add(MALTA);
		euCountriesList.add(NETHERLANDS);
		euCountriesList.add(POLAND);
		euCountriesList.add(PORTUGAL);
		euCountriesList.add(ROMANIA);
		euCountriesList.add(SLOVAKIA);
		euCountriesList.add(SLOVENIA);
		euCountriesList.add(SPAIN);
		euCountriesList.add(SWEDEN);
		euCountriesList.add(UNITED_KINGDOM);
	}

	/**
	 * Builds the registry by reflection instead of from a hand-written list, so the maps and
	 * countriesList match the declared constants without separate upkeep.
	 */
	private static void addCountriesToMapAndList() {
		// getFields returns public fields only, which excludes the private collections. The type
		// check then skips any public field, such as an inherited interface constant, whose
		// declared type is not Country.
		for (Field field : Country.class.getFields()) {
			if (Country.class.equals(field.getType())) {
				try {
					// The null target is accepted because the fields are static.
					Country country = (Country) field.get(null);
					addCountry(country);
				} catch (IllegalAccessException e) {
					// A runtime exception thrown during static initialization surfaces as
					// ExceptionInInitializerError, and later uses of the class then fail with
					// NoClassDefFoundError.
					throw new RuntimeException("Cannot fill constant name in field " + field);
				}
			}
		}
	}

	/**
	 * Registers one country under every lookup key it has. HashMap.put replaces an existing entry,
	 * so if two constants shared a code, name or numeric code, the one visited later would win,
	 * and which one that is depends on the getFields order.
	 */
	private static void addCountry(Country country) {
		countriesList.add(country);
		countriesCodesMap.put(country.getCode(), country);
		countriesNamesMap.put(country.getName(), country);
		countriesByIso3166CodesMap.put(country.getNumericCode(), country);
		// Only a non-null old code is added, so a country without one is reachable in
		// countriesCodesMap by its primary code alone.
		if (country.oldCode != null) {
			countriesCodesMap.put(country.oldCode, country);
		}
	}

	/**
	 * Returns the country whose upper-case English name matches, or defaultCountry when none does.
	 * For example, "slovenia" becomes "SLOVENIA" and finds SLOVENIA, while a translated name such
	 * as "Deutschland" falls back to the default. A null name throws NullPointerException from
	 * toUpperCase.
	 */
	public static Country getCountryByName(String name, Country defaultCountry) {
		// The map is consulted twice: once through containsKey and once inside the one-argument
		// overload. The map is written only during class initialization, so both lookups see the
		// same contents.
		return countriesNamesMap.containsKey(name.toUpperCase()) ? getCountryByName(name) : defaultCountry;
	}

	/**
	 * Upper-cases with the default locale before the lookup and returns null for an unknown name.
	 * Matching is on the English names stored in the constants, not on translations.
	 */
	public static Country getCountryByName(String name) {
		return countriesNamesMap.get(name.toUpperCase());
	}

	/**
	 * Exact, case-sensitive match on the two-letter code or on an old code: "si" returns null
	 * while "SI" returns SLOVENIA. Unknown codes also give null.
	 */
	public static Country getCountryByCode(String twoCharCode) {
		return countriesCodesMap.get(twoCharCode);
	}

	/**
	 * Matches the numeric code as text, so "705" returns SLOVENIA, while "0705" or "705 " return
	 * null.
	 */
	public static Country getCountryByIso3166NumericCode(String threeCharNumericCode) {
		return countriesByIso3166CodesMap.get(threeCharNumericCode);
	}

	/**
	 * Wraps the internal list in a read-only view on each call instead of copying it, so callers
	 * cannot add or remove entries. The order is the registration order, not alphabetical.
	 */
	public static List<Country> getCountriesList() {
		return Collections.unmodifiableList(countriesList);
	}

	/**
	 * Delegates with a null old code, which addCountry then skips.
	 */
	private Country(String code, String name, String numericCode) {
		this(code, name, numericCode, null);
	}

	/**
	 * Private, so the constants above are the only instances and identity comparisons between
	 * countries are reliable.
	 */
	private Country(String code, String name, String numericCode, String oldCode) {
		this.code = code;
		this.name = name;
		this.numericCode = numericCode;
		this.oldCode = oldCode;
	}

	/**
	 * Also the suffix of translation keys and the tie-breaker in compareTo; it never returns the
	 * old code.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Upper-case exactly as declared; display text should come from toLocalizedString instead.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns null for KOSOVO.
	 */
	public String getNumericCode() {
		return numericCode;
	}

	/**
	 * Resolves the name through the application-wide I18n lookup, which is also what compareTo
	 * uses.
	 */
	public String toLocalizedString() {
		return toLocalizedString(null);
	}

	/**
	 * Builds the key "Country." plus the two-letter code, such as "Country.DE" for GERMANY, and
	 * asks either the given bundle or, when the bundle is null, the global I18n for it.
	 */
	public String toLocalizedString(I18nBundle i18nBundle) {
		String name = i18nBundle == null ?
				I18n.i18n("Country." + getCode()) :
				i18nBundle.i18n("Country." + getCode());
		// When the lookup returns null, the upper-case English name is shown instead. Any other
		// result, including an empty string, is returned as is.
		return name == null ? getName() : name;
	}

	@Override
	public int compareTo(Country o) {
		// A fresh Collator for the default locale is obtained on every comparison, so sorting a
		// list creates one per comparison made.
		Collator collator = Collator.getInstance();
		// Primary strength ignores case and accent differences, so names that differ only by
		// accents or capitals compare equal at this step.
		collator.setStrength(Collator.PRIMARY);
		// Both sides use the global I18n translation, never a specific bundle, so the sort order
		// follows the default translations even where a bundle is used for display.
		int nameCompare = collator.compare(toLocalizedString(), o.toLocalizedString());
		if (nameCompare == 0) {
			// Ties fall back to the two-letter code, so distinct constants whose collated names
			// match still get a deterministic order. For instance, if AUSTRIA and AUSTRALIA
			// translated to the same text, "AT" would sort before "AU".
			return code.compareTo(o.code);
		}
		return nameCompare;
	}

	/**
	 * Returns the country of the current organization unit's default address, or null when that
	 * unit has no default address.
	 */
	public static Country currentCountry() {
		GeographicAddress address = Party.currentOrganizationUnit().getDefaultAddress();
		return address == null ? null : address.getCountry();
	}

	/**
	 * List.contains uses equals, which Country does not override, so this checks reference
	 * identity against the 28 listed constants with a linear scan.
	 */
	public boolean isEu() {
		return euCountriesList.contains(this);
	}
}
