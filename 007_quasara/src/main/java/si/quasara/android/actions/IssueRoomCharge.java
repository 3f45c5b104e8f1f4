/*
 * Issues a room charge for a sales order from a request that carries guest details.
 * IssueDocumentAction.execute calls issueDocument first, which parses the request's root element
 * into attributes, converts them to a Guest with Jackson and loads the order. When the configured
 * external invoicing plugin is a room-transfer plugin, issueDocument then hands it the order and
 * guest. The getters below all read the order field, so they only work once issueDocument has set
 * it. updateAttributes then copies the guest's room number and name into the response.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.xml.transform.Source;

import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractRoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.Guest;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.user.data.User;
import si.quasara.integration.ErrorHandler;
import si.quasara.integration.ServerIntegration;

public class IssueRoomCharge extends IssueDocumentAction {

	private Source request;
	private SalesOrder order;
	private Guest guest;

	/**
	 * The request is kept unparsed until issueDocument runs, so reading and parsing it happen
	 * inside execute's session.
	 */
	public IssueRoomCharge(CsvWriter csvWriter, Source request, Map<String, String> attributes, long orderId, User user) throws IOException {
		super(csvWriter, attributes, orderId, user);
		this.request = request;
	}

	@Override
	protected Discount getDiscount() {
		return order.getDiscount();
	}

	@Override
	protected PartySummary getPurchaser() {
		return order.getPurchaser();
	}

	@Override
	protected Date getDocumentTimestamp() {
		return order.getTimestamp();
	}

	@Override
	protected Money getGrossTotal() {
		// Both discounts are included; execute only takes the currency code from this total.
		return order.getGrossTotalWithBothDiscounts();
	}

	@Override
	protected String getDocumentNumber() {
		return order.getNumber().getFullNumber();
	}

	@Override
	protected Collection<OrderLine> getOrderLines() {
		return order.getOrderLines();
	}

	@Override
	protected Long getDocumentId() {
		return order.getId();
	}

	@Override
	protected SalesOrder getOrder() {
		return order;
	}

	@Override
	protected void issueDocument(Session session, long orderId, User user, ErrorHandler errorHandler) {
		StringReader stringReader = new StringReader(getData(request));
		try {
			Map<String, String> incomingAttributes = parseAttributes(getRootElement(stringReader));
			ObjectMapper mapper = new ObjectMapper();
			guest = mapper.convertValue(incomingAttributes, Guest.class);
			order = ServerIntegration.loadSalesOrder(session, orderId);
			ExternalInvoicingPlugin externalInvoicingPlugin = ExternalInvoicingPluginFactory.getPlugin();
			// With any other plugin nothing is charged here, but the order is still loaded, so
			// execute still writes its lines to the response.
			if (externalInvoicingPlugin instanceof AbstractRoomTransferPlugin) {
				AbstractRoomTransferPlugin roomTransferPlugin = (AbstractRoomTransferPlugin)externalInvoicingPlugin;
				roomTransferPlugin.handleHeadlessGuestSelected(session, order, guest);
			}
		} catch (IOException e) {
			// issueDocument declares no checked exceptions, so a read failure is rethrown
			// unchecked; it is not a UserException, so it leaves execute instead of becoming an
			// "error" attribute.
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void updateAttributes(Map<String, String> attributes) {
		// Without a guest, the guest keys are left out of the response rather than written as
		// nulls.
		if (guest != null) {
			attributes.put("guestRoomNumber", guest.getRoomNumber());
			attributes.put("guestName", guest.getName());
		}
	}
	
}
