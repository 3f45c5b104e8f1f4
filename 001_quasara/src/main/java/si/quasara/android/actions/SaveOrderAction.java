/*
 * Applies an order sent by an Android client to a stored or new sales order. The payload begins
 * with a root element that holds order-level attributes. CSV order lines follow it and end at a
 * "</csv>" record. execute checks the sale constraints and the user's clock-in, then loads or
 * creates the order. It sets the service point, sales code, purchaser and discount. Next it
 * reconciles the received lines against editable copies of the existing lines, checking transient
 * stock where it is enabled. Finally it saves, commits and writes the resulting order id back into
 * the shared attributes map.
 */
package si.quasara.android.actions;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.android.AndroidServiceImpl;
import si.quasara.android.InsufficientStockException;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.OrderLineList;
import si.quasara.blagajna.order.data.SalesChannel;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

/**
 * Each instance handles one request: the payload is the input, and the attributes map serves as
 * both the request context and the place where the result is written.
 */
public class SaveOrderAction extends AndroidServiceAction {

    protected static final Logger LOG = Logger.getLogger(SaveOrderAction.class);

    /**
     * Raw request body: a root element followed by CSV line records, both read from the same
     * reader in execute.
     */
    private String payload;
    /**
     * Request-level map that the constraint and clock-in checks read and that execute writes
     * "orderId" into, so it must be mutable.
     */
    private Map<String, String> attributes;

    /**
     * Only stores the arguments; nothing is parsed until execute runs.
     */
    public SaveOrderAction(String payload, Map<String, String> attributes) throws IOException {
        this.payload = payload;
        this.attributes = attributes;
    }

