/*
 * Models one node of a catalog's category tree: a category owns ordered child categories, products
 * and comments, and knows its catalog and its optional parent. The root category has no parent and
 * is linked to its catalog through parentCatalog, which Catalog maps as rootCatalogCategory; every
 * other category copies its catalog from its parent. The filtered getters build unmodifiable
 * copies that drop deleted entries (and, for products, inactive ones). The tree walks follow
 * parent or child links recursively, and commits and deletions broadcast a catalog-entry update
 * carrying the category id.
 */
package si.quasara.blagajna.product.catalog.data;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.hibernate.Session;
import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.OrderBy;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.common.i18n.Localized;

/**
 * A catalog category is made of other categories, products and
 * comments.
 *
 */
@Entity
@BatchSize(size = 10)
public class CatalogCategory extends CatalogEntry implements Localized {

  /**
   * Required, so every category belongs to exactly one catalog; it is set directly on the root and
   * copied from the parent for every other category.
   */
  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  private Catalog catalog;

  /**
   * Set only on the root category; the unique join column lets each catalog have at most one such
   * category, and Catalog.rootCatalogCategory is mapped by this field.
   */
  @OneToOne(fetch = FetchType.LAZY)
  @JoinColumn(unique = true, nullable = true)
  private Catalog parentCatalog;

  @ManyToOne(fetch = FetchType.LAZY)
  private CatalogCategory parentCatalogCategory;

  /**
   * Owning side of the parent link: the parent_catalog_category_id and index columns are written
   * from each child's membership and position in this list.
   */
  @OneToMany(cascade = CascadeType.ALL)
  @JoinColumn(name = "parent_catalog_category_id", nullable = true)
  @IndexColumn(name = "index")
  private List<CatalogCategory> childCategories = new ArrayList<CatalogCategory>();

  @OneToMany(mappedBy = "parentCatalogCategory", cascade = CascadeType.ALL)
  @OrderBy(clause = "button_text")
  private List<CatalogProduct> products = new ArrayList<CatalogProduct>();

  @OneToMany(mappedBy = "parentCatalogCategory", cascade = CascadeType.ALL)
  private List<CatalogComment> comments = new ArrayList<CatalogComment>();

  /**
   * Read-only mirror of the list position written through the parent's childCategories mapping;
   * Catalog orders categories by it to rebuild sibling order.
   */
  @Column(updatable = false, insertable = false)
  private Integer index;

  @Basic(optional = true)
  private String buttonText;

  public CatalogCategory() {
  }

  public CatalogCategory(String code, String name) {
    this(code, name, "", null);
  }

  public CatalogCategory(String code, String name, String description, Color color) {
    super(code, name, description, color);
  }

  public List<CatalogCategory> getChildCategories() {
    return getOneToManyBiDirAwareList(childCategories, "childCategories", "parentCatalogCategory");
  }

  /**
   * With returnDeleted true the mapped list itself is returned; otherwise an unmodifiable filtered
   * copy comes back, so adding to or removing from it never changes the children.
   */
  public List<CatalogCategory> getChildCategories(boolean returnDeleted) {
    if (returnDeleted) {
      return getChildCategories();
    }
    List<CatalogCategory> list = new ArrayList<CatalogCategory>();
    for (CatalogCategory catalogCategory : getChildCategories()) {
      if (!catalogCategory.isDeleted()) {
        list.add(catalogCategory);
      }
    }
    return Collections.unmodifiableList(list);
  }

  public List<CatalogProduct> getProducts() {
    return getOneToManyBiDirAwareList(products, "products", "parentCatalogCategory");
  }

  /**
   * A product passes only when both flags allow it; inactivity is checked with isActive(true), so
   * a product under an inactive ancestor counts as inactive.
   */
  public List<CatalogProduct> getProducts(boolean returnDeleted, boolean returnInactive) {
    List<CatalogProduct> list = new ArrayList<CatalogProduct>();
    for (CatalogProduct catalogProduct : getProducts()) {
      if ((returnDeleted || !catalogProduct.isDeleted()) && (returnInactive || catalogProduct.isActive(true))) {
        list.add(catalogProduct);
      }
    }
    return Collections.unmodifiableList(list);
  }

  public List<CatalogComment> getComments() {
    return getOneToManyBiDirAwareList(comments, "comments", "parentCatalogCategory");
  }

  public List<CatalogComment> getComments(boolean returnDeleted) {
    if (returnDeleted) {
      return getComments();
    }
    List<CatalogComment> list = new ArrayList<CatalogComment>();
    for (CatalogComment comment : getComments()) {
      if (!comment.isDeleted()) {
        list.add(comment);
      }
    }
    return Collections.unmodifiableList(list);
  }

