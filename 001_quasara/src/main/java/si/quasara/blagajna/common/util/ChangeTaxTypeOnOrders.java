package si.quasara.blagajna.common.util;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.PriceInputOption;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.TaxOnLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.gui.JProductTypeField;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.InterruptibleLongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.PriceUtils;

public class ChangeTaxTypeOnOrders extends JPanel implements ActionComponent {
	private JClose closeButton; 
    private JPanel mainPanel;
	private JDateIntervalTimeHideableChooser datePeriodField;
	private MgButton changeButton;
	private MgComboBox fromTaxTypeComboBox;
	private MgComboBox toTaxTypeComboBox;
	private MgLabel warningLabel;
	private JProductTypeField productField;
	private final boolean preserveGrossPrice;
	
	public ChangeTaxTypeOnOrders() {
		$$$setupUI$$$();
		if (Party.defaultParty().isVatLiable()) throw new UserException(I18n.i18n("ChangeTaxTypeOnOrders.VatLiableWarning", "Taxes can't be changed, because the default party is VAT liable"));
		
		setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
		this.add(mainPanel);
		
		Session session = HibernateUtils.createSession();
		try {
			List<TaxType> allTaxTypes = TaxTypeDAO.getInstance(session).findAll();
			allTaxTypes.add(null);
			fromTaxTypeComboBox.addItems(allTaxTypes);
			toTaxTypeComboBox.addItems(allTaxTypes);
		} finally {
			session.close();
		}

		fromTaxTypeComboBox.setRenderer(MgListCellRenderer.createNameRenderer(I18n.i18n("TaxType.NoVAT", "Without VAT")));
		toTaxTypeComboBox.setRenderer(MgListCellRenderer.createNameRenderer(I18n.i18n("TaxType.NoVAT", "Without VAT")));

		changeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeTax(datePeriodField.getDateTimeInterval(), (TaxType)fromTaxTypeComboBox.getSelectedItem(), (TaxType)toTaxTypeComboBox.getSelectedItem());
			}
		});
		closeButton.addActionListener(new ForwardingActionListener(this, true, "Close"));
		
		preserveGrossPrice = !GlobalSettings.getInstance().getPriceInputOption().equals(PriceInputOption.NET);
	}
	
	private void changeTax(final DateTimeInterval dateInterval,
			final TaxType fromTax, final TaxType toTax) {

		setButtonsEnabled(false);

		JInternalFrame frame = MgWidgetUtils.getAncestorOfClass(JInternalFrame.class, this);
		frame.pack();
		LongRunningTaskUtils.runTask(this, new InterruptibleLongRunningTask() {
			volatile boolean interrupt = false;
			@Override
			public void interrupt(SwingWorker worker) {
				interrupt = true;
			}
			@Override
			public void run(ProgressCallBack progressCallBack) {
				Session session = HibernateUtils.createSession();
				try {
					Transaction tx = session.beginTransaction();

					handleSalesOrders(session);

					handleInvoices(session);

					if (interrupt) {
						tx.rollback();
					} else {
						tx.commit();
					}
				} finally {
					session.close();
				}
			}
			
			private void handleSalesOrders(Session session) {
				for (SalesOrder order : SalesOrderDAO.getInstance(session).find(dateInterval)) {
					if (interrupt) return;
					ProductType productType = productField.getProductType(session);
					for(Iterator<OrderLine> iterator = order.getOrderLines().iterator(); iterator.hasNext();) {
						OrderLine orderLine = iterator.next();
						
						if (orderLine == null) continue;
						if (productType != null && !productType.getId().equals(orderLine.getProductType().getId())) continue;
						
						TaxOnLine taxOnLine = orderLine.getTaxOnLine();
						if (taxOnLine == null && fromTax == null 
						||(taxOnLine != null && taxOnLine.getTaxType().equals(fromTax))) {
							if(!preserveGrossPrice) {
								OrderLine newOrderLine = OrderLine.createFrom(orderLine);
								Money netPrice = orderLine.getNetUnitPrice();
								if(netPrice != null) {
									newOrderLine.setGrossUnitPrice(calculateNewGrossPrice(netPrice));
								}
								updateOrderLine(newOrderLine);
								order.getOrderLines().replace(orderLine, newOrderLine);
							} else {
								updateOrderLine(orderLine);
							}
							order.save(session);
						}
					}
				}
			}
			
			private void handleInvoices(Session session) {
				for(Invoice invoice : InvoiceDAO.getInstance(session).find(dateInterval, true)) {
					if (interrupt) return;
					ProductType productType = productField.getProductType(session);
					for(Iterator<OrderLine> iterator = invoice.getOrderLines().iterator(); iterator.hasNext();) {
						OrderLine invoiceOrderLine = iterator.next();

						if (invoiceOrderLine == null) continue;

						if (productType != null && !productType.getId().equals(invoiceOrderLine.getProductType().getId())) continue;

						TaxOnLine taxOnLine = invoiceOrderLine.getTaxOnLine();

						if (taxOnLine == null && fromTax == null
						 || taxOnLine != null && taxOnLine.getTaxType().equals(fromTax)
						 ) {

							if(!preserveGrossPrice) {
								Money netPrice = invoiceOrderLine.getNetUnitPrice();
								if(netPrice != null) {
									invoiceOrderLine.setGrossUnitPrice(calculateNewGrossPrice(netPrice));
								}
							}
							updateOrderLine(invoiceOrderLine);
						}
					}
					invoice.save(session, true);
				}
			}
			
			private void updateOrderLine(OrderLine orderLine) {
				TaxOnLine taxOnLine = orderLine.getTaxOnLine();

				if (toTax == null) {
					orderLine.setTaxOnLine(null);
				} else {
					if (taxOnLine == null) {
						orderLine.setTaxOnLine(new TaxOnLine(toTax));
					} else {
						taxOnLine.setTaxType(toTax);
						taxOnLine.setPercentage(toTax.getPercentage());
					}
				}				
			}

			@Override
			public String getTitle() {
				return I18n.i18n("ChangeTaxTypeOnOrders.RunningTitle", "Running...");
			}

			@Override
			public String getMajorText() {
				return I18n.i18n("ChangeTaxTypeOnOrders.RunningMessage", "Changing taxes on orders");
			}

			@Override
			public String getMinorText() {
				return null;
			}

			@Override
			public boolean isMinorTextVisible() {
				return false;
			}

			@Override
			public void performAfterCompletion() {
				MgOptionPane.showMessageDialog(ChangeTaxTypeOnOrders.this, "Change completed");
				setButtonsEnabled(true);
			}

			private Money calculateNewGrossPrice(Money netPrice) {
				return PriceUtils.convertToGross(netPrice, toTax);
			}
			
			private Money calculateTax(Money grossUnitPrice, BigDecimal percentage) {
				if(grossUnitPrice == null || percentage == null) return null;
				return grossUnitPrice.multiply(percentage).divide(new BigDecimal(100).add(percentage));
			}
		});
	}
	
	private void setButtonsEnabled(boolean enabled) {
		changeButton.setEnabled(enabled);
		closeButton.setEnabled(enabled);
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);  
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener); 
	}
	
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);  
		}
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer
	 * >>> IMPORTANT!! <<<
	 * DO NOT edit this method OR call it in your code!
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(5, 5, new Insets(0, 0, 0, 0), -1, -1));
		datePeriodField = new JDateIntervalTimeHideableChooser();
		mainPanel.add(datePeriodField, new GridConstraints(0, 1, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Period:");
		mgLabel1.setZz_i18n("Util.OpenOrCloseOrdersInPeriod.PeriodLabel");
		mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		changeButton = new MgButton();
		changeButton.setActionCommand("OpenOrders");
		changeButton.setText("Apply change");
		mainPanel.add(changeButton, new GridConstraints(4, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		closeButton = new JClose();
		mainPanel.add(closeButton, new GridConstraints(4, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		fromTaxTypeComboBox = new MgComboBox();
		mainPanel.add(fromTaxTypeComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		toTaxTypeComboBox = new MgComboBox();
		mainPanel.add(toTaxTypeComboBox, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("From:");
		mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel3 = new MgLabel();
		mgLabel3.setText("to:");
		mainPanel.add(mgLabel3, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		warningLabel = new MgLabel();
		warningLabel.setText("Please select short period (14 days for instance) because of memory limitations");
		warningLabel.setZz_i18n("ChangeTaxTypeOnOrders.WarningLabel");
		mainPanel.add(warningLabel, new GridConstraints(3, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		productField = new JProductTypeField();
		mainPanel.add(productField, new GridConstraints(2, 1, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel4 = new MgLabel();
		mgLabel4.setText("Only for product:");
		mgLabel4.setZz_i18n("Util.OpenOrCloseOrdersInPeriod.OnlyForProductLabel");
		mainPanel.add(mgLabel4, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		mgLabel4.setLabelFor(productField);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}

}