    public String getPayload() {
        return payload;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Nothing is changed when selling is not in progress or the user is not clocked in; both cases
     * return before a transaction is started.
     */
    @Override
    public void execute() throws IOException {
        if (!SaleConstraintsHelper.checkSellingInProgress(attributes)) {
            return;
        }

        // Closed in the finally block on every exit path, including the early return after the
        // clock-in check and any exception thrown before commit.
        Session session = HibernateUtils.createSession();

        try {
            // One reader is shared: the root element is consumed first, and the CsvReader created
            // later continues from where that parsing stopped, so this order of reads must be
            // kept.
            StringReader stringReader = new StringReader(payload);
            Map<String, String> incomingAttributes = parseAttributes(getRootElement(stringReader));
            // The "id" attribute is required; an empty value means a new order, otherwise it is
            // parsed as the id of an existing order.
            Long orderId = incomingAttributes.get("id").isEmpty() ? null : Long.valueOf(incomingAttributes.get("id"));
            // A missing, empty or literal "null" version means a client without versioning, which
            // switches line handling to the legacy deletion path below.
            Integer orderVersion = isOrderVersionSet(incomingAttributes) ? Integer.valueOf(incomingAttributes.get("version")) : null;

	        // The user id attribute must be present and numeric; the user is also set as the
	        // current user, which the privilege checks read through User.currentUser().
	        User user = AndroidServiceImpl.getAndSetUserToGlobals(Long.valueOf(incomingAttributes.get("userId")), session);

            if (!checkUserClockedIn(session, user, attributes)) {
                return;
            }

            // Parsed before the transaction starts; null means the order should end up with no
            // purchaser.
            Long purchaserId = getPurchaseId(incomingAttributes);

            Transaction tx = session.beginTransaction();

            // Disabled inside this session before any order changes are flushed, so it applies to
            // the whole save below.
            InventoryUtils.disableInventoryTriggers(session);

            boolean newOrder = isNewOrder(orderId);
            SalesOrder salesOrder = getOrder(newOrder, session, orderId, user, orderVersion);
            boolean purchaserAltered = !newOrder && salesOrder.getPurchaser() == null && purchaserId != null
                    && salesOrder.getPurchaser() != null && !salesOrder.getPurchaserParty().getId().equals(purchaserId);

	        // Service points and purchaser are set before the lines are handled because
	        // getRuleContext builds pricing rules from the order's purchaser party and service
	        // points.
	        setServicePoints(salesOrder, session, incomingAttributes);
            setSalesCode(salesOrder, session, incomingAttributes);
            setPurchaser(session, salesOrder, purchaserId);
	        // The discount is updated only when the key is sent; an empty value is passed on as a
	        // null discount.
	        if (incomingAttributes.containsKey("discount")) {
		        setOrderDiscount(salesOrder, incomingAttributes.get("discount"));
	        }

            salesOrder.setAmendReason("");

            // Lines are edited on copies so the originals stay unchanged for version validation
            // and stock delta calculation until replaceOriginalsWithCopies runs.
            OrderLineList originalList = salesOrder.getOrderLines();
            OrderLineCopyList lineCopies = originalList.createCopies();

            CsvReader csvReader = new CsvReader(stringReader, ',');
            // Whitespace is kept so that leading and trailing spaces in line comments survive.
            csvReader.setTrimWhitespace(false);
            List<ReceivedOrderLine> receivedOrderLines = parseReceivedOrderLines(csvReader);

            // Versioned clients send every line, including deleted ones flagged in column 7, so
            // the validator compares them with the stored lines.
            if (orderVersion != null)
                new OrderLineVersionValidator(originalList, receivedOrderLines).validate();

            if (orderVersion == null) {
                // handle deleted order lines by setting the quantity to zero
                handleDeletedLinesOld(lineCopies, receivedOrderLines);
            }

            // Computed from the untouched original lines before any received line is applied, so
            // the deltas reflect the stored state.
            final Map<Long, BigDecimal> requiredAmounts = calculateRequiredStockAmountsIfNecessary(originalList,
                    receivedOrderLines);

            // The privilege flag is evaluated again for each line; it depends only on the default
            // party.
            for (ReceivedOrderLine receivedLine : receivedOrderLines) {
                handleOrderLine(session, lineCopies, receivedLine, salesOrder, purchaserAltered, requiredAmounts, shouldValidateUserPrivileges());
            }

            if (RestaurantUtils.isUsingCourses()) {
                // Collections.sort is stable, so lines in the same course keep their received
                // order; for example courses 2,1,2 become 1,2,2 with the two course-2 lines
                // unchanged relative to each other.
                Collections.sort(lineCopies, (o1, o2) -> {
		    if (o1.getCourse() == o2.getCourse())
			return 0;

		    if (o1.getCourse() < o2.getCourse())
			return -1;

		    return 1;
		});
            }

            //If we have used copies of order lines, replace original lines with copies so they are saved
            lineCopies.replaceOriginalsWithCopies(originalList);

            // prepare runs before save, and printing happens only after commit, so preparation
            // tickets are printed only for orders that were stored.
            salesOrder.prepare(session);
            salesOrder.save(session);

            tx.commit();

            // The id is known only after save, which matters for new orders; callers read the
            // result from the attributes map.
            attributes.put("orderId", String.valueOf(salesOrder.getId()));

            OrderPreparationPrintUtils.printPreparationEvents(salesOrder);
        } finally {
            session.close();
        }
    }

    /**
     * Returns, per catalog product, the received total quantity minus the stored total, e.g.
     * stored lines of 2 and 1 and a received line of 4 give 1. Reductions give negative values,
     * and products missing from the received lines get no entry. When transient stock is off, the
     * result is empty, so no stock validation runs.
     */
    private Map<Long, BigDecimal> calculateRequiredStockAmountsIfNecessary(OrderLineList originalLines,
                                                                      List<ReceivedOrderLine> receivedLines) {
        if (!GlobalSettings.getInstance().isTransientlyStockInUse()) {
            return Collections.emptyMap();
        }

        Map<Long, BigDecimal> originalAmounts = new HashMap<>();
        // The source list holds the stored lines, not the copies being edited.
        for (OrderLine orderLine : originalLines.getSrcList()) {
            Long catalogProductId = orderLine.getCatalogProduct().getId();
            BigDecimal amount = orderLine.getQuantity().getAmount();

            if (!originalAmounts.containsKey(catalogProductId)) {
                originalAmounts.put(catalogProductId, amount);
            } else {
                originalAmounts.put(catalogProductId, originalAmounts.get(catalogProductId).add(amount));
            }
        }

        Map<Long, BigDecimal> receivedAmounts = new HashMap<>();
        for (ReceivedOrderLine receivedLine : receivedLines) {
            Long catalogProductId = receivedLine.getCatalogProductId();
            BigDecimal amount = receivedLine.getQuantityAmount();

            if (!receivedAmounts.containsKey(catalogProductId)) {
                receivedAmounts.put(catalogProductId, amount);
            } else {
                receivedAmounts.put(catalogProductId, receivedAmounts.get(catalogProductId).add(amount));
            }
        }

        Map<Long, BigDecimal> requiredStockAmounts = new HashMap<>();
        for (Map.Entry<Long, BigDecimal> entry : receivedAmounts.entrySet()) {
            Long catalogProductId = entry.getKey();
            BigDecimal amount = entry.getValue();
            // A product with no stored line counts from zero, so its full received quantity is
            // required.
            BigDecimal existingAmount = ObjectUtils.coalesce(originalAmounts.get(catalogProductId), BigDecimal.ZERO);

            requiredStockAmounts.put(catalogProductId, amount.subtract(existingAmount));
        }

        return requiredStockAmounts;
    }

    private SalesOrder getOrder(boolean newOrder, Session session, Long orderId, User user, Integer orderVersion) {
        if (newOrder) {
            return createNewOrder(session, user);
        } else {
            return loadOrder(session, orderId, orderVersion);
        }
    }

    /**
     * A missing or empty purchaserId yields null, which makes setPurchaser clear any existing
     * purchaser.
     */
    private Long getPurchaseId(Map<String, String> incomingAttributes) {
        String id = incomingAttributes.get("purchaserId");
        if (id != null && !id.isEmpty()) {
            return Long.parseLong(id);
        } else {
            return null;
        }
    }

    /**
     * Example: a version of "NULL" or "" counts as unset, while "3" is parsed as version 3.
     */
    private boolean isOrderVersionSet(Map<String, String> incomingAttributes) {
        return incomingAttributes.containsKey("version")
                && !incomingAttributes.get("version").isEmpty()
                && !incomingAttributes.get("version").equalsIgnoreCase("null");
    }

    /**
     * A blank salesCodeId leaves the current sales code untouched; Hibernate's session.get returns
     * null if no row has that id.
     */
    private void setSalesCode(SalesOrder salesOrder, Session session, Map<String, String> incomingAttributes) {
        String salesCodeIdString = incomingAttributes.get("salesCodeId");
        if (StringUtils.nullIfEmpty(salesCodeIdString) == null)
            return;

        Long salesCodeId = Long.valueOf(salesCodeIdString);
        salesOrder.setSalesCode((SalesChannel) session.get(SalesChannel.class, salesCodeId));
    }

	/**
	 * Missing id leaves the service points alone. An order with none gets the point added. If the
	 * id is already among the order's points, nothing changes; otherwise the points are replaced
	 * and the amend reason is reset first.
	 */
	private void setServicePoints(SalesOrder salesOrder, Session session, Map<String, String> incomingAttributes) {
		String servicePointIdString = incomingAttributes.get("servicePointId");
		if (servicePointIdString == null || servicePointIdString.isEmpty())
			return;

		Long servicePointId = Long.valueOf(servicePointIdString);

		if (salesOrder.getServicePoints().isEmpty()) {
			salesOrder.addServicePoint((ServicePoint) session.get(ServicePoint.class, servicePointId));
		} else {
			// servicePoint changed!
			for (ServicePoint existingServicePoint : salesOrder.getServicePoints()) {
				if (existingServicePoint.getId().equals(servicePointId)) {
					return;
				}
			}

			salesOrder.setAmendReason("");
			salesOrder.changeServicePoints((ServicePoint) session.get(ServicePoint.class, servicePointId));
		}
	}

	private void setOrderDiscount(SalesOrder order, String discountPercentage) {
		Discount discount = parseDiscountFromString(discountPercentage);
		order.updateDiscount(discount);
	}

	/**
	 * Empty text means no discount; otherwise the text must be a valid decimal or the BigDecimal
	 * constructor throws NumberFormatException.
	 */
	private static Discount parseDiscountFromString(String discountPercentage) {
		return discountPercentage.isEmpty() ? null : new Discount(new BigDecimal(discountPercentage));
	}

	/**
	 * Legacy path for clients without versions: any stored line whose id is absent from the
	 * payload is treated as deleted, which needs the change-lines privilege when privilege checks
	 * are active.
	 */
	private void handleDeletedLinesOld(OrderLineCopyList lineCopies, List<ReceivedOrderLine> receivedOrderLines) {
        boolean canAlterExistingLines = User.currentUser().hasPrivilege(Privilege.CHANGE_LINES_OF_OPEN_ORDER);

        for (OrderLine orderLineCopy : lineCopies) {
            if (isLineDeleted(receivedOrderLines, orderLineCopy)) {
                if (!canAlterExistingLines && shouldValidateUserPrivileges()) {
                    LOG.error("Suspicious behavior detected (order version: null). User " +
                            User.currentUser().getUsername() + " managed to delete order line without required privileges.");
                    throw new UserException("User can not alter already saved order lines.");
                }

                // Deleted lines are kept with zero quantity rather than removed from the order.
                orderLineCopy.setQuantity(BigDecimal.ZERO);
            }
        }
    }

    /**
     * Privilege checks on existing lines are enforced only when the default party reports isPops
     * or isPriBrvi.
     */
    private boolean shouldValidateUserPrivileges() {
        return Party.defaultParty().isPops() || Party.defaultParty().isPriBrvi();
    }

    private void setPurchaser(Session session, SalesOrder salesOrder, Long purchaserId) {
        if (purchaserId != null) {
            // The purchaser is loaded in this session and stored as a summary on the order.
            Party purchaser = PartyDAO.getInstance(session).findById(purchaserId, false);
            salesOrder.setPurchaser(PartySummary.create(purchaser));
        } else if (salesOrder.getPurchaser() != null) {
            salesOrder.setPurchaser(null);
        }
    }

    private boolean isNewOrder(Long orderId) {
        return orderId == null;
    }

    /**
     * Optimistic concurrency check: if the client sent a version that differs from the stored one,
     * the save is rejected before any change is made, and the finally block closes the session.
     */
    private SalesOrder loadOrder(Session session, Long orderId, Integer orderVersion) {
        SalesOrder salesOrder = SalesOrderDAO.getInstance(session).findById(orderId, false, true);
        if (orderVersion != null && orderVersion.intValue() != salesOrder.getVersion()) {
            throw new ConcurrentModificationException(I18n.i18n("OpenOrdersForm.ConcurrentOrderModification.Text"));
        }
        return salesOrder;
    }

    @NotNull
    private SalesOrder createNewOrder(Session session, User user) {
        Party vendor = HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());
        return new SalesOrder(SalesOrderType.SALE, PartySummary.create(vendor), user.getParty());
    }

