/*
 * Persistent catalog that owns a category tree, an ordered list of price lists and a list of
 * shortcut pages. It answers product, comment and category lookups with HQL queries run through
 * the inherited session. Construction creates the root category and a default price list at
 * position 0, which getDefaultPriceList relies on. Lookups by code or programmable key load the
 * filtered product or category list and scan it in memory, while barcode lookup goes to the DAO.
 * The depth-first helpers turn a flat query result into tree order starting from the root. After a
 * commit, a CATALOG_ENTRY_UPDATED event carries the catalog id to broadcast listeners.
 */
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
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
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
 * Catalog of products, organized as a tree of categories below a root category.<br>
 * <b>Name</b>: Printable name of catalog.
 */
@Entity
public class Catalog extends NamedAndDescribedEntity implements SoftDeletable, OrganizationUnitGroup {

	@Id @GeneratedValue(generator="mggenerator") @Column(columnDefinition = "int4")
	private Long id;

	/**
	 * Inverse side of the one-to-one. The link is stored through CatalogCategory.parentCatalog,
	 * which the constructor fills by calling setCatalog on the new root.
	 */
	@OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "parentCatalog")
	private CatalogCategory rootCatalogCategory;

	/**
	 * The list position is persisted in the priority column, so reordering the list changes
	 * priorities. Because of DELETE_ORPHAN, removing an entry deletes its row. Position 0 is the
	 * default price list.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	@Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
	@JoinColumn(name = "catalog_id", nullable = false)
    @IndexColumn(name = "priority", nullable = false)
	private List<PriceList> priceLists = new ArrayList<>();

	/**
	 * Shortcut pages keep their order in the idx column and are deleted when they are removed from
	 * this list.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	@Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
	@JoinColumn(name = "catalog_id", nullable = false)
    @IndexColumn(name = "idx", nullable = false)
	private List<CatalogShortcutPage> catalogShortcutPages = new ArrayList<>();

	@Basic private boolean deleted;
	@Basic private boolean productTypesVisible;
	@Basic private boolean flattenedInPos;

	/**
	 * Inverse side mapped by OrganizationUnitSettings.catalog, so assignments are persisted from
	 * the settings side, not by changing this set.
	 */
	@OneToMany(mappedBy = "catalog")
	private Set<OrganizationUnitSettings> organizationUnits = new HashSet<>();

	/**
	 * No-argument constructor for Hibernate; it creates neither the root category nor the default
	 * price list.
	 */
	protected Catalog() {}

	/**
	 * Constructor with name only.
	 * {@link #Catalog(String, String)}
	 */
	public Catalog(String name) {
		this(name, "");
	}

	/**
	 * Constructor with name and description.
	 */
	public Catalog(String name, String description) {
		// When it is not passed, the product-types flag defaults to the global setting.
		this(name, description, GlobalSettings.getInstance().isProductTypesVisible());
	}

	/**
	 * Constructor with name and description.
	 */
	public Catalog(String name, String description, boolean productTypesVisible) {
		super(name, description);

		// Create root catalog category
		rootCatalogCategory = new CatalogCategory("root", "Root category");
		// The root has no parent, so setCatalog also sets its parentCatalog, which is the owning
		// side of the root link.
		rootCatalogCategory.setCatalog(this);

		// Create default price list
		PriceList priceList = new PriceList(I18n.i18n("Catalog.DefaultPricelist.Name", "Default pricelist"));
		priceList.setEnabled(true);
		// Added first, so it sits at index 0 and becomes the default price list.
		getPriceLists().add(priceList);

		setProductTypesVisible(productTypesVisible);
	}

	public List<PriceList> getPriceLists() {
		return priceLists;
	}

	public List<CatalogShortcutPage> getProductSelectorPages() {
		return catalogShortcutPages;
	}

	/**
	 * Get the root CatalogCategory of the catalog tree structure.
	 * @return The root CatalogCategory of the catalog tree structure
	 */
	public CatalogCategory getRootCatalogCategory() {
		return rootCatalogCategory;
	}

	public PriceList getDefaultPriceList() {
		// Throws IndexOutOfBoundsException if the list is empty; catalogs built through the public
		// constructors start with one entry.
		return getPriceLists().get(0);
	}

	public List<CatalogProduct> getProducts() {
		// Checks only the product's own deleted flag and that of its immediate category. The
		// implicit inner join on parentCatalogCategory also drops products without a category.
		Query query = getSession().createQuery("FROM CatalogProduct WHERE deleted = false AND parentCatalogCategory.deleted = false"
			+ " AND parentCatalogCategory.catalog = :catalog ORDER BY name")
			.setParameter("catalog", this);
		return query.list();
	}

	public List<CatalogComment> getComments() {
		Query query = getSession().createQuery("FROM CatalogComment WHERE deleted = false AND parentCatalogCategory.deleted = false"
				+ " AND parentCatalogCategory.catalog = :catalog ORDER BY name")
				.setParameter("catalog", this);
		return query.list();
	}

	public List<CatalogCategory> getCategories() {
		return getCategories("ORDER BY name");
	}

	public List<CatalogCategory> getCategories(String orderBy) {
		// The implicit join on parentCatalogCategory is inner, so the root category, which has no
		// parent, never appears. orderBy is appended verbatim and must be a complete HQL ORDER BY
		// clause or an empty string.
		Query query = getSession().createQuery("FROM CatalogCategory WHERE deleted = false AND parentCatalogCategory.deleted = false AND " +
				"parentCatalogCategory.catalog = :catalog " + orderBy).setParameter("catalog", this);
		return query.list();
	}

	/**
	 * Returns categories in tree order, keeping only those that directly hold at least one
	 * undeleted product or comment. A category whose parent is deleted is excluded by the query,
	 * so its descendants are never reached from the root and drop out too. Example: root R has
	 * children A (index 0) and B (index 1), and A has child C; if only C and B hold products, the
	 * result is C, B.
	 */
	public List<CatalogCategory> getNonEmptyCategoriesSortedDepthFirst() {
		// non-empty means that the category itself contains a product or a comment
		List<CatalogCategory> categories = getCategories("ORDER BY parentCatalogCategory.id, index");	// ordered by the parent id and index in its list
		List<CatalogCategory> sortedDFS = sortLikeDepthFirstSearch(categories);
		Set<Long> categoriesWithProducts = getCategoryIdsThatContainProducts();
		Set<Long> categoriesWithComments = getCategoryIdsThatContainComments();
		List<CatalogCategory> nonEmpty = new ArrayList<>();
		for (CatalogCategory category : sortedDFS) {
			// Membership is tested against the id sets fetched above, so the categories' own
			// product and comment collections are not loaded here.
			boolean isEmpty = !categoriesWithProducts.contains(category.getId()) && !categoriesWithComments.contains(category.getId());
			if(!isEmpty) {
				nonEmpty.add(category);
			}
		}
		return nonEmpty;
	}

	private Set<Long> getCategoryIdsThatContainProducts() {
		// Counts a category when it directly holds an undeleted product, whether or not the
		// category itself is deleted. DISTINCT keeps one id per category.
		Query query = getSession().createQuery("SELECT DISTINCT cp.parentCatalogCategory.id FROM CatalogProduct cp WHERE cp.parentCatalogCategory.catalog = :catalog AND cp.deleted = false").setParameter("catalog", this);
		return new HashSet<Long>(query.list());
	}

	private Set<Long> getCategoryIdsThatContainComments() {
		Query query = getSession().createQuery("SELECT DISTINCT cp.parentCatalogCategory.id FROM CatalogComment cp WHERE cp.parentCatalogCategory.catalog = :catalog" +
				" AND cp.deleted = false").setParameter("catalog", this);
		return new HashSet<Long>(query.list());
	}

	private List<CatalogCategory> sortLikeDepthFirstSearch(List<CatalogCategory> list) {
		// The LinkedHashMap and the per-parent lists keep the query's order, so siblings stay in
		// their list index order.
		Map<Long, List<CatalogCategory>> parentIdToChildCategoriesMap = new LinkedHashMap<>();
		for (CatalogCategory category : list) {
			Long parentId = category.getParentCategory().getId();
			List<CatalogCategory> children = parentIdToChildCategoriesMap.get(parentId);
			if (children == null) {
				children = new ArrayList<>();
				parentIdToChildCategoriesMap.put(parentId, children);
			}
			children.add(category);
		}
		List<CatalogCategory> sorted = new ArrayList<>();
		CatalogCategory root = getRootCatalogCategory();
		// The root is added first even though the query never returns it. Entries whose parent
		// chain does not reach the root are never visited.
		fillListWithDFSOrdering(parentIdToChildCategoriesMap, sorted, root);
		return sorted;
	}

	/**
	 * Pre-order recursion: each category is added before its children, and the recursion depth
	 * equals the tree depth.
	 */
	private void fillListWithDFSOrdering(Map<Long, List<CatalogCategory>> parentIdToChildCategoriesMap, List<CatalogCategory> sorted, CatalogCategory category) {
		sorted.add(category);
		List<CatalogCategory> children = parentIdToChildCategoriesMap.get(category.getId());
		if (children == null) {
			return;
		}
		for (CatalogCategory child : children) {
			fillListWithDFSOrdering(parentIdToChildCategoriesMap, sorted, child);
		}
	}

	public CatalogProduct findProductByBarcode(String barcode) {

		// The DAO applies wildcard matching, so one barcode can match several products.
		List<CatalogProduct> candidates = CatalogProductDAO.getInstance(getSession()).findByBarcodeWithWildcards(this, barcode);

		// Two or more matches raise a BusinessException listing each name on its own line; no
		// match returns null.
		if(candidates.size() > 1) {
			// Collect product names and show error.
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
		// Scans the name-ordered, undeleted categories and returns the first whose code matches,
		// ignoring case. The root is never found because getCategories omits it.
		for (CatalogCategory category : getCategories()) {
			if (StringUtils.lowerCase(code).equals(StringUtils.lowerCase(category.getCode()))) {
				return category;
			}
		}
		return null;
	}

	public CatalogProduct findProductByCode(String code) {
		// Same case-insensitive scan over undeleted products; the first match in name order wins,
		// and each call runs the product query again.
		for (CatalogProduct product : getProducts()) {
			if (StringUtils.lowerCase(code).equals(StringUtils.lowerCase(product.getCode()))) {
				return product;
			}
		}
		return null;
	}

	public Set<CatalogProduct> findProductsByProgrammableKey(String key) {
		Set<CatalogProduct> set = new HashSet<>();
		for (CatalogProduct product : getProducts()) {
			// key.equals throws NullPointerException for a null key as soon as any product exists.
			// Products with no key never match a non-null key.
			if (key.equals(product.getGlobalProgrammableKey())) {
				set.add(product);
			}
		}
		return set;
	}

	/**
	 * Delete catalog together with its root category.
	 */
	@Override
	public void delete(Session session) {
		// The root category is deleted before the catalog itself.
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

	public boolean isProductTypesVisible() {
		return productTypesVisible;
	}

	/**
	 * True exactly when product types are hidden.
	 */
	public boolean isOneToOneCatalogProductToProductTypeMapping() {
		return !isProductTypesVisible();
	}

	public void setProductTypesVisible(boolean productTypesVisible) {
		this.productTypesVisible = productTypesVisible;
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
		// Listeners receive the catalog id under the same event type that categories send.
		BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.CATALOG_ENTRY_UPDATED, getId());
	}

	public List<PriceList> getManuallyActivatedPriceLists() {
		List<PriceList> manuallyActivatedPriceLists = new ArrayList<>();
		// Keeps price-list order; a list counts only when it is both enabled and manually
		// activated.
		for (PriceList priceList : getPriceLists()) {
			if (priceList.isEnabled() && priceList.isManuallyActivated()) {
				manuallyActivatedPriceLists.add(priceList);
			}
		}
		return manuallyActivatedPriceLists;
	}

	// OrganizationUnitGroup

	@Override
	public Set<Party> getOrganizationUnits() {
		// Parties are copied into a new set, so a unit that appears in several settings appears
		// once, and the returned view rejects changes.
		Set<Party> set = new HashSet<>();
		for (OrganizationUnitSettings organizationUnitSettings : organizationUnits) {
			set.add(organizationUnitSettings.getOrganizationUnit());
		}
		return Collections.unmodifiableSet(set);
	}

	@Override
	public Catalog getCatalog() {
		return this;
	}

	public String getOrganizationUnitNames() {
		// Names follow HashSet iteration order, so their order is not fixed.
		return StringUtils.build(getOrganizationUnits(), ", ", ", ",
			new TextRenderer<Party>() {
				@Override
				public String render(Party party) {
					return party.getName();
				}
			}, 0
		);
	}

	public static Set<Catalog> getCatalogs(Collection<Party> organizationUnits) {
		Set<Catalog> set = new HashSet<>();
		for (Party organizationUnit : organizationUnits) {
			// Units that share a catalog yield one entry, since the result is a set of catalogs.
			set.add(organizationUnit.getCatalogOrThrowException());
		}
		return set;
	}

	public static Catalog findCatalogFromPartySummary(PartySummary partySummary) {
		// A null summary returns null instead of failing.
		if (partySummary != null) {
			return partySummary.getParty().getCatalog();
		}
		return null;
	}

    @Nullable
	public InventoryGroup getInventoryGroupForCalculatingUnitValue() {
		// Gathers the group of every inventory of every organization unit. Exactly one distinct
		// group is returned; zero groups or several give NULL_GROUP. Example: units U1 and U2
		// whose inventories are all in group G give G; if U2 also has one in H, the set is {G, H}
		// and NULL_GROUP results.
		Set<InventoryGroup> inventoryGroups = new HashSet<>();
		for (Party orgUnit : getOrganizationUnits()) {
			for (Inventory inventory : orgUnit.getInventories(true)) {
				inventoryGroups.add(inventory.getGroup());
			}
		}
		return inventoryGroups.size() == 1 ? inventoryGroups.iterator().next() : InventoryGroup.NULL_GROUP;
	}

	public CatalogCategory getCategoryById(Long categoryId) {
		// Loads by id through the session and returns null when the id is unknown or the category
		// belongs to another catalog. Deleted categories are not filtered out.
		CatalogCategory catalogCategory = (CatalogCategory) getSession().get(CatalogCategory.class, categoryId);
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
