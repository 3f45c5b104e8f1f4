/*
 * Turns the first catalog shortcut page of the handheld's workstation into touch regions on a 160
 * by 160 area. It records which catalog entry each region stands for. getShortcutMacros must run
 * first: it fills shortcutMap and builds three macros, named menucard_define, menucard_enabled and
 * menucard_disabled. The enable and disable methods only run those macros by name, either as a
 * GuiCommand or as raw escape text. getChoosenCatEntry maps an incoming scan code back through
 * shortcutMap.
 */
package si.quasara.mobile.orderman.gui;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.product.selector.data.CatalogShortcut;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.command.InitKeyboard;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.output.GuiCommand;
import si.quasara.mobile.orderman.command.output.Macro;
import si.quasara.mobile.orderman.data.CatEntry;
import si.quasara.mobile.orderman.util.Escape;

public class MenuCard {

    private int ordermanID;
    /**
     * Maps region number (from 1 up) to catalog entry. Entries are only added or overwritten,
     * never removed.
     */
    private Map<Integer,CatEntry> shortcutMap = new HashMap<>(65); 
    /**
     * Key code that the enabled macro assigns to the menu card area. Input is matched against it.
     */
    private int keyCode = 0x1f;

    public MenuCard(int ordermanID) {
        this.ordermanID = ordermanID;
    }

    public List<Macro> getShortcutMacros(Session session) {
        List<Macro> macroList = new ArrayList<>();
        Macro defineMacro = new Macro(ordermanID, "menucard_define");
        Workstation mw = OrdermanServerIntegration.getMobileWorkstation(session, String.valueOf(ordermanID));
        // Room for 70 rectangles of four ints each (top, left, bottom, right). More visible
        // shortcuts than that would make the writes go out of bounds and throw.
        int[] buttons = new int[70 * 4];
        int visibleButtonCount = 0;
        if(!mw.getCatalogShortcutPages().isEmpty()){
            CatalogShortcutPage page = mw.getCatalogShortcutPages().get(0);
            Map<Point,CatalogShortcut> shortcuts = page.getCatalogShortcuts();
            int cols = page.getCols();
            int rows = page.getRows();
            // Splits the area evenly into cells. For example, with 4 columns and 5 rows a cell is
            // 40 by 32. Then a shortcut at column 1, row 2 gets top 64, left 40, bottom 95 and
            // right 79.
            double buttonWidth = 160.0/cols;
            double buttonHeight = 160.0/rows;
            for(Map.Entry<Point,CatalogShortcut> e:shortcuts.entrySet()){
                int col = e.getKey().x;
                int row = e.getKey().y;
                // Shortcuts that lie outside the grid are skipped. They use up no region number.
                if(col >= cols || row >= rows) continue;
                buttons[4*visibleButtonCount  + 0] = (int)(row * buttonHeight);
                buttons[4*visibleButtonCount  + 1] = (int)(col * buttonWidth);
                buttons[4*visibleButtonCount  + 2] = (int)(row * buttonHeight + buttonHeight - 1d);
                buttons[4*visibleButtonCount  + 3] = (int)  (col * buttonWidth  + buttonWidth - 1d);
                // Region numbers follow the map's iteration order. They start at 1, not 0.
                shortcutMap.put(visibleButtonCount+1,new CatEntry(e.getValue()));
                ++visibleButtonCount;
            }
            defineMacro.addText(Escape.special_func(1, buttons, 200));
        }
        else {
            // Without any page, one region covers the whole area and maps to an empty CatEntry.
            buttons[0]  = 0 ;
            buttons[1]  = 0 ;
            buttons[2]  = 159;
            buttons[3]  = 159;
            shortcutMap.put(1, new CatEntry());
            defineMacro.addText(Escape.special_func(1, new int[]{0,0,159,159}, 0x04));
            ++visibleButtonCount;
        }
        macroList.add(defineMacro);

        Macro enabledMacro = new Macro(ordermanID, "menucard_enabled");
        InitKeyboard init = InitKeyboard.getInstance(ordermanID);
        init.menucardData(keyCode, visibleButtonCount+1);
        // This macro text is built before menucardData is called again with key code 0 for the
        // disabled macro.
        enabledMacro.addText(Escape.init_keyboard(InitKeyboard.getInstance(ordermanID).getData()));
        macroList.add(enabledMacro);

        Macro disabledMacro = new Macro(ordermanID, "menucard_disabled");
        init.menucardData(0, visibleButtonCount+1);
        disabledMacro.addText(Escape.init_keyboard(InitKeyboard.getInstance(ordermanID).getData()));
        macroList.add(disabledMacro);

        return macroList;
    }

    public GuiCommand enableMenuCard() {
        GuiCommand gui = new GuiCommand(ordermanID);
        gui.addEscape(Escape.runmacro("menucard_define"));
        gui.addEscape(Escape.runmacro("menucard_enabled"));
        return gui;
    }
    
    public String enableMenuCardEscape(){
        return Escape.runmacro("menucard_define")+Escape.runmacro("menucard_enabled");
    }
    
    public GuiCommand disableMenuCard() {
        GuiCommand gui = new GuiCommand(ordermanID);
        gui.addEscape(Escape.runmacro("menucard_disabled"));
        return gui;
    }
    
    public String disableMenuCardEscape(){
        return Escape.runmacro("menucard_disabled");
    }

    /**
     * returns a CatEntry that a user has selected on the MenuCard
     * or null if he pressed the button outside the grid
     */
    public CatEntry getChoosenCatEntry(InputCommand input) {
        // The scan code is the region number, so any number that has no entry returns null.
        int sc = input.findScanCodeByKeyCode(keyCode);
        return shortcutMap.get(sc);
    }

    public boolean isMenuCardScanCode(InputCommand input) {
        // Holds only when the event contains exactly one keystroke and that keystroke carries the
        // menu card key code.
        return input.numberOfKeystrokes() == 1 && input.containsKeyCode(keyCode);
    }

}
