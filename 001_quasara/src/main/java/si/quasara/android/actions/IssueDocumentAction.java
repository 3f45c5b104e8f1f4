/*
 * Template for actions that issue a document for an order and report it to the Android client.
 * execute checks that selling is in progress, opens a session and transaction, and lets the
 * subclass issue the document in issueDocument. It then reads the result back through the abstract
 * getters, fills the header attributes and writes one CSV record per visible order line. Last come
 * the updateAttributes and performAfterExecute hooks. The getters are only called after
 * issueDocument, so a subclass has to keep its issued document available to them.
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

	public IssueDocumentAction(CsvWriter csv, Map<String, String> attributes, long orderId, User user) throws IOException {
		super(csv);
		this.attributes = attributes;
		this.orderId = orderId;
		this.user = user;
	}

	@Override
	public void execute() throws IOException {
		// If the check fails, execute returns at once: no session is opened and no CSV rows are
		// written.
		if (!SaleConstraintsHelper.checkSellingInProgress(attributes)) {
			return;
		}
		Session session = HibernateUtils.createSession();
		try {
			session.beginTransaction();
			try {
				// Errors reported through the handler are stored under "error" without stopping
				// the flow; only a UserException aborts the rest of the steps.
				issueDocument(session, orderId, user, new ErrorHandler() {
					@Override
					public void handleError(String message, Throwable cause) {
						attributes.put("error", message);
					}
				});
				attributes.put("id", String.valueOf(getDocumentId()));
				attributes.put("number", getDocumentNumber());
				attributes.put("currencyCode", getGrossTotal().getCurrency().getCode());
				attributes.put("salesAgentName", user.getPublicName());
				attributes.put("servicePointsString", buildServicePointsString(getOrder()));
				attributes.put("documentTimestampString", I18n.i18n(getDocumentTimestamp(), DateFormatKey.SHORT_DATETIMESECONDS));
				PartySummary purchaser = getPurchaser();
				if (purchaser != null) {
					attributes.put("customerId", String.valueOf(purchaser.getParty().getId()));
				}
				attributes.put("documentDiscount", getDiscount() != null ? String.valueOf(getDiscount().getPercentage()) : "");
				// Lines hidden on the receipt are skipped. For a VAT-liable vendor, a line with no
				// tax type raises a UserException, which the catch below turns into the error
				// attribute.
				for (OrderLine line : getOrderLines()) {
					if (!line.isVisibleOnReceipt()) {
						continue;
					}
					if (getOrder().isVendorVatLiable() && line.getTaxOnLine().getTaxType() == null) {
						throw new UserException("There is no tax type on product " + line.getProductType().getName());
					}
					csv.write(line.getProductName());
					csv.write(String.valueOf(line.getQuantity().getAmount()));
					csv.write(String.valueOf(line.getGrossTotalWithBothDiscounts().getAmount()));
					csv.write(String.valueOf(line.getGrossUnitPrice().getAmount()));
					csv.write(String.valueOf(line.getNetTotalWithBothDiscounts().getAmount()));
					csv.write(String.valueOf(line.getTaxTotal().getAmount()));
					// Vendors that are not VAT-liable get "0%" as the label and "0" as the code,
					// so the tax type is never touched for them.
					csv.write(getOrder().isVendorVatLiable() ? line.getTaxOnLine().getTaxType().toLocalizedString() : "0%");
					csv.write(getOrder().isVendorVatLiable() ? line.getTaxOnLine().getTaxType().getCode() : "0");
					Discount orderLineDiscount = line.getDiscount();
					// The Object cast makes both branches of the ternary one type, so a missing
					// discount is written as an empty string.
					csv.write(String.valueOf(orderLineDiscount == null ? "" : (Object) orderLineDiscount.getPercentage()));
					csv.write(String.valueOf(line.getGrossTotalWithoutDiscounts().getAmount()));
					csv.endRecord();
				}
				updateAttributes(attributes);
				performAfterExecute(session);
			}
			catch (UserException e) {
				// putIfAbsent keeps any message that the error handler has already stored, so the
				// earlier, more specific error wins.
				attributes.putIfAbsent("error", e.getLocalizedMessage());
			}
		}
		finally {
			session.close();
		}
	}

	/**
	 * Runs last, inside the try, with the same session and its open transaction; the default does
	 * nothing.
	 */
	protected void performAfterExecute(Session session) {
	}

	/**
	 * Called after all line records are written, so subclasses can add or override header entries;
	 * the default does nothing.
	 */
	protected void updateAttributes(Map<String, String> attributes) {
	}

	protected abstract Discount getDiscount();

	protected abstract PartySummary getPurchaser();

	protected abstract Date getDocumentTimestamp();

	protected abstract Money getGrossTotal();

	protected abstract String getDocumentNumber();

	protected abstract Collection<OrderLine> getOrderLines();

	protected abstract Long getDocumentId();

	protected abstract SalesOrder getOrder();

	protected abstract void issueDocument(Session session, long orderId, User user, ErrorHandler errorHandler);
}