  public String toLocalizedString() {
    return I18n.i18n("CategoryCatalogEntry.LocalizedString", "{0}", getName());
  }

  protected void checkCode(String code) {
    if (code != null && code.length() > 0) {
    }
  }

  @Override
  public CatalogCategory getParentCategory() {
    return parentCatalogCategory;
  }

  /**
   * A null parent leaves catalog unchanged, so detaching a category keeps its catalog.
   */
  protected void setParentCatalogCategoryInternal(CatalogCategory parentCatalogCategory) {
    this.parentCatalogCategory = parentCatalogCategory;
    if (parentCatalogCategory != null) {
      this.catalog = parentCatalogCategory.getCatalog();
    }
  }

  public Catalog getCatalog() {
    return catalog;
  }

  /**
   * Only a parentless category gets parentCatalog; the Catalog constructor calls this on the new
   * root before any parent exists, which makes that category the catalog's root.
   */
  protected void setCatalog(Catalog catalog) {
    this.catalog = catalog;
    if (getParentCategory() == null) {
      this.parentCatalog = catalog;
    }
  }

  @Override
  public void delete(Session session) {
    // Detaches from the parent's indexed child list before the inherited delete, so the parent no
    // longer lists it among its children.
    if (getParentCategory() != null) {
      getParentCategory().getChildCategories().remove(this);
    }
    super.delete(session);
  }

  @Override
  public void onPostCommit() {
    super.onPostCommit();
    BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.CATALOG_ENTRY_UPDATED, getId());
  }

  @Override
  public void onPostDelete() {
    super.onPostDelete();
    BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.CATALOG_ENTRY_UPDATED, getId());
  }

  @Override
  public String getButtonText() {
    return buttonText;
  }

  public void setButtonText(String buttonText) {
    this.buttonText = buttonText;
  }

  /**
   * Builds the path from this category up to the top by prepending each name, e.g. Drinks under
   * root gives " > root > Drinks", then drops the leading separator to return "root > Drinks".
   */
  public String getPath() {
    StringBuilder sbuf = new StringBuilder();
    for (CatalogCategory category = this; category != null; category = category.getParentCategory()) {
      sbuf.insert(0, " > " + category.getName());
    }
    return sbuf.length() == 0 ? "" : sbuf.substring(" > ".length());
  }

  @Override
  public boolean isCategory() {
    return true;
  }

  /**
   * Returns all recursive descendant categories that contain products
   * or comments as list in depth first fashion.
   *
   * @return List.
   */
  public List<CatalogCategory> getNonEmptyDescendantCategories() {
    List<CatalogCategory> list = new ArrayList<CatalogCategory>();
    fillListWithNonEmptyDescendantCategories(list);
    return list;
  }

  /**
   * Pre-order walk that skips deleted children together with their whole subtree but descends
   * through empty ones, so a non-empty grandchild under an empty child is still added; this
   * category itself is never added.
   */
  public void fillListWithNonEmptyDescendantCategories(List<CatalogCategory> categories) {
    for (CatalogCategory child : getChildCategories(false)) {
      if (child.hasProducts() || child.hasComments()) {
        categories.add(child);
      }
      child.fillListWithNonEmptyDescendantCategories(categories);
    }
  }

  /**
   * Matches this category first, then searches all children, including deleted ones, and returns
   * the first hit in depth-first order.
   */
  public CatalogCategory getDescendantCategoryById(Long categoryId) {
    if (categoryId == null)
      return null;
    if (categoryId.equals(getId()))
      return this;
    for (CatalogCategory childCategory : getChildCategories()) {
      CatalogCategory foundCategory = childCategory.getDescendantCategoryById(categoryId);
      if (foundCategory != null)
        return foundCategory;
    }
    return null;
  }

  public boolean hasProducts() {
    return hasProducts(false);
  }

  /**
   * onlyUndeleted is passed as the inverse returnDeleted flag and inactive products always count;
   * e.g. a category whose only product is deleted gives true for hasProducts() but false for
   * hasProducts(true).
   */
  public boolean hasProducts(boolean onlyUndeleted) {
    return !getProducts(!onlyUndeleted, true).isEmpty();
  }

  public boolean hasChild() {
    return !getChildCategories(false).isEmpty();
  }

  /**
   * Deleted comments count too, because the unfiltered list is checked.
   */
  private boolean hasComments() {
    return !getComments().isEmpty();
  }

}
