/*
 * Defines a fixed catalogue of Country values and indexes them for lookup by two-letter code,
 * three-letter code, numeric code and uppercase name. Each value holds a two-letter code, an
 * uppercase English name, a three-digit numeric code and a three-letter code. When the class
 * loads, static fields run top to bottom: every constant is built first, then the empty maps and
 * lists, and then the static block reads the public Country fields by reflection to fill those
 * collections and a separate EU list. The static lookup methods only read these collections, and
 * no shown method changes them after class initialization. Each instance gets its display text
 * from the i18n layer, keyed by its two-letter code and falling back to the stored name, and
 * instances sort by that display text.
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
 * Constructors are private, so the constants declared below are the only instances, and code
 * elsewhere can compare countries by identity.
 */
public class Country implements Localized, Comparable<Country> {
	
	/**
	 * Current two-letter code; it is the key in the code map, the suffix of the translation key
	 * and the tiebreaker in compareTo.
	 */
	private String code;
	/**
	 * Optional alternate two-letter code, null unless passed to the five-argument constructor;
	 * addCountry registers it as an extra key in the code map.
	 */
	private String oldCode;
	/**
	 * Uppercase English name; it is the key in the name map and the fallback text when no
	 * translation exists.
	 */
	private String name;
	/**
	 * Three-digit numeric code kept as a String so leading zeros survive, e.g. "004" rather than
	 * 4; null where the constant gives none.
	 */
	private String numericCode;
	/**
	 * Three-letter code, the key in the long-code map.
	 */
	private String longAlphaCode;
	
	/**
	 * Each constant goes through the four-argument constructor with arguments in the order
	 * two-letter code, name, numeric code, three-letter code. That order differs from the field
	 * declaration order above, so check it when adding a country. No constant needs to be
	 * registered by hand, because the static block finds every public Country field.
	 */
	public final static Country AFGHANISTAN = new Country("AF", "AFGHANISTAN", "004", "AFG");
	public final static Country ALAND_ISLANDS = new Country("AX", "ALAND ISLANDS", "248", "ALA");
	public final static Country ALBANIA = new Country("AL", "ALBANIA", "008", "ALB");
	public final static Country ALGERIA = new Country("DZ", "ALGERIA", "012", "DZA");
	public final static Country AMERICAN_SAMOA = new Country("AS", "AMERICAN SAMOA", "016", "ASM");
	public final static Country ANDORRA = new Country("AD", "ANDORRA", "020", "AND");
	public final static Country ANGOLA = new Country("AO", "ANGOLA", "024", "AGO");
	public final static Country ANGUILLA = new Country("AI", "ANGUILLA", "660", "AIA");
	public final static Country ANTARCTICA = new Country("AQ", "ANTARCTICA", "010", "ATA");
	public final static Country ANTIGUA_AND_BARBUDA = new Country("AG", "ANTIGUA AND BARBUDA", "028", "ATG");
	public final static Country ARGENTINA = new Country("AR", "ARGENTINA", "032", "ARG");
	public final static Country ARMENIA = new Country("AM", "ARMENIA", "051", "ARM");
	public final static Country ARUBA = new Country("AW", "ARUBA", "533", "ABW");
	public final static Country AUSTRALIA = new Country("AU", "AUSTRALIA", "036", "AUS");
	public final static Country AUSTRIA = new Country("AT", "AUSTRIA", "040", "AUT");
	public final static Country AZERBAIJAN = new Country("AZ", "AZERBAIJAN", "031", "AZE");
	public final static Country BAHAMAS = new Country("BS", "BAHAMAS", "044", "BHS");
	public final static Country BAHRAIN = new Country("BH", "BAHRAIN", "048", "BHR");
	public final static Country BANGLADESH = new Country("BD", "BANGLADESH", "050", "BGD");
	public final static Country BARBADOS = new Country("BB", "BARBADOS", "052", "BRB");
	public final static Country BELARUS = new Country("BY", "BELARUS", "112", "BLR");
	public final static Country BELGIUM = new Country("BE", "BELGIUM", "056", "BEL");
	public final static Country BELIZE = new Country("BZ", "BELIZE", "084", "");
	public final static Country BENIN = new Country("BJ", "BENIN", "204", "BEN");
	public final static Country BERMUDA = new Country("BM", "BERMUDA", "060", "BMU");
	public final static Country BHUTAN = new Country("BT", "BHUTAN", "064", "BTN");
	public final static Country BOLIVIA = new Country("BO", "BOLIVIA", "068", "BOL");
	public final static Country BOSNIA_AND_HERZEGOVINA = new Country("BA", "BOSNIA AND HERZEGOVINA", "070", "BIH");
	public final static Country BOTSWANA = new Country("BW", "BOTSWANA", "072", "BWA");
	public final static Country BOUVET_ISLAND = new Country("BV", "BOUVET ISLAND", "074", "BVT");
	public final static Country BRAZIL = new Country("BR", "BRAZIL", "076", "BRA");
	public final static Country BRITISH_INDIAN_OCEAN_TERRITORY = new Country("IO", "BRITISH INDIAN OCEAN TERRITORY", "086", "IOT");
	public final static Country BRUNEI_DARUSSALAM = new Country("BN", "BRUNEI DARUSSALAM", "096", "BRN");
	public final static Country BULGARIA = new Country("BG", "BULGARIA", "100", "BGR");
	public final static Country BURKINA_FASO = new Country("BF", "BURKINA FASO", "854", "BFA");
	public final static Country BURUNDI = new Country("BI", "BURUNDI", "108", "BDI");
	public final static Country CAMBODIA = new Country("KH", "CAMBODIA", "116", "KHM");
	public final static Country CAMEROON = new Country("CM", "CAMEROON", "120", "CMR");
	public final static Country CANADA = new Country("CA", "CANADA", "124", "CAN");
	public final static Country CAPE_VERDE = new Country("CV", "CAPE VERDE", "132", "CPV");

