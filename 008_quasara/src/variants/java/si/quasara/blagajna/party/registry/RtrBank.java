/*
 * Fixed table of banks, each holding a maticnaStevilka, a display name and a SWIFT code. A static
 * map keyed by the stored maticnaStevilka gives lookup by that value, and it is filled once when
 * the enum loads.
 */
package si.quasara.blagajna.party.registry;

import java.util.HashMap;
import java.util.Map;

enum RtrBank {
	NLB		("5860571",	"NLB",					"LJBASI2X"),
	BANKA_SLOVENIJE
		    ("5023912",	"Banka Slovenije",		"BSLJSI2X"),
	ABANKA_VIPA
		    ("5026024",	"Abanka Vipa",			"ABANSI2X"),
	NOVA_KBM("5860580",	"Nova KB Maribor",		"KBMASI2X"),
	BANKA_CELJE
		    ("5026121",	"Banka Celje",			"SBCESI2X"),
	GORENJSKA_BANKA
		    ("5103061",	"Gorenjska banka",		"GORESI2X"),
	BANKA_KOPER
		    ("5092221",	"Banka Koper",			"BAKOSI2X"),
	DBS		("5349907",	"DBS Ljubljana",		"SZKBSI2X"),
	RAIFFESEN
		    ("5706491",	"Raiffeisen Banka",		"KREKSI22"),
	PROBANKA("1689878",	"Probanka",				"PROBSI2X"),
	FACTOR  ("5777011",	"Factor banka",			"FCTBSI2X"),
	UNICREDIT
		    ("5446546",	"UniCredit Banka",		"BACXSI22"),
	VOLKSBANK
		    ("5496527",	"Sberbank d.d.",		"SABRSI2X"),
	HYPO_AA ("1319175",	"Addiko bank",			"HAABSI22"),
	SPARKASSE
		    ("2211254",	"Sparkasse d.d.",		"KSPKSI22XXX"),
	HRANILNICA_LON
		    ("5624908",	"Hranilnica LON",		"HLONSI22"),
	DELAVSKA_HRANILNICA
		    ("5448557",	"Delavska hranilnica",	"HDELSI22"),
	PBS		("5620112",	"PB Slovenije",			"PBSLSI22"),
	BKS		("2013649",	"BKS banka",			"BFKKSI22"),
	PRIMORSKA_HRANILNICA
			("5214246",	"Primorska hranilnica",	"HKVISI22"),
	SKB		("5026237",	"SKB d.d.",				"SKBASI2X");
	
	/**
	 * Filled by the static block after every constant exists. Its keys carry the suffix added in
	 * the constructor, and a later duplicate key would replace an earlier bank.
	 */
	private static Map<String, RtrBank> maticnaToRtrBank = new HashMap<>();
	
	static {
		for(RtrBank b : RtrBank.values())
			maticnaToRtrBank.put(b.getMaticnaStevilka(), b);
	}
	
	private String maticnaStevilka;
	private String swift;
	private String name;

	private RtrBank(String maticnaStevilka, String name, String swift) {
		// Stores the number with three zeros appended, so 1234567 is kept as 1234567000.
		this.maticnaStevilka = maticnaStevilka+"000";
		this.name = name;
		this.swift = swift;
	}
	
	/**
	 * Exact string lookup, so the caller must pass the suffixed form. Returns null for an unknown
	 * value.
	 */
	public static RtrBank getBank(String maticnaStevilka) {
		return maticnaToRtrBank.get(maticnaStevilka);
	}
	
	
	public String getMaticnaStevilka() {
		return maticnaStevilka;
	}


	public String getSwift() {
		return swift;
	}


	public String getName() {
		return name;
	}
}
