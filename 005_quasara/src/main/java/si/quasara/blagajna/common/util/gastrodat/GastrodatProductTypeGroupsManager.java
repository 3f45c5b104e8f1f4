/*
 * Loads every row of Hauptgrp.dbf from the Gastrodat folder once, when constructed, into a map of
 * product groups keyed by id. It hands out the values of that map.
 */
package si.quasara.blagajna.common.util.gastrodat;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import si.quasara.common.dbfreader.DBFException;
import si.quasara.common.dbfreader.DBFReader;

public class GastrodatProductTypeGroupsManager {
    private final static String PRODUCT_TYPE_GROUPS_FILE_NAME = "Hauptgrp.dbf";

    /**
     * Replaced in the constructor by the map that findAll returns.
     */
    Map<Long, GastrodatProductTypeGroup> productTypeGroupsMap = new HashMap<>();

    public GastrodatProductTypeGroupsManager() {
        productTypeGroupsMap = findAll();
    }

    public Collection<GastrodatProductTypeGroup> getProductTypeGroups() {
        // Returns a view backed by the map, not a copy.
        return productTypeGroupsMap.values();
    }

    public static Map<Long, GastrodatProductTypeGroup> findAll() {
        Map<Long, GastrodatProductTypeGroup> groups = new HashMap<>();
        try {
            DBFReader dbfReader = new DBFReader(new File(GastrodatDbfEntity.getGastrodatFolder(), PRODUCT_TYPE_GROUPS_FILE_NAME));
            try {
                while (dbfReader.hasNextRecord()) {
                    GastrodatProductTypeGroup line = new GastrodatProductTypeGroup(dbfReader.nextRecord());
                    // A later row with the same id replaces an earlier one.
                    groups.put(line.getId(), line);
                }
            } finally {
                dbfReader.close();
            }
            return groups;
        } catch (DBFException e) {
            // DBF errors from opening or reading the table are rethrown as unchecked exceptions.
            throw new RuntimeException(e);
        }
    }
}