	public final static Country CAYMAN_ISLANDS = new Country("KY", "CAYMAN ISLANDS", "136", "CYM");
	public final static Country CENTRAL_AFRICAN_REPUBLIC = new Country("CF", "CENTRAL AFRICAN REPUBLIC", "140", "CAF");
	public final static Country CHAD = new Country("TD", "CHAD", "148", "TCD");
	public final static Country CHILE = new Country("CL", "CHILE", "152", "CHL");
	public final static Country CHINA = new Country("CN", "CHINA", "156", "CHN");
	public final static Country CHRISTMAS_ISLAND = new Country("CX", "CHRISTMAS ISLAND", "162", "CXR");
	public final static Country COCOS_KEELING_ISLANDS = new Country("CC", "COCOS (KEELING) ISLANDS", "166", "CCK");
	public final static Country COLOMBIA = new Country("CO", "COLOMBIA", "170", "COL");
	public final static Country COMOROS = new Country("KM", "COMOROS", "174", "COM");
	public final static Country CONGO = new Country("CG", "CONGO", "178", "COG");
	public final static Country CONGO_THE_DEMOCRATIC_REPUBLIC_OF_THE = new Country("CD", "CONGO, THE DEMOCRATIC REPUBLIC OF THE", "180", "COD");
	public final static Country COOK_ISLANDS = new Country("CK", "COOK ISLANDS", "184", "COK");
	public final static Country COSTA_RICA = new Country("CR", "COSTA RICA", "188", "CRI");
	public final static Country COTE_DIVOIRE = new Country("CI", "COTE D'IVOIRE", "384", "CIV");
	public final static Country CROATIA = new Country("HR", "CROATIA", "191", "HRV");
	public final static Country CUBA = new Country("CU", "CUBA", "192", "CUB");
	public final static Country CYPRUS = new Country("CY", "CYPRUS", "196", "CYP");
	public final static Country CZECH_REPUBLIC = new Country("CZ", "CZECH REPUBLIC", "203", "CZE");
	public final static Country DENMARK = new Country("DK", "DENMARK", "208", "DNK");
	public final static Country DJIBOUTI = new Country("DJ", "DJIBOUTI", "262", "DJI");
	public final static Country DOMINICA = new Country("DM", "DOMINICA", "212", "DMA");
	public final static Country DOMINICAN_REPUBLIC = new Country("DO", "DOMINICAN REPUBLIC", "214", "DOM");
	public final static Country ECUADOR = new Country("EC", "ECUADOR", "218", "ECU");
	public final static Country EGYPT = new Country("EG", "EGYPT", "818", "EGY");
	public final static Country EL_SALVADOR = new Country("SV", "EL SALVADOR", "222", "SLV");
	public final static Country EQUATORIAL_GUINEA = new Country("GQ", "EQUATORIAL GUINEA", "226", "GNQ");
	public final static Country ERITREA = new Country("ER", "ERITREA", "232", "ERI");
	public final static Country ESTONIA = new Country("EE", "ESTONIA", "233", "EST");
	public final static Country ETHIOPIA = new Country("ET", "ETHIOPIA", "231", "ETH");
	public final static Country FALKLAND_ISLANDS_MALVINAS = new Country("FK", "FALKLAND ISLANDS (MALVINAS)", "238", "FLK");
	public final static Country FAROE_ISLANDS = new Country("FO", "FAROE ISLANDS", "234", "FRO");
	public final static Country FIJI = new Country("FJ", "FIJI", "242", "FJI");
	public final static Country FINLAND = new Country("FI", "FINLAND", "246", "FIN");
	public final static Country FRANCE = new Country("FR", "FRANCE", "250", "FRA");
	public final static Country FRENCH_GUIANA = new Country("GF", "FRENCH GUIANA", "254", "GUF");
	public final static Country FRENCH_POLYNESIA = new Country("PF", "FRENCH POLYNESIA", "258", "PYF");
	public final static Country FRENCH_SOUTHERN_TERRITORIES = new Country("TF", "FRENCH SOUTHERN TERRITORIES", "260", "ATF");
	public final static Country GABON = new Country("GA", "GABON", "266", "GAB");
	public final static Country GAMBIA = new Country("GM", "GAMBIA", "270", "GMB");
	public final static Country GEORGIA = new Country("GE", "GEORGIA", "268", "GEO");
	public final static Country GERMANY = new Country("DE", "GERMANY", "276", "DEU");
	public final static Country GHANA = new Country("GH", "GHANA", "288", "GHA");
	public final static Country GIBRALTAR = new Country("GI", "GIBRALTAR", "292", "GIB");
	public final static Country GREECE = new Country("GR", "GREECE", "300", "GRC");
	public final static Country GREENLAND = new Country("GL", "GREENLAND", "304", "GRL");
	public final static Country GRENADA = new Country("GD", "GRENADA", "308", "GRD");
	public final static Country GUADELOUPE = new Country("GP", "GUADELOUPE", "312", "GLP");
	public final static Country GUAM = new Country("GU", "GUAM", "316", "GUM");
	public final static Country GUATEMALA = new Country("GT", "GUATEMALA", "320", "GTM");
	public final static Country GUERNSEY = new Country("GG", "GUERNSEY", "831", "GGY");
	public final static Country GUINEA = new Country("GN", "GUINEA", "324", "GIN");
	public final static Country GUINEA_BISSAU = new Country("GW", "GUINEA-BISSAU", "624", "GNB");
	public final static Country GUYANA = new Country("GY", "GUYANA", "328", "GUY");
	public final static Country HAITI = new Country("HT", "HAITI", "332", "HTI");
	public final static Country HEARD_ISLAND_AND_MCDONALD_ISLANDS = new Country("HM", "HEARD ISLAND AND MCDONALD ISLANDS", "334", "HMD");
	public final static Country HOLY_SEE_VATICAN_CITY_STATE = new Country("VA", "HOLY SEE (VATICAN CITY STATE)", "336", "VAT");
	public final static Country HONDURAS = new Country("HN", "HONDURAS", "340", "HND");
	public final static Country HONG_KONG = new Country("HK", "HONG KONG", "344", "HKG");
	public final static Country HUNGARY = new Country("HU", "HUNGARY", "348", "HUN");
	public final static Country ICELAND = new Country("IS", "ICELAND", "352", "ISL");
	public final static Country INDIA = new Country("IN", "INDIA", "356", "IND");
	public final static Country INDONESIA = new Country("ID", "INDONESIA", "360", "IDN");
	public final static Country IRAN_ISLAMIC_REPUBLIC_OF = new Country("IR", "IRAN, ISLAMIC REPUBLIC OF", "364", "IRN");
	public final static Country IRAQ = new Country("IQ", "IRAQ", "368", "IRQ");
	public final static Country IRELAND = new Country("IE", "IRELAND", "372", "IRL");
	public final static Country ISLE_OF_MAN = new Country("IM", "ISLE OF MAN", "833", "IRL");
	public final static Country ISRAEL = new Country("IL", "ISRAEL", "376", "ISR");
	public final static Country ITALY = new Country("IT", "ITALY", "380", "ITA");
	public final static Country JAMAICA = new Country("JM", "JAMAICA", "388", "JAM");
	public final static Country JAPAN = new Country("JP", "JAPAN", "392", "JPN");
	public final static Country JERSEY = new Country("JE", "JERSEY", "832", "JEY");
	public final static Country JORDAN = new Country("JO", "JORDAN", "400", "JOR");
	public final static Country KAZAKHSTAN = new Country("KZ", "KAZAKHSTAN", "398", "KAZ");
	public final static Country KENYA = new Country("KE", "KENYA", "404", "KEN");
	public final static Country KIRIBATI = new Country("KI", "KIRIBATI", "296", "KIR");
	public final static Country KOREA_DEMOCRATIC_PEOPLES_REPUBLIC_OF = new Country("KP", "KOREA, DEMOCRATIC PEOPLE'S REPUBLIC OF", "408", "PRK");
	public final static Country KOREA_REPUBLIC_OF = new Country("KR", "KOREA, REPUBLIC OF", "410", "KOR");
	/**
	 * Built with the five-argument constructor: it has no numeric or three-letter code (both null)
	 * and carries "KS" as an old code. addCountry also registers that old code, so
	 * getCountryByCode("XK") and getCountryByCode("KS") both return this constant.
	 */
	public final static Country KOSOVO = new Country("XK", "KOSOVO", null, null, "KS");
	public final static Country KUWAIT = new Country("KW", "KUWAIT", "414", "KWT");
	public final static Country KYRGYZSTAN = new Country("KG", "KYRGYZSTAN", "417", "KGZ");
	public final static Country LAO_PEOPLES_DEMOCRATIC_REPUBLIC = new Country("LA", "LAO PEOPLE'S DEMOCRATIC REPUBLIC", "418", "LAO");
	public final static Country LATVIA = new Country("LV", "LATVIA", "428", "LVA");
	public final static Country LEBANON = new Country("LB", "LEBANON", "422", "LBN");
	public final static Country LESOTHO = new Country("LS", "LESOTHO", "426", "LSO");
	public final static Country LIBERIA = new Country("LR", "LIBERIA", "430", "LBR");
	public final static Country LIBYAN_ARAB_JAMAHIRIYA = new Country("LY", "LIBYAN ARAB JAMAHIRIYA", "434", "LBY");
	public final static Country LIECHTENSTEIN = new Country("LI", "LIECHTENSTEIN", "438", "LIE");
	public final static Country LITHUANIA = new Country("LT", "LITHUANIA", "440", "LTU");
	public final static Country LUXEMBOURG = new Country("LU", "LUXEMBOURG", "442", "LUX");
	public final static Country MACAO = new Country("MO", "MACAO", "446", "MAC");
	public final static Country MACEDONIA_THE_FORMER_YUGOSLAV_REPUBLIC_OF = new Country("MK", "MACEDONIA, THE FORMER YUGOSLAV REPUBLIC OF", "807", "MKD");
	public final static Country MADAGASCAR = new Country("MG", "MADAGASCAR", "450", "MDG");
	public final static Country MALAWI = new Country("MW", "MALAWI", "454", "MWI");
	public final static Country MALAYSIA = new Country("MY", "MALAYSIA", "458", "MYS");
	public final static Country MALDIVES = new Country("MV", "MALDIVES", "462", "MDV");
	public final static Country MALI = new Country("ML", "MALI", "466", "MLI");
	public final static Country MALTA = new Country("MT", "MALTA", "470", "MLT");
	public final static Country MARSHALL_ISLANDS = new Country("MH", "MARSHALL ISLANDS", "584", "MHL");
	public final static Country MARTINIQUE = new Country("MQ", "MARTINIQUE", "474", "MTQ");
	public final static Country MAURITANIA = new Country("MR", "MAURITANIA", "478", "MRT");
	public final static Country MAURITIUS = new Country("MU", "MAURITIUS", "480", "MUS");
	public final static Country MAYOTTE = new Country("YT", "MAYOTTE", "175", "MYT");
	public final static Country MEXICO = new Country("MX", "MEXICO", "484", "MEX");
	public final static Country MICRONESIA_FEDERATED_STATES_OF = new Country("FM", "MICRONESIA, FEDERATED STATES OF", "583", "FSM");
	public final static Country MOLDOVA_REPUBLIC_OF = new Country("MD", "MOLDOVA, REPUBLIC OF", "498", "MDA");
	public final static Country MONACO = new Country("MC", "MONACO", "492", "MCO");
	public final static Country MONGOLIA = new Country("MN", "MONGOLIA", "496", "MNG");
	public final static Country MONTENEGRO = new Country("ME", "MONTENEGRO", "499", "MNE");
	public final static Country MONTSERRAT = new Country("MS", "MONTSERRAT", "500", "MSR");
	public final static Country MOROCCO = new Country("MA", "MOROCCO", "504", "MAR");
	public final static Country MOZAMBIQUE = new Country("MZ", "MOZAMBIQUE", "508", "MOZ");
	public final static Country MYANMAR = new Country("MM", "MYANMAR", "104", "MMR");
	public final static Country NAMIBIA = new Country("NA", "NAMIBIA", "516", "NAM");
	public final static Country NAURU = new Country("NR", "NAURU", "520", "NRU");
	public final static Country NEPAL = new Country("NP", "NEPAL", "524", "NPL");
	public final static Country NETHERLANDS = new Country("NL", "NETHERLANDS", "528", "NLD");
	public final static Country NETHERLANDS_ANTILLES = new Country("AN", "NETHERLANDS ANTILLES", "599", "ANT");
	public final static Country CURACAO = new Country("CW", "CURACAO", "531", "CUW");
	public final static Country SINT_MAARTEN = new Country("SX", "SINT MAARTEN", "534", "SXM");
	public final static Country BONAIRE_SINT_EUSTATIUS_AND_SABA = new Country("BQ", "BONAIRE, SINT EUSTATIUS AND SABA", "535", "BES");
	public final static Country NEW_CALEDONIA = new Country("NC", "NEW CALEDONIA", "540", "NCL");
	public final static Country NEW_ZEALAND = new Country("NZ", "NEW ZEALAND", "554", "NZL");
	public final static Country NICARAGUA = new Country("NI", "NICARAGUA", "558", "NZL");
	public final static Country NIGER = new Country("NE", "NIGER", "562", "NER");
	public final static Country NIGERIA = new Country("NG", "NIGERIA", "566", "NGA");
	public final static Country NIUE = new Country("NU", "NIUE", "570", "NIU");
	public final static Country NORFOLK_ISLAND = new Country("NF", "NORFOLK ISLAND", "574", "NFK");
	public final static Country NORTHERN_MARIANA_ISLANDS = new Country("MP", "NORTHERN MARIANA ISLANDS", "580", "MNP");
	public final static Country NORWAY = new Country("NO", "NORWAY", "578", "NOR");
	public final static Country OMAN = new Country("OM", "OMAN", "512", "OMN");
	public final static Country PAKISTAN = new Country("PK", "PAKISTAN", "586", "PAK");
	public final static Country PALAU = new Country("PW", "PALAU", "585", "PLW");
	public final static Country PALESTINIAN_TERRITORY_OCCUPIED = new Country("PS", "PALESTINIAN TERRITORY, OCCUPIED", "275", "PSEM");
	public final static Country PANAMA = new Country("PA", "PANAMA", "591", "PAN");
	public final static Country PAPUA_NEW_GUINEA = new Country("PG", "PAPUA NEW GUINEA", "598", "PNG");
	public final static Country PARAGUAY = new Country("PY", "PARAGUAY", "600", "PRY");
	public final static Country PERU = new Country("PE", "PERU", "604", "PER");
	public final static Country PHILIPPINES = new Country("PH", "PHILIPPINES", "608", "PHL");
	public final static Country PITCAIRN = new Country("PN", "PITCAIRN", "612", "PCN");
	public final static Country POLAND = new Country("PL", "POLAND", "616", "POL");
	public final static Country PORTUGAL = new Country("PT", "PORTUGAL", "620", "PRT");
	public final static Country PUERTO_RICO = new Country("PR", "PUERTO RICO", "630", "PRI");
	public final static Country QATAR = new Country("QA", "QATAR", "634", "QAT");
	public final static Country REUNION = new Country("RE", "REUNION", "638", "REU");
	public final static Country ROMANIA = new Country("RO", "ROMANIA", "642", "ROU");
	public final static Country RUSSIAN_FEDERATION = new Country("RU", "RUSSIAN FEDERATION", "643", "RUS");
	public final static Country RWANDA = new Country("RW", "RWANDA", "646", "RWA");
	public final static Country SAINT_HELENA = new Country("SH", "SAINT HELENA", "654", "SHN");
	public final static Country SAINT_KITTS_AND_NEVIS = new Country("KN", "SAINT KITTS AND NEVIS", "659", "KNA ");
	public final static Country SAINT_LUCIA = new Country("LC", "SAINT LUCIA", "662", "LCA");
	public final static Country SAINT_PIERRE_AND_MIQUELON = new Country("PM", "SAINT PIERRE AND MIQUELON", "666", "SPM");
	public final static Country SAINT_VINCENT_AND_THE_GRENADINES = new Country("VC", "SAINT VINCENT AND THE GRENADINES", "670", "VCT");
	public final static Country SAMOA = new Country("WS", "SAMOA", "882", "WSM");
	public final static Country SAN_MARINO = new Country("SM", "SAN MARINO", "674", "SMR");
	public final static Country SAO_TOME_AND_PRINCIPE = new Country("ST", "SAO TOME AND PRINCIPE", "678", "STP");
	public final static Country SAUDI_ARABIA = new Country("SA", "SAUDI ARABIA", "682", "SAU");
	public final static Country SENEGAL = new Country("SN", "SENEGAL", "686", "SEN");
	public final static Country SERBIA = new Country("RS", "SERBIA", "688", "SRB");
	public final static Country SEYCHELLES = new Country("SC", "SEYCHELLES", "690", "SYC");
	public final static Country SIERRA_LEONE = new Country("SL", "SIERRA LEONE", "694", "SLE");
	public final static Country SINGAPORE = new Country("SG", "SINGAPORE", "702", "SGP");
	public final static Country SLOVAKIA = new Country("SK", "SLOVAKIA", "703", "SVK");
	public final static Country SLOVENIA = new Country("SI", "SLOVENIA", "705", "SVN");
	public final static Country SOLOMON_ISLANDS = new Country("SB", "SOLOMON ISLANDS", "090", "SLB ");
	public final static Country SOMALIA = new Country("SO", "SOMALIA", "706", "SOM");
	public final static Country SOUTH_AFRICA = new Country("ZA", "SOUTH AFRICA", "710", "ZAF");
	public final static Country SOUTH_GEORGIA_AND_THE_SOUTH_SANDWICH_ISLANDS = new Country("GS", "SOUTH GEORGIA AND THE SOUTH SANDWICH ISLANDS", "239", "SGS");
	public final static Country SPAIN = new Country("ES", "SPAIN", "724", "ESP");
	public final static Country SRI_LANKA = new Country("LK", "SRI LANKA", "144", "");
	public final static Country SUDAN = new Country("SD", "SUDAN", "729", "SDN");
	public final static Country SURINAME = new Country("SR", "SURINAME", "740", "SUR");
	public final static Country SVALBARD_AND_JAN_MAYEN = new Country("SJ", "SVALBARD AND JAN MAYEN", "744", "SJM");
	public final static Country SWAZILAND = new Country("SZ", "SWAZILAND", "748", "SWZ");
	public final static Country SWEDEN = new Country("SE", "SWEDEN", "752", "SWE");
	public final static Country SWITZERLAND = new Country("CH", "SWITZERLAND", "756", "CHE");
	public final static Country SYRIAN_ARAB_REPUBLIC = new Country("SY", "SYRIAN ARAB REPUBLIC", "760", "SYR");
	public final static Country TAIWAN_PROVINCE_OF_CHINA = new Country("TW", "TAIWAN, PROVINCE OF CHINA", "158", "TWN");
	public final static Country TAJIKISTAN = new Country("TJ", "TAJIKISTAN", "762", "TJK");
	public final static Country TANZANIA_UNITED_REPUBLIC_OF = new Country("TZ", "TANZANIA, UNITED REPUBLIC OF", "834", "TZA ");
	public final static Country THAILAND = new Country("TH", "THAILAND", "764", "THA");
	public final static Country TIMOR_LESTE = new Country("TL", "TIMOR-LESTE", "626", "TLS");
	public final static Country TOGO = new Country("TG", "TOGO", "768", "TGO");
	public final static Country TOKELAU = new Country("TK", "TOKELAU", "772", "TKL");
	public final static Country TONGA = new Country("TO", "TONGA", "776", "TON");
	public final static Country TRINIDAD_AND_TOBAGO = new Country("TT", "TRINIDAD AND TOBAGO", "780", "TTO");
	public final static Country TUNISIA = new Country("TN", "TUNISIA", "788", "TUN");
	public final static Country TURKEY = new Country("TR", "TURKEY", "792", "TUR");
	public final static Country TURKMENISTAN = new Country("TM", "TURKMENISTAN", "795", "TKM");
	public final static Country TURKS_AND_CAICOS_ISLANDS = new Country("TC", "TURKS AND CAICOS ISLANDS", "796", "TCA");
	public final static Country TUVALU = new Country("TV", "TUVALU", "798", "TUV");
	public final static Country UGANDA = new Country("UG", "UGANDA", "800", "UGA");
	public final static Country UKRAINE = new Country("UA", "UKRAINE", "804", "UKR");
	public final static Country UNITED_ARAB_EMIRATES = new Country("AE", "UNITED ARAB EMIRATES", "784", "ARE");
	public final static Country UNITED_KINGDOM = new Country("GB", "UNITED KINGDOM", "826", "GBR");
	public final static Country UNITED_STATES = new Country("US", "UNITED STATES", "840", "USA");
	public final static Country UNITED_STATES_MINOR_OUTLYING_ISLANDS = new Country("UM", "UNITED STATES MINOR OUTLYING ISLANDS", "581", "UMI");
	public final static Country URUGUAY = new Country("UY", "URUGUAY", "858", "URY");
	public final static Country UZBEKISTAN = new Country("UZ", "UZBEKISTAN", "860", "UZB");
	public final static Country VANUATU = new Country("VU", "VANUATU", "548", "VUT");
	public final static Country VENEZUELA = new Country("VE", "VENEZUELA", "862", "VEN");
	public final static Country VIET_NAM = new Country("VN", "VIET NAM", "704", "VNM");
	public final static Country VIRGIN_ISLANDS_BRITISH = new Country("VG", "VIRGIN ISLANDS, BRITISH", "092", "VGB");
	public final static Country VIRGIN_ISLANDS_US = new Country("VI", "VIRGIN ISLANDS, U.S.", "850", "VIR");
	public final static Country WALLIS_AND_FUTUNA = new Country("WF", "WALLIS AND FUTUNA", "876", "WLF");
	public final static Country WESTERN_SAHARA = new Country("EH", "WESTERN SAHARA", "732", "ESH ");
	public final static Country YEMEN = new Country("YE", "YEMEN", "887", "YEM");
	public final static Country ZAMBIA = new Country("ZM", "ZAMBIA", "894", "ZMB");
	public final static Country ZIMBABWE = new Country("ZW", "ZIMBABWE", "716", "ZWE");
	
