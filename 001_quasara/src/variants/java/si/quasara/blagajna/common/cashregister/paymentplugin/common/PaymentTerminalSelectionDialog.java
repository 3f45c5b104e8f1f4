/*
 * Shows one button per payment terminal and records the terminal whose button is pressed. Pressing
 * a button stores that terminal and disposes the dialog, after which the caller reads
 * getSelectedTerminal. With an empty list there are no buttons and the selection stays null.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.I18n;

public class PaymentTerminalSelectionDialog extends MgDialog implements ActionComponent {

	private PaymentTerminal selectedTerminal;

	public PaymentTerminalSelectionDialog(JComponent owner, List<PaymentTerminal> terminals) {
		super(owner, I18n.i18n("PaymentTerminalSelectionDialog.Title", "Select payment terminal"), true);
		// With this close operation, closing the window does not end it, so in the code shown the
		// dialog ends only when a terminal button is pressed.
		setDefaultCloseOperation(MgDialog.CloseOperation.DO_NOTHING_ON_CLOSE);
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
		for (PaymentTerminal terminal : terminals) {
			MgButton button = new MgButton(terminal.getName());
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Each button captures its own loop terminal, so the value stored is the one
					// that was clicked.
					selectedTerminal = terminal;
					dispose();
				}
			});
			panel.add(button);
		}
		setContentPane(panel);
		pack();
		// Sized to fit the buttons and centred on the owner component.
		setLocationRelativeTo(owner);
	}

	@Override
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

	public PaymentTerminal getSelectedTerminal() {
		// Null until a terminal button has been pressed.
		return selectedTerminal;
	}

}