    /**
     * Overload used without purchaser change, stock deltas or privilege checks; the empty map
     * means stock validation is never triggered.
     */
    static void handleOrderLine(Session session, OrderLineCopyList lineCopies, ReceivedOrderLine receivedLine, SalesOrder salesOrder) {
        handleOrderLine(session, lineCopies, receivedLine, salesOrder, false, new HashMap<>(), false);
    }

    private static void handleOrderLine(Session session, OrderLineCopyList lineCopies, ReceivedOrderLine receivedLine,
                                        SalesOrder salesOrder, boolean purchaserAltered,
                                        Map<Long, BigDecimal> requiredAmounts,
                                        boolean validateUserPrivileges) {
        CatalogProduct catalogProduct = (CatalogProduct) session.get(CatalogProduct.class, receivedLine.getCatalogProductId());

        // Stock is checked only for products that have a delta entry, which exists only when
        // transient stock is in use.
        if (GlobalSettings.getInstance().isTransientlyStockInUse() &&
                requiredAmounts.containsKey(catalogProduct.getId())) {
            validateAvailableStock(session, requiredAmounts, catalogProduct);
        }

        RuleContext ruleContext = getRuleContext(salesOrder);

        // A line without an id that is flagged deleted was added and removed on the client before
        // any save, so it is ignored.
        if (receivedLine.getOrderLineId() == null) { // new order line, not previously saved

            if (!receivedLine.isDeleted()) { // not deleted, from previous save
                OrderLine newLine = createNewLine(receivedLine, catalogProduct, ruleContext);
                lineCopies.add(newLine);
            }

        } else { // line was saved before
            // Saved lines are matched by id to their copies, so changes land on the copy that
            // replaces the original later.
            OrderLine existingLine = lineCopies.getCopy(receivedLine.getOrderLineId());
            updateLine(receivedLine, existingLine, catalogProduct, ruleContext, purchaserAltered, validateUserPrivileges);
        }
    }

