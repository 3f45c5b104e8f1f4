/*
 * Base JPA entity for nodes of the catalog tree, stored with joined inheritance so each subclass
 * adds its own table. Subclasses supply the parent category and the button text. The inherited
 * color, active and deleted checks call getParentCategory and recurse up the chain until they
 * reach a node with no parent. The sort order has no column of its own and is kept as text in the
 * inherited zzString2 field.
 */
package si.quasara.blagajna.product.catalog.data;

import java.awt.Color;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.Table;
import org.hibernate.annotations.Type;

import si.quasara.blagajna.sale.data.ColorTableProvider;
import si.quasara.common.data.SoftDeletableCatalogEntity;
import si.quasara.common.util.StringUtils;

/**
 * Base entry of the catalog tree. Display color, active and deleted state can be
 * resolved through the parent categories.
 */
@Entity
@Table(appliesTo = "catalog_entries", indexes = @Index(name = "catalog_entries_code_index", columnNames = "code"))
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class CatalogEntry extends SoftDeletableCatalogEntity implements ColorTableProvider {

    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;
    
    /**
     * A null color means the entry has none of its own and, when asked for the inherited color,
     * takes its parent's.
     */
    @Type( type = "si.quasara.common.data.hibernate.ColorUserType")
    private Color displayColor;
    
    /**
     * New entries start active unless a caller clears the flag.
     */
    private boolean active = true;
    
    public CatalogEntry() {
    }

    public CatalogEntry(String code, String name, String description, Color color) {
        super(code, name, description);
        setDisplayColor(color);
    }

    public abstract CatalogCategory getParentCategory();

    public Color getDisplayColor() {
        return getDisplayColor(false);
    }

    /**
     * Recursion stops at the first ancestor with a color, or returns null at the root. Example: a
     * product with no color under a category colored red resolves to red.
     */
    public Color getDisplayColor(boolean inherited) {
        if (displayColor == null && inherited) {
            CatalogCategory parentCategory = getParentCategory();
            return parentCategory == null ? null : parentCategory.getDisplayColor(inherited);
        }
        return displayColor;
    }

    public void setDisplayColor(Color displayColor) {
        this.displayColor = displayColor;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isActive(boolean checkParentCategoriesAlso) {
        if (checkParentCategoriesAlso) {
            // True only if this entry and every ancestor are active. An entry with no parent
            // counts only its own flag.
            return isActive() && (getParentCategory() == null || getParentCategory().isActive(true));
        }
        return isActive();
    }

    public boolean isDeleted(boolean alsoCheckParentCategories) {
        if (alsoCheckParentCategories) {
            // True if this entry or any ancestor is soft-deleted.
            return isDeleted() || (getParentCategory() != null && getParentCategory().isDeleted(true));
        }
        return isDeleted();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public abstract String getButtonText();
    
    public String getMobileName() {
        return StringUtils.convertNewLinesToSpaces(getButtonText());
    }
    
    public boolean isCategory() {
        return false;
    }

    public boolean isProduct() {
        return false;
    }

    public boolean isComment() {
        return false;
    }

    @Override
    public Color getTableColor() {
        // Tables show the inherited color, so uncolored entries use their category's color.
        return getDisplayColor(true);
    }

    public Long getId() {
        return id;
    }
    
    public void setId(Long id) {
        this.id = id;
    }
    
    // The sort order is stored as text in the inherited generic string column.
    public void setSortOrder(Integer index) {
    	// A null index is stored as "-1", so it sorts ahead of index 0.
    	if (index == null) {
    		zzString2 = String.valueOf(-1);
    	} else {
    		zzString2 = String.valueOf(index);
    	}
    }
    
    public Integer getSortOrder() {
    	// A null or empty value reads as Integer.MAX_VALUE, so unset entries sort last.
    	// Non-numeric text makes parseInt throw NumberFormatException.
    	if (zzString2 != null && (!zzString2.isEmpty())) {
    		return Integer.parseInt(zzString2);
    	}
    	return Integer.MAX_VALUE;
    }
}
