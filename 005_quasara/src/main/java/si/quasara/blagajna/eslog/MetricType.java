package si.quasara.blagajna.eslog;

import java.util.HashMap;
import java.util.Map;

/**
 * Each constant's name is itself the unit code written to XML, so renaming a constant changes the
 * output.
 */
public enum MetricType
{
	ACR, // Aker
	AMT, // Znesek
	APX, // Zlata unča
	ASM, // Moč alkohola
	CO, // Klic
	CEL, // Stopinj
	CMK, // Kvadratni centimeter
	CMT, // Centimeter
	DAY, // Po dnevu
	DMT, // Decimeter
	EA, // Vsak
	FAH, // Stopinj Fahrenheita
	FOT, // Čevelj
	GJO, // Giga Joule
	GLI, // Galona
	GRM, // Gram
	GWH, // Gigawatt-na ura
	HLT, // Hektoliter
	HUR, // Ura
	INH, // Inča
	JOU, // Joule
	KBA, // Kilobar
	KEL, // Kelvin
	KGM, // Kilogram
	KHZ, // Kilohertz
	KJO, // Kilojoule
	KTM, // Kilometer
	KVT, // Kilovolt
	KWH, // Kilowatt per uro
	KWT, // Kilowatt
	LTR, // Liter
	MAL, // Megaliter
	MAW, // Megawatt
	MGM, // Miligram
	MHZ, // Megahertz
	MIN, // Minuta
	MLT, // Mililiter
	MMT, // Milimeter
	MON, // Mesec
	MTK, // Kvadratni meter
	MTQ, // Kubični meter
	MTR, // Meter
	MWH, // Megawatt-na ura
	NAR, // Število paragrafov
	ONZ, // Unča
	OZA, // Volumenska unča
	P1, // Odstotek
	PCE, // Kos
	PND, // Funt
	PTI, // Pint
	PTN, // Obrok
	QAN, // Četrtletje
	QTI, // Četrt galone
	RTO, // Kvocient
	SEC, // Sekunda
	ST, // List
	TNE, // Tona (1000Kg)
	VLT, // Volt
	WHR, // Watt-na ura
	WRD, // Beseda
	WTT, // Watt
	YRD, // Jard
	ZP; // Stran
	
	/**
	 * Keys must be lowercase because getType lowercases its input before lookup. Several spellings
	 * may map to one unit, e.g. "kg" and "kilogram" both give KGM.
	 */
	static Map<String, MetricType> mappings = new HashMap<String, MetricType>();
	
	static {
		mappings.put("aker", ACR);
		mappings.put("znesek", AMT);
		mappings.put("zlata unča", APX);
		mappings.put("moč alkohola", ASM);
		mappings.put("klic", CO);
		// A bare "stopinj" means Celsius. Fahrenheit needs the full "stopinj fahrenheita".
		mappings.put("stopinj", CEL);
		mappings.put("kvadratni centimeter", CMK);
		mappings.put("centimeter", CMT);
		mappings.put("cm", CMT);
		mappings.put("dan", DAY);
		mappings.put("decimeter", DMT);
		mappings.put("vsak", EA);
		mappings.put("stopinj fahrenheita", FAH);
		mappings.put("čevelj", FOT);
		mappings.put("giga joule", GJO);
		mappings.put("galona", GLI);
		mappings.put("gram", GRM);
		mappings.put("gigawatt-na ura", GWH);
		mappings.put("hektoliter", HLT);
		mappings.put("ura", HUR);
		mappings.put("inča", INH);
		mappings.put("joule", JOU);
		mappings.put("kilobar", KBA);
		mappings.put("kelvin", KEL);
		mappings.put("kilogram", KGM);
		mappings.put("kg", KGM);
		mappings.put("kilohertz", KHZ);
		mappings.put("kilojoule", KJO);
		mappings.put("kilometer", KTM);
		mappings.put("km", KTM);
		mappings.put("kilovolt", KVT);
		mappings.put("kilowatt-na ura", KWH);
		mappings.put("kilowatt", KWT);
		mappings.put("kw", KWT);
		mappings.put("liter", LTR);
		mappings.put("lit", LTR);
		mappings.put("megaliter", MAL);
		mappings.put("megawatt", MAW);
		mappings.put("miligram", MGM);
		mappings.put("megahertz", MHZ);
		mappings.put("minuta", MIN);
		mappings.put("min", MIN);
		mappings.put("mililiter", MLT);
		mappings.put("milimeter", MMT);
		mappings.put("mm", MMT);
		mappings.put("mesec", MON);
		mappings.put("kvadratni meter", MTK);
		mappings.put("m2", MTK);
		mappings.put("kubični meter", MTQ);
		mappings.put("m3", MTQ);
		mappings.put("meter", MTR);
		mappings.put("m", MTR);
		mappings.put("megawatt-na ura", MWH);
		mappings.put("število paragrafov", NAR);
		mappings.put("unča", ONZ);
		mappings.put("volumenska unča", OZA);
		mappings.put("odstotek", P1);
		mappings.put("kos", PCE);
		mappings.put("komad", PCE);
		mappings.put("funt", PND);
		mappings.put("pint", PTI);
		mappings.put("obrok", PTN);
		mappings.put("četrtletje", QAN);
		mappings.put("četrt galone", QTI);
		mappings.put("kvocient", RTO);
		mappings.put("sekunda", SEC);
		mappings.put("s", SEC);
		mappings.put("list", ST);
		mappings.put("tona", TNE);
		mappings.put("volt", VLT);
		mappings.put("watt-na ura", WHR);
		mappings.put("beseda", WRD);
		mappings.put("watt", WTT);
		mappings.put("jard", YRD);
		mappings.put("stran", ZP);
	}
	
	/**
	 * Unknown names, including ones with surrounding spaces, fall back to PCE instead of failing.
	 * A null name throws NullPointerException.
	 */
	public static MetricType getType(String metricName)
	{
		metricName = metricName.toLowerCase();
		if (mappings.containsKey(metricName)) return mappings.get(metricName);
		return PCE;
	}
	
	public String getXmlValue()
	{
		return this.name();
	}
}
