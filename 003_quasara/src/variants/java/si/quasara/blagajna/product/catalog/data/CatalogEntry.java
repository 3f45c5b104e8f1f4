package si.quasara.blagajna.product.catalog.data;

import java.awt.Color;

import javax.persistence.Basic;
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
 * Abstract base for the entries of the catalog tree, stored with joined inheritance in
 * catalog_entries and indexed by code. Subclasses supply the parent category and the button text.
 * Display color, active state and deleted state can be resolved by walking that parent chain up to
 * the root. The isCategory, isProduct and isComment flags let callers tell entries apart without
 * casting.
 */
@Entity
@Table(appliesTo = "catalog_entries",
       indexes = @Index(name = "catalog_entries_code_index", columnNames = "code"))
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class CatalogEntry extends SoftDeletableCatalogEntity implements ColorTableProvider {

  @Id
  @GeneratedValue(generator = "mggenerator")
  @Column(columnDefinition = "int4")
  private Long id;

  @Type(type = "si.quasara.common.data.hibernate.ColorUserType")
  private Color displayColor;

  /**
   * Defaults to Integer.MAX_VALUE, and the getter also maps null to it, so an entry without an
   * order compares greater than any entry whose order is set.
   */
  @Basic
  private Integer sortOrder = Integer.MAX_VALUE;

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
   * @param inherited If true and no color is set, try to obtain it from
   *                  the parent. Propagates to parent's parent if also
   *                  empty and so on until we get a color.
   * @return Color or null.
   */
  public Color getDisplayColor(boolean inherited) {
    // Recurses up through the parents until one has a color; e.g. an uncolored product in an
    // uncolored category under a red root resolves to red, and null comes back if no ancestor has
    // a color.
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
      // True only if this entry and every ancestor up to the parentless top are active; a single
      // inactive ancestor makes the whole subtree inactive.
      return isActive() && (getParentCategory() == null || getParentCategory().isActive(true));
    }
    return isActive();
  }

  public boolean isDeleted(boolean alsoCheckParentCategories) {
    if (alsoCheckParentCategories) {
      // True if this entry or any ancestor is deleted, so entries under a deleted category count
      // as deleted without their own flag set.
      return isDeleted() || (getParentCategory() != null && getParentCategory().isDeleted(true));
    }
    return isDeleted();
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public abstract String getButtonText();

  /**
   * Uses the subclass's button text with newlines turned into spaces, giving a single-line label.
   */
  public String getMobileName() {
    return StringUtils.convertNewLinesToSpaces(getButtonText());
  }

  /**
   * Type flags default to false; a subclass overrides its own flag, as CatalogCategory does for
   * isCategory.
   */
  public boolean isCategory() {
    return false;
  }

  public boolean isProduct() {
    return false;
  }

  public boolean isComment() {
    return false;
  }

  /**
   * Table rendering uses the inherited color, so an uncolored entry takes its nearest ancestor's
   * color.
   */
  @Override
  public Color getTableColor() {
    return getDisplayColor(true);
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setSortOrder(Integer index) {
    this.sortOrder = index;
  }

  public Integer getSortOrder() {
    return sortOrder == null ? Integer.MAX_VALUE : sortOrder;
  }
}