	/**
	 * Keyed by the numeric code string exactly as stored, leading zeros included; filled only by
	 * addCountry.
	 */
	private static final Map<String, Country> countriesByIso3166CodesMap = new HashMap<String, Country>();
	/**
	 * Keyed by current two-letter codes and also by any old codes, so both resolve through
	 * getCountryByCode.
	 */
	private static final Map<String, Country> countriesCodesMap = new HashMap<String, Country>();
	/**
	 * Keyed by three-letter codes; filled only by addCountry.
	 */
	private static final Map<String, Country> countriesLongCodesMap = new HashMap<String, Country>();
	/**
	 * Keyed by the uppercase English names; the name lookups uppercase their argument to match
	 * these keys.
	 */
	private static final Map<String, Country> countriesNamesMap = new HashMap<String, Country>();
	/**
	 * Holds every registered constant in the order reflection returned the fields, which is not
	 * alphabetical.
	 */
	private static final List<Country> countriesList = new ArrayList<Country>();
	/**
	 * Holds the countries that isEu tests against; filled only by addEuCountriesToList.
	 */
	private static final List<Country> euCountriesList = new ArrayList<Country>();
	
	static {
		// Must run after the collection fields above are initialized, because static initializers
		// execute in textual order. If this block were placed above those declarations, addCountry
		// would find null maps and class loading would fail.
		addCountriesToMapAndList();
		// Depends only on the constants, which already exist, so its order relative to the call
		// above does not matter.
		addEuCountriesToList();
	}
	
