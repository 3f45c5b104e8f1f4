/*
 * Models a sellable catalog product as a Hibernate entity and answers price and display questions
 * about it. The full price history in prices and the per-price-list latest rows in currentPrices
 * feed a chain of lookups: filter by price list, then pick a row by date, or keep only price lists
 * that are active for a rule context and rank them by priority. Translated names and descriptions
 * fall back to the base name and description when a language has no text. The save, delete and
 * post-commit hooks tidy fields, check product-type limits and broadcast catalog updates.
 * mergeInto moves every reference to another product, then deletes this one.
 */
package si.quasara.blagajna.product.catalog.data;

import java.awt.Color;
import java.awt.Point;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

import org.hibernate.Session;
import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.MapKey;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Where;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.attachment.data.Attachment;
import si.quasara.blagajna.attachment.data.HasAttachments;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.LabelTemplate;
import si.quasara.blagajna.common.data.LanguageUserType;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.selector.data.CatalogShortcut;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.BusinessException;
import si.quasara.common.data.BiDirAssocUtils;
import si.quasara.common.data.Language;
import si.quasara.common.hibernate.ValidationUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

/**
 * Lazy proxying is turned off for this entity, so Hibernate returns the real class rather than a
 * proxy subclass when it loads one.
 */
@Entity
@Proxy(lazy = false)
public class CatalogProduct extends CatalogEntry implements HasAttachments {

	@ManyToOne(fetch = FetchType.LAZY)
	private CatalogCategory parentCatalogCategory;

