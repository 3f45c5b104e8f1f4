/*
 * A dialog for choosing an order's customer party through two JPartySummaryField pickers, a
 * purchaser and a delivery receiver, with an on-screen numeric keyboard. Both pickers share
 * framePanel and emptyList as the place their popup lists appear. The organization unit's
 * customer-entry option, read once in the constructor, decides which picker stays visible, and
 * picking a party there clicks OK automatically. The OK/Cancel command is passed on unchanged to
 * listeners registered on the dialog, which then read the result through getPurchaser and
 * getDeliveryReceiver. setSession, setPartyFilter and setValidator configure the pickers and must
 * be called before startWizard if the popup opened there is to use them.
 */
package si.quasara.blagajna.order.gui.touchscreen;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.gui.selectors.JPartySummaryField;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.Validator;
import si.quasara.common.gui.keyboard.NumPadTextInputKeyboard;
import si.quasara.common.gui.mgwidget.BigPosForm;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.WidgetI18n;

public class CustomerDialog extends MgDialog {
	public static final Logger LOG = Logger.getLogger(CustomerDialog.class);
	private MgLabel purchaserLabel;
	private JPartySummaryField purchaserField;
	private MgLabel deliveryReceiverLabel;
	private JPartySummaryField deliveryReceiverField;
	private JPanel mainPanel;
	private JOkCancel okCancel;
	private JPanel framePanel;
	private JTextArea emptyList;
	private NumPadTextInputKeyboard keyboard;

