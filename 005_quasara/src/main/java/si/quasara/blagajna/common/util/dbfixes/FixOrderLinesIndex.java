/*
 * Tells AbstractListIndexFix to renumber order lines, grouped by order_id and ordered by
 * line_number. main runs the fix as a standalone program.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.io.IOException;

import si.quasara.blagajna.common.Application;

public class FixOrderLinesIndex extends AbstractListIndexFix {

    @Override
    public String getDescription() {
        return "Popravi vrstni red vrstic, kjer so nastale luknje zaradi težav pri replikaciji";
    }

    @Override
    protected String getTableName() {
        return "order_lines";
    }

    @Override
    protected String getParentColumnName() {
        return "order_id";
    }

    @Override
    protected String getIndexColumnName() {
        return "line_number";
    }

    /**
     * Loads properties, runs with a null progress callback, and always calls System.exit(0), even
     * after a printed IOException.
     */
    public static void main(String[] args) {
        try {
            Application.loadProperties();
            FixOrderLinesIndex fixOrderLinesIndex = new FixOrderLinesIndex();
            fixOrderLinesIndex.run(null);
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        System.exit(0);
    }

}
