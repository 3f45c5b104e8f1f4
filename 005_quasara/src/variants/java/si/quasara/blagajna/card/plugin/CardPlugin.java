package si.quasara.blagajna.card.plugin;

import java.awt.Color;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.Plugin;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.common.gui.mgwidget.MgButton;

/**
 * Card scheme hooks for the cash register: menu items, order form buttons, order line display and
 * order lifecycle callbacks. CardPluginFactory picks one implementation from the organization unit
 * settings.
 */
public interface CardPlugin extends Plugin {
	/**
	 * @return true if cards can hold money
	 */
	boolean isMoneyCard();
	/**
	 * @return true if cards can hold points
	 */
	boolean isPointsCard();

	/**
	 * If true, users will be able to enter validity of card balance when editing card details in card management form.
	 * Otherwise, validity period is not used at all.
	 */
	boolean isCardBalanceValidityPeriodEditable();

	/**
	 * If true, users will be able to enter maximum allowed usages per day when editing card details in card
	 * management form.
	 * Otherwise, maximum usages per day is not used at all.
	 */
	boolean isCardMaxDailyUsagesEditable();

	/**
	 * @return true if Cards button should be enabled on touch screen order form
	 */
	boolean isCardsButtonEnabled();

	List<JMenuItem> createSalesMenuItems();
	List<JMenuItem> createSalesReportsMenuItems();
	List<JMenuItem> createFinancesMenuItems();
	List<JMenuItem> createFinancesReportsMenuItems();
	List<JMenuItem> createPartiesMenuItems();
	List<JMenuItem> createPartiesReportsMenuItems();

	public JComponent getCustomIssueDocumentButton(
			OpenOrdersForm openOrdersForm, Collection<SalesOrder> salesOrders, MgButton defaultButton);
	public JComponent getCustomPaymentMethodButton(
			OpenOrdersForm openOrdersForm, Collection<SalesOrder> salesOrders, MgButton defaultButton);

	/**
	 * Receives the selection state and the current background, so an implementation can keep the
	 * default look by returning that background unchanged.
	 */
	Color getOrderLineBackgroundColor(OrderLine orderLine, boolean selected, Color background);
	void orderLineSelectionChanged(OrderLine orderLine);
	String getOrderLineNote(OrderLine orderLine);

	void finishOrder(Session session, SalesOrder order);

	void setTouchScreenSalesOrderForm(TouchScreenSalesOrderForm touchScreenSalesOrderForm);

	/** Callback method - called when user starts editing an order */
	void orderEditingStarted();

	/** @return order lines table footer, or null if card plugin doesn't put stuff in footer */
	JComponent createOrderLinesTableFooter(boolean touchScreen);

	CardReaderListener getTouchScreenSalesOrderFormCardReaderListener();
	BarcodeScannerListener getTouchScreenSalesOrderFormBarcodeScannerListener();

	/**
	 * Called in pairs around a quantity edit: pre before the new quantity is set, post after it.
	 */
	void preQuantityChange(OrderLine orderLine);
	void postQuantityChange(OrderLine orderLine);

	void orderLineRemoved(OrderLine orderLine);
	void preDiscountChange(OrderLine orderLine, Collection<OrderLine> selectedLines);
	void prePriceChange(OrderLine orderLine);

	JComponent getCustomInvoiceButton();
	JComponent getCustomInvoiceOtherButton();

	/**
	 * Paired calls: whatever register sets up for the touch screen form, unregister is there to
	 * take down again.
	 */
	void registerTouchScreenSalesOrderFormStuff();
	void unregisterTouchScreenSalesOrderFormStuff();
	/**
	 * Receives the session the invoice was saved in.
	 */
	void performAfterInvoiceSaved(Invoice invoice, Session session);
	void updateFooterPanel(Order newOrder);
}
