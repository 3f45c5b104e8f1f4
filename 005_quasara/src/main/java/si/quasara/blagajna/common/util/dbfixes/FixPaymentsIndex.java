/*
 * Tells AbstractListIndexFix to renumber payments, grouped by order_id and ordered by
 * payment_index. main runs the fix on its own.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.io.IOException;

import si.quasara.blagajna.common.Application;

public class FixPaymentsIndex extends AbstractListIndexFix {

    @Override
    public String getDescription() {
        return "Popravi vrstni red plačil (payments), kjer so luknje npr po brisanju";
    }

    @Override
    protected String getTableName() {
        return "payments";
    }

    @Override
    protected String getParentColumnName() {
        return "order_id";
    }

    @Override
    protected String getIndexColumnName() {
        return "payment_index";
    }

    /**
     * Loads properties, runs with a null progress callback, and always exits with status 0, even
     * after an IOException is printed.
     */
    public static void main(String[] args) {
        try {
            Application.loadProperties();
            FixPaymentsIndex fixPaymentsIndex = new FixPaymentsIndex();
            fixPaymentsIndex.run(null);
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        System.exit(0);
    }

}
