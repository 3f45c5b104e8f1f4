/*
 * Links a scanned MyWorld loyalty card number to a sales document and reports or cancels the
 * turnover with the MyWorld web service. barCodeEntered gets the document from the subclass
 * through getDocument, in a session it opens and always closes. For a sales order it only stores
 * the card, marked unsent; for an invoice it first sends a turnover request and stores the card,
 * marked sent, only on success. cancelLoyalty sends a negative-amount request for an invoice whose
 * order already holds card data. Service failures are turned into UserException messages;
 * subclasses supply the document and the refresh hook dataChanged.
 */
package si.quasara.blagajna.order.gui.touchscreen.openordersform;

import java.math.BigDecimal;
import java.security.NoSuchAlgorithmException;

import javax.ws.rs.BadRequestException;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.card.myworldcard.MyWorldServiceProvider;
import si.quasara.blagajna.common.gui.EnterBarcodeForm;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderExtraData;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.myworld.data.CancelTurnoverRequest;
import si.quasara.myworld.data.Response;
import si.quasara.myworld.data.TurnoverRequest;
import si.quasara.myworld.service.HashCalculator;

public abstract class MyWorldBarcodeHandler implements EnterBarcodeForm.BarcodeEntryCallback {
	public static final Logger LOG = Logger.getLogger(OpenOrdersForm.class);

	@Override
	public void inputEnded() {

	}

	@Override
	public void barCodeEntered(String cardNumber) {
		LOG.info("Entered card: " + cardNumber);
		Session session = HibernateUtils.createSession();
		try {
			SalesDocument selectedDocument = getDocument(session);
			if (selectedDocument.getDocumentType() == DocumentType.SALES_ORDER) {
				Order order = (Order) selectedDocument;
				// Reattaches the order to this new session before saveCard changes and saves it.
				session.update(order);
				saveCard(session, order, cardNumber, false);
			} else {
				Invoice invoice = (Invoice) selectedDocument;
				if (sendLoyalty(invoice, cardNumber)) {
					// The card is stored on the invoice's order with sent set to true, and the
					// confirmation is printed only after that commit.
					saveCard(session, invoice.getOrder(), cardNumber, true);
					OrderPrintUtils.printLoyaltyConfirmation(invoice);
				}
			}
		} finally {
			session.close();
		}
	}

	/**
	 * Replaces any earlier card data on the order, commits in its own transaction, then calls
	 * dataChanged so the subclass can refresh.
	 */
	private void saveCard(Session session, Order order, String cardNumber, boolean sent) {
		OrderExtraData.MyWorldCardData cardData = new OrderExtraData.MyWorldCardData();
		cardData.setCardNumber(cardNumber);
		cardData.setSent(sent);
		Transaction tx = session.beginTransaction();
		order.setMyWorldCardData(cardData);
		order.save(session);
		tx.commit();
		dataChanged();
	}

	/**
	 * Returns true only when the service answers with result code 0.
	 */
	private boolean sendLoyalty(Invoice invoice, String cardNumber) {
		try {
			TurnoverRequest request = createRequest(invoice, cardNumber);
			Response response = MyWorldServiceProvider.getWebService().createTurnover(request);
			return response.resultCode == 0;
		} catch (NoSuchAlgorithmException e) {
			throw new UserException(e.getLocalizedMessage());
		} catch (Throwable e) {
			throw new UserException(getResponseExceptionMessage(e));
		}
	}

	public abstract SalesDocument getDocument(Session session);

	public abstract void dataChanged();

	private TurnoverRequest createRequest(Invoice invoice, String cardNumber) throws NoSuchAlgorithmException {
		// The invoice number is the invoice year, a hyphen and the full number, so year Y and
		// number N give "Y-N".
		String invoiceNumber = String.format("%d-%s", invoice.getNumber().getYear(), invoice.getNumber().getFullNumber());
		TurnoverRequest request = new TurnoverRequest();
		request.setDealerUsername(OrganizationUnitSettings.getInstance().getMyWorldDealerUsername());
		request.setDealerToken(OrganizationUnitSettings.getInstance().getMyWorldDealerToken());
		request.setCardNumber(Long.parseLong(cardNumber));
		request.setInvoiceNumber(invoiceNumber);
		// The paid amount is rounded to two decimals half up, so 12.345 is sent as 12.35.
		request.setAmount(invoice.getAmountPaid().getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
		request.setCurrency(invoice.getAmountPaid().getCurrency().getCode());
		request.setInvoiceDate(invoice.getDocumentTimestamp());
		// The hash is built from the request's hash source with the organization unit's MyWorld
		// secret and is set after every other field.
		request.setHash(new HashCalculator(OrganizationUnitSettings.getInstance().getMyWorldSecret()).calculateBase64Hash(request.getHashSource()));
		return request;
	}

	/**
	 * Does nothing when the order has no card data; it does not check the sent flag, and the
	 * service's response is only logged.
	 */
	public void cancelLoyalty(Invoice invoice) {
		try {
			OrderExtraData.MyWorldCardData cardData = invoice.getOrder().getMyWorldCardData();
			if (cardData != null) {
				CancelTurnoverRequest request = createCancelRequest(invoice);
				Response response = MyWorldServiceProvider.getWebService().cancelTurnover(request);
				LOG.info("Cancel loyalty response: " + response.resultDescription);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new UserException(e.getLocalizedMessage());
		} catch (Throwable e) {
			throw new UserException(getResponseExceptionMessage(e));
		}
	}

	private CancelTurnoverRequest createCancelRequest(Invoice invoice) throws NoSuchAlgorithmException {
		String invoiceNumber = String.format("%d-%s", invoice.getNumber().getYear(), invoice.getNumber().getFullNumber());
		CancelTurnoverRequest request = new CancelTurnoverRequest();
		request.setDealerUsername(OrganizationUnitSettings.getInstance().getMyWorldDealerUsername());
		request.setDealerToken(OrganizationUnitSettings.getInstance().getMyWorldDealerToken());
		request.setCardNumber(Long.parseLong(invoice.getOrder().getMyWorldCardData().getCardNumber()));
		request.setInvoiceNumber(invoiceNumber);
		// The amount is negated before rounding, so a paid 12.345 becomes -12.35, since half up
		// rounds away from zero.
		request.setAmount(invoice.getAmountPaid().getAmount().multiply(new BigDecimal("-1")).setScale(2, BigDecimal.ROUND_HALF_UP));
		request.setCancelationDate(invoice.getDocumentTimestamp());
		request.setHash(new HashCalculator(OrganizationUnitSettings.getInstance().getMyWorldSecret()).calculateBase64Hash(request.getHashSource()));
		return request;
	}

	/**
	 * Logs the error, then returns the service's own resultDescription when the error is a
	 * BadRequestException whose body reads as a Response; otherwise returns a fixed message about
	 * failed communication.
	 */
	private String getResponseExceptionMessage(Throwable e) {
		LOG.error("MyWorld error", e);
		if (e instanceof BadRequestException) {
			BadRequestException badRequestException = (BadRequestException) e;
			Response response = badRequestException.getResponse().readEntity(Response.class);
			return response.resultDescription;
		}
		return "Prišlo je do napake pri komunikaciji z MyWorld. Preverite internetno povezavo.";
	}

	/**
	 * Returns no document and refreshes nothing; VoidOrderProcess creates one only to call
	 * cancelLoyalty.
	 */
	public static class DefaultMyWorldBarcodeHandler extends MyWorldBarcodeHandler {
		@Override
		public SalesDocument getDocument(Session session) {
			return null;
		}

		@Override
		public void dataChanged() {

		}
	}
}
