/*
 * Turns an order into a consignment: an inventory transfer from a chosen source inventory to the
 * inventory of the delivery receiver's consignee role, given a consignment document number. The
 * source can be set in memory only and otherwise falls back to the stored transfer's source. The
 * target is always recomputed from the order. onSave assigns the number from the state and
 * property-name arrays, while the inherited save builds the transfer from these two inventories.
 */
package si.quasara.blagajna.order.data.event;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.DocumentNumbering;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.printabledocument.PrintableConsignment;
import si.quasara.blagajna.party.data.common.Consignee;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.data.MgOnSaveInterceptorListener;

@Entity
public class ConsignmentEvent extends InventoryTransferOrderEvent implements MgOnSaveInterceptorListener, DocumentEvent, PrintableConsignment {

    @Type(type = "si.quasara.blagajna.order.data.DocumentNumberUserType")
    @Column(name = "consignment_document_number", length = 40)
    private DocumentNumber number;

    /**
     * Transient, so it is lost on reload; after that the transfer's stored source is used.
     */
    protected transient Inventory fromInventory;

    protected ConsignmentEvent() {
        // for Hibernate
    }

    public ConsignmentEvent(Order order) {
        super(order);
    }

    @Override
    public Inventory getFromInventory() {
        return fromInventory == null ? super.getFromInventory() : fromInventory;
    }

    public void setFromInventory(Inventory fromInventory) {
        this.fromInventory = fromInventory;
    }

    @Override
    public Inventory getToInventory() {
        // Null when the receiving party has no consignee role, so the transfer then has no target.
        final Consignee consignee = getOrder().getDeliveryReceiver().getParty().getConsigneeRole();
        return consignee == null ? null : consignee.getInventory();
    }

    public DocumentNumber getNumber() {
        return number;
    }

    @Override
    public String getHumanReadableOrderEventType() {
        return I18n.i18n("ConsignmentEvent.Name", "Consignment Event");
    }

    @Override
    public boolean onSave(Serializable id, Object[] state, String[] propertyNames, org.hibernate.type.Type[] types) {
        return DocumentNumbering.CONSIGNMENT_DOCUMENT_NUMBERING.
                assignDocumentNumber(getSession(), state, propertyNames, "number", getNumber(), getTimestamp());
    }

    @Override
    public Document getDocument() {
        // Always throws; only the document type and number are available from this event.
        throw new UnsupportedOperationException();
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.CONSIGNMENT;
    }

}