	/**
	 * Lists 27 constants. Membership is not stored on the instance, so adding or removing a
	 * country here is the only way to change what isEu returns.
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
	}

	/**
	 * Collects the constants by reflection, so each new public static Country field is registered
	 * with no further change.
	 */
	private static void addCountriesToMapAndList() {
		// getFields returns only public fields, in no particular order. That order becomes the
		// order of countriesList and decides which country a map keeps when two constants share a
		// key.
		for (Field field : Country.class.getFields()) {
			// Only fields declared with exactly the type Country are taken; public fields of any
			// other type are skipped.
			if (Country.class.equals(field.getType())) {
				try {
					// The null receiver is accepted because the fields are static, and each
					// constant is already constructed because the constants come before the static
					// block.
					Country country = (Country) field.get(null);
					addCountry(country);
				} catch (IllegalAccessException e) {
					// Thrown during class initialization, so the first code to touch Country gets
					// an ExceptionInInitializerError, and the class stays unusable after that.
					throw new RuntimeException("Cannot fill constant name in field " + field);
				}
			}
		}
	}

	/**
	 * Adds one country to the list and to all four maps. HashMap.put replaces any earlier entry
	 * with an equal key, so when two constants share a key value, the lookup returns whichever was
	 * added last in reflection order.
	 */
	private static void addCountry(Country country) {
		countriesList.add(country);
		countriesCodesMap.put(country.getCode(), country);
		countriesLongCodesMap.put(country.getLongAlphaCode(), country);
		countriesNamesMap.put(country.getName(), country);
		countriesByIso3166CodesMap.put(country.getNumericCode(), country);
		// The old code goes into the same map as current two-letter codes, so getCountryByCode
		// treats it as one more alias for this country.
		if (country.oldCode != null) {
			countriesCodesMap.put(country.oldCode, country);
		}
	}

