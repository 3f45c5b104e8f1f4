/*
 * Defines a device macro. The constructor takes a number for the name from MacroManager, which
 * reuses the number of an already known name, and starts the text with Escape.newMacro;
 * getDatagrams then patches the length field before sending.
 */
package si.quasara.mobile.orderman.command.output;

import java.util.Collections;
import java.util.List;

import si.quasara.mobile.orderman.util.Escape;

public class Macro extends OutputCommand {

    // ime makra
    private String name;
    // številka makro, ki jo potrebuje orderman
    private int number;
    
    public Macro(int ordermanID, String macroName) {
        super(Integer.valueOf(ordermanID), OutputCommandType.MACRO_DEFINE);
        this.name = macroName;
        this.number = MacroManager.defineMacro(macroName);
        super.addText(Escape.newMacro(number));
        super.setDescription(macroName);
    }
    
    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }
    
    @Override
    public List<String> getDatagrams() {
        // prilagodi dolžino makra na mestu znakov 2-3
        String macroLength = Escape.toHex((getArg().length() - 4) / 2);
        return Collections.singletonList(getArg().substring(0, 2) + macroLength + getArg().substring(4));
    }

    /**
     * Vrne ime macro file.
     */
    public String getMacroFileName() {
        if (outputCommandType == OutputCommandType.MACRO_DEFINE) {
            return "M0" + getArg().substring(0, 2);
        }
        return null;
    }

}
