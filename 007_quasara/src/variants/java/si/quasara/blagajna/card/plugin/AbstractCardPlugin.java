/*
 * Base class that gives each card plugin hook a default behavior that is empty or returns null,
 * false or an empty list, so a subclass overrides only the hooks it needs. It links a plugin to
 * the touch-screen sales order form by registering and unregistering the card reader and barcode
 * scanner listeners that a subclass supplies. It also offers a helper that saves the plugin's own
 * payment method when no payment method with its code exists yet. That helper works only when a
 * subclass overrides both the code hook and the creation hook.
 */
package si.quasara.blagajna.card.plugin;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.device.cardreader.CardReader;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class AbstractCardPlugin implements CardPlugin {

	@Override
	public void initializeDatabase() {
	}

	@Override
	public JComponent getCustomPaymentMethodButton(OpenOrdersForm openOrdersForm, Collection<SalesOrder> selectedOrders, MgButton paymentMethodButton) {
		return null;
	}
	
	protected void createPaymentMethodIfNeeded() {
		// The helper uses its own session and transaction, which are separate from any caller's
		// session.
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			PaymentMethod paymentMethod = getPaymentMethod(session);
			// The lookup goes by getPaymentMethodCode. Only when nothing is found is
			// createPaymentMethod asked for a new one, and a null result means nothing is saved.
			if (paymentMethod == null) {
				paymentMethod = createPaymentMethod();
				if (paymentMethod != null) {
					paymentMethod.save(session);
				}
			}
			
			// The commit runs even when nothing was saved, which ends the transaction before the
			// session closes.
			tx.commit();
		} finally {
			session.close();
		}
	}
	
	protected PaymentMethod getPaymentMethod(Session session) {
		return PaymentMethodDAO.getInstance(session).findByCode(getPaymentMethodCode());
	}
	
	protected PaymentMethod createPaymentMethod() {
		return null;
	}
	
	protected String getPaymentMethodCode() {
		return null;
	}

	@Override
	public CardReaderListener getTouchScreenSalesOrderFormCardReaderListener() {
		return null;
	}

	@Override
	public void registerTouchScreenSalesOrderFormStuff() {
		// Registering and unregistering both call this getter. It must return the same listener
		// each time, or the remove calls cannot find what was added.
		CardReaderListener cardReaderListener = getTouchScreenSalesOrderFormCardReaderListener();
		// A null listener means the plugin does not listen to that device, so the step is skipped.
		if (cardReaderListener != null)
			CardReader.getInstance().addCardReaderListener(cardReaderListener);
		
		BarcodeScannerListener barcodeScannerListener = getTouchScreenSalesOrderFormBarcodeScannerListener();
		if (barcodeScannerListener != null) {
			BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
		}
	}

	@Override
	public void unregisterTouchScreenSalesOrderFormStuff() {
		CardReaderListener cardReaderListener = getTouchScreenSalesOrderFormCardReaderListener();
		if (cardReaderListener != null)
			CardReader.getInstance().removeCardReaderListener(cardReaderListener);
		
		BarcodeScannerListener barcodeScannerListener = getTouchScreenSalesOrderFormBarcodeScannerListener();
		if (barcodeScannerListener != null) {
			BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
		}
	}

	@Override
	public void performAfterInvoiceSaved(Invoice invoice, Session session) {
	}

	@Override
	public void updateFooterPanel(Order order) {
	}

	@Override
	public BarcodeScannerListener getTouchScreenSalesOrderFormBarcodeScannerListener() {
		return null;
	}

	@Override
	public void preQuantityChange(OrderLine orderLine) {
	}

	@Override
	public void postQuantityChange(OrderLine orderLine) {
	}

	@Override
	public void orderLineRemoved(OrderLine orderLine) {
	}

	@Override
	public void preDiscountChange(OrderLine selectedOrderLine, Collection<OrderLine> orderLines) {
	}

	@Override
	public void prePriceChange(OrderLine orderLine) {
	}

	@Override
	public String getOrderLineNote(OrderLine orderLine) {
		return null;
	}

	@Override
	public void orderLineSelectionChanged(OrderLine selectedOrderLine) {
	}

	@Override
	public Color getOrderLineBackgroundColor(OrderLine orderLine, boolean selected, Color tableBackground) {
		return null;
	}

	@Override
	public JComponent getCustomInvoiceButton() {
		return null;
	}

	@Override
	public JComponent getCustomInvoiceOtherButton() {
		return null;
	}
	
	@Override
	public List<JMenuItem> createSalesMenuItems() {
		// The menu hooks return the immutable empty list, so callers must not add items to it.
		return Collections.emptyList();
	}
	
	@Override
	public List<JMenuItem> createSalesReportsMenuItems() {
		return Collections.emptyList();
	}
	
	@Override
	public List<JMenuItem> createFinancesMenuItems() {
		return Collections.emptyList();
	}
	
	@Override
	public List<JMenuItem> createFinancesReportsMenuItems() {
		return Collections.emptyList();
	}
	
	@Override
	public List<JMenuItem> createPartiesMenuItems() {
		return Collections.emptyList();
	}
	
	@Override
	public List<JMenuItem> createPartiesReportsMenuItems() {
		return Collections.emptyList();
	}
	
	@Override
	public JComponent getCustomIssueDocumentButton(OpenOrdersForm openOrdersForm, Collection<SalesOrder> selectedOrders, MgButton issueDocumentButton) {
		return null;
	}

	@Override
	public boolean isCardBalanceValidityPeriodEditable() {
		// Both editability flags are false by default, and a plugin turns them on by overriding
		// them.
		return false;
	}
	
	@Override
	public boolean isCardMaxDailyUsagesEditable() {
		return false;
	}
	
}