	@ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.REFRESH)
	@JoinColumn(name = "product_type_id", nullable = false)
	private ProductType productType;

	/**
	 * Maps the inherited Long identifier to a 4-byte integer column, so ids must fit the column's
	 * range even though the Java type is Long.
	 */
	@SuppressWarnings("JpaAttributeTypeInspection")
	@Override
	@Column(name = "id", columnDefinition = "int4")
	public Long getId() {
		return super.getId();
	}

	/**
	 * Translations of the name keyed by language, stored one row per language in their own table;
	 * setNames also copies the default-language entry into the base name.
	 */
	@CollectionOfElements
	@MapKey(targetElement = LanguageUserType.class, columns = @Column(name = "language", length = 5))
	@JoinTable(name = "catalog_product_names", joinColumns = @JoinColumn(name = "catalog_product_id"))
	@Column(name = "name")
	private Map<Language, String> names = new HashMap<>();

	/**
	 * Translations of the description, stored like names but in a text column; setDescriptions
	 * mirrors the default-language entry into the base description.
	 */
	@CollectionOfElements
	@MapKey(targetElement = LanguageUserType.class, columns = @Column(name = "language", length = 5))
	@JoinTable(name = "catalog_product_descriptions", joinColumns = @JoinColumn(name = "catalog_product_id"))
	@Column(name = "description", columnDefinition = "text")
	private Map<Language, String> descriptions = new HashMap<>();

	/**
	 * Full price history, which owns its rows: a price removed from this set is deleted as an
	 * orphan, and saving or merging the product cascades to its prices. The lookups below walk
	 * this set in its iteration order.
	 */
	@OneToMany(mappedBy = "catalogProduct")
	@Cascade({
			org.hibernate.annotations.CascadeType.SAVE_UPDATE, org.hibernate.annotations.CascadeType.MERGE,
			org.hibernate.annotations.CascadeType.REFRESH, org.hibernate.annotations.CascadeType.DELETE_ORPHAN
	})
	@OrderBy("validFrom desc")
	@Sort(type = SortType.NATURAL)
	@Fetch(FetchMode.SELECT)
	@BatchSize(size = 200)
	private SortedSet<CatalogProductPrice> prices = new TreeSet<>();

	/**
	 * Read-only view loaded through a PostgreSQL DISTINCT ON filter that keeps one row per price
	 * list, the one with the greatest valid_from. It is marked immutable, so changes made to it
	 * through this entity are not written back.
	 */
	@OneToMany(mappedBy = "catalogProduct")
	@Where(clause = "id IN (SELECT DISTINCT ON (cpp.pricelist_id) cpp.id FROM catalog_product_prices cpp WHERE " +
			"cpp.catalog_product_id = catalog_product_id ORDER BY cpp.pricelist_id, cpp.valid_from DESC)")
	@Cascade(org.hibernate.annotations.CascadeType.EVICT)
	@Immutable
	@BatchSize(size = 25)
	private Set<CatalogProductPrice> currentPrices = new HashSet<>();

	/**
	 * Upper limit for discounts on this product; the column override stores its percentage as
	 * max_discount_percentage.
	 */
	@Embedded
	@AttributeOverrides(@AttributeOverride(name = "percentage", column = @Column(name = "max_discount_percentage")))
	private Discount maxDiscount;

	@Basic
	private String internalName = "";

	@ManyToOne
	private TaxType taxType;

	@Column(length = 10)
	private String globalProgrammableKey;

	@Column(length = 10)
	private String localProgrammableKey;

	@SuppressWarnings("JpaAttributeMemberSignatureInspection")
	@Column(length = 50)
	private String mobileName = "";

	@Basic
	private boolean visibleOnReceipt;

	@ManyToMany
	@JoinTable(name = "catalog_product_preparation_points", joinColumns = @JoinColumn(name = "catalog_product_id"),
			inverseJoinColumns = @JoinColumn(name = "order_preparation_point_id"))
	private Set<OrderPreparationPoint> orderPreparationPoints = new HashSet<>();

	@Basic
	private String preparationName;

	/**
	 * Maps an index to an amount, both non-null columns in a separate table; the map is handed out
	 * directly, so callers edit it in place.
	 */
	@CollectionOfElements
	@JoinTable(name = "catalog_product_drinkomatic_indices", joinColumns = @JoinColumn(name = "catalog_product_id"))
	@MapKey(columns = @Column(name = "index", nullable = false))
	@Column(name = "amount", nullable = false)
	private Map<Integer, Integer> drinkomaticButtonIndices = new HashMap<>();

	@Basic
	private boolean printTicket;

	@ManyToOne(fetch = FetchType.LAZY, optional = true)
	private LabelTemplate ticketTemplate;

	/**
	 * Attachments are owned through a join column on the attachment table, and every operation
	 * cascades to them.
	 */
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	@JoinColumn(name = "catalog_product_id")
	private Set<Attachment> attachments = new HashSet<>();

	@Basic(optional = false)
	private String comments = "";

	/**
	 * Other catalog products offered as add-ons, kept in list order; maxNumberOfAddOns sits beside
	 * it as a separate value.
	 */
	@ManyToMany
	@JoinTable(name = "catalog_product_add_on_products", joinColumns = @JoinColumn(name = "catalog_product_id"),
			inverseJoinColumns = @JoinColumn(name = "add_on_catalog_product_id"))
	private List<CatalogProduct> addOnProducts = new ArrayList<>();

	@Basic
	private int maxNumberOfAddOns;

	@Basic
	@Column(columnDefinition = "smallint")
	private Integer course;

	/**
	 * No-argument constructor for Hibernate; it skips the product-type and discount setup done by
	 * the public constructors.
	 */
	protected CatalogProduct() {
	}

	/**
	 * Uses an empty description, no colour and a zero maximum discount, so only zero or negative
	 * discounts pass canHaveDiscount.
	 */
	public CatalogProduct(final ProductType productType, final String code, final String name) {
		this(productType, code, name, "", null, new Discount(new BigDecimal(0)));
	}

	public CatalogProduct(final ProductType productType, final String code, final String name,
	                      final String description, final Color color, final Discount maxDiscount) {
		super(code, name, description, color);
		// The product type goes through its setter and not a direct field assignment;
		// setMaxDiscount then throws BusinessException on a null discount.
		setProductType(productType);
		setMaxDiscount(maxDiscount);
	}

	protected String getNameIsEmptyErrorMessage() {
		return I18n.i18n("CatalogProduct.NameIsEmptyErrorMessage", "Name should not be empty!");
	}

	/**
	 * Newlines become spaces and then repeated spaces collapse, so "Big\nCoffee" comes out as "Big
	 * Coffee"; with no internal name the plain name is returned.
	 */
	public String getInternalNameAsSingleLine() {
		return internalName == null || internalName.length() == 0 ? getName() : getSingleLineInternalName();
	}

	private String getSingleLineInternalName() {
		return StringUtils.removeMultispaces(internalName.replaceAll("\n", " "));
	}

	/**
	 * A null or empty internal name falls back to getName, so this never returns an empty string
	 * unless the name itself is empty.
	 */
	public String getInternalName() {
		return internalName == null || internalName.length() == 0 ? getName() : internalName;
	}

	public void setInternalName(final String internalName) {
		// Length is checked against the mapped column before assignment, so an over-long value
		// throws and leaves the old value in place.
		ValidationUtils.checkFieldLength(this, "internalName", internalName,
				I18n.i18n("CatalogProduct.InternalNameTooLong", "InternalName may contain only up to {0} characters"));
		this.internalName = internalName;
	}

	public String getGlobalProgrammableKey() {
		return globalProgrammableKey;
	}

	public void setGlobalProgrammableKey(final String globalProgrammableKey) {
		ValidationUtils.checkFieldLength(
				this, "globalProgrammableKey", globalProgrammableKey, I18n.i18n(
                        "CatalogProduct.GlobalProgrammableKeyTooLong",
                        "GlobalProgrammableKey may contain only up to {0} characters")
		);
		this.globalProgrammableKey = globalProgrammableKey;
	}

	public String getLocalProgrammableKey() {
		return localProgrammableKey;
	}

	public void setLocalProgrammableKey(final String localProgrammableKey) {
		ValidationUtils.checkFieldLength(
				this, "localProgrammableKey", localProgrammableKey, I18n.i18n(
                        "CatalogProduct.LocalProgrammableKeyTooLong",
                        "LocalProgrammableKey may contain only up to {0} characters")
		);
		this.localProgrammableKey = localProgrammableKey;
	}

	public ProductType getProductType() {
		return productType;
	}

	/**
	 * The field is never assigned directly here; the helper is given the ProductType collection
	 * name and this entity's field name so both ends of the association are handled together.
	 */
	public void setProductType(final ProductType productType) {
		BiDirAssocUtils.addOrRemoveOneToMany(productType, this, "catalogProducts", "productType");
	}

	/**
	 * Returned through the inherited bidirectional-aware helper instead of the raw set, so changes
	 * made through it follow the catalogProduct back-reference rules.
	 */
	public Set<CatalogProductPrice> getPriceHistory() {
		return getOneToManyBiDirAwareSet(prices, "prices", "catalogProduct");
	}

	/**
	 * Keeps the history's order for one price list and returns a read-only copy; a list with no
	 * prices yields an empty set.
	 */
	public Set<CatalogProductPrice> getPriceHistory(PriceList priceList) {
		final Set<CatalogProductPrice> set = new LinkedHashSet<>();

		for (final CatalogProductPrice price : prices) {
			if (price.getPriceList().equals(priceList)) {
				set.add(price);
			}
		}

		return Collections.unmodifiableSet(set);
	}

	/**
	 * Returns list that contains currently active prices for every price list.
	 */
	public List<CatalogProductPrice> getPrices() {
		// currentPrices already holds one row per price list; the seen-set makes sure the result
		// still has only one entry per list. Order follows the HashSet and is not defined.
		final Set<PriceList> priceLists = new HashSet<>();
		final List<CatalogProductPrice> currentPrices = new ArrayList<>();

		for (final CatalogProductPrice price: getCurrentPrices()) {
			if (! priceLists.contains(price.getPriceList())) {
				currentPrices.add(price);
				priceLists.add(price.getPriceList());
			}
		}

		return Collections.unmodifiableList(currentPrices);
	}

	/**
	 * Returns the price that is active at the time of the call or
	 * <code>null</code> if not price for priceList is set.
	 *
	 * @return the latest price that is currently active for priceList
	 */
	public CatalogProductPrice getCurrentPrice(final PriceList priceList) {
		// Searches only the latest row per list, and a null date takes the first match, so this
		// returns that row or null when the list has none.
		return getPrice(null, getCurrentPrices(priceList));
	}

	/**
	 * Returns the price that is active at the time of the call or
	 * <code>null</code> if not price for priceList is set.
	 *
	 * @return the latest price that is currently active for priceList
	 */
	public CatalogProductPrice getPrice(final PriceList priceList) {
		// With a null date the first matching entry of the full history is returned, whatever its
		// validFrom.
		return getPrice(priceList, null);
	}

	/**
	 * Returns the price that is valid on the specified date or the oldest price
	 * if no price was valid on the specified date or <code>null</code> if not price
	 * for priceList is set.
	 *
	 * @param onDate if null is specified than the price that is active at the time of the call is returned
	 * @return the latest price that is currently active for priceList
	 */
	public CatalogProductPrice getPrice(final PriceList priceList, final Date onDate) {
		// The answer depends on the history set's iteration order, since the helper takes the
		// first entry whose validFrom is not after onDate.
		return getPrice(onDate, getPrices(priceList));
	}

	@Nullable
	private CatalogProductPrice getPrice(Date onDate, final LinkedList<CatalogProductPrice> prices) {
		// An empty list means the product has no price in that price list.
		if (prices.isEmpty()) {
			return null;
		}

		for (final CatalogProductPrice catalogProductPrice: prices) {
			// Skips entries that start after onDate. With entries starting on day 10 and day 1 in
			// that order, day 5 skips day 10 and returns day 1; a null date never skips.
			if (onDate != null && onDate.compareTo((catalogProductPrice.getValidFrom())) < 0) {
				continue;
			}

			return catalogProductPrice;
		}

		// No entry started on or before onDate, so the final entry of the list is returned instead
		// of null; with the day 10 and day 1 example and day 0, that is day 1.
		return prices.getLast();
	}

	public LinkedList<CatalogProductPrice> getPrices(final PriceList priceList) {
		return getPrices(priceList, prices);
	}

	public LinkedList<CatalogProductPrice> getCurrentPrices(final PriceList priceList) {
		return getPrices(priceList, currentPrices);
	}

	@NotNull
	private LinkedList<CatalogProductPrice> getPrices(final PriceList priceList, final Collection<CatalogProductPrice> prices) {
		final LinkedList<CatalogProductPrice> list = new LinkedList<>();

		for (final CatalogProductPrice catalogProductPrice: prices) {
			if (catalogProductPrice.getPriceList().equals(priceList)) {
				list.add(catalogProductPrice);
			}
		}

		return list;
	}

	/**
	 * @param ruleContext the context
	 * @return list of all active prices
	 */
	public List<Money> getActivePrices(final RuleContext ruleContext, final boolean gross) {
		// Entries come out highest priority first, so the resulting money list follows the same
		// order.
		final SortedMap<PriceList, CatalogProductPrice> activePrices = getActivePrices(ruleContext);
		final List<Money> list = new ArrayList<>();

		for (final Map.Entry<PriceList, CatalogProductPrice> entry: activePrices.entrySet()) {
			final CatalogProductPrice price = entry.getValue();

			// Rows with no net price are left out, so the list can be shorter than the map and can
			// be empty.
			if (price.getNetPrice() == null) {
				continue;
			}

			// Each amount is labelled with its price list's name; the flag chooses gross or net.
			list.add(new Money(gross ? price.getGrossPrice() : price.getNetPrice(), entry.getKey().getName()));
		}

		return list;
	}

	public SortedMap<PriceList, CatalogProductPrice> getActivePrices(final RuleContext ruleContext) {
		// The comparator swaps its arguments so that higher priorities sort first. Two price lists
		// with the same priority compare equal, so the second put replaces the first one's value
		// under the first key.
		final SortedMap<PriceList, CatalogProductPrice> activePrices = new TreeMap<>(new Comparator<PriceList>() {
			@Override
			public int compare(final PriceList o1, final PriceList o2) {
				return o2.getPriority().compareTo(o1.getPriority());
			}});
		final Set<PriceList> priceLists = new HashSet<>();

		for (final CatalogProductPrice price: getCurrentPrices()) {
			if (priceLists.contains(price.getPriceList())) {
				continue;
			}

			// A price list is marked as seen even when its price is undefined or the list is
			// inactive, so it is checked once and then skipped.
			if (price.isDefined() && price.getPriceList().isActive(ruleContext)) {
				activePrices.put(price.getPriceList(), price);
			}

			priceLists.add(price.getPriceList());
		}

		return activePrices;
	}

	/**
	 * <p>Returns the active price with the highest priority used
	 * for sale price calculation. Returns <code>null</code> if not
	 * active price exists.</p>
	 *
	 * @param ruleContext the context
	 * @return the active price with the highest priority
	 */
	public CatalogProductPrice getActivePrice(final RuleContext ruleContext) {
		final SortedMap<PriceList, CatalogProductPrice> activePrices = getActivePrices(ruleContext);
		// The first value in the priority-descending map is the highest-priority active price;
		// with priorities 5 and 2 the price for 5 wins.
		return activePrices.isEmpty() ? null : activePrices.values().iterator().next();
	}

	public Discount getMaxDiscount() {
		return maxDiscount;
	}

	public void setMaxDiscount(final Discount maxDiscount) {
		// Null is refused so that the embedded discount always exists once set through here or a
		// public constructor.
		if (maxDiscount == null) {
			throw new BusinessException(I18n.i18n("CatalogProduct.DiscountShouldNotBeNull",
					"Discount should not be null!"));
		}

		this.maxDiscount = maxDiscount;
	}

	public boolean canHaveDiscount(final Discount discount) {
		if (getMaxDiscount() != null) {
			final BigDecimal maxDiscountPercentage = getMaxDiscount().getPercentage();
			// Inclusive: with a maximum of 10%, a 10% discount is allowed and 10.01% is
			// refused. A maximum of 0, as set by the short constructor, allows only a zero or
			// negative discount.
			return maxDiscountPercentage.compareTo(discount.getPercentage()) >= 0;
		} else {
			// A product with no maximum discount, possible only when it was built without the
			// public constructors, accepts no discount at all, not even zero.
			return false;
		}
	}

    @Override
	public CatalogCategory getParentCategory() {
		return parentCatalogCategory;
	}

	public TaxType getTaxType() {
		return taxType;
	}

	public void setTaxType(final TaxType taxType) {
		this.taxType = taxType;
	}

	@SuppressWarnings("JpaModelReferenceInspection")
	@Override
	public String getMobileName() {
		// An empty or null mobile name falls back to the base name; save stores null when the two
		// are the same, so that case also lands here.
		return mobileName == null || mobileName.length() == 0 ? getName() : mobileName;
	}

	public void setMobileName(final String mobileName) {
		ValidationUtils.checkFieldLength(this, "mobileName", mobileName,
				I18n.i18n("CatalogProduct.MobileNameTooLong", "MobileName may contain only up to {0} characters"));
		this.mobileName = mobileName;
	}

	public boolean isSetTaxAtSale() {
		// True only when no tax type is set on the product, the default party is VAT liable and
		// this organization unit is a store; the tax is then chosen at sale time.
		return getTaxType() == null && Party.defaultParty().isVatLiable()
                && OrganizationUnitSettings.getInstance().isStore();
	}

	public boolean isVisibleOnReceipt() {
		return visibleOnReceipt;
	}

	public void setVisibleOnReceipt(final boolean visibleOnReceipt) {
		this.visibleOnReceipt = visibleOnReceipt;
	}

	@Override
	public void save(final Session session) {
		// A mobile name that is not different from the name is stored as null, so it follows later
		// name changes through the getter fallback.
		if (! ObjectUtils.isDifferent(getName(), mobileName)) {
			mobileName = null;
		}

		// The product type checks its product count before the save goes ahead; a product without
		// a type skips the check.
		if (getProductType() != null) {
			getProductType().validateCatalogProductsCount();
		}

		super.save(session);
	}

	@Override
	public void onPostCommit() {
		super.onPostCommit();

		// Only products placed in a category announce an update after commit, while a delete
		// always broadcasts, category or not.
		if (parentCatalogCategory != null) {
			BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.CATALOG_ENTRY_UPDATED, getId());
		}
	}

	@Override
	public void onPostDelete() {
		super.onPostDelete();
		BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.CATALOG_ENTRY_UPDATED, getId());
	}

	@Override
	public String getButtonText() {
		return getInternalName();
	}

	/**
	 * Button text and internal name are the same value, so setting one changes the other and goes
	 * through the same length check.
	 */
	public void setButtonText(final String text) {
		setInternalName(text);
	}

	public Set<OrderPreparationPoint> getOrderPreparationPoints() {
		return orderPreparationPoints;
	}

	public Set<OrderPreparationPoint> getOrderPreparationPoints(final Party orgUnit) {
		// A null unit gets a new empty set. Otherwise deleted points and points of other units are
		// skipped, and the result is a new set separate from the mapped one.
		if (orgUnit == null) {
			return new HashSet<>();
		} else {
			final Set<OrderPreparationPoint> orgUnitOrderPreparationPoints = new HashSet<>();

			for (final OrderPreparationPoint orderPreparationPoint: orderPreparationPoints) {
				if (! orderPreparationPoint.isDeleted() && orgUnit.equals(orderPreparationPoint.getOrganizationUnit())) {
					orgUnitOrderPreparationPoints.add(orderPreparationPoint);
				}
			}

			return orgUnitOrderPreparationPoints;
		}
	}

	public void setNames(final Map<Language, String> names) {
		// The map is cleared and refilled instead of replaced, so Hibernate keeps tracking the
		// same collection instance.
		this.names.clear();
		this.names.putAll(names);

		// The base name follows the default-language entry; if the map has no such entry, setName
		// receives null.
		setName(names.get(GlobalSettings.getInstance().getDefaultLanguage()));
	}

	public Map<Language, String> getNames() {
		return names;
	}

	public void setDescriptions(final Map<Language, String> descriptions) {
		this.descriptions.clear();
		this.descriptions.putAll(descriptions);

		setDescription(descriptions.get(GlobalSettings.getInstance().getDefaultLanguage()));
	}

	public Map<Language, String> getDescriptions() {
		return descriptions;
	}

	public String getName(final Language language) {
		// A missing or empty translation falls back to the base name, so an unknown language still
		// gets text.
		final String translatedName = getNames().get(language);
		return translatedName == null || translatedName.length() == 0 ? getName() : translatedName;
	}

	public String getDescription(final Language language) {
		final String translatedDescription = getDescriptions().get(language);
		return translatedDescription == null || translatedDescription.length() == 0 ?
                getDescription() : translatedDescription;
	}

	public String getPreparationName() {
		return preparationName;
	}

	public void setPreparationName(final String preparationName) {
		this.preparationName = preparationName;
	}

    public Map<Integer, Integer> getDrinkomaticButtonIndices() {
        return drinkomaticButtonIndices;
    }

    public boolean isPrintTicket() {
        return printTicket;
    }

    public void setPrintTicket(boolean printTicket) {
        this.printTicket = printTicket;
    }

	public LabelTemplate getTicketTemplate() {
		return ticketTemplate;
	}

	public void setTicketTemplate(LabelTemplate ticketTemplate) {
		this.ticketTemplate = ticketTemplate;
	}

	private Set<CatalogProductPrice> getCurrentPrices() {
		return currentPrices;
	}

	@Override
	public Set<Attachment> getAttachments() {
		return attachments;
	}

	public boolean isPointsException() {
		// The inherited zzBool1 slot stores this flag, and a null there reads as false.
		return zzBool1 == null ? false : zzBool1;
	}

	public void setPointsException(final boolean exception) {
		zzBool1 = exception;
	}

	@Override
	public void delete(final Session session) {
		// Clearing the history removes the price rows through the orphan cascade before the entity
		// itself is deleted.
		getPriceHistory().clear(); // This also deletes prices asociated to the pricelists
		super.delete(session);
	}

	/**
	 * Returns the path of the product in the catalog tree in the form CAT1 / CAT2 / ... / NAME.
	 *
	 * @return The path of the product.
	 */
	public String getPath() {
		// Each ancestor is inserted at the front, so categories Drinks then Hot over product Tea
		// give "Drinks / Hot / Tea"; a product with no category returns just its name.
		final StringBuilder sbuf = new StringBuilder();
		CatalogCategory category = getParentCategory();

		while (category != null) {
			sbuf.insert(0, category.getName() + " / ");
			category = category.getParentCategory();
		}

		sbuf.append(getName());

		return sbuf.toString();
	}

	public Money getSalesPrice(final PriceList priceList, final Date onDate) {
		// A missing price gives null instead of throwing; otherwise the gross amount of the chosen
		// price is returned.
		return getPrice(priceList, onDate) == null ? null : getPrice(priceList, onDate).getGrossPrice();
	}

	/**
	 * <p>Merges this catalog product into the given one and deletes this one.</p>
	 *
	 * @param catalogProduct The other catalog product
	 */
	public void mergeInto(final CatalogProduct catalogProduct, final Session session) {
		// The checks run before any data changes: a non-null other product, not this one, neither
		// deleted, and the same product type.
		if (catalogProduct == null) {
			throw new IllegalArgumentException("Parameter catalogProduct cannot be null");
		}

		if (catalogProduct.equals(this)) {
			throw new IllegalStateException("Cannot join a CatalogProduct with itself");
		}

		if (catalogProduct.isDeleted()) {
			throw new IllegalStateException("Cannot join to a deleted CatalogProduct");
		}

		if (isDeleted()) {
			throw new IllegalStateException("Cannot join a deleted CatalogProduct");
		}

		if (! catalogProduct.getProductType().equals(getProductType())) {
			throw new BusinessException(I18n.i18n("CatalogProducts.CannotJoinFromDifferentProductTypes",
					"Cannot join catalog products from two different product types"));
		}

		final CatalogProductDAO dao = CatalogProductDAO.getInstance(session);

		// References in order lines, daily offer lines, registrations and org-unit settings are
		// moved to the target before this product is removed.
		dao.replaceCatalogProductsInOrderLines(this, catalogProduct);
		dao.replaceCatalogProductsInDailyOfferLines(this, catalogProduct);
		dao.replaceCatalogProductsInRegistrations(this, catalogProduct);
		dao.replaceCatalogProductsInOrgUnitSettings(this, catalogProduct);

		final List<CatalogShortcutPage> pages = CatalogDAO.getInstance(session).findAllCatalogProductShortcutPages();

		for (final CatalogShortcutPage page: pages) {
			// The loop walks a copy of the page's entries, so setShortcut can change the page
			// while the loop runs.
			final Map<Point, CatalogEntry> map = new HashMap<>(page.getCatalogEntries());

			for (final Point point: map.keySet()) {
				// Every cell pointing at this product gets a new shortcut to the target; each page
				// is saved whether or not it changed.
				if (equals(map.get(point))) {
					page.setShortcut(point.x, point.y, new CatalogShortcut(catalogProduct));
				}
			}

			page.save(session);
		}
		
		// The deleted flag is saved and flushed first, so the reference updates and the flag reach
		// the database before delete runs.
		setDeleted(true);
		save(session);
		session.flush();
		delete(session);
	}

	public boolean isInCatalog() {
		// True only when the product sits in a category and that category belongs to a catalog.
		return getParentCategory() != null && getParentCategory().getCatalog() != null;
	}

	public BigDecimal extractQuantityAmountFromEanCode(final String eanCode) {
		// Relies on the product type being set, which the non-null product_type_id column requires
		// for stored products.
		return getProductType().extractQuantityAmountFromEanCode(eanCode);
	}

	public Catalog getCatalog() {
		return getParentCategory() == null ? null : getParentCategory().getCatalog();
	}

	/**
	 * One price list per current price, in the same undefined order as getPrices.
	 */
	public List<PriceList> getPriceLists() {
		final List<PriceList> priceLists = new ArrayList<>();

		for (final CatalogProductPrice price: getPrices()) {
			priceLists.add(price.getPriceList());
		}

		return priceLists;
	}

	@Override
	public boolean isProduct() {
		return true;
	}

	public void setComments(final List<String> comments) {
		// Lines are joined with newlines and trimmed, so leading and trailing blank space is
		// dropped before storing.
		this.comments = StringUtils.build(comments, "\n").trim();
	}

	public List<String> getComments() {
		// An empty stored value gives an empty list, not a list with one blank line; otherwise the
		// lines are split again and returned read-only.
		return comments.isEmpty() ? Collections.<String>emptyList()
                : Collections.unmodifiableList(StringUtils.splitMultiLineString(comments));
	}

	public boolean hasComments() {
		return ! comments.isEmpty();
	}

	public List<CatalogProduct> getAddOnProducts() {
		return addOnProducts;
	}

	public boolean hasAddOns() {
		return ! getAddOnProducts().isEmpty();
	}

	public int getMaxNumberOfAddOns() {
		return maxNumberOfAddOns;
	}

	public void setMaxNumberOfAddOns(final int maxNumberOfAddOns) {
		this.maxNumberOfAddOns = maxNumberOfAddOns;
	}

    public Integer getCourse() {
        return course;
    }

    public void setCourse(final Integer course) {
        this.course = course;
    }

	public void setVecerDiscount(final Discount discount) {
		// A null discount leaves the stored value untouched instead of clearing it.
		if (discount == null) {
			return;
		}

		// Only the percentage is kept, as text in the inherited zzString1 slot; the getter parses
		// it back into a new Discount.
		zzString1 = String.valueOf(discount.getPercentage());
	}

	public Discount getVecerDiscount() {
		// A null or empty slot reads as no discount.
		if (zzString1 == null || zzString1.isEmpty()) {
			return null;
		} else {
			return new Discount(new BigDecimal(zzString1));
		}
	}

    /**
     * Stored in the inherited zzLong1 slot; null is kept as is.
     */
    public void setAdvantikStoreMultiplier(final Long multiplier) {
        zzLong1 = multiplier;
    }

    public Long getAdvantikStoreMultiplier() {
        return zzLong1;
    }

    public void setDefaultPaymentMethod(final PaymentMethod paymentMethod) {
        // Only the payment method's id is kept, in zzLong2; passing null clears it, and
        // isDefaultPaymentMethodSet then returns false.
        zzLong2 = paymentMethod != null ? paymentMethod.getId() : null;
    }

    public Long getDefaultPaymentMethodId() {
        return zzLong2;
    }

    public boolean isDefaultPaymentMethodSet() {
        return zzLong2 != null;
    }
}