	public CustomerDialog(final JComponent owner) {
		super(owner, I18n.i18n("CustomerDialog.PartySelector", "Select Party"));
		// This must run first: it creates every widget field that the following lines dereference.
		$$$setupUI$$$();

		purchaserField.setAlternativePopupContentTarget(framePanel);
		purchaserField.setAlternativeTargetContent(emptyList);

		deliveryReceiverField.setAlternativePopupContentTarget(framePanel);
		deliveryReceiverField.setAlternativeTargetContent(emptyList);
		
		purchaserField.putClientProperty("NoInputDialogOnClick", true);
		deliveryReceiverField.putClientProperty("NoInputDialogOnClick", true);

		// Passes the button bar's command string, such as "OK", through fireActionPerformed, so
		// the dialog's listeners receive the same command the button bar produced.
		okCancel.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if("OK".equals(e.getActionCommand())) {
					getPurchaser(); 
					getDeliveryReceiver();
				}
				fireActionPerformed(e.getActionCommand());
			}
		});

		WidgetI18n customerW18n = I18n.widgetI18n("CustomerDialog.CustomerLabel", "Customer:");
		// Under PURCHASER or DELIVERY_RECEIVER only one picker stays visible, the keyboard types
		// into that picker's editor, and a non-null selection confirms at once. Any other option
		// leaves both pickers visible, gives the keyboard no target and adds no auto-confirm.
		switch (OrganizationUnitSettings.getInstance().getCustomerEntryInPosOption()) {
		case PURCHASER:
			deliveryReceiverLabel.setVisible(false);
			deliveryReceiverField.setVisible(false);
			purchaserLabel.setWidgetI18n(customerW18n);
			keyboard.setTargetComponent(purchaserField.getEditor().getEditorComponent());
			purchaserField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Only a change to a non-null party confirms; clearing the field fires the
					// same command but the dialog stays open.
					if("partySummaryChanged".equals(e.getActionCommand())
						&& CustomerDialog.this.purchaserField.getSelectedItem() != null) {
						CustomerDialog.this.okCancel.doOkClick();
					}
				}
			});
			break;
		case DELIVERY_RECEIVER:
			purchaserLabel.setVisible(false);
			purchaserField.setVisible(false);
			deliveryReceiverLabel.setWidgetI18n(customerW18n);
			keyboard.setTargetComponent(deliveryReceiverField.getEditor().getEditorComponent());
			deliveryReceiverField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The purchaser is copied from the chosen receiver before OK is clicked, so
					// getPurchaser returns it even though the purchaser field is hidden. The copy
					// also runs when the selection is cleared, and in that case it does nothing.
					if("partySummaryChanged".equals(e.getActionCommand())) {
						CustomerDialog.this.handlePayerPartyRelationship();
						if(CustomerDialog.this.deliveryReceiverField.getSelectedItem() != null) {
							CustomerDialog.this.okCancel.doOkClick();
						}
					}
				}
			});
			break;
		default:
			break;
		}

		mainPanel.putClientProperty(BigPosForm.class, Boolean.TRUE);
		setContentPane(mainPanel);
	}
	
	/**
	 * Sets the purchaser field to the purchaser linked to the receiver's PartySummary. When
	 * getPartySummary returns null, the purchaser field keeps its previous value instead of being
	 * cleared.
	 */
	private void handlePayerPartyRelationship() {
		PartySummary customer = deliveryReceiverField.getPartySummary();
		if(customer != null) {
			purchaserField.setPartySummary(customer.getPurchaser());
		}
	}


	public void startWizard() {
		show();
	}

	/**
	 * Opens the popup of whichever picker is visible before pack, so pack measures the layout with
	 * the popup already open. If purchaserField is visible, its popup is chosen; that includes the
	 * default case, where both pickers are shown but only the purchaser's popup opens.
	 */
	private void show() {
		if(purchaserField.isVisible()) {
			purchaserField.setPopupVisible(true);
		} else {
			deliveryReceiverField.setPopupVisible(true);
		}
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	public PartySummary getPurchaser() {
		return purchaserField.getPartySummary();
	}

	public void setPurchaser(PartySummary partySummary) {
		purchaserField.setPartySummary(partySummary);
	}

	public PartySummary getDeliveryReceiver() {
		return deliveryReceiverField.getPartySummary();
	}

	public void setDeliveryReceiver(PartySummary partySummary) {
		deliveryReceiverField.setPartySummary(partySummary);
	}

	/**
	 * Listeners live in the inherited listenerList under the ActionListener key, separate from the
	 * listeners attached to the child pickers.
	 */
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	/**
	 * Calls each registered listener synchronously on the calling thread, in the order
	 * listenerList returns them; with none registered, nothing happens.
	 */
	protected void fireActionPerformed(String actionCommand) {
		final ActionEvent actionEvent =
			new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for(ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	/**
	 * Binds both pickers to the session, whether or not they are visible.
	 */
	public void setSession(Session session) {
		HibernateUtils.registerSession(purchaserField, session);
		HibernateUtils.registerSession(deliveryReceiverField, session);
	}

	/**
	 * The same filter instance is given to both pickers.
	 */
	public void setPartyFilter(PartyFilter filter) {
		purchaserField.setFilter(filter);
		deliveryReceiverField.setFilter(filter);
	}

	/**
	 * Only visible pickers get the validator. Visibility is fixed in the constructor, so under the
	 * PURCHASER option the hidden receiver field gets none, and in the default case both pickers
	 * get it.
	 */
	public void setValidator(Validator<Party> validator) {
		if(purchaserField.isVisible()) {
			purchaserField.setValidator(validator);
		}
		if(deliveryReceiverField.isVisible()) {
			deliveryReceiverField.setValidator(validator);
		}
	}

	public void showEditPurchaserDialog(JComponent owner) {
		purchaserField.showEditDialog(owner);
	}

	public void showEditDeliveryReceiverDialog(JComponent owner) {
		deliveryReceiverField.showEditDialog(owner);
	}

	/**
	 * Lays out a 5×2 grid. Labels sit in column 0 and pickers in column 1 of rows 0 and 1;
	 * framePanel is in row 2, the keyboard panel in row 3 and the OK/Cancel bar, anchored
	 * south-east, in row 4. Only framePanel has the WANT_GROW vertical policy, so extra height
	 * goes to it.
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1));
		purchaserField = new JPartySummaryField();
		mainPanel.add(purchaserField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		deliveryReceiverField = new JPartySummaryField();
		mainPanel.add(deliveryReceiverField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		purchaserLabel = new MgLabel();
		purchaserLabel.setText("Purchaser:");
		purchaserLabel.setZz_i18n("CustomerForm.PurchaserLabel");
		mainPanel.add(purchaserLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		deliveryReceiverLabel = new MgLabel();
		deliveryReceiverLabel.setText("Delivery receiver:");
		deliveryReceiverLabel.setZz_i18n("CustomerForm.DeliveryReceiverLabel");
		mainPanel.add(deliveryReceiverLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		framePanel = new JPanel();
		framePanel.setLayout(new BorderLayout(0, 0));
		mainPanel.add(framePanel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		emptyList = new JTextArea();
		// A width of 0 leaves the width to the grid column, while the 300 height reserves vertical
		// space for framePanel.
		emptyList.setPreferredSize(new Dimension(0, 300));
		framePanel.add(emptyList, BorderLayout.CENTER);
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel1, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		keyboard = new NumPadTextInputKeyboard();
		panel1.add(keyboard, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		okCancel = new JOkCancel();
		mainPanel.add(okCancel, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_SOUTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	}

	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}

}
