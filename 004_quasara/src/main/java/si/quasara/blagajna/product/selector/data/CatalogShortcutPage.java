/*
 * A persisted page of shortcut buttons laid out on a row and column grid and stored by cell
 * position. Cells are Points with x as the column and y as the row. When the page has no grid size
 * of its own, the rows and columns come from the organization-unit settings. Shortcuts outside the
 * current grid stay stored, and the visible-only query filters them out. Saving or deleting a page
 * broadcasts a page-updated event carrying its id.
 */
package si.quasara.blagajna.product.selector.data;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Columns;
import org.hibernate.annotations.MapKey;
import org.hibernate.annotations.Type;

import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.data.PointUserType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.common.data.NamedEntity;

@Entity
@Table(name="catalog_product_shortcut_pages")
public class CatalogShortcutPage extends NamedEntity {

    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition="int4")
    private Long id;

    /**
     * The key is written to grid_position through PointUserType, and the shortcut table's unique
     * constraint on page_id and grid_position allows one shortcut per cell. DELETE_ORPHAN turns
     * map removals into row deletions.
     */
    @OneToMany
    @Cascade({CascadeType.ALL, CascadeType.DELETE_ORPHAN})
    @MapKey(targetElement=PointUserType.class, columns = @Column(name="grid_position", length=8))
    @JoinColumn(name="page_id")
    private Map<Point, CatalogShortcut> catalogShortcuts = new HashMap<Point, CatalogShortcut>();

    /**
     * Width and height are stored in two nullable columns; null means the settings defaults apply.
     */
    @org.hibernate.annotations.Type(type="si.quasara.blagajna.common.data.DimensionUserType")
    @org.hibernate.annotations.Columns(columns = {@Column(name = "grid_width", nullable = true), @Column(name = "grid_height", nullable = true)})
    private Dimension gridSize;

    /**
     * Marked insertable and updatable false, so this field never writes the column; the page only
     * reads it.
     */
    @ManyToOne(fetch=FetchType.LAZY) @JoinColumn(insertable = false, updatable = false, nullable = false)
    private Catalog catalog;

    /**
     * The index is read-only in the same way as catalog.
     */
    @Basic @Column(insertable = false, updatable = false, nullable = false)
    private Integer idx;

    protected CatalogShortcutPage() {
    }

    public CatalogShortcutPage(String name, Dimension gridSize) {
        super(name);
        setGridSize(gridSize);
    }

    /**
     * Example: with a grid size of width 6 and height 4 this returns 4; with a null size it
     * returns the configured number of lines.
     */
    public int getRows() {
        return getGridSize() == null ? OrganizationUnitSettings.getInstance().getNumberOfServicePointLines() : getGridSize().height;
    }

    public int getCols() {
        return getGridSize() == null ? OrganizationUnitSettings.getInstance().getNumberOfServicePointColumns() : getGridSize().width;
    }

    public Dimension getGridSize() {
        return gridSize;
    }

    public void setGridSize(Dimension gridSize) {
        this.gridSize = gridSize;
    }

    /**
     * Returns null for an empty cell. There is no bounds check against the grid size.
     */
    public CatalogShortcut getShortcut(int row, int col) {
        return catalogShortcuts.get(toPoint(row, col));
    }

    /**
     * Passing null empties the cell. Putting a shortcut into an occupied cell replaces the old
     * one, which becomes an orphan and is deleted with the page's cascade.
     */
    public void setShortcut(int row, int col, CatalogShortcut shortcut) {
        if (shortcut == null) {
            catalogShortcuts.remove(toPoint(row, col));
        } else {
            catalogShortcuts.put(toPoint(row, col), shortcut);
        }
    }

    /**
     * A read-only view; changes must go through setShortcut or clearShortcuts.
     */
    public Map<Point, CatalogShortcut> getCatalogShortcuts() {
        return Collections.unmodifiableMap(catalogShortcuts);
    }

    /**
     * Rows and columns are swapped into x and y; row 2, column 5 becomes Point(5, 2).
     */
    private Point toPoint(int row, int col) {
        return new Point(col, row);
    }

    /**
     * Includes every stored cell, even those outside the current grid, and keeps each entry under
     * its position.
     */
    public Map<Point, CatalogEntry> getCatalogEntries() {
        Map<Point, CatalogEntry> map = new HashMap<Point, CatalogEntry>();
        for (Map.Entry<Point, CatalogShortcut> entry : catalogShortcuts.entrySet()) {
            if (entry.getValue().getType() == CatalogShortcut.Type.CATALOG_ENTRY) {
                map.put(entry.getKey(), entry.getValue().getCatalogEntry());
            }
        }
        return map;
    }

    /**
     * Uses a set, so an entry placed in several cells is returned once. With the filter on and 4
     * rows, a cell at row 4 is skipped. getRows and getCols are recomputed for each cell.
     */
    public Collection<CatalogEntry> getCatalogEntries(boolean onlyActuallyVisible) {
        Set<CatalogEntry> set = new HashSet<CatalogEntry>();
        for (Map.Entry<Point, CatalogShortcut> entry : catalogShortcuts.entrySet()) {
            Point point = entry.getKey();
            int row = point.y;
            int col = point.x;
            if (onlyActuallyVisible && (row >= getRows() || col >= getCols())) {
                continue;
            }
            if (entry.getValue().getType() == CatalogShortcut.Type.CATALOG_ENTRY) {
                set.add(entry.getValue().getCatalogEntry());
            }
        }
        return set;
    }

    /**
     * These read only the settings and ignore any page's own grid size.
     */
    public static int getDefaultRows() {
        return OrganizationUnitSettings.getInstance().getNumberOfServicePointLines();
    }

    public static int getDefaultCols() {
        return OrganizationUnitSettings.getInstance().getNumberOfServicePointColumns();
    }

    @Override
    public void onPreSave() {
        super.onPreSave();
        // The event carries the page id so other listeners can react to the page change.
        BroadcastingSystem.getInstance().sendEvent(getSession(), BroadcastEventType.CATALOG_SHORTCUT_PAGE_UPDATED, getId());
    }

    @Override
    public void onPreDelete() {
        super.onPreDelete();
        BroadcastingSystem.getInstance().sendEvent(getSession(), BroadcastEventType.CATALOG_SHORTCUT_PAGE_UPDATED, getId());
    }

    /**
     * Because of DELETE_ORPHAN, this removes all of the page's stored shortcuts when the session
     * flushes.
     */
    public void clearShortcuts() {
        catalogShortcuts.clear();
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