	/**
	 * Uppercases the argument before matching, so "Slovenia" becomes "SLOVENIA" and yields
	 * SLOVENIA, while "Republic of Slovenia" returns defaultCountry. A null name throws
	 * NullPointerException from toUpperCase instead of returning the default.
	 */
	public static Country getCountryByName(String name, Country defaultCountry) {
		// The check uses the same uppercased key as the delegated call, and no stored value is
		// null, so the second lookup always finds an entry when this test passes.
		if (countriesNamesMap.containsKey(name.toUpperCase()))
			return getCountryByName(name);
		else
			return defaultCountry;
	}

	/**
	 * Returns null when nothing matches. After uppercasing, the whole name must match exactly,
	 * including punctuation, as in "KOREA, REPUBLIC OF".
	 */
	public static Country getCountryByName(String name) {
		return countriesNamesMap.get(name.toUpperCase());
	}

	/**
	 * Exact, case-sensitive lookup: "SI" finds SLOVENIA, but "si" returns null, because unlike the
	 * name lookups this key is not uppercased. Old codes registered by addCountry resolve here as
	 * well.
	 */
	public static Country getCountryByCode(String twoCharCode) {
		return countriesCodesMap.get(twoCharCode);
	}
	
	/**
	 * Exact, case-sensitive match on the three-letter code; returns null when nothing matches.
	 */
	public static Country getCountryByLongCode(String threeCharCode) {
		return countriesLongCodesMap.get(threeCharCode);
	}
	