    /**
     * Applies only to products whose type keeps transient stock. The required delta is compared
     * with the amount available in the workstation's default inventory, e.g. required 3 against
     * available 2 throws InsufficientStockException. A product on several lines is checked once
     * per line with the same total.
     */
    private static void validateAvailableStock(Session session, Map<Long, BigDecimal> requiredAmounts,
                                               CatalogProduct catalogProduct) {
        final ProductType productType = catalogProduct.getProductType();
        if (productType.getInventoryKeepingMethod() == InventoryKeepingMethod.TRANSIENTLY_STOCK) {
            final Inventory inventory = HibernateUtils.loadInSession(session, Workstation.currentWorkstation().getDefaultInventory());
            final Quantity availableQuantity = productType.getAmountAvailable(inventory, null);
            if (requiredAmounts.get(catalogProduct.getId()).compareTo(availableQuantity.getAmount()) > 0) {
                throw new InsufficientStockException(
                        I18n.i18n(
                                "OrderLinesTable.NegativeStockSaleException",
                                "You can not sell the required amount because it exceeds amount on stock.\nAmount on stock is only {0}.",
                                new Object[]{availableQuantity.getAmount()}
                        )
                );
            }
        }
    }

    /**
     * Applies a received line to its stored copy. Deletion and quantity changes need the
     * change-lines privilege when checks are active, while comment, course and discount may change
     * freely. The price is changed only when the purchaser was altered.
     */
    private static void updateLine(ReceivedOrderLine receivedLine, OrderLine existingLine, CatalogProduct catalogProduct,
                                   RuleContext ruleContext, boolean purchaserAltered, boolean validateUserPrivileges) {
        boolean canAlterExistingLines = User.currentUser().hasPrivilege(Privilege.CHANGE_LINES_OF_OPEN_ORDER);

        if (receivedLine.isDeleted()) {
            if (!canAlterExistingLines && validateUserPrivileges) {
                LOG.warn("Suspicious behavior detected. User " + User.currentUser().getUsername() +
                        " managed to delete order line without required privileges.");
                throw new UserException("User can not alter already saved order lines.");
            }

            existingLine.setQuantity(BigDecimal.ZERO);
            return;
        }

        // BigDecimal.equals is scale-sensitive, so 2 and 2.00 count as a quantity change and go
        // through the privilege check.
        if (existingLine.getQuantity() == null || !existingLine.getQuantity().getAmount().equals
                (receivedLine.getQuantityAmount())) {

            if (!canAlterExistingLines && validateUserPrivileges) {
                LOG.error("Suspicious behavior detected. User " + User.currentUser().getUsername() +
                        " managed to change order line quantity without required privileges.");
                throw new UserException("User can not alter already saved order lines.");
            }

            existingLine.setQuantity(receivedLine.getQuantityAmount());
        }

        // Comments are compared with CR and LF removed, so a difference only in line breaks does
        // not overwrite the stored comment.
        if (!matchFlattened(receivedLine.getComment(), existingLine.getComment())) {
            existingLine.setComment(receivedLine.getComment());
        }

        handleLineCourse(receivedLine, existingLine);

        // A null discount counts as zero, and compareTo ignores scale, so 10 and 10.0 are treated
        // as equal.
        BigDecimal newDiscount = receivedLine.getDiscount() != null ? receivedLine.getDiscount().getMathValue() : BigDecimal.ZERO;
        BigDecimal existingDiscount = existingLine.getDiscount() != null ? existingLine.getDiscount().getMathValue() : BigDecimal.ZERO;

        if (existingDiscount.compareTo(newDiscount) != 0) {
            existingLine.setDiscount(receivedLine.getDiscount());
        }

        // Reprices only when a customer-specific price applies and differs from the price without
        // a customer; the line's creation time is used, so the rules match when the line was
        // added.
        if (purchaserAltered) {
            RuleContext orderLineRuleContext = toOrderLineRuleContext(existingLine, ruleContext);

            CatalogProductPrice activePrice = catalogProduct.getActivePrice(orderLineRuleContext);
            RuleContext customerAgnosticRuleContext = toCustomerAgnosticRuleContext(orderLineRuleContext);
            CatalogProductPrice customerAgnosticActivePrice = catalogProduct.getActivePrice(customerAgnosticRuleContext);

            if (activePrice != null && (customerAgnosticActivePrice == null || !customerAgnosticActivePrice.equals(activePrice))) {
                Money activeGrossPrice = activePrice.getGrossPrice();
                if (existingLine.getGrossUnitPrice().compareTo(activeGrossPrice) != 0) {
                    existingLine.setGrossUnitPrice(activeGrossPrice);
                }
            }
        }
    }

