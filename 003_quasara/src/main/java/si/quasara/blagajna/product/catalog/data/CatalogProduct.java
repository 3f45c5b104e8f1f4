/*
 * Persists a sellable catalog entry: localized names and descriptions, a price history per price
 * list, tax, discount limit, preparation points, add-ons, comments and sale flags. Price lookups
 * read two collections mapped to the same price rows: the full history, and a read-only view
 * holding the latest row of each price list. Some settings live in inherited generic columns
 * (zzLong1, zzBool1, zzBool2, zzString1), and the additional properties are stored there as JSON.
 * The save, delete and post-commit hooks normalize the mobile name, validate the product type,
 * drop prices and broadcast CATALOG_ENTRY_UPDATED. mergeInto moves every reference to another
 * product, then deletes this one.
 */
package si.quasara.blagajna.product.catalog.data;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.awt.Color;
import java.awt.Point;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import si.quasara.blagajna.product.data.BillOfMaterialSnapshot;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.selector.data.CatalogShortcut;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.JsonSerDeserializer;
import si.quasara.common.BusinessException;
import si.quasara.common.data.BiDirAssocUtils;
import si.quasara.common.data.Language;
import si.quasara.common.hibernate.ValidationUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

@Entity
@Proxy(lazy = false)
public class CatalogProduct extends CatalogEntry implements HasAttachments {

