/*
 * Applies an order sent by the Android client. The request body starts with a root element whose
 * attributes describe the order, followed by CSV line records up to a "</csv>" record. execute
 * checks that selling is in progress and that the user is clocked in. Inside one transaction it
 * then loads or creates the order, applies the service point, sales code, purchaser and discount,
 * and edits copies of the order lines from the received lines. The copies replace the originals
 * before prepare, save and commit. The saved order id goes back through the shared attributes map.
 * handleOrderLine and parseReceivedOrderLines are static and are also used by SplitOrderAction.
 */
package si.quasara.android.actions;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.android.AndroidServiceImpl;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.RestaurantUtils;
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
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class SaveOrderAction extends AndroidServiceAction{

	private Source request;
	/**
	 * This map is shared with the caller. It is read by the selling and clock-in checks, and after
	 * a successful commit it receives the saved order's id under "orderId".
	 */
	private Map<String, String> attributes;

	public SaveOrderAction(final Source request,
							final Map<String, String> attributes) throws IOException {
		super();

		this.request = request;
		this.attributes = attributes;
	}

	public Source getRequest() {
		return request;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	@Override
	public void execute() throws IOException {

		// Returns before any session is opened, so a failed check touches no data.
		if (!SaleConstraintsHelper.checkSellingInProgress(attributes)) return;

		Session session = HibernateUtils.createSession();

		try {

			// The same reader goes first to getRootElement and later to the CsvReader, so the line
			// records are read from the stream after the header.
			final StringReader stringReader = new StringReader(getData(request));

			Map<String, String> incomingAttributes = parseAttributes(getRootElement(stringReader));

			// The id attribute must be present. An empty value means a new order is created;
			// anything else is parsed as the id of an existing order.
			Long orderId = incomingAttributes.get("id").isEmpty() ? null : Long.valueOf(incomingAttributes.get("id"));
			Integer orderVersion = isOrderVersionSet(incomingAttributes) ? Integer.valueOf(incomingAttributes.get("version")) : null;

			User user = AndroidServiceImpl.getAndSetUserToGlobals(Long.valueOf(incomingAttributes.get("userId")), session);

			// Returns before the transaction begins when the user is not clocked in. The session
			// is still closed by the finally block.
			if (!checkUserClockedIn(session, user, attributes)) return;

			final String purchaserId = incomingAttributes.get("purchaserId");

			// ORDER
			// get or create order
			Transaction tx = session.beginTransaction();

			// Triggers are switched off on this session before any order or line is changed in the
			// transaction.
			InventoryUtils.disableInventoryTriggers(session);

			// With a version given, loading an existing order also fails with
			// ConcurrentModificationException when the stored version differs.
			SalesOrder salesOrder = createOrLoadOrder(session, incomingAttributes, orderId,
															user, orderVersion);

			setServicePoints(salesOrder, session, incomingAttributes);
			setSalesCode(salesOrder, session, incomingAttributes);

			setPurchaser(session, salesOrder, incomingAttributes.get("purchaserId"));

			// The discount is touched only when the attribute is sent. An empty value yields a
			// null Discount, which is passed on to updateDiscount.
			if(incomingAttributes.containsKey("discount")) {
				setOrderDiscount(salesOrder, incomingAttributes.get("discount"));
			}

			// reset amend reason
			salesOrder.setAmendReason("");

			OrderLineList originalList = salesOrder.getOrderLines();
			// All line changes are made on these copies and written back to originalList before
			// prepare and save.
			OrderLineCopyList lineCopies = originalList.createCopies();

			CsvReader csvReader = new CsvReader(stringReader, ',');
			// Whitespace is kept, so leading or trailing spaces in line comments reach the order
			// unchanged.
			csvReader.setTrimWhitespace(false);

			// LINES
			// read order lines
			List<ReceivedOrderLine> receivedOrderLines = parseReceivedOrderLines(csvReader);

			// check line versions
			if (orderVersion != null) {
				new OrderLineVersionValidator(originalList, receivedOrderLines).validate();;
			}

			// set lines to 0 quantity if they're not present in Android
			if (orderVersion == null) {
				// Clients that send no version carry no reliable deleted flag. For them, any
				// existing line whose id is missing from the payload gets quantity zero instead.
				handleDeletedLinesOld(lineCopies, receivedOrderLines);
			}

			// create or update existing and delete
			for (ReceivedOrderLine receivedLine : receivedOrderLines) {
				handleOrderLine(session, lineCopies, receivedLine, salesOrder);
			}

			// sorting solves issue of not adding an existing line to an order because a 0 line with same product exits
			if(RestaurantUtils.isUsingCourses()) {
				// Orders lines by ascending course number. Collections.sort is stable, so lines
				// with the same course keep their relative order; courses 2, 1, 2 become 1, 2, 2.
				Collections.sort(lineCopies, new Comparator<OrderLine>() {
					@Override public int compare(OrderLine o1, OrderLine o2) {
						if (o1.getCourse() == o2.getCourse())
						 return 0;
						 if (o1.getCourse() < o2.getCourse())
						 return -1;
						return 1;
					}
				});
			}

			// save
			lineCopies.replaceOriginalsWithCopies(originalList);

			// prepare runs on the order after the copies have been written back and before save
			// and commit.
			salesOrder.prepare(session);
			salesOrder.save(session);

			tx.commit();

			// The id is read after commit, so a newly created order already has its generated id
			// here.
			attributes.put("orderId", String.valueOf(salesOrder.getId()));

			// Preparation printing runs only after the commit has succeeded.
			OrderPreparationPrintUtils.printPreparationEvents(salesOrder);

		} finally {
			session.close();
		}
	}

	/**
	 * A missing key, an empty string or the literal "null" in any letter case all mean the client
	 * sent no version.
	 */
	private boolean isOrderVersionSet(Map<String, String> incomingAttributes) {
		return incomingAttributes.containsKey("version")
				&& !incomingAttributes.get("version").isEmpty()
				&& !incomingAttributes.get("version").equalsIgnoreCase("null");
	}

	private void setSalesCode(SalesOrder salesOrder, Session session, Map<String, String> incomingAttributes) {
		String salesCodeIdString = incomingAttributes.get("salesCodeId");

		// A missing or empty sales code id leaves the order's current sales code unchanged.
		if (StringUtils.nullIfEmpty(salesCodeIdString) == null) return;

		Long salesCodeId = Long.valueOf(salesCodeIdString);
		salesOrder.setSalesCode((SalesChannel) session.get(SalesChannel.class, salesCodeId));
	}


	private void setServicePoints(SalesOrder salesOrder, Session session, Map<String, String> incomingAttributes) {
		String servicePointIdString = incomingAttributes.get("servicePointId");

		if(servicePointIdString != null && !servicePointIdString.isEmpty()) {
			Long servicePointId = Long.valueOf(servicePointIdString);

			// An order without service points just gets the received one. If the received id is
			// already among the existing points, nothing changes. Otherwise changeServicePoints
			// replaces them, so existing points 3 and 5 with received 7 end with 7.
			if (salesOrder.getServicePoints().isEmpty()) {
				salesOrder.addServicePoint((ServicePoint) session.get(ServicePoint.class, servicePointId));
			} else {
				for (ServicePoint existingServicePoint : salesOrder.getServicePoints()) {
					if(existingServicePoint.getId().equals(servicePointId)) {
						return;
					}
				}
				// if the service points were not found, then there is a new one (android app might change it)
				// so change service points
				salesOrder.setAmendReason("");
				salesOrder.changeServicePoints((ServicePoint) session.get(ServicePoint.class, servicePointId));
			}
		}

	}

	private void setOrderDiscount(SalesOrder salesOrder, String discountPercentage) {
		final Discount discount = parseDiscountFromString(discountPercentage);
		salesOrder.updateDiscount(discount);
	}

	private static Discount parseDiscountFromString(String discountPercentage) {
		// "10" becomes a Discount of 10, and an empty string becomes null. A value that is not a
		// number makes BigDecimal throw NumberFormatException.
		return discountPercentage.isEmpty() ? null : new Discount(new BigDecimal(discountPercentage));
	}

	private void handleDeletedLinesOld(OrderLineCopyList lineCopies,
											List<ReceivedOrderLine> receivedOrderLines) {
		for (OrderLine orderLineCopy : lineCopies) {
			if(isLineDeleted(receivedOrderLines, orderLineCopy)) {
				// Quantity zero is what marks the line as removed; the copy itself stays in the
				// list.
				orderLineCopy.setQuantity(BigDecimal.ZERO);
			}
		}
	}

	private void setPurchaser(Session session, SalesOrder salesOrder, String purchaserId) {
		// There are three cases: a non-empty id sets that party as purchaser; an empty string
		// clears an existing purchaser; a null id, meaning the attribute is absent, leaves the
		// purchaser as it is.
		if (purchaserId != null
				&& !purchaserId.isEmpty()) {
			final Party purchaser = PartyDAO.getInstance(session).findById(Long.parseLong(purchaserId), false);
			salesOrder.setPurchaser(PartySummary.create(purchaser));
		} else if (salesOrder.getPurchaser() != null
				&& purchaserId != null
				&& purchaserId.isEmpty()) {
			salesOrder.setPurchaser(null);
		}
	}

	private SalesOrder createOrLoadOrder(Session session,
											Map<String, String> incomingAttributes,
											Long orderId,
											User user,
											Integer orderVersion) {
		SalesOrder salesOrder;

		if (orderId == null) {
			Party vendor = (Party) HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());
			salesOrder = new SalesOrder(SalesOrderType.SALE, PartySummary.create(vendor), user.getParty());

			// Only a newly created order is opened. A loaded order keeps its current status.
			salesOrder.open();
		} else {
			salesOrder = SalesOrderDAO.getInstance(session).findById(orderId, false, true);

			// check order version
			if (orderVersion != null && orderVersion != salesOrder.getVersion()) {
				// Stops the whole save when another device changed the order after this client
				// loaded it.
				throw new ConcurrentModificationException(I18n.i18n("OpenOrdersForm.ConcurrentOrderModification.Text"));
			}
		}
		return salesOrder;
	}

	static void handleOrderLine(Session session,
								OrderLineCopyList lineCopies,
								ReceivedOrderLine receivedLine,
								SalesOrder salesOrder) {
		// The product is loaded for every received line, though only new lines use it.
		CatalogProduct catalogProduct = (CatalogProduct) session.get(CatalogProduct.class,
				receivedLine.getCatalogProductId());

		// A line without an id is new and is added unless the client already marked it deleted. A
		// line with an id must already exist among the copies.
		if (receivedLine.getOrderLineId() == null) {
			if(!receivedLine.isDeleted()) {
				final OrderLine newLine = createNewLine(receivedLine,
						catalogProduct,
						getRuleContext(salesOrder));
				lineCopies.add(newLine);
			}
		} else {
			OrderLine existingLine = lineCopies.getCopy(receivedLine.getOrderLineId());
			updateLine(receivedLine, existingLine);
		}
	}

	private static void updateLine(ReceivedOrderLine receivedLine, OrderLine existingLine) {
		// A deleted existing line is kept and set to quantity zero rather than removed from the
		// list.
		if (receivedLine.isDeleted()) {
			existingLine.setQuantity(BigDecimal.ZERO);
		} else {
			// update quantity (only, if changed)
			if (existingLine.getQuantity() == null
					|| !existingLine.getQuantity().getAmount().equals(receivedLine.getQuantityAmount())) {
				// Quantity is compared with equals, so 2 and 2.00 count as different and are
				// rewritten.
				existingLine.setQuantity(receivedLine.getQuantityAmount());
			}

			// set comment
			if(!matchFlattened(receivedLine.getComment(), existingLine.getComment())) {
				existingLine.setComment(receivedLine.getComment());
			}

			// set course if it was set, not if it's null
			handleLineCourse(receivedLine, existingLine);

			// set discount
			BigDecimal newDiscount = receivedLine.getDiscount() != null ? receivedLine.getDiscount().getMathValue() : BigDecimal.ZERO;
			BigDecimal existingDiscount = existingLine.getDiscount() != null ? existingLine.getDiscount().getMathValue() : BigDecimal.ZERO;

			// only change discount if discounts don't match
			if(existingDiscount.compareTo(newDiscount) != 0) {
				existingLine.setDiscount(receivedLine.getDiscount());
			}
		}
	}

	private static OrderLine createNewLine(ReceivedOrderLine receivedLine,
                                                       CatalogProduct catalogProduct, RuleContext ruleContext) {
		// The active price depends on the order's purchaser and service points through the
		// RuleContext.
		CatalogProductPrice catalogProductPrice = catalogProduct.getActivePrice(ruleContext);

		final OrderLine newLine = new OrderLine(catalogProduct,
                        receivedLine.getQuantityAmount(),
                        getPrice(receivedLine, catalogProductPrice),
												getTaxType(catalogProduct, catalogProductPrice));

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

	private static Money getPrice(ReceivedOrderLine receivedLine, CatalogProductPrice catalogProductPrice) {
		// use the received price when the client sent one, otherwise the catalog price
		if (receivedLine.isPriceSet()) {
			return receivedLine.getPrice();
		}

		// A product with no active price gets a zero gross price instead of failing.
		return catalogProductPrice == null ? new Money(BigDecimal.ZERO) : catalogProductPrice.getGrossPrice();
	}

	private static boolean matchFlattened(String string, String string2) {
		// Both strings lose all CR and LF characters before comparison, so "a\r\nb" matches "ab".
		return string.replaceAll("\\r", "").replaceAll("\\n", "").equals(string2.replaceAll("\\r", "").replaceAll("\\n", ""));
	}

	private static void handleLineCourse(ReceivedOrderLine receivedLine, OrderLine existingLine) {
		// The course is copied only when courses are in use and the client sent one. NO_COURSE or
		// a missing course leaves the line's course unchanged.
		if (RestaurantUtils.isUsingCourses() && receivedLine.hasCourseSet()) {
			existingLine.setCourse(receivedLine.getCourse());
		}
	}

	public static List<ReceivedOrderLine> parseReceivedOrderLines(CsvReader csvReader) throws IOException {
		List<ReceivedOrderLine> receivedLines = new ArrayList<ReceivedOrderLine>();

		// Reads records until the stream ends or a raw record is exactly "</csv>". The fields of
		// each record are, in order: line id, product id, quantity, comment, course, discount,
		// line version, deleted flag and price.
		while (csvReader.readRecord() && !csvReader.getRawRecord().equals("</csv>")) {

			// 0 - Order line id
			Long orderLineId = csvReader.get(0).isEmpty() ? null : Long.parseLong(csvReader.get(0));

			// 1 - product id
			long catalogProductId = Long.parseLong(csvReader.get(1));

			// 2 - quantity
			BigDecimal quantityAmount = getBigDecimal(csvReader.get(2));

			// 3 - product comment
			String comment = csvReader.get(3);
			if (comment != null) {
				// The client sends ampersands escaped, so "Fish &amp; chips" becomes "Fish &
				// chips".
				comment = comment.replaceAll("&amp;", "&");
			}

			// 4 - course
			Integer course = parseCourse(csvReader.get(4));

			// 5 - discount
			final Discount discount = parseDiscount(csvReader.get(5));

			// 6 - orderLineVersion
			final Integer orderLineVersion = getInteger(csvReader.get(6));

			// 7 - line - is deleted
			boolean deleted = new Boolean(csvReader.get(7));

			// 8 - price
			final String priceAmountString = csvReader.get(8);
			// An empty price field becomes null, and a new line then takes the catalog price in
			// getPrice.
			Money price = (priceAmountString == null || priceAmountString.isEmpty()) ?
													null : new Money(getBigDecimal(priceAmountString));

			receivedLines.add(new ReceivedOrderLine(orderLineId,
																			catalogProductId,
																			price,
																			quantityAmount,
																			comment,
																			course,
																      discount,
																      orderLineVersion, deleted));

		}
		return receivedLines;
	}

	private static Discount parseDiscount(String discountPercentage) throws IOException {
			return parseDiscountFromString(discountPercentage);
	}

	private static Integer parseCourse(String course) throws IOException {
		// An empty course field becomes NO_COURSE, which handleLineCourse treats as not set.
		return (course == null || course.isEmpty()) ? ReceivedOrderLine.NO_COURSE : getInteger(course);
	}

	private boolean isLineDeleted(List<ReceivedOrderLine> receivedOrderLines, OrderLine orderLineCopy) {
		// A copy counts as deleted when no received line carries its id. Received lines without an
		// id are new lines and never match.
		for (ReceivedOrderLine receivedLine : receivedOrderLines) {
			Long receivedLineId = receivedLine.getOrderLineId();

			if (receivedLineId != null && receivedLineId.equals(orderLineCopy.getId())) {
				return false;
			}
		}
		return true;
	}

}