    /**
     * Same context with the customer set to null, giving the price that applies without a
     * purchaser.
     */
    private static RuleContext toCustomerAgnosticRuleContext(RuleContext source) {
        return new RuleContext(
                source.getTimestamp(),
                source.getUser(),
                source.getWorkstation(),
                null,
                source.getServicePoints()
        );
    }

    /**
     * Uses the line's creation timestamp instead of the context's timestamp, while keeping the
     * user, workstation, customer and service points.
     */
    private static RuleContext toOrderLineRuleContext(OrderLine existingLine, RuleContext ruleContext) {
        return new RuleContext(
                existingLine.getCreatedTimestamp(),
                ruleContext.getUser(),
                ruleContext.getWorkstation(),
                ruleContext.getCustomer(),
                ruleContext.getServicePoints()
        );
    }

    /**
     * New lines take the active catalog price for the order's purchaser and service points unless
     * the client sent its own price; the tax type comes from the product and that price.
     */
    private static OrderLine createNewLine(ReceivedOrderLine receivedLine, CatalogProduct catalogProduct, RuleContext
            ruleContext) {
        CatalogProductPrice catalogProductPrice = catalogProduct.getActivePrice(ruleContext);

        OrderLine newLine = new OrderLine(
                catalogProduct,
                receivedLine.getQuantityAmount(),
                getPrice(receivedLine, catalogProductPrice),
                getTaxType(catalogProduct, catalogProductPrice)
        );

        newLine.setComment(receivedLine.getComment());
        handleLineCourse(receivedLine, newLine);

        newLine.setDiscount(receivedLine.getDiscount());
        return newLine;
    }

