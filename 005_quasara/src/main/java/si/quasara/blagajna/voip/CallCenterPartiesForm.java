package si.quasara.blagajna.voip;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.EditAction;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.HasName;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;

public abstract class CallCenterPartiesForm extends JPanel {
	private JPanel mainPanel;
	private MgButton editButton;
	private MgButton callButton;
	private JPartyField partyField;
	private JPanel tablePanel;
	private MgButton setAsFromButton;
	private MgButton setAsCustomerButton;


	public CallCenterPartiesForm() {
		super(new BorderLayout());
		$$$setupUI$$$();
		add(mainPanel);
        session = HibernateUtils.createSession();
		partyField.setAlternativePopupContentTarget(tablePanel);
		partyField.setSpecialOptionsEnabled(false);
		editButton.setAction(new SuperTableAction(ActionGroup.EDIT, EditAction.createActionI18n(), false) {
			public void performAction(ActionEvent e) {
				Party party = partyField.getParty(session);
				handlePartySelected(party);
			}
		});
		setAsFromButton.setAction(new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("CallCenterForm.SetInitiatorAction", "Nastavi od"), false) {
			public void performAction(ActionEvent e) {
				setInitiator(partyField.getParty(session));
			}
		});
		setAsCustomerButton.setAction(new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("CallCenterForm.SetCustomerAction", "Nastavi stranko"), false) {
			public void performAction(ActionEvent e) {
				setCustomer(partyField.getParty(session));
			}
		});
		editButton.setEnabled(false);
		setAsFromButton.setEnabled(false);
		setAsCustomerButton.setEnabled(false);
		partyField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("PartySelected".equals(e.getActionCommand())) {
					editButton.setEnabled(partyField.isPartySelected());
					setAsFromButton.setEnabled(partyField.isPartySelected());
					setAsCustomerButton.setEnabled(partyField.isPartySelected());
				}
			}
		});

	}

	public void setCallButtonAction(Action action) {
		callButton.setAction(action);
	}

	protected abstract void handlePartySelected(Party party);

	protected abstract void setInitiator(Party party);

	protected abstract void setCustomer(Party party);

	/**
	 * Invoked when a component is added to the container.
	 */
	public void addNotify() {
		if (session == null || !session.isOpen()) {
			session = HibernateUtils.createSession();
		}
		super.addNotify();
	}


	/**
	 * Invoked when a component is removed from the container.
	 */
	public void removeNotify() {
		if (session != null) {
			session.close();
		}
		super.removeNotify();
	}


	private List<MyTableRow> createTableRowsData(List<Party> parties) {
		List<MyTableRow> tableRows = new ArrayList<MyTableRow>();
		for (Party party : parties) {
			tableRows.add(new MyTableRow(party, party.getContractValidityDateInterval(session)));
		}
		return tableRows;
	}

	public class MyTableRow implements HasName {
		Party party;
		DateInterval contract;

		private MyTableRow(Party party, DateInterval contract) {
			this.party = party;
			this.contract = contract;
		}

		public Party getParty() {
			return party;
		}

		public String getFullName() {
			return party.getName();
		}

		public DateInterval getContract() {
			return contract;
		}


		public void setContract(DateInterval contract) {
			this.contract = contract;
		}

		public String getName() {
			return party.getName();
		}

		public String toString() {
			return getName() + (contract == null ? "" : (" (" + contract.toLocalizedString() + ")"));
		}

	}

	private class MyTableCellRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			return super.getTableCellRendererComponent(table, (value instanceof DateTimeInterval) ? I18n.i18n(((DateTimeInterval) value).getFromDate(), DateFormatKey.SHORT_DATE_ZEROPAD) + " - " + I18n.i18n(((DateTimeInterval) value).getToDate(), DateFormatKey.SHORT_DATE_ZEROPAD) : value, isSelected, hasFocus, row, column);
		}
	}

	public void updateForm(CallCenterForm.CallTableRow row) {
	}

	public Party getSelectedParty() {
		return partyField.getParty(session);
	}


    private Session session;

	/**
	 * Method generated by IntelliJ IDEA GUI Designer
	 * >>> IMPORTANT!! <<<
	 * DO NOT edit this method OR call it in your code!
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
		tablePanel = new JPanel();
		tablePanel.setLayout(new BorderLayout(0, 0));
		mainPanel.add(tablePanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		partyField = new JPartyField();
		panel1.add(partyField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Išči:");
		panel1.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		editButton = new MgButton();
		editButton.setText("Uredi");
		panel2.add(editButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		callButton = new MgButton();
		callButton.setText("Kliči");
		panel2.add(callButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		setAsFromButton = new MgButton();
		setAsFromButton.setText("Nastavi OD");
		panel2.add(setAsFromButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		setAsCustomerButton = new MgButton();
		setAsCustomerButton.setText("Nastavi stranko");
		panel2.add(setAsCustomerButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
