/*
 * Flattens a catalog shortcut, product or comment into one record of ID, name, type code, active
 * flag and course number. Catalog entries copy their id, name and isActive(true) value. Course
 * shortcuts carry only a course number. A null or other shortcut, like the no-argument
 * constructor, gives an INVALID entry with ID 0 and active false.
 */
package si.quasara.mobile.orderman.data;

import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.selector.data.CatalogShortcut;

/**
 * Vsebina enega izbira iz blagajnega izbirnika.
 */
public class CatEntry {
    
    /**
     * These are the type codes stored in type; none of the constructors here assigns PROPERTIES.
     */
    public static int INVALID = -1;
    public static int CATEGORY = 0;
    public static int COMMENT = 1;
    public static int PRODUCT = 2;
    public static int PROPERTIES = 3; // vnos lastnosti
    public static int COURSE = 4;

    public long ID;
    public String name = "";
    public int type;
    public boolean active;
    public int course;
    
    public CatEntry(CatalogShortcut cs) {
        if (cs == null) {
            ID = 0L;
            active = false;
            type = INVALID;
        } else if (cs.getType() == CatalogShortcut.Type.CATALOG_ENTRY) {
            CatalogEntry ce = cs.getCatalogEntry();
            this.ID = ce.getId();
            this.name = ce.getName();
            this.active = ce.isActive(true);
            if (ce instanceof CatalogCategory) {
                type = CATEGORY;
            } else if (ce instanceof CatalogComment) {
                type = COMMENT;
            } else if (ce instanceof CatalogProduct) {
                type = PRODUCT;
            }
        } else if (cs.getType() == CatalogShortcut.Type.COURSE) {
            // A course shortcut has no catalog entry, so ID stays 0 and name stays empty, but it
            // counts as active.
            ID = 0L;
            active = true;
            type = COURSE;
            course = cs.getCourse();
        } else {
            ID = 0L;
            active = false;
            type = INVALID;
        }
    }
    
    public CatEntry(CatalogProduct cp) {
        this.ID = cp.getId();
        this.name = cp.getName();
        this.active = cp.isActive(true);
        this.type = PRODUCT;
        
    }
    
    public CatEntry(CatalogComment cc) {
        this.ID = cc.getId();
        this.name = cc.getName();
        this.active = cc.isActive(true);
        this.type = COMMENT;
    }

    public CatEntry() {
        ID = 0L;
        active = false;
        type = INVALID;
    }
}
