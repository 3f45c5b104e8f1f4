/*
 * Supplies table column providers for the Entity fields lastModifiedBy and lastModifiedTimestamp,
 * each passed through makeInvisibleByDefault.
 */
package si.quasara.blagajna.common.gui;

import java.util.List;

import si.quasara.common.data.Entity;

public class LastModifiedColumns {

    /**
     * Appends the lastModifiedBy column first and the timestamp column second; the raw list
     * accepts any element type.
     */
    public static void addTo(List list) {
        list.add(createLastModifiedByColumnProvider());
        list.add(createLastModifiedTimestampColumnProvider());
    }

    public static TableColumnProvider createLastModifiedTimestampColumnProvider() {
        return new EntityFieldTableColumnProvider(Entity.class, "lastModifiedTimestamp")
            .makeInvisibleByDefault();
    }

    public static TableColumnProvider createLastModifiedByColumnProvider() {
        return new EntityFieldTableColumnProvider(Entity.class, "lastModifiedBy")
            .makeInvisibleByDefault();
    }
}
