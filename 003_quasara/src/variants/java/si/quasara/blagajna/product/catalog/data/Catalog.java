package si.quasara.blagajna.product.catalog.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.IndexColumn;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryGroup;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.common.BusinessException;
import si.quasara.common.data.NamedAndDescribedEntity;
import si.quasara.common.data.SoftDeletable;
import si.quasara.common.util.StringUtils;

/**
 * Represents a complete catalog. Each catalog has one root category
 * and the root category contains all categories/products.
 *
 */
@Entity
public class Catalog extends NamedAndDescribedEntity implements SoftDeletable, OrganizationUnitGroup {

  @Id
  @GeneratedValue(generator = "mggenerator")
  @Column(columnDefinition = "int4")
  private Long id;

  @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "parentCatalog")
  private CatalogCategory rootCatalogCategory;

  @OneToMany(cascade = CascadeType.ALL)
  @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
  @JoinColumn(name = "catalog_id", nullable = false)
  @IndexColumn(name = "priority", nullable = false)
  private List<PriceList> priceLists = new ArrayList<PriceList>();

  @OneToMany(cascade = CascadeType.ALL)
  @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
  @JoinColumn(name = "catalog_id", nullable = false)
  @IndexColumn(name = "idx", nullable = false)
  private List<CatalogShortcutPage> catalogShortcutPages = new ArrayList<CatalogShortcutPage>();

  @Basic
  private boolean deleted;

  @Basic
  private boolean flattenedInPos;

  @OneToMany(mappedBy = "catalog")
  private Set<OrganizationUnitSettings> organizationUnits = new HashSet<OrganizationUnitSettings>();

  @SuppressWarnings("unused")
  protected Catalog() {
  }

  public Catalog(String name) {
    this(name, "");
  }

  public Catalog(String name, String description) {
    super(name, description);

    // The root has no parent, so setCatalog also sets its parentCatalog. That field is the owning
    // side of rootCatalogCategory's mappedBy="parentCatalog", and without it the root would not
    // persist as this catalog's root.
    this.rootCatalogCategory = new CatalogCategory("root", "Root category");
    rootCatalogCategory.setCatalog(this);

    // Every new catalog starts with one enabled price list. getDefaultPriceList relies on this,
    // because the "priority" index column persists list order and position 0 is the default.
    PriceList priceList = new PriceList(I18n.i18n("Catalog.DefaultPricelist.Name", "Default pricelist"));
    priceList.setEnabled(true);
    getPriceLists().add(priceList);
  }

  /**
   * Gets list of pricelists in this catalog. First one is the default
   * one.
   *
   * @return Non empty list of pricelists.
   */
  public List<PriceList> getPriceLists() {
    return this.priceLists;
  }

  public List<CatalogShortcutPage> getProductSelectorPages() {
    return catalogShortcutPages;
  }

  public CatalogCategory getRootCatalogCategory() {
    return this.rootCatalogCategory;
  }

  public PriceList getDefaultPriceList() {
    // Throws IndexOutOfBoundsException if the list has been emptied.
    return getPriceLists().get(0);
  }

  /**
   * Returns all non-deleted products in non-deleted categories of this
   * catalog, ordered by name.
   *
   * @return List.
   */
  public List<CatalogProduct> getProducts() {
    Query query = getSession().createQuery("FROM CatalogProduct WHERE deleted = false AND parentCatalogCategory.deleted = false AND parentCatalogCategory.catalog = :catalog ORDER BY name").setParameter("catalog", this);
    return query.list();
  }

  /**
   * Returns all non-deleted comments in non-deleted categories of this
   * catalog, ordered by name.
   *
   * @return List.
   */
  public List<CatalogComment> getComments() {
    Query query = getSession().createQuery("FROM CatalogComment WHERE deleted = false AND parentCatalogCategory.deleted = false AND parentCatalogCategory.catalog = :catalog ORDER BY name").setParameter("catalog", this);
    return query.list();
  }

  /**
   * Returns all categories in this catalog.
   *
   * @return List.
   */
  public List<CatalogCategory> getCategories() {
    return getCategories("ORDER BY name");
  }

  public List<CatalogCategory> getCategories(String orderBy) {
    // The root is never returned, because the implicit join on parentCatalogCategory drops
    // categories without a parent. Only the direct parent's deleted flag is checked. orderBy is
    // appended verbatim, so it must be empty or a full "ORDER BY ..." clause.
    Query query = getSession().createQuery("FROM CatalogCategory WHERE deleted = false AND parentCatalogCategory.deleted = false AND parentCatalogCategory.catalog = :catalog " + orderBy).setParameter("catalog", this);
    return query.list();
  }

  /**
   * Returns the non-empty categories sorted for displaying them in the
   * category tree in a depth first search order.
   *
   * @return The categories in depth first search order.
   */
  public List<CatalogCategory> getNonEmptyCategoriesSortedDepthFirst() {
    // Ordering by parent id and then index groups siblings in their list order.
    // sortLikeDepthFirstSearch keeps that input order for each parent's children.
    List<CatalogCategory> categories = getCategories("ORDER BY parentCatalogCategory.id, index");
    List<CatalogCategory> sortedDFS = sortLikeDepthFirstSearch(categories);
    // filter out empty categories
    // make flat sets of parent category ids that contain products
    // and do the same for comments
    Set<Long> categoriesWithProducts = getCategoryIdsThatContainProducts();
    Set<Long> categoriesWithComments = getCategoryIdsThatContainComments();
    List<CatalogCategory> nonEmpty = new ArrayList<CatalogCategory>();
    for (CatalogCategory category : sortedDFS) {
      // A category counts as non-empty only if it directly holds a product or comment. A category
      // with only subcategories is removed, including the root, while its non-empty descendants
      // stay.
      boolean isEmpty = !categoriesWithProducts.contains(category.getId())
                        && !categoriesWithComments.contains(category.getId());
      if (!isEmpty) {
        nonEmpty.add(category);
      }
    }
    return nonEmpty;
  }

  /**
   * Returns the IDs of categories that contain products.
   *
   * @return A Set of ids without duplicates and without ids of nested
   *         (parent) categories.
   */
  private Set<Long> getCategoryIdsThatContainProducts() {
    Query query = getSession().createQuery("SELECT DISTINCT cp.parentCatalogCategory.id FROM CatalogProduct cp WHERE cp.parentCatalogCategory.catalog = :catalog AND cp.deleted = false").setParameter("catalog", this);
    return new HashSet<Long>(query.list());
  }

  /**
   * Returns the IDs of categories that contain comments.
   *
   * @return A Set of ids without duplicates and without ids of nested
   *         (parent) categories.
   */
  private Set<Long> getCategoryIdsThatContainComments() {
    Query query = getSession().createQuery("SELECT DISTINCT cp.parentCatalogCategory.id FROM CatalogComment cp WHERE cp.parentCatalogCategory.catalog = :catalog AND cp.deleted = false").setParameter("catalog", this);
    return new HashSet<Long>(query.list());
  }

  /**
   * Sorts the given list so that the categories appear in a depth
   * first search ordering, starting with the root category. The given
   * list should be sorted by indexes within each parent category.
   * This method makes a map of parentID->childNodes and calls the
   * sub-routine to fill in the list with the DFS-ordered elements.
   * A loop in the hierarchy of categories causes a stack overflow.
   *
   * @param list The getCategories() sorted by index.
   * @return A new list in depth first order.
   */
  private List<CatalogCategory> sortLikeDepthFirstSearch(List<CatalogCategory> list) {
    // LinkedHashMap and ArrayList keep the incoming order, so siblings come out in index order.
    Map<Long, List<CatalogCategory>> parentIdToChildCategoriesMap = new LinkedHashMap<Long, List<CatalogCategory>>();
    for (CatalogCategory category : list) {
      // This is never null, because the query above excludes the parentless root.
      Long parentId = category.getParentCategory().getId();
      List<CatalogCategory> children = parentIdToChildCategoriesMap.get(parentId);
      if (children == null) {
        children = new ArrayList<CatalogCategory>();
        parentIdToChildCategoriesMap.put(parentId, children);
      }
      children.add(category);
    }
    List<CatalogCategory> sorted = new ArrayList<CatalogCategory>();
    // Only categories reachable from the root are kept. Example: root > A(deleted) > B > C. B is
    // excluded by the query because its parent is deleted. C is still returned, but it sits in the
    // map under B's id, which is never visited, so C is dropped.
    fillListWithDFSOrdering(parentIdToChildCategoriesMap, sorted, getRootCatalogCategory());
    return sorted;
  }

  private void fillListWithDFSOrdering(Map<Long, List<CatalogCategory>> parentIdToChildCategoriesMap, List<CatalogCategory> sorted, CatalogCategory category) {
    // The category is added before its children, which gives pre-order: root, A, A1, A2, B.
    sorted.add(category);
    List<CatalogCategory> children = parentIdToChildCategoriesMap.get(category.getId());
    if (children != null) {
      for (CatalogCategory child : children) {
        fillListWithDFSOrdering(parentIdToChildCategoriesMap, sorted, child);
      }
    }
  }

  /**
   * Finds a product that has the given barcode, searching with
   * wildcards.
   *
   * @param barcode The product barcode.
   * @return The product or null if not found.
   * @throws BusinessException If more than one product matches.
   */
  public CatalogProduct findProductByBarcode(String barcode) {
    List<CatalogProduct> candidates = CatalogProductDAO.getInstance(getSession()).findByBarcodeWithWildcards(this, barcode);
    // Several matches raise an error that lists each product name on its own line. No match
    // returns null.
    if (candidates.size() > 1) {
      StringBuilder sb = new StringBuilder();
      for (CatalogProduct candidate : candidates) {
        sb.append("\n");
        sb.append(candidate.getName());
      }
      throw new BusinessException(I18n.i18n("Catalog.MultipleProductsWithBarcode", "Barcode {0} is claimed by multiple products:\n{1}", barcode, sb.toString()));
    }
    return candidates.isEmpty() ? null : candidates.get(0);
  }

  public CatalogCategory findCategoryByCode(String code) {
    for (CatalogCategory category : getCategories()) {
      // Comparison ignores case. The first match in name order wins.
      if (StringUtils.lowerCase(code).equals(StringUtils.lowerCase(category.getCode()))) {
        return category;
      }
    }
    return null;
  }

  public CatalogProduct findProductByCode(String code) {
    for (CatalogProduct product : getProducts()) {
      if (StringUtils.lowerCase(code).equals(StringUtils.lowerCase(product.getCode()))) {
        return product;
      }
    }
    return null;
  }

  @Override
  public void delete(Session session) {
    // The root can still be null on an instance made through the protected no-arg constructor.
    if (rootCatalogCategory != null) {
      rootCatalogCategory.delete(session);
    }
    super.delete(session);
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public boolean isFlattenedInPos() {
    return flattenedInPos;
  }

  public void setFlattenedInPos(boolean flattenedInPos) {
    this.flattenedInPos = flattenedInPos;
  }

  @Override
  public void onPostCommit() {
    super.onPostCommit();
    // Listeners are told only after commit, with this catalog's id.
    BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.CATALOG_ENTRY_UPDATED, getId());
  }

  public List<PriceList> getManuallyActivatedPriceLists() {
    List<PriceList> manuallyActivatedPriceLists = new ArrayList<PriceList>();
    for (PriceList priceList : getPriceLists()) {
      // A list must be both enabled and manually activated.
      if (priceList.isEnabled() && priceList.isManuallyActivated()) {
        manuallyActivatedPriceLists.add(priceList);
      }
    }
    return manuallyActivatedPriceLists;
  }

  @Override
  public Set<Party> getOrganizationUnits() {
    Set<Party> set = new HashSet<Party>();
    // Several settings for the same party collapse to one entry. The result is an unmodifiable
    // snapshot.
    for (OrganizationUnitSettings organizationUnitSettings : organizationUnits)
      set.add(organizationUnitSettings.getOrganizationUnit());
    return Collections.unmodifiableSet(set);
  }

  @Override
  public Catalog getCatalog() {
    return this;
  }

  public String getOrganizationUnitNames() {
    return StringUtils.build(getOrganizationUnits(), ", ", ", ", new TextRenderer<Party>() {
      @Override
      public String render(Party party) {
        return party.getName();
      }
    }, 0);
  }

  public static Set<Catalog> getCatalogs(Collection<Party> organizationUnits) {
    Set<Catalog> set = new HashSet<Catalog>();
    // Organization units that share a catalog yield it once.
    for (Party organizationUnit : organizationUnits)
      set.add(organizationUnit.getCatalogOrThrowException());
    return set;
  }

  public static Catalog findCatalogFromPartySummary(PartySummary partySummary) {
    if (partySummary != null) {
      return partySummary.getParty().getCatalog();
    }
    return null;
  }

  @Nullable
  public InventoryGroup getInventoryGroupForCalculatingUnitValue() {
    Set<InventoryGroup> inventoryGroups = new HashSet<InventoryGroup>();
    for (Party orgUnit : getOrganizationUnits()) {
      for (Inventory inventory : orgUnit.getInventories(true)) {
        inventoryGroups.add(inventory.getGroup());
      }
    }
    // Exactly one distinct group across all units' inventories returns that group. Zero groups or
    // several return NULL_GROUP.
    return inventoryGroups.size() == 1 ? inventoryGroups.iterator().next() : InventoryGroup.NULL_GROUP;
  }

  public CatalogCategory getCategoryById(Long categoryId) {
    CatalogCategory catalogCategory = (CatalogCategory) getSession().get(CatalogCategory.class, categoryId);
    // A category from another catalog gives null, as does an unknown id.
    return catalogCategory != null && catalogCategory.getCatalog().equals(this) ? catalogCategory : null;
  }

  public boolean hasManuallyActivatedPriceLists() {
    return !getManuallyActivatedPriceLists().isEmpty();
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

}