    @NotNull
    private static RuleContext getRuleContext(SalesOrder salesOrder) {
        return new RuleContext(salesOrder.getPurchaserParty(), salesOrder.getServicePoints());
    }

    private static TaxType getTaxType(CatalogProduct catalogProduct, CatalogProductPrice catalogProductPrice) {
        return CatalogProductPrice.getActualTaxType(catalogProduct, catalogProductPrice);
    }

    /**
     * Example: a received price of 5 wins; without one, the active gross price is used, and with
     * no active price the line is priced at zero.
     */
    private static Money getPrice(ReceivedOrderLine receivedLine, CatalogProductPrice catalogProductPrice) {
        return receivedLine.isPriceSet() ? receivedLine.getPrice() :
                (catalogProductPrice == null ? new Money(BigDecimal.ZERO) : catalogProductPrice.getGrossPrice());
    }

    /**
     * Example: "a\r\nb" and "ab" match because every CR and LF is removed from both strings before
     * comparing.
     */
    private static boolean matchFlattened(String first, String second) {
        return first.replaceAll("\\r", "").replaceAll("\\n", "").equals(second.replaceAll("\\r", "").replaceAll("\\n", ""));
    }

    /**
     * The course is changed only when courses are in use and the client sent one; otherwise the
     * line keeps its current course.
     */
    private static void handleLineCourse(ReceivedOrderLine receivedLine, OrderLine existingLine) {
        if (RestaurantUtils.isUsingCourses() && receivedLine.hasCourseSet()) {
            existingLine.setCourse(receivedLine.getCourse());
        }
    }