  /**
   * Read by getParentCategory, which getPath, getCatalog, isInCatalog and onPostCommit all go
   * through; null means the product sits in no category.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  private CatalogCategory parentCatalogCategory;

  /**
   * Set only through setProductType, which hands the change to BiDirAssocUtils instead of
   * assigning the field directly.
   */
  @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.REFRESH)
  @JoinColumn(name = "product_type_id", nullable = false)
  private ProductType productType;

  /**
   * Maps the inherited id onto an int4 column for this entity.
   */
  @Override
  @Column(name = "id", columnDefinition = "int4")
  public Long getId() {
    return super.getId();
  }

  /**
   * Translations keyed by language; the default-language entry is also copied into the base name
   * by setNames.
   */
  @CollectionOfElements
  @MapKey(targetElement = LanguageUserType.class, columns = @Column(name = "language", length = 5))
  @JoinTable(name = "catalog_product_names", joinColumns = @JoinColumn(name = "catalog_product_id"))
  @Column(name = "name")
  private Map<Language, String> names = new HashMap<>();

  @CollectionOfElements
  @MapKey(targetElement = LanguageUserType.class, columns = @Column(name = "language", length = 5))
  @JoinTable(name = "catalog_product_descriptions", joinColumns = @JoinColumn(name = "catalog_product_id"))
  @Column(name = "description", columnDefinition = "text")
  private Map<Language, String> descriptions = new HashMap<>();

  /**
   * Full history of price rows, owned by this product: DELETE_ORPHAN means rows taken out of the
   * set are removed, which delete relies on.
   */
  @OneToMany(mappedBy = "catalogProduct")
  @Cascade({org.hibernate.annotations.CascadeType.SAVE_UPDATE, org.hibernate.annotations.CascadeType.MERGE,
            org.hibernate.annotations.CascadeType.REFRESH, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
  @OrderBy("validFrom desc")
  @Sort(type = SortType.NATURAL)
  @Fetch(FetchMode.SELECT)
  @BatchSize(size = 200)
  private SortedSet<CatalogProductPrice> prices = new TreeSet<CatalogProductPrice>();

  /**
   * Read-only view over the same price rows: the where clause keeps, for each price list, only the
   * row with the latest valid_from, so it holds at most one row per price list.
   */
  @OneToMany(mappedBy = "catalogProduct")
  @Where(clause = "id IN (SELECT DISTINCT ON (cpp.pricelist_id) cpp.id "
                    + "FROM catalog_product_prices cpp WHERE cpp.catalog_product_id = catalog_product_id "
                    + "ORDER BY cpp.pricelist_id, cpp.valid_from DESC)")
  @Cascade(value = {org.hibernate.annotations.CascadeType.EVICT})
  @Immutable
  @BatchSize(size = 25)
  private Set<CatalogProductPrice> currentPrices = new HashSet<CatalogProductPrice>();

  /**
   * Stored in max_discount_percentage; setMaxDiscount refuses null, but the no-arg constructor
   * used for loading leaves it unset until the mapping fills it.
   */
  @Embedded
  @AttributeOverrides({@AttributeOverride(name = "percentage", column = @Column(name = "max_discount_percentage"))})
  private Discount maxDiscount;

  /**
   * An empty string counts as unset: getButtonText and getButtonTextAsSingleLine then fall back to
   * the name.
   */
  @Basic
  private String buttonText = "";

  @ManyToOne
  private TaxType taxType;

  @Column(length = 10)
  private String globalProgrammableKey;

  /**
   * Empty or null means "use the name"; save nulls it when it equals the name.
   */
  @Column(length = 50)
  private String mobileName = "";

  @Basic
  private boolean visibleOnReceipt;

  @ManyToMany
  @JoinTable(name = "catalog_product_preparation_points",
                        joinColumns = @JoinColumn(name = "catalog_product_id"),
                        inverseJoinColumns = @JoinColumn(name = "order_preparation_point_id"))
  private Set<OrderPreparationPoint> orderPreparationPoints = new HashSet<OrderPreparationPoint>();

  @Basic
  private String preparationName;

  /**
   * Integer map persisted with the key in the index column and the value in the amount column,
   * both not null.
   */
  @CollectionOfElements
  @JoinTable(name = "catalog_product_drinkomatic_indices", joinColumns = @JoinColumn(name = "catalog_product_id"))
  @MapKey(columns = @Column(name = "index", nullable = false))
  @Column(name = "amount", nullable = false)
  private Map<Integer, Integer> drinkomaticButtonIndices = new HashMap<>();

  @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @JoinColumn(name = "catalog_product_id")
  private Set<Attachment> attachments = new HashSet<>();

  /**
   * Newline-joined list kept as one string; setComments and getComments convert between the two
   * forms, and an empty string means no comments.
   */
  @Basic(optional = false)
  private String comments = "";

  @ManyToMany
  @JoinTable(name = "catalog_product_add_on_products",
             joinColumns = @JoinColumn(name = "catalog_product_id"),
             inverseJoinColumns = @JoinColumn(name = "add_on_catalog_product_id"))
  private List<CatalogProduct> addOnProducts = new ArrayList<>();

  @Basic
  private int maxNumberOfAddOns;

  @Basic
  @Column(columnDefinition = "smallint")
  private Integer course;

  @Embedded
  @AttributeOverrides(@AttributeOverride(name = "percentage", column = @Column(name = "vecer_discount_percentage")))
  private Discount vecerDiscount;

  @Basic
  private Long advantikStoreMultiplier;

  @ManyToOne(fetch = FetchType.LAZY, optional = true)
  private PaymentMethod defaultPaymentMethod;

  @Basic
  private boolean pointsException;

  @Basic
  private boolean visibleInPOSStatistics;

  /**
   * Boxed so a missing value can be read as false by isVisibleInWebstore.
   */
  @Basic
  private Boolean visibleInWebstore;

  @Basic
  private Integer webstoreId;

  @Column(scale = 3, precision = 12)
  private BigDecimal salesAgentAwardPoints;

  @Column(scale = 3, precision = 12)
  private BigDecimal purchaserAwardPoints;

  @Column(scale = 3, precision = 12)
  private BigDecimal priceInPoints;

  @Basic
  private boolean quantitySetAtSale;

  /**
   * Defaults to true, so a new product allows decimal quantities unless cleared.
   */
  @Basic
  private boolean quantityDecimal = true;

  @Basic
  private boolean isTimeProduct;

  /**
   * Used by the persistence mapping; leaves productType and maxDiscount unset.
   */
  protected CatalogProduct() {
  }

  /**
   * Starts with an empty description, no color and a 0 % maximum discount, so canHaveDiscount
   * refuses any discount above 0 %.
   */
  public CatalogProduct(ProductType productType, String code, String name) {
    this(productType, code, name, "", null, new Discount(new BigDecimal(0)));
  }

  /**
   * Sets the product type and the maximum discount after the base fields; a null discount makes
   * setMaxDiscount throw.
   */
  public CatalogProduct(ProductType productType, String code, String name, String description, Color color, Discount maxDiscount) {
    super(code, name, description, color);
    setProductType(productType);
    setMaxDiscount(maxDiscount);
  }

  protected String getNameIsEmptyErrorMessage() {
    return I18n.i18n("CatalogProduct.NameIsEmptyErrorMessage", "Name should not be empty!");
  }

  /**
   * Turns each newline into a space, then collapses repeated spaces; "Big\nBeer" becomes "Big
   * Beer".
   */
  public String getButtonTextAsSingleLine() {
    if (buttonText == null || buttonText.length() == 0) {
      return getName();
    }
    return getSingleLineButtonText();
  }

  private String getSingleLineButtonText() {
    return StringUtils.removeMultispaces(buttonText.replaceAll("\n", " "));
  }

  @Override
  public String getButtonText() {
    if (buttonText == null || buttonText.length() == 0) {
      return getName();
    }
    return buttonText;
  }

  /**
   * The length check runs before the assignment, so text that is too long never replaces the old
   * value.
   */
  public void setButtonText(String text) {
    ValidationUtils.checkFieldLength(this, "buttonText", text, I18n.i18n("CatalogProduct.InternalNameTooLong", "InternalName may contain only up to {0} characters"));
    buttonText = text;
  }

  public ProductType getProductType() {
    return productType;
  }

  public void setProductType(ProductType productType) {
    // Passes the property names of both sides ("catalogProducts" on the type, "productType" here);
    // passing null is how mergeInto detaches the product.
    BiDirAssocUtils.addOrRemoveOneToMany(productType, this, "catalogProducts", "productType");
  }

  public Set<CatalogProductPrice> getPriceHistory() {
    // Returns the history wrapped by the inherited bidirectional helper, which is why delete
    // clears this view rather than the raw field.
    return getOneToManyBiDirAwareSet(prices, "prices", "catalogProduct");
  }

  /**
   * Keeps the history's iteration order through the LinkedHashSet; the result is a fresh,
   * unmodifiable snapshot.
   */
  public Set<CatalogProductPrice> getPriceHistory(PriceList priceList) {
    Set<CatalogProductPrice> bage = new LinkedHashSet<CatalogProductPrice>();
    for (CatalogProductPrice price : prices)
      if (price.getPriceList().equals(priceList))
        bage.add(price);
    return Collections.unmodifiableSet(bage);
  }

  /**
   * Returns the current price of each price list of this catalogProduct.
   */
  public List<CatalogProductPrice> getPrices() {
    // Keeps the first price met for each price list and skips later ones with the same list.
    Set<PriceList> priceLists = new HashSet<PriceList>();
    List<CatalogProductPrice> currentPrices = new ArrayList<CatalogProductPrice>();
    for (CatalogProductPrice price : getCurrentPrices()) {
      if (!priceLists.contains(price.getPriceList())) {
        currentPrices.add(price);
        priceLists.add(price.getPriceList());
      }
    }
    return Collections.unmodifiableList(currentPrices);
  }

  /**
   * Uses the latest-row view, and getPrice with a null timestamp returns its first entry, or null
   * when the list has no row here.
   */
  public CatalogProductPrice getCurrentPrice(PriceList priceList) {
    return getPrice(null, getCurrentPrices(priceList));
  }

  public CatalogProductPrice getPrice(PriceList priceList) {
    return getPrice(priceList, null);
  }

  public CatalogProductPrice getPrice(PriceList priceList, Date timestamp) {
    return getPrice(timestamp, getPrices(priceList));
  }

  /**
   * Returns the first price, in list order, whose validFrom is not after the timestamp; a null
   * timestamp takes the first entry. For the list [March, January] and a February timestamp, March
   * fails and January is returned. If none qualifies, the last entry is returned, and null only
   * when the list is empty.
   */
  @Nullable
  private CatalogProductPrice getPrice(Date timestamp, LinkedList<CatalogProductPrice> prices) {
    if (prices.isEmpty())
      return null;

    for (CatalogProductPrice catalogProductPrice : prices) {
      if (timestamp == null || timestamp.compareTo(catalogProductPrice.getValidFrom()) >= 0)
        return catalogProductPrice;
    }

    return prices.getLast();
  }

  public LinkedList<CatalogProductPrice> getPrices(PriceList priceList) {
    return getPrices(priceList, prices);
  }

  public LinkedList<CatalogProductPrice> getCurrentPrices(PriceList priceList) {
    return getPrices(priceList, currentPrices);
  }

  /**
   * Filters by calling equals on each price's own price list, so a null priceList argument simply
   * matches nothing.
   */
  @NotNull
  private LinkedList<CatalogProductPrice> getPrices(PriceList priceList, Collection<CatalogProductPrice> prices) {
    LinkedList<CatalogProductPrice> list = new LinkedList<CatalogProductPrice>();
    for (CatalogProductPrice catalogProductPrice : prices) {
      if (catalogProductPrice.getPriceList().equals(priceList))
        list.add(catalogProductPrice);
    }
    return list;
  }

  /**
   * Keeps the priority order of the map below, skips prices whose net price is null, and labels
   * each amount with its price list's name.
   */
  public List<Money> getActivePrices(RuleContext ruleContext, boolean gross) {
    SortedMap<PriceList, CatalogProductPrice> activePrices = getActivePrices(ruleContext);
    List<Money> list = new ArrayList<Money>();
    for (Map.Entry<PriceList, CatalogProductPrice> entry : activePrices.entrySet()) {
      CatalogProductPrice price = entry.getValue();
      if (price.getNetPrice() != null)
        list.add(new Money(gross ? price.getGrossPrice() : price.getNetPrice(), entry.getKey().getName()));
    }
    return list;
  }

  public SortedMap<PriceList, CatalogProductPrice> getActivePrices(RuleContext ruleContext) {
    // Compares o2 to o1, so the highest priority sorts first: lists with priorities 5 and 1 come
    // out as 5, then 1.
    SortedMap<PriceList, CatalogProductPrice> activePrices = new TreeMap<>(new Comparator<PriceList>() {
      @Override
      public int compare(PriceList o1, PriceList o2) {
        return o2.getPriority().compareTo(o1.getPriority());
      }
    });
    Set<PriceList> priceLists = new HashSet<PriceList>();
    for (CatalogProductPrice price : getCurrentPrices()) {
      // check if we've already found price
      if (!priceLists.contains(price.getPriceList())) {
        // Only defined prices whose list is active in the rule context are kept; the list is still
        // marked as seen, so a second row for it cannot slip in.
        if (price.isDefined() && price.getPriceList().isActive(ruleContext)) {
          activePrices.put(price.getPriceList(), price);
        }
        priceLists.add(price.getPriceList());
      }
    }
    return activePrices;
  }

  /**
   * Returns the price of the highest-priority active list, or null when none is active.
   */
  public CatalogProductPrice getActivePrice(RuleContext ruleContext) {
    SortedMap<PriceList, CatalogProductPrice> activePrices = getActivePrices(ruleContext);
    if (activePrices.isEmpty())
      return null;
    return activePrices.values().iterator().next();
  }

  public Discount getMaxDiscount() {
    return maxDiscount;
  }

  public void setMaxDiscount(Discount maxDiscount) {
    if (maxDiscount == null)
      throw new BusinessException(I18n.i18n("CatalogProduct.DiscountShouldNotBeNull", "Discount should not be null!"));
    this.maxDiscount = maxDiscount;
  }

  /**
   * A discount up to the maximum is allowed. With a maximum of 10 %, a 10 % discount returns true.
   * A null maximum refuses every discount.
   */
  public boolean canHaveDiscount(Discount discount) {
    // A null maximum returns false before the argument is read, so a null discount only fails when
    // a maximum is set.
    if (getMaxDiscount() != null) {
      BigDecimal maxDiscountPercentage = getMaxDiscount().getPercentage();
      return maxDiscountPercentage.compareTo(discount.getPercentage()) >= 0;
    }
    return false;
  }

  @Override
  public CatalogCategory getParentCategory() {
    return parentCatalogCategory;
  }

  public String getGlobalProgrammableKey() {
    return globalProgrammableKey;
  }

  /**
   * The length check runs first; on failure the old key stays in place.
   */
  public void setGlobalProgrammableKey(final String globalProgrammableKey) {
    ValidationUtils.checkFieldLength(
        this, "globalProgrammableKey", globalProgrammableKey, I18n.i18n(
            "CatalogProduct.GlobalProgrammableKeyTooLong",
            "GlobalProgrammableKey may contain only up to {0} characters")
    );
    this.globalProgrammableKey = globalProgrammableKey;
  }

  public TaxType getTaxType() {
    return taxType;
  }

  public void setTaxType(TaxType taxType) {
    this.taxType = taxType;
  }

  @Override
  public String getMobileName() {
    return mobileName == null || mobileName.length() == 0 ? getName() : mobileName;
  }

  public void setMobileName(String mobileName) {
    ValidationUtils.checkFieldLength(this, "mobileName", mobileName, I18n.i18n("CatalogProduct.MobileNameTooLong", "MobileName may contain only up to {0} characters"));
    this.mobileName = mobileName;
  }

  /**
   * True only when no tax type is set, the default party is VAT liable and the organization unit
   * is a store; all three must hold.
   */
  public boolean isSetTaxAtSale() {
    return getTaxType() == null && Party.defaultParty().isVatLiable() && OrganizationUnitSettings.getInstance().isStore();
  }

  public boolean isVisibleOnReceipt() {
    return visibleOnReceipt;
  }

  public void setVisibleOnReceipt(boolean visibleOnReceipt) {
    this.visibleOnReceipt = visibleOnReceipt;
  }

  @Override
  public void save(Session session) {
    // A mobile name equal to the name is stored as null, since getMobileName falls back to the
    // name anyway.
    if (!ObjectUtils.isDifferent(getName(), mobileName))
      mobileName = null;

    // The product type validates its catalog product count before the base save runs, so any
    // failure there stops the save.
    if (getProductType() != null)
      getProductType().validateCatalogProductsCount();

    super.save(session);
  }

  @Override
  public void onPostCommit() {
    super.onPostCommit();
    // Broadcasts only for products placed in a category, while onPostDelete broadcasts in every
    // case.
    if (parentCatalogCategory != null)
      BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.CATALOG_ENTRY_UPDATED, getId());
  }

  @Override
  public void onPostDelete() {
    super.onPostDelete();
    BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.CATALOG_ENTRY_UPDATED, getId());
  }

  public boolean hasOrderPreparationPoints() {
    return !orderPreparationPoints.isEmpty();
  }

  public Set<OrderPreparationPoint> getOrderPreparationPoints() {
    return orderPreparationPoints;
  }

  /**
   * Returns a new set each time: empty for a null unit, otherwise the points that are not deleted
   * and belong to that unit.
   */
  public Set<OrderPreparationPoint> getOrderPreparationPoints(Party orgUnit) {
    if (orgUnit == null)
      return new HashSet<OrderPreparationPoint>();

    Set<OrderPreparationPoint> orgUnitOrderPreparationPoints = new HashSet<OrderPreparationPoint>();
    for (OrderPreparationPoint orderPreparationPoint : orderPreparationPoints) {
      if (!orderPreparationPoint.isDeleted() && orgUnit.equals(orderPreparationPoint.getOrganizationUnit()))
        orgUnitOrderPreparationPoints.add(orderPreparationPoint);
    }
    return orgUnitOrderPreparationPoints;
  }

  /**
   * Matches on id value, so it returns null when zzLong1 is unset or the stored id is no longer
   * among the linked points.
   */
  public OrderPreparationPoint getPrimaryOrderPreparationPoint() {
    // the primary preparation point id is kept in the generic zzLong1 column
    for (OrderPreparationPoint orderPreparationPoint : orderPreparationPoints) {
      if (zzLong1 != null && orderPreparationPoint.getId().longValue() == zzLong1.longValue())
        return orderPreparationPoint;
    }
    return null;
  }

  public void setPrimaryOrderPreparationPoint(OrderPreparationPoint primaryOrderPreparationPoint) {
    // Cleared first, so passing null, or a point not in orderPreparationPoints, leaves no primary
    // point.
    zzLong1 = null;

    if (primaryOrderPreparationPoint == null)
      return;

    for (OrderPreparationPoint orderPreparationPoint : orderPreparationPoints) {
      if (orderPreparationPoint.equals(primaryOrderPreparationPoint))
        zzLong1 = orderPreparationPoint.getId();
    }
  }

  /**
   * Replaces all entries, then copies the default language's entry into the base name; a map
   * without that language hands null to setName.
   */
  public void setNames(Map<Language, String> names) {
    this.names.clear();
    this.names.putAll(names);
    setName(names.get(GlobalSettings.getInstance().getDefaultLanguage()));
  }

  public Map<Language, String> getNames() {
    return names;
  }

  /**
   * Same replace-then-copy order as setNames, applied to the base description.
   */
  public void setDescriptions(Map<Language, String> descriptions) {
    this.descriptions.clear();
    this.descriptions.putAll(descriptions);
    setDescription(descriptions.get(GlobalSettings.getInstance().getDefaultLanguage()));
  }

  public Map<Language, String> getDescriptions() {
    return descriptions;
  }

  /**
   * Falls back to the base name when the language has no entry or an empty one.
   */
  public String getName(Language language) {
    String translatedName = getNames().get(language);
    return translatedName == null || translatedName.length() == 0 ? getName() : translatedName;
  }

  /**
   * Falls back to the base description on a missing or empty translation.
   */
  public String getDescription(Language language) {
    String translatedDescription = getDescriptions().get(language);
    return translatedDescription == null || translatedDescription.length() == 0 ? getDescription() : translatedDescription;
  }

  public String getPreparationName() {
    return preparationName;
  }

  public void setPreparationName(String preparationName) {
    this.preparationName = preparationName;
  }

  public Map<Integer, Integer> getDrinkomaticButtonIndices() {
    return drinkomaticButtonIndices;
  }

  private Set<CatalogProductPrice> getCurrentPrices() {
    return currentPrices;
  }

  @Override
  public Set<Attachment> getAttachments() {
    return attachments;
  }

  public boolean isPointsException() {
    return pointsException;
  }

  public void setPointsException(boolean exception) {
    pointsException = exception;
  }

  // The schema dropped tickets (upgradeTo1282): no product prints one.
  public boolean isPrintTicket() {
    return false;
  }

  public LabelTemplate getTicketTemplate() {
    return null;
  }

  @Override
  public void delete(Session session) {
    getPriceHistory().clear();
    super.delete(session);
  }

  /**
   * Returns user friendly catalogProduct name identifier. Informs about full path to this catalogProduct.
   *
   * @return catalogProduct name identifier
   */
  public String getPath() {
    StringBuilder sbuf = new StringBuilder();
    // Each ancestor is inserted at the front, so the root comes first: categories Drinks > Beer
    // and product Lager give "Drinks / Beer / Lager".
    for (CatalogCategory category = getParentCategory(); category != null; category = category.getParentCategory())
      sbuf.insert(0, category.getName() + " / ");
    sbuf.append(getName());
    return sbuf.toString();
  }

  public Money getSalesPrice(PriceList priceList, Date onDate) {
    // Returns the gross price of the price valid on the date (see getPrice), or null when the list
    // has no price for this product.
    return getPrice(priceList, onDate) == null ? null : getPrice(priceList, onDate).getGrossPrice();
  }

  public void mergeInto(CatalogProduct catalogProduct, Session session) {
    // Refuses a null target, merging into itself, and merging when either side is already deleted.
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

    // Order lines, daily offer lines, registrations and org unit settings are repointed to the
    // target before this product is removed.
    CatalogProductDAO dao = CatalogProductDAO.getInstance(session);
    dao.replaceCatalogProductsInOrderLines(this, catalogProduct);
    dao.replaceCatalogProductsInDailyOfferLines(this, catalogProduct);
    dao.replaceCatalogProductsInRegistrations(this, catalogProduct);
    dao.replaceCatalogProductsInOrgUnitSettings(this, catalogProduct);

    List<CatalogShortcutPage> pages = CatalogDAO.getInstance(session).findAllCatalogProductShortcutPages();
    for (CatalogShortcutPage page : pages) {
      // Walks a copy of the page's entries, so setShortcut calls on the page do not alter the map
      // being iterated.
      Map<Point, CatalogEntry> map = new HashMap<>(page.getCatalogEntries());
      for (Point point : map.keySet()) {
        if (this.equals(map.get(point))) {
          // The old shortcut is deleted before a new one pointing at the target takes its cell;
          // getShortcut and setShortcut take y before x.
          page.getShortcut(point.y, point.x).delete(session);
          page.setShortcut(point.y, point.x, new CatalogShortcut(catalogProduct));
        }
      }
      page.save(session);
    }

    // The deleted flag is saved and flushed to the database before delete runs, then the product
    // type link is dropped last.
    this.setDeleted(true);
    this.save(session);
    session.flush();
    this.delete(session);

    this.setProductType(null);
  }

  public boolean isInCatalog() {
    // Needs both a parent category and a catalog on that category.
    return getParentCategory() != null && getParentCategory().getCatalog() != null;
  }

  public BigDecimal extractQuantityAmountFromEanCode(String eanCode) {
    return getProductType().extractQuantityAmountFromEanCode(eanCode);
  }

  public Catalog getCatalog() {
    return getParentCategory() == null ? null : getParentCategory().getCatalog();
  }

  /**
   * One entry per price list that has a current price, taken from getPrices.
   */
  public List<PriceList> getPriceLists() {
    List<PriceList> priceLists = new ArrayList<PriceList>();
    for (CatalogProductPrice price : getPrices()) {
      priceLists.add(price.getPriceList());
    }
    return priceLists;
  }

  @Override
  public boolean isProduct() {
    return true;
  }

  public void setComments(List<String> comments) {
    // Joins with newlines and trims the result, so an empty list, or only blank lines, stores the
    // empty string that hasComments reads as none.
    this.comments = StringUtils.build(comments, "\n").trim();
  }

  public List<String> getComments() {
    // An empty string yields the shared empty list instead of splitting; otherwise the split lines
    // come back unmodifiable.
    return comments.isEmpty() ? Collections.<String>emptyList() : Collections.unmodifiableList(StringUtils.splitMultiLineString(comments));
  }

  public boolean hasComments() {
    return !comments.isEmpty();
  }

  public List<CatalogProduct> getAddOnProducts() {
    return addOnProducts;
  }

  public boolean hasAddOns() {
    return !getAddOnProducts().isEmpty();
  }

  public int getMaxNumberOfAddOns() {
    return maxNumberOfAddOns;
  }

  public void setMaxNumberOfAddOns(int maxNumberOfAddOns) {
    this.maxNumberOfAddOns = maxNumberOfAddOns;
  }

  public Integer getCourse() {
    return course;
  }

  public void setCourse(Integer course) {
    this.course = course;
  }

  public void setVecerDiscount(Discount discount) {
    this.vecerDiscount = discount;
  }

  public Discount getVecerDiscount() {
    return vecerDiscount;
  }

  public void setAdvantikStoreMultiplier(Long multiplier) {
    advantikStoreMultiplier = multiplier;
  }

  public Long getAdvantikStoreMultiplier() {
    return advantikStoreMultiplier;
  }

  public void setDefaultPaymentMethod(PaymentMethod paymentMethod) {
    defaultPaymentMethod = paymentMethod;
  }

  public PaymentMethod getDefaultPaymentMethod() {
    return defaultPaymentMethod;
  }

  public boolean isDefaultPaymentMethodSet() {
    return defaultPaymentMethod != null;
  }

  public boolean isVisibleInPOSStatistics() {
    return visibleInPOSStatistics;
  }

  public void setVisibleInPOSStatistics(boolean visibleInPOSStatistics) {
    this.visibleInPOSStatistics = visibleInPOSStatistics;
  }

  public boolean isVisibleInWebstore() {
    // A null stored value is reported as false.
    return visibleInWebstore == null ? false : visibleInWebstore;
  }

  public void setVisibleInWebstore(boolean visibleInWebstore) {
    this.visibleInWebstore = visibleInWebstore;
  }

  public Integer isWebstoreId() {
    return webstoreId;
  }

  public void setWebstoreId(Integer webstoreId) {
    this.webstoreId = webstoreId;
  }

  public Integer getWebstoreId() {
    return webstoreId;
  }

  public BigDecimal getSalesAgentAwardPoints() {
    return salesAgentAwardPoints;
  }

  public void setSalesAgentAwardPoints(BigDecimal salesAgentAwardPoints) {
    this.salesAgentAwardPoints = salesAgentAwardPoints;
  }

  public BigDecimal getPurchaserAwardPoints() {
    return purchaserAwardPoints;
  }

  public void setPurchaserAwardPoints(BigDecimal purchaserAwardPoints) {
    this.purchaserAwardPoints = purchaserAwardPoints;
  }

  public BigDecimal getPriceInPoints() {
    return priceInPoints;
  }

  public void setPriceInPoints(BigDecimal priceInPoints) {
    this.priceInPoints = priceInPoints;
  }

  public boolean isQuantitySetAtSale() {
    return quantitySetAtSale;
  }

  public void setQuantitySetAtSale(boolean quantitySetAtSale) {
    this.quantitySetAtSale = quantitySetAtSale;
  }

  public boolean isQuantityDecimal() {
    return quantityDecimal;
  }

  public void setQuantityDecimal(boolean quantityDecimal) {
    this.quantityDecimal = quantityDecimal;
  }

  public boolean isTimeProduct() {
    return isTimeProduct;
  }

  public void setTimeProduct(boolean timeProduct) {
    isTimeProduct = timeProduct;
  }

  public void setSoldByWeighing(boolean sold) {
    this.zzBool1 = sold;
  }

  public boolean isSoldByWeighing() {
    // zzBool1 may be null in the column; coalesce makes null read as false.
    return ObjectUtils.coalesce(zzBool1, false);
  }

  public void setDisplayCommentsAfterSelected(boolean display) {
    this.zzBool2 = display;
  }

  public boolean isDisplayCommentsAfterSelected() {
    // Same null-as-false rule for zzBool2.
    return ObjectUtils.coalesce(zzBool2, false);
  }

  public void tryRemoveMetricFromButtonTextMobileNameAndPreparationName() {
    // Removes the metric name of the first bill-of-material component, or the fixed "lit" when the
    // bill is empty.
    String metricString = getBillOfMaterialMetricString();

    if (!StringUtils.isEmptyOrNull(metricString))
      removePartOfButtonTextMobileNameAndPreparationName(metricString);
    else
      removePartOfButtonTextMobileNameAndPreparationName("lit");
  }

  public void tryRemoveAmountFromButtonTextMobileNameAndPreparationName() {
    // Removes the bill-of-material amount; with no amount it tries the fixed quantities in order
    // and stops at the first that appears in any of the names.
    String amountString = getBillOfMaterialAmountString();

    if (StringUtils.isEmptyOrNull(amountString)) {
      for (String quantityString : Arrays.asList("0.03", "0.33", "0.05", "0.50"))
        if (removePartOfButtonTextMobileNameAndPreparationName(quantityString)) {
          break;
        }
    } else
      removePartOfButtonTextMobileNameAndPreparationName(amountString);
  }

  public void setAdditionalProperties(CatalogProductAdditionalProperties additionalProperties) {
    // Stored as JSON in zzString1; null clears it, and a serialization error is rethrown
    // unchecked.
    if (additionalProperties == null)
      this.zzString1 = null;
    else
      try {
        this.zzString1 = new JsonSerDeserializer<CatalogProductAdditionalProperties>().toJson(additionalProperties);
      } catch (JsonProcessingException e) {
        throw new RuntimeException(e);
      }
  }

  public CatalogProductAdditionalProperties getAdditionalProperties() {
    // An empty or null column gives a default object; each call builds a new instance, so changes
    // to it are kept only by passing it to setAdditionalProperties.
    if (StringUtils.isEmptyOrNull(this.zzString1))
      return new CatalogProductAdditionalProperties();

    try {
      return new JsonSerDeserializer<CatalogProductAdditionalProperties>().fromJson(this.zzString1, CatalogProductAdditionalProperties.class);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public String getWoltPosId() {
    // The id prefixed with "GA" when the additional properties flag the product as sold as an
    // option: id 42 gives "GA42", otherwise "42"; a null id gives "null".
    return (getAdditionalProperties().isSoldAsOptionOnWolt() ? "GA" : "") + String.valueOf(getId());
  }

  private String getBillOfMaterialMetricString() {
    // Assumes a product type is set; an empty bill of materials yields "", which sends the caller
    // to its fallback.
    BillOfMaterialSnapshot bom = this.getProductType().getCurrentBillOfMaterialSnapshot();
    if (!bom.isEmpty()) {
      return bom.getComponentProductTypes().iterator().next().getMetric().getName();
    }
    return "";
  }

  private String getBillOfMaterialAmountString() {
    BillOfMaterialSnapshot bom = this.getProductType().getCurrentBillOfMaterialSnapshot();
    if (!bom.isEmpty()) {
      // Formats the amount with two decimals in the default locale, so 0.5 becomes "0.50".
      return new DecimalFormat("0.00").format(bom.getInventoryProductTypeAndAmount().getSecond());
    }
    return "";
  }

  private boolean removePartOfButtonTextMobileNameAndPreparationName(String textToRemove) {
    if (!StringUtils.isEmptyOrNull(textToRemove)) {
      boolean nameContainsText = false;
      // getButtonText falls back to the name, so an unset button text gets the name with the part
      // removed stored as its new button text.
      if (this.getButtonText() != null) {
        nameContainsText = this.getButtonText().contains(textToRemove);
        // In the button text every occurrence is removed and the result trimmed: "Beer 0.50" with
        // "0.50" becomes "Beer".
        this.setButtonText(this.getButtonText().replace(textToRemove, "").trim());
      }
      if (this.getMobileName() != null) {
        if (!nameContainsText) {
          nameContainsText = this.getMobileName().contains(textToRemove);
        }
        // The mobile and preparation names only lose occurrences preceded by a space, and are not
        // trimmed.
        this.setMobileName(this.getMobileName().replace(" " + textToRemove, ""));
      }
      if (this.getPreparationName() != null) {
        if (!nameContainsText) {
          nameContainsText = this.getPreparationName().contains(textToRemove);
        }
        this.setPreparationName(this.getPreparationName().replace(" " + textToRemove, ""));
      }
      // True when the button text, mobile name or preparation name contained the text before
      // removal.
      return nameContainsText;
    }

    // An empty or null text changes nothing but still reports true.
    return true;
  }
}
