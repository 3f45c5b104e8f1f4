/*
 * Tells AbstractListIndexFix which table, parent column and index column to renumber: inventory
 * revision entries, grouped by inventory_revision_id and ordered by the column named index. main
 * runs the fix as a standalone program.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.io.IOException;

import si.quasara.blagajna.common.Application;

public class FixInventoryRevisionEntriesIndex extends AbstractListIndexFix {

    @Override
    public String getDescription() {
        return "Popravi vrstni red vrstic inventure, kjer so nastale luknje zaradi težav pri replikaciji";
    }

    @Override
    protected String getTableName() {
        return "inventory_revision_entries";
    }

    @Override
    protected String getParentColumnName() {
        return "inventory_revision_id";
    }

    @Override
    protected String getIndexColumnName() {
        return "index";
    }

    /**
     * Loads the application properties, runs with a null progress callback, and exits the JVM with
     * status 0 even after an IOException is printed.
     */
    public static void main(String[] args) {
        try {
            Application.loadProperties();
            FixInventoryRevisionEntriesIndex fixOrderLinesIndex = new FixInventoryRevisionEntriesIndex();
            fixOrderLinesIndex.run(null);
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        System.exit(0);
    }
}