    /**
     * Reads records until the stream ends or a raw "</csv>" record appears. Columns are: line id
     * (empty for new), product id, quantity, comment, course, discount percentage, version,
     * deleted flag and optional price. The product id and quantity must parse, or an exception is
     * thrown.
     */
    public static List<ReceivedOrderLine> parseReceivedOrderLines(CsvReader csvReader) throws IOException {
        List<ReceivedOrderLine> receivedLines = new ArrayList<>();
        while (csvReader.readRecord() && !csvReader.getRawRecord().equals("</csv>")) {

            Long orderLineId = csvReader.get(0).isEmpty() ? null : Long.parseLong(csvReader.get(0));
            long catalogProductId = Long.parseLong(csvReader.get(1));
            BigDecimal quantityAmount = getBigDecimal(csvReader.get(2));
            String comment = csvReader.get(3);

            // Decode the escaped ampersand in the comment
            if (comment != null) {
                // Only the "&amp;" entity is decoded; other escaped sequences stay as received.
                comment = comment.replaceAll("&amp;", "&");
            }

            Integer course = parseCourse(csvReader.get(4));
            Discount discount = parseDiscount(csvReader.get(5));
            Integer version = getInteger(csvReader.get(6));
            // new Boolean(String) is true only for "true" ignoring case; any other text, including
            // empty, means not deleted.
            boolean deleted = new Boolean(csvReader.get(7));
            String priceAmountString = csvReader.get(8);
            // An empty price column gives null, so createNewLine falls back to the catalog price.
            Money price = priceAmountString != null && !priceAmountString.isEmpty() ? new Money(getBigDecimal(priceAmountString
            )) : null;
            receivedLines.add(new ReceivedOrderLine(orderLineId, catalogProductId, price, quantityAmount, comment, course, discount, version,
                    deleted));
        }
        return receivedLines;
    }

	private static Discount parseDiscount(String discountPercentage) throws IOException {
		return parseDiscountFromString(discountPercentage);
	}

    /**
     * An empty course maps to NO_COURSE, which callers distinguish through hasCourseSet.
     */
    private static Integer parseCourse(String course) throws IOException {
        return course == null || course.isEmpty() ? ReceivedOrderLine.NO_COURSE : getInteger(course);
    }

    /**
     * A copy counts as deleted when no received line carries its id; lines without ids never
     * match, and the whole list is scanned for each copy.
     */
    private boolean isLineDeleted(List<ReceivedOrderLine> receivedOrderLines, OrderLine orderLineCopy) {

        boolean lineDeleted = true;
        for (ReceivedOrderLine receivedLine : receivedOrderLines) {
            Long receivedLineId = receivedLine.getOrderLineId();
            if (receivedLineId != null && receivedLineId.equals(orderLineCopy.getId())) {
                lineDeleted = false;
            }
        }
        return lineDeleted;
    }
}
