/*
 * Turns a JSuperTable's selection into clipboard content, either as tab-separated text or as the
 * selected objects themselves.
 */
package si.quasara.blagajna.common;

import java.util.List;

import si.quasara.blagajna.common.gui.JSuperTable;

public class CopyPasteHandler {

    public String copyStringFlavorToClipboard(JSuperTable superTable) {
        StringBuilder sb = new StringBuilder();
        // Rows follow the selected view rows and columns cover the whole column model; two rows of
        // three cells give "a\tb\tc\nd\te\tf\n", and an empty selection gives an empty string.
        for(int row : superTable.getSelectedViewRows()) {
            for(int col = 0; col < superTable.getTable().getColumnModel().getColumnCount(); col++) {
                if(col > 0) sb.append("\t");
                sb.append(superTable.getTable().getDisplayedTextAt(row, col, false));
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns the selected objects of the super table to be copied to clipboard.
     */
    public List copyToClipboard(JSuperTable superTable) {
        return superTable.getSelectedObjects();
    }

    public void pasteFromClipboard(JSuperTable superTable, List list) {

    }
}
