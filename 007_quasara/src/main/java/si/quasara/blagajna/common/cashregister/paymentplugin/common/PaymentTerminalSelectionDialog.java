/*
 * Dialog that shows one button per payment terminal and records the terminal whose button is
 * pressed. Pressing a button stores that terminal in selectedTerminal and disposes the dialog.
 * Callers then read getSelectedTerminal, which stays null if no button was pressed. The dialog
 * also keeps its own ActionListener list, which fireActionPerformed notifies.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.PaymentTerminals;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.I18n;

public class PaymentTerminalSelectionDialog extends MgDialog implements ActionComponent {

	private PaymentTerminal selectedTerminal;
	
	public PaymentTerminalSelectionDialog(JComponent parent, PaymentTerminals paymentTerminals) {
		super(parent, I18n.i18n("PaymentTerminalSelectionDialog.Title", "Select payment terminal"), true);
		// Closing the window does nothing, so the dialog ends through a terminal button or through
		// a dispose call elsewhere.
		setDefaultCloseOperation(CloseOperation.DO_NOTHING_ON_CLOSE);
		JPanel mainPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));

		for (final PaymentTerminal paymentTerminal : paymentTerminals.getTerminals()) {
			MgButton terminalButton = new MgButton(paymentTerminal.getName());
			terminalButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The loop variable is final, so each button's listener captures and stores
					// its own terminal.
					selectedTerminal = paymentTerminal;
					dispose();
				}
			});
			mainPanel.add(terminalButton);
		}
		
		setContentPane(mainPanel);
		pack();
		setLocationRelativeTo(parent);
	}

	@Override
	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}

	/**
	 * The event is created only when at least one listener is registered, and that same instance
	 * is passed to every listener.
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = null;
		Object[] listeners = listenerList.getListeners(ActionListener.class);
		for (int i = 0; i < listeners.length; ++i) {
			if (actionEvent == null) {
				actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
			}
			((ActionListener) listeners[i]).actionPerformed(actionEvent);
		}
	}

	/**
	 * Null until a terminal button has been pressed.
	 */
	public PaymentTerminal getSelectedTerminal() {
		return selectedTerminal;
	}
	
}
