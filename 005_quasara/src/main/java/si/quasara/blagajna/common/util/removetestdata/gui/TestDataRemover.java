/*
 * Removes test data by emptying database tables whose names are read from two classpath resources,
 * one name per line. Each list is loaded once on first use and cached in a static field, which
 * removeTestData and isTableRegistered share. removeTestData empties every non-lookup table except
 * quasara_customers with one TRUNCATE statement on the caller's session and leaves lookup tables
 * intact. The caller owns the transaction.
 */
package si.quasara.blagajna.common.util.removetestdata.gui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.common.util.StringUtils;

public class TestDataRemover {
    private static Set<String> lookupTables;
    private static Set<String> nonLookupTables;

    public static void removeTestData(Session session) {
        // All listed non-lookup tables except quasara_customers are emptied by a single
        // TRUNCATE statement, so set order does not matter; lookup tables are kept.
        session.createSQLQuery("TRUNCATE " + StringUtils.build(getNonLookupTablesWithoutQuasaraCustomer(), ", ")).executeUpdate();
    }

    private static Set<String> getNonLookupTablesWithoutQuasaraCustomer() {
        // Copies the cached set so that removing quasara_customers does not drop it from later
        // calls or from isTableRegistered.
        HashSet<String> set = new HashSet<>(getNonLookupTables());
        set.remove("quasara_customers");
        return set;
    }

    private static Set<String> getLookupTables() {
        if (lookupTables == null) {
            lookupTables = loadTableNames("lookupTables.properties");
        }
        return lookupTables;
    }

    private static Set<String> getNonLookupTables() {
        if (nonLookupTables == null) {
            nonLookupTables = loadTableNames("nonLookupTables.properties");
        }
        return nonLookupTables;
    }

    private static Set<String> loadTableNames(String fileName) {
        try {
            Set<String> set = new HashSet<>();
            // The name has no leading slash, so the resource is looked up in this class's package.
            BufferedReader in = new BufferedReader(new InputStreamReader(TestDataRemover.class.getResourceAsStream(fileName)));
            try {
                String tableName;
                while ((tableName = in.readLine()) != null) {
                    // Lines are kept exactly as read, without trimming, and duplicate names
                    // collapse into one entry.
                    set.add(tableName);
                }
            } finally {
                in.close();
            }
            return set;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static boolean isTableRegistered(String tableName) {
        return getLookupTables().contains(tableName) || getNonLookupTables().contains(tableName);
    }

}
