/*
 * Read-only contract for a sales document: type, number, cancellation state, texts, parties,
 * lines, discount, service points, owning order, sub-orders, variant, language, print count and
 * printable form. Only getters are declared, so implementations decide how each value is produced
 * and whether it may be null.
 */
package si.quasara.blagajna.order.data;

import java.util.Date;
import java.util.List;
import java.util.Set;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.data.Language;

public interface SalesDocument {

	public DocumentType getDocumentType();

	public DocumentNumber getNumber();

	public boolean isCancelled();

	public String getDescription();

	public String getComment();

	public PartySummary getPurchaser();

	public PartySummary getDeliveryReceiver();

	public PartySummary getSalesAgent();

	public List<OrderLine> getOrderLines();

	public Discount getDiscount();

	public Set<ServicePoint> getServicePoints();

	public Long getId();

	public Date getTimestamp();

	public Order getOrder();

	public Language getLanguage();

	public Set<Order> getSubOrders();

	public OrderVariant getVariant();

	public int getPrintCount();

	public PrintableDocument getPrintableDocument();
}
