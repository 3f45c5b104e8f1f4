/*
 * Maps unit names to unit codes for the e-invoice XML. getType lowercases a name, looks it up in a
 * static table and falls back to H87 when the name is not found.
 */
package si.quasara.blagajna.eslog;

import java.util.HashMap;
import java.util.Map;

/**
 * Each constant's XML value is its own name, so renaming a constant changes the code written out.
 */
public enum MetricType {
    ACR, AMT, APX, ASM,
    CO, CEL, CMK, CMT,
    DAY, DMT,
    EA,
    FAH, FOT,
    GJO, GLI, GRM, GWH,
    HLT, HUR,
    INH,
    JOU,
    KBA, KEL, KGM, KHZ, KJO, KTM, KVT, KWH, KWT,
    LTR,
    MAL, MAW, MGM, MHZ, MIN, MLT, MMT, MON, MTK, MTQ, MTR, MWH,
    NAR,
    ONZ, OZA,
    P1,
    H87, PND, PTI, PTN,
    QAN, QTI,
    RTO,
    SEC, ST,
    TNE,
    VLT,
    WHR, WRD, WTT,
    YRD,
    ZP
    ;

    // keys are lower case, getType() lowercases the looked-up name
    static Map<String, MetricType> mappings;
    static {
        // The table is filled once when the enum class loads. Several names share a code, e.g.
        // "kg" and "kilogram" both give KGM.
        mappings = new HashMap<String, MetricType>();
        mappings.put("aker", ACR);
        mappings.put("znesek", AMT);
        mappings.put("zlata unča", APX);
        mappings.put("moč alkohola", ASM);

        mappings.put("klic", CO);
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
        // Short forms share their unit's code, so "lit" and "liter" both give LTR.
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

        // Two names map to H87, which is also the fallback, so an unlisted unit cannot be told
        // apart from these.
        mappings.put("kos", H87);
        mappings.put("komad", H87);
        mappings.put("funt", PND);
        mappings.put("pint", PTI);
        mappings.put("obrok", PTN);

        mappings.put("četrtletje", QAN);
        mappings.put("četrt galone", QTI);

        mappings.put("kvocient", RTO);

        mappings.put("sekunda", SEC);
        // Single-letter keys such as "s" and "m" need an exact match, so "sec" is not recognised
        // and falls back to H87.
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
     * Matching is exact after lowercasing with the default locale: "KG" gives KGM, but "kg " with
     * a trailing space is not trimmed and falls back to H87. A null name throws
     * NullPointerException at toLowerCase.
     */
    public static MetricType getType(String metricName) {
        metricName = metricName.toLowerCase();
        if (mappings.containsKey(metricName)) {
            return mappings.get(metricName);
        }

        return H87;
    }

    /**
     * Returns the constant's name itself, e.g. KGM gives "KGM".
     */
    public String getXmlValue() {
        return name();
    }
}
