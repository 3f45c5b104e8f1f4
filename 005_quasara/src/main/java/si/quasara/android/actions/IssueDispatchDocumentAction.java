/*
 * Issues a dispatch document for a sales order and supplies its data to the shared issuing flow in
 * IssueDocumentAction. issueDocument creates the document through ServerIntegration and keeps it
 * in a field, and every getter here reads from that field.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.user.data.User;
import si.quasara.integration.ErrorHandler;
import si.quasara.integration.ServerIntegration;

public class IssueDispatchDocumentAction extends IssueDocumentAction {
	/**
	 * Null until issueDocument runs; the base execute calls issueDocument before any getter, so
	 * the getters must not be called earlier.
	 */
	private DispatchDocument dispatchDocument;

	public IssueDispatchDocumentAction(
			final CsvWriter csv,
			final Map<String, String> attributes,
			final long orderId, final User user) throws IOException {
		super(csv, attributes, orderId, user);
	}

	@Override
	protected Discount getDiscount() {
		return this.dispatchDocument.getDiscount();
	}
	
	@Override
	protected PartySummary getPurchaser() {
		return this.dispatchDocument.getPurchaser();
	}

	@Override
	protected Date getDocumentTimestamp() {
		return this.dispatchDocument.getDocumentTimestamp();
	}

	@Override
	protected Money getGrossTotal() {
		return  this.dispatchDocument.getGrossTotal();
	}

	@Override
	protected String getDocumentNumber() {
		// Returns the full formatted number, which the base class sends as the number attribute.
		return  this.dispatchDocument.getNumber().getFullNumber();
	}

	@Override
	protected Collection<OrderLine> getOrderLines() {
		return this.dispatchDocument.getOrderLines();
	}

	@Override
	protected Long getDocumentId() {
		return this.dispatchDocument.getId();
	}

	@Override
	protected SalesOrder getOrder() {
		// The cast requires the dispatch document's order to be a SalesOrder; any other order type
		// throws ClassCastException.
		return (SalesOrder)this.dispatchDocument.getOrder();
	}

	@Override
	protected void issueDocument(final Session session, final long orderId,
			final User user, final ErrorHandler errorHandler) {
		// Errors raised during creation go to errorHandler, which the base class writes into the
		// error attribute.
		this.dispatchDocument = ServerIntegration.createDispatchDocument(session, orderId,
				user, errorHandler);
	}
}
