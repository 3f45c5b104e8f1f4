/*
 * Edits one invoice line summary by embedding a SalesOrderLineForm. Two anonymous providers answer
 * that form's questions about the order and inventories. They use the current order line, or load
 * the Order from the Hibernate session by the summary's order id when there is none. updateForm
 * picks either a fresh line tied to the invoice summary or the line's stored order line.
 * updateData copies the edited values back and adds the line to its summary. setInvoiceSummary
 * must be called before updateForm whenever no data is set.
 */
package si.quasara.blagajna.order.gui;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.order.data.TaxOnLine;
import si.quasara.blagajna.order.data.event.DispatchEvent;
import si.quasara.blagajna.order.gui.edit.OrderInfoProvider;
import si.quasara.blagajna.order.gui.edit.OrderLineInventorySelectionProvider;
import si.quasara.blagajna.order.gui.edit.SalesOrderLineForm;
import si.quasara.blagajna.party.dao.PartySummaryDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.Language;
import si.quasara.common.hibernate.HibernateUtils;

public class InvoiceLineForm extends ObjectAbstractEditForm<DocumentLineSummary> {
	
	private SalesOrderLineForm form;
	/**
	 * The order line being edited; null while a brand-new line is shown.
	 */
	private OrderLine orderLine;
	/**
	 * The summary that new lines are created for when updateForm runs without data.
	 */
	private ExtendedDocumentSummary invoiceSummary;

	public InvoiceLineForm(Session session) {
		super(I18n.i18n("InvoiceLineForm.Title", "Invoice line"));
		setLayout(new BorderLayout());
        
        // The providers read session, data and orderLine only when called. This is why session can
        // still be assigned after the inner form is built.
        this.form = new SalesOrderLineForm(new OrderInfoProvider() {
			
			@Override
			public Date getDispatchDate() {
				final Order order = getOrder();
				if(order == null){
					return null;
				}
				final DispatchEvent dispatchEvent = CollectionUtils.findElement(order.getEvents(), DispatchEvent.class);
				return dispatchEvent == null ? null : dispatchEvent.getTimestamp();
			}

			// Without an order line, the order is loaded by the summary's order id; otherwise the
			// line's own order is used.
			private Order getOrder() {
                return orderLine == null ?
                        (Order) InvoiceLineForm.this.session.get(Order.class, 
                                data.getExtendedDocumentSummary().getOrderId()) :
                        orderLine.getOrder();
            }

			@Override
			public Discount getDiscount() {
				// The order-level discount of the line's summary, or null when no data is set.
				return data == null ? null : data.getExtendedDocumentSummary().getOrderDiscount();
			}

			@Override
			public Party getPurchaser() {
				return null;
			}

			@Override
			public Language getLanguage() {
				return null;
			}

			@Override
			public boolean isWriteOff() {
				return false;
			}

			@Override
			public Set<ServicePoint> getServicePoints() {
			    final Order order = getOrder();
			    // With no order available, an empty set is returned instead of null.
			    return order == null ? Collections.<ServicePoint>emptySet() : order.getServicePoints();
			}
		}, new OrderLineInventorySelectionProvider() {
			
			@Override
			public Collection<Inventory> getInventories(OrderLine orderLine) {
				// Takes the vendor of the line's order and lists that party's inventories.
				final PartySummary summary = getOrder(orderLine).getVendor();
				return summary.getParty().getInventories(true);
			}
			
			@Override
			public Inventory getDefaultInventory() {
				// Uses the outer orderLine field, not a parameter. It prefers the inventory of the
				// first preparation point that the catalog product has for the vendor, and
				// otherwise falls back to the order workstation's default inventory.
				Inventory inventory = null;
				final Order order = getOrder(orderLine);
				if(orderLine != null && orderLine.getCatalogProduct() != null && order.getVendor() != null) {
					final Set<OrderPreparationPoint> orderPreparationPoints = orderLine.getCatalogProduct()
						.getOrderPreparationPoints(order.getVendor().getParty());
					if(!orderPreparationPoints.isEmpty()) {
						inventory = orderPreparationPoints.iterator().next().getInventory();
					}
				}
				return inventory == null ? order.getWorkstation().getDefaultInventory() 
						: inventory;
			}
			
			// This parameter shadows the field. When the line or its order is null, the order is
			// loaded through the session using the current data's summary.
			private Order getOrder(OrderLine orderLine) {
	            if(orderLine != null && orderLine.getOrder() != null){
	                return orderLine.getOrder();
	            } else {
	                final ExtendedDocumentSummary extendedDocumentSummary = data.getExtendedDocumentSummary();
	                return (Order) getInvoiceLineFormSession()
	                        .get(Order.class, extendedDocumentSummary.getOrderId());
	            }
			}

            // Fails loudly rather than returning null, because this may be called before the
            // constructor has assigned session.
            private Session getInvoiceLineFormSession() {
                final Session session = InvoiceLineForm.this.session;
                if(session == null) {
                    throw new IllegalStateException("No session in InvoiceLineForm");
                } else {
                    return session;
                }
            }
		});
		add(form);
        this.session = session;
        HibernateUtils.registerSession(this, session);
	}

	@Override
	protected void updateForm(boolean isClone) {
		final ExtendedDocumentSummary documentSummary;
		// New line: data is bound to invoiceSummary, and orderLine stays null so the inner form
		// starts empty.
		if(data == null){
			data = new DocumentLineSummary(invoiceSummary);
			this.orderLine = null;
			documentSummary = invoiceSummary;
		} else {
			// Existing line: the stored order line is resolved through the session.
			this.orderLine = data.getNewOrderLine(session);
			documentSummary = data.getExtendedDocumentSummary();
		}

		// The catalog comes from the vendor's organization unit settings and is set on the inner
		// form before the line is loaded into it.
		final PartySummary vendor = PartySummaryDAO.getInstance(session)
				.findById(documentSummary.getVendorId(), false);
		
		final OrganizationUnitSettings organizationUnitSettings = vendor.getParty().getOrganizationUnitSettings();
		form.setCatalog(organizationUnitSettings.getCatalog());
		form.setDataAndUpdateForm(orderLine);
	}

	@Override
	protected void updateData() {
		// The tax rate stays null when the edited line carries no TaxOnLine.
		this.orderLine = form.getUpdatedData();
		data.setNewOrderLine(this.orderLine);
		data.setNewQuantity(orderLine.getQuantity());
		final TaxOnLine taxOnLine = orderLine.getTaxOnLine();
		data.setNewDecimalTaxRate(taxOnLine == null ? null : taxOnLine.getMathValue());
		data.setNewLineDiscount(orderLine.getDiscount());
		data.setNewGrossUnitPrice(orderLine.getGrossUnitPrice());
		data.setNewProductType(new ProductTypeIdAndNameAndMetric(orderLine.getProductType()));
		// Adds data to its summary's lines. For a new line this is invoiceSummary, because of how
		// updateForm built it.
		data.getExtendedDocumentSummary().getLines().add(data);
	}

	/**
	 * Always reports no unsaved changes.
	 */
	@Override
	public boolean isModified() {
		return false;
	}
	
	public void setInvoiceSummary(ExtendedDocumentSummary invoiceSummary) {
		this.invoiceSummary = invoiceSummary;
	}

}
