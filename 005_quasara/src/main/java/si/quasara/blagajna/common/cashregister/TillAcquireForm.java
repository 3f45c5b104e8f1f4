/*
 * Panel that asks for a till balance: a labelled money field above an on-screen number pad, with
 * the entered amount read back through getBalanceAmount. It opens a Hibernate session when it
 * becomes displayable and closes it when removed, so the session lives as long as the panel is
 * shown.
 */
package si.quasara.blagajna.common.cashregister;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.data.Money;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.keyboard.NumPadPanel;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.hibernate.HibernateUtils;

public class TillAcquireForm extends JPanel {
	private JMoneyField balanceAmount;
	private JPanel mainPanel;
	private Session session;

	public TillAcquireForm() {
		// Must run first, since it creates mainPanel and balanceAmount, which the following lines
		// configure and add.
		$$$setupUI$$$();
		setLayout(new BorderLayout());
		setBorder(AdvantikConstants.CONTENT_PANE_BORDER);

		// Sets the NoInputDialogOnClick client property on the inner number field; what it does
		// depends on that field's own handling.
		balanceAmount.getNumberField().putClientProperty("NoInputDialogOnClick", true);

		add(mainPanel);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		session = HibernateUtils.createSession();
	}

	@Override
	public void removeNotify() {
		// Closing and nulling lets a later re-add open a fresh session; the null check covers
		// removal without a prior add.
		super.removeNotify();
		if (session != null) {
			session.close();
			session = null;
		}
	}

	public Money getBalanceAmount() {
		return balanceAmount.getMoney();
	}

	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		// Two rows by two columns: label and money field on row 0, number pad spanning both
		// columns on row 1.
		mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
		MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Till balance:");
		mgLabel1.setDisplayedMnemonic('B');
		// Index 5 of "Till balance:" is the lowercase b, so the B mnemonic is underlined there.
		mgLabel1.setDisplayedMnemonicIndex(5);
		mgLabel1.setZz_i18n("TillAcquireForm.BalanceLabel");
		mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		balanceAmount = new JMoneyField();
		mainPanel.add(balanceAmount, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		NumPadPanel numPadPanel1 = new NumPadPanel();
		mainPanel.add(numPadPanel1, new GridConstraints(1, 0, 1, 2, 0, 0, 0, 0, null, null, null, 0, false));
		mgLabel1.setLabelFor(balanceAmount);
	}

	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
