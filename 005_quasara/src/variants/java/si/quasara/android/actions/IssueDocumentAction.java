/*
 * Template for actions that issue a document from a sales order and report it to the Android
 * client. execute opens a session and transaction and calls the subclass's issueDocument. It then
 * reads the new document through the abstract getters: header data goes into the response
 * attributes, and each receipt-visible order line becomes one CSV record. A UserException at any
 * point becomes the error attribute instead of propagating.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.integration.ErrorHandler;

public abstract class IssueDocumentAction extends WriteAction {
	private Map<String, String> attributes;
	private long orderId;
	private User user;

	public IssueDocumentAction(final CsvWriter csv,
			final Map<String, String> attributes, final long orderId, final User user)
			throws IOException {
		super(csv);
		this.attributes = attributes;
		this.orderId = orderId;
		this.user = user;
	}

	/**
	 * Issues the document and writes its data to the attributes and its
	 * visible order lines to the csv.
	 */
	@Override
	public void execute() throws IOException {
		Session session = HibernateUtils.createSession();
		try {
			session.beginTransaction();
			try {
				// Must run before the getters, which read the document this call creates; messages
				// passed to the handler are written to the error attribute.
				this.issueDocument(session, orderId, this.user, new ErrorHandler() {

					@Override
					public void handleError(String message, Throwable cause) {
						attributes.put("error", message);
					}
				});
				attributes.put("id", String.valueOf(this.getDocumentId()));
				attributes.put("number", getDocumentNumber());
				attributes.put("currencyCode", getGrossTotal().getCurrency().getCode());
				attributes.put("salesAgentName", user.getPublicName());
				attributes.put("servicePointsString", buildServicePointsString(getOrder()));
				// The timestamp is formatted in the short date-time-with-seconds style.
				attributes.put("documentTimestampString", I18n.i18n(
						getDocumentTimestamp(),
						DateFormatKey.SHORT_DATETIMESECONDS));

				PartySummary purchaser = this.getPurchaser();
				if (purchaser != null) {
					attributes.put("customerId", String
							.valueOf(purchaser.getParty().getId()));
				}
				// Sent as an empty string when the document has no discount.
				attributes.put("documentDiscount",
						(getDiscount() != null ? String.valueOf(getDiscount()
								.getPercentage()) : ""));

				// Each record has ten fields: product name, quantity, gross total with both
				// discounts, gross unit price, net total with both discounts, tax total, localized
				// tax type, tax type code, line discount percentage or empty, and gross total
				// without discounts.
				for (OrderLine line : getOrderLines()) {
					// Lines hidden on the receipt are skipped entirely.
					if (!line.isVisibleOnReceipt()) {
						continue;
					}
					if (line.getTaxOnLine().getTaxType() == null) {
						// Records already written for earlier lines stay in the csv when this is
						// thrown; the catch below only adds the error attribute.
						throw new UserException("There is no tax type on product "
								+ line.getProductType().getName());
					}
					csv.write(line.getProductName());
					csv.write(String.valueOf(line.getQuantity().getAmount()));
					// vrednost s popustom
					csv.write(String.valueOf(line
							.getGrossTotalWithBothDiscounts().getAmount()));
					// cena brez popusta
					csv.write(String.valueOf(line.getGrossUnitPrice()
							.getAmount()));
					csv.write(String.valueOf(line
							.getNetTotalWithBothDiscounts().getAmount()));
					csv.write(String.valueOf(line.getTaxTotal().getAmount()));
					csv.write(line.getTaxOnLine().getTaxType()
							.toLocalizedString());
					csv.write(line.getTaxOnLine().getTaxType().getCode());
					Discount orderLineDiscount = line.getDiscount();
					// popust
					csv.write(String
							.valueOf(orderLineDiscount == null ? ""
									: orderLineDiscount.getPercentage()));
					csv.write(String.valueOf(line
							.getGrossTotalWithoutDiscounts().getAmount()));
					csv.endRecord();
				}
				// Runs only after every line has been written, inside the still open session.
				this.performAfterExecute(session);
			} catch (UserException e) {
				attributes.put("error", e.getLocalizedMessage());
			}
		} finally {
			session.close();
		}
	}

	protected void performAfterExecute(final Session session) {
		// does nothing by default
	}
	
	protected abstract Discount getDiscount();
	
	protected abstract PartySummary getPurchaser();
	
	protected abstract Date getDocumentTimestamp();
	
	protected abstract Money getGrossTotal();
	
	protected abstract String getDocumentNumber();
	
	protected abstract Collection<OrderLine> getOrderLines();
	
	protected abstract Long getDocumentId();
	
	protected abstract SalesOrder getOrder();
	
	/**
	 * Must create the document and keep it so that the getters above can return its data.
	 */
	protected abstract void issueDocument(final Session session, final long orderId,
			final User user, final ErrorHandler errorHandler);
}