	/**
	 * The key is the zero-padded string, so "004" finds AFGHANISTAN while "4" returns null.
	 * Callers that hold an integer must pad it to three digits first.
	 */
	public static Country getCountryByIso3166NumericCode(String threeCharNumericCode) {
		return countriesByIso3166CodesMap.get(threeCharNumericCode);
	}

	/**
	 * Returns a read-only view of the shared list, so callers cannot add or remove countries. The
	 * order follows reflection, so callers who want a sorted list must copy it first; sorting the
	 * view itself throws UnsupportedOperationException.
	 */
	public static List<Country> getCountriesList() {
		return Collections.unmodifiableList(countriesList);
	}

	/**
	 * Passes a null old code, which addCountry reads as having no alias.
	 */
	private Country(String code, String name, String numericCode, String longAlphaCode) {
		this(code, name, numericCode, longAlphaCode, null);
	}

	/**
	 * Stores the arguments unchecked, so null codes are kept as given. It is reached only from the
	 * constant initializers.
	 */
	private Country(String code, String name, String numericCode, String longAlphaCode, String oldCode) {
		this.code = code;
		this.name = name;
		this.numericCode = numericCode;
		this.longAlphaCode = longAlphaCode;
		this.oldCode = oldCode;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getLongAlphaCode() {
		return longAlphaCode;
	}
	
	public String getName() {
		return name;
	}
	
	public String getNumericCode() {
		return numericCode;
	}
	
	/**
	 * Uses the application-wide I18n lookup, the same path compareTo relies on for ordering.
	 */
	public String toLocalizedString() {
		return toLocalizedString(null);
	}
	
	/**
	 * Builds the key "Country." plus the two-letter code, e.g. "Country.SI" for SLOVENIA. It asks
	 * the given bundle, or the global I18n when the bundle is null. It returns the translation, or
	 * the stored uppercase name such as "SLOVENIA" when that lookup gives null.
	 */
	public String toLocalizedString(I18nBundle i18nBundle) {
		String result = (i18nBundle == null ? I18n.i18n("Country." + getCode()) : i18nBundle.i18n("Country." + getCode()));
		// Translation might not yet be available!
		return result == null ? getName() : result;
	}
	
	/**
	 * Orders by localized display name using a Collator for the default locale, then by two-letter
	 * code. The result depends on the current translations and default locale, so a list sorted
	 * earlier may be in a different order after either of them changes.
	 */
	@Override
	public int compareTo(Country o) {
		Collator collator = Collator.getInstance();
		// PRIMARY strength ignores differences of case and accents, so names that differ only in
		// that way compare equal and go on to the code tiebreak.
		collator.setStrength(Collator.PRIMARY);
		int nameCompare = collator.compare(toLocalizedString(), o.toLocalizedString());
		// The tiebreak means 0 is returned only when the two-letter codes are equal. Sorted
		// collections that treat 0 as a duplicate, such as a TreeSet, therefore keep two countries
		// whose names collate equal.
		return nameCompare == 0 ? this.code.compareTo(o.code) : nameCompare;
	}
	
	/**
	 * Reads the default address of the current organization unit from Party. It returns null when
	 * that unit has no default address, and otherwise whatever country the address holds.
	 */
	public static Country currentCountry() {
		GeographicAddress address = Party.currentOrganizationUnit().getDefaultAddress();
		return address == null ? null : address.getCountry();
	}

	/**
	 * Tests membership with equals. No equals override is shown here, so that is identity, which
	 * works because every Country is one of the constants. The test is a linear scan of the
	 * 27-entry list.
	 */
	public boolean isEu() {
		return euCountriesList.contains(this);
	}
}
