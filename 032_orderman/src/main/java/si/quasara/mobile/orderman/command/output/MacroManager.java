package si.quasara.mobile.orderman.command.output;

import java.util.HashMap;
import java.util.Map;

/**
 * Hranjenje seznama makro.
 */
public class MacroManager {
    
    private static Map<String, Integer> macroMap = new HashMap<>();
    
    /**
     * Numbers start at 1, rise by one per new name and are never reused. The map is static, so all
     * ordermen share one numbering.
     */
    private static int last = 1;

    /**
     * Vrne številko makro, ki jo rabi Orderman.
     * @param macroName
     * @return številka makra
     */
    public static int getNum(String macroName) {
        Integer macroNum = macroMap.get(macroName);
        if (macroNum == null) {
            // Only defineMacro assigns numbers, so this throws for any name not yet passed to
            // defineMacro.
            throw new IllegalArgumentException("Macro name is not yet defined: " + macroName);
        }
        return macroNum.intValue();
    }
    
    /**
     * Vrne številko makra; če ime še ni znano, mu dodeli novo številko.
     * @param macroName
     * @return številka makra
     */
    public static int defineMacro(String macroName) {
        Integer macroNum = macroMap.get(macroName);
        if (macroNum == null) {
            macroMap.put(macroName, last);
            macroNum = last++;
        }
        return macroNum.intValue();
    }
    
}
