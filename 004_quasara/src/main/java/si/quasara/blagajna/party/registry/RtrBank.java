/*
 * Fixed table of banks, each with a registration number, a display name and a SWIFT code. The
 * table is indexed by registration number so parsed account rows can resolve their bank. The
 * static block builds the index once, after all constants exist.
 */
package si.quasara.blagajna.party.registry;

import java.util.HashMap;
import java.util.Map;

/**
 * Known banks with their SWIFT codes, looked up by the bank's registration
 * number.
 * 
 */
enum RtrBank {

	NLB("5860571", "NLB", "LJBASI2X"),

	BANKA_SLOVENIJE("5023912", "Banka Slovenije", "BSLJSI2X"),

	ABANKA_VIPA("5026024", "Abanka Vipa", "ABANSI2X"),

	NOVA_KBM("5860580", "Nova KB Maribor", "KBMASI2X"),

	BANKA_CELJE("5026121", "Banka Celje", "SBCESI2X"),

	GORENJSKA_BANKA("5103061", "Gorenjska banka", "GORESI2X"),

	BANKA_KOPER("5092221", "Banka Koper", "BAKOSI2X"),

	DBS("5349907", "DBS Ljubljana", "SZKBSI2X"),

	RAIFFESEN("5706491", "Raiffeisen Banka", "KREKSI22"),

	PROBANKA("1689878", "Probanka", "PROBSI2X"),

	FACTOR("5777011", "Factor banka", "FCTBSI2X"),

	UNICREDIT("5446546", "UniCredit Banka", "BACXSI22"),
	VOLKSBANK("5496527", "Sberbank d.d.", "SABRSI2X") , 
	HYPO_AA("1319175", "Hypo Alpe-Adria", "HAABSI22"),
	SPARKASSE("2211254", "Sparkasse d.d.", "KSPKSI22XXX"), 
	HRANILNICA_LON("5624908", "Hranilnica LON", "HLONSI22"),
	DELAVSKA_HRANILNICA("5448557", "Delavska hranilnica", "HDELSI22"), 
	PBS("5620112", "PB Slovenije", "PBSLSI22"), 
	BKS("2013649", "BKS banka", "BFKKSI22"), 
	PRIMORSKA_HRANILNICA("5214246", "Primorska hranilnica", "HKVISI22"), 
	SKB("5026237", "SKB d.d.", "SKBASI2X");

	/**
	 * Keys are the stored registration numbers, which carry the "000" suffix the constructor adds.
	 */
	private static Map<String, RtrBank> maticnaToRtrBank;

	static {
		maticnaToRtrBank = new HashMap<String, RtrBank>();
		for (RtrBank bank : RtrBank.values()) {
			maticnaToRtrBank.put(bank.getMaticnaStevilka(), bank);
		}
	}

	private String maticnaStevilka;

	private String swift;

	private String name;

	RtrBank(String maticnaStevilka, String name, String swift) {
		// The stored number gets "000" appended, so "5860571" is kept and looked up as
		// "5860571000"; callers of getBank must pass the suffixed form.
		this.maticnaStevilka = maticnaStevilka + "000";
		this.name = name;
		this.swift = swift;
	}

	/**
	 * Returns null for any number not in the table, including a known number given without the
	 * suffix.
	 */
	public static RtrBank getBank(String maticnaStevilka) {
		return maticnaToRtrBank.get(maticnaStevilka);
	}

	public String getMaticnaStevilka() {
		return maticnaStevilka;
	}

	public String getSwift() {
		return this.swift;
	}

	public String getName() {
		return this.name;
	}

}
