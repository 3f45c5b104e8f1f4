/*
 * Static lookup from purchaser codes to custom konto numbers, with one table for gross and one for
 * net amounts, filled once when the class loads and not changed afterwards. Both tables hold the
 * same 17 purchaser codes, so a code has both mappings or neither. Callers test with a has method
 * before fetching, since the getters return null for unknown codes.
 */
package si.quasara.blagajna.common.util.export;

import java.util.HashMap;
import java.util.Map;

public class KomunikaCustomKontoMapping {

    // purchaser code -> gross konto
    private static Map<String, String> grossMap = new HashMap<>();
    // purchaser code -> net konto
    private static Map<String, String> netMap = new HashMap<>();

    static{
        // Each gross konto shares its last four digits with the net konto of the same code; e.g.
        // 69000026 maps to 120101 gross and 760101 net.
        grossMap.put("69000026", "120101");
        grossMap.put("69001217", "120102");
        grossMap.put("69004672", "120103");
        grossMap.put("69003500", "120104");
        grossMap.put("69004684", "120105");
        grossMap.put("69005451", "120106");
        grossMap.put("69000102", "120107");
        grossMap.put("69010003", "120108");
        grossMap.put("69006253", "120109");
        grossMap.put("69010010", "120110");
        grossMap.put("69003179", "120111");
        grossMap.put("69006182", "120112");
        grossMap.put("68000042", "120118");
        grossMap.put("69000488", "120120");
        grossMap.put("69000132", "120215");
        grossMap.put("69006175", "120217");
        grossMap.put("69010105", "120219");


        netMap.put("69000026", "760101");
        netMap.put("69001217", "760102");
        netMap.put("69004672", "760103");
        netMap.put("69003500", "760104");
        netMap.put("69004684", "760105");
        netMap.put("69005451", "760106");
        netMap.put("69000102", "760107");
        netMap.put("69010003", "760108");
        netMap.put("69006253", "760109");
        netMap.put("69010010", "760110");
        netMap.put("69003179", "760111");
        netMap.put("69006182", "760112");
        netMap.put("68000042", "760118");
        netMap.put("69000488", "760120");
        netMap.put("69000132", "760215");
        netMap.put("69006175", "760217");
        netMap.put("69010105", "760219");
    }

    public static boolean hasGrossMapping(String purchaserCode) {
        if (purchaserCode == null) {
            return false;
        }
        return grossMap.containsKey(purchaserCode);
    }

    public static String getGrossKonto(String purchaserCode) {
        // Returns null for a null or unmapped code, as HashMap.get does.
        return grossMap.get(purchaserCode);
    }

    public static boolean hasNetMapping(String purchaserCode) {
        if (purchaserCode == null) {
            return false;
        }
        return netMap.containsKey(purchaserCode);
    }

    public static String getNetKonto(String purchaserCode) {
        return netMap.get(purchaserCode);
    }

    public static boolean hasCustomMapping(String purchaserCode) {
        // True when either table has the code; with identical key sets this equals either single
        // check.
        return hasNetMapping(purchaserCode) || hasGrossMapping(purchaserCode);
    }
}
