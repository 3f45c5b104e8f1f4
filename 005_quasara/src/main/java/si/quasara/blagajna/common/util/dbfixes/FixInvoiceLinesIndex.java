/*
 * Tells AbstractListIndexFix to renumber invoice lines. These are rows of order_lines grouped by
 * invoice_id and ordered by invoice_line_number, not by the per-order line_number. main runs the
 * fix on its own.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.io.IOException;

import si.quasara.blagajna.common.Application;

public class FixInvoiceLinesIndex extends AbstractListIndexFix {

    @Override
    public String getDescription() {
        return "Popravi vrstni red vrstic na (zbirnih) računih";
    }

    @Override
    protected String getTableName() {
        return "order_lines";
    }

    @Override
    protected String getParentColumnName() {
        return "invoice_id";
    }

    @Override
    protected String getIndexColumnName() {
        return "invoice_line_number";
    }

    /**
     * Loads properties, runs with a null progress callback, and always ends with System.exit(0),
     * even after a printed IOException.
     */
    public static void main(String[] args) {
        try {
            Application.loadProperties();
            FixInvoiceLinesIndex fixOrderLinesIndex = new FixInvoiceLinesIndex();
            fixOrderLinesIndex.run(null);
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        System.exit(0);
    }
}
