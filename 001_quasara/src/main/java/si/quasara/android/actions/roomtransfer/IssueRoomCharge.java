/*
 * Issues a sales document as a room charge. It parses a serialized payload into guest attributes,
 * loads the stored sales order through the Hibernate session, and passes both to the room transfer
 * plugin's headless guest selection. The order and guest fields are set only inside issueDocument.
 * Every document getter reads the order, so the getters and updateAttributes depend on
 * issueDocument having run first. Failures from the plugin or from reading the payload go to the
 * error handler, and the action then ends with an AbortActionException.
 */
package si.quasara.android.actions.roomtransfer;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.android.actions.IssueDocumentAction;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.Guest;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.GuestImpl;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.integration.ErrorHandler;
import si.quasara.integration.ServerIntegration;

/**
 * Extends {@link IssueDocumentAction} and issues document for given {@link SalesOrder} using
 * the room transfer plugin for the guest described in the payload.
 */
public class IssueRoomCharge extends IssueDocumentAction {
    private String payload;
    /**
     * Null until issueDocument loads it, and each getter below dereferences it without a check.
     */
    private SalesOrder order;
    private Guest guest;

    public IssueRoomCharge(CsvWriter csv, String payload, Map<String, String> attributes,
                           long orderId, User user) throws IOException {
        super(csv, attributes, orderId, user);
        this.payload = payload;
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
        StringReader stringReader = new StringReader(payload);

        try {
            Map<String, String> incomingAttributes = parseAttributes(getRootElement(stringReader));
            // Attribute keys missing from the payload give null through Map.get, so the guest may
            // hold null parts. The last two constructor arguments are always null here.
            guest = new GuestImpl(incomingAttributes.get("fullName"), incomingAttributes.get("firstName"),
                    incomingAttributes.get("lastName"), incomingAttributes.get("roomNumber"),
                    incomingAttributes.get("reservationNumber"), incomingAttributes.get("companyName"),
                    null, null);
            // The guest is built before the order is loaded, so guest is already set if the load
            // or the plugin call then fails.
            order = ServerIntegration.loadSalesOrder(session, orderId);
            ExternalInvoicingPluginFactory.getRoomTransferPlugin().handleHeadlessGuestSelected(session, order, guest);
        } catch (UnsupportedOperationException e) {
            // The plugin does not support this operation. The exception is reported without a
            // cause and then thrown so the action aborts.
            AbortActionException exception = new AbortActionException();
            errorHandler.handleError(I18n.i18n("IssueRoomCharge.NotImplemented", "Not implemented for selected room transfer plugin."), exception);
            throw exception;
        } catch (IOException e) {
            // Unlike the branch above, this one keeps the IOException as the cause.
            AbortActionException exception = new AbortActionException(e);
            errorHandler.handleError(I18n.i18n("IssueRoomCharge.IOError", "Communication error occurred."), exception);
            throw exception;
        }
    }

    @Override
    protected void updateAttributes(Map<String, String> attributes) {
        // If issueDocument never reached its assignment, guest stays null and the attributes map
        // is left unchanged.
        if (guest != null) {
            attributes.put("guestRoomNumber", guest.getRoomNumber());
            attributes.put("guestName", guest.getFullName());
        }
    }
}
