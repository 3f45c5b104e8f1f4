/*
 * Shows a table of parties linked to a phone number or to a given list, with each party's contract
 * and debt figures, and hands the selected party to subclass hooks. setPhoneNumber finds parties
 * holding that number plus their related organizations. createRows pairs each party with a debt
 * summary read in a short-lived session, and setRelatedPartiesRows replaces the table model with
 * the result. Three row actions pass the selected row's party to setInitiator, setCustomer and
 * handlePartySelected, and addRowAction lets callers add more.
 */
package si.quasara.blagajna.voip;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.EditAction;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.util.AdvantikVoipUtils;
import si.quasara.blagajna.party.data.DebtSummary;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.ActionI18n;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;
import si.quasara.common.voip.VoipCall;

public abstract class RelatedPartiesForm extends JPanel {

	/**
	 * Column names are row properties and must match getters on RelatedPartiesFormRow, e.g.
	 * "validContract" reads isValidContract and "debt" reads getDebt.
	 */
	private JSuperTable superTable = new JSuperTable(RelatedPartiesFormRow.class, Arrays.asList("name", "validContract", "contractValidityDateInterval", "debt", "overdueDebt", "oldestPaymentDueDate", "description"));

	protected abstract void handlePartySelected(Party party);
	protected abstract void setInitiator(Party party);
	protected abstract void setCustomer(Party party);

	public RelatedPartiesForm() {
		super(new BorderLayout());
		// Each row action casts the selected object to RelatedPartiesFormRow, so the model must
		// hold only such rows, as setRelatedPartiesRows takes them.
		superTable.addRowAction(new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("CallCenterForm.SetInitiatorAction", "Nastavi od"), true, false, false) {
			public void performAction(ActionEvent e) {
				setInitiator(((RelatedPartiesFormRow) superTable.getSelectedObject()).getParty());
			}
		});
		superTable.addRowAction(new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("CallCenterForm.SetCustomerAction", "Nastavi stranko"), true, false, false) {
			public void performAction(ActionEvent e) {
				setCustomer(((RelatedPartiesFormRow) superTable.getSelectedObject()).getParty());
			}
		});
		superTable.addRowAction(new SuperTableAction(ActionGroup.EDIT, EditAction.createActionI18n(), true, false, false) {
			public void performAction(ActionEvent e) {
				handlePartySelected(((RelatedPartiesFormRow) superTable.getSelectedObject()).getParty());
			}
		});
		add(superTable);
	}

	public void addRowAction(SuperTableAction action) {
		superTable.addRowAction(action);
	}

	/**
	 * Opens a non-modal dialog listing every stored phone number in ascending order; selecting one
	 * adds a VoipCall to CallCenterForm whose caller id is "0" plus the entry's digits, e.g. "01
	 * 234 567" gives "001234567".
	 */
	private static class TestPhoneNumbersAction extends SuperTableAction {

		public TestPhoneNumbersAction() {
			super(ActionGroup.EDIT, new ActionI18n("bla", "bla", "", "", "", null, null), true);
		}

		public void performAction(ActionEvent e) {
			final JList list = new JList();
			DefaultListModel listModel = new DefaultListModel();
			final Session session = HibernateUtils.createSession();
			for (Object phoneNumber : session.createQuery("SELECT number FROM PhoneNumber ORDER BY number").list()) {
				listModel.addElement(phoneNumber);
			}
			list.setModel(listModel);
			list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					// Skips events fired while the selection is still changing, so one pick adds
					// one call rather than several.
					if (e.getValueIsAdjusting()) return;
					CallCenterForm.getInstance().addCall(new VoipCall(null) {
						@Override
						public String getCallerId() {
							return "0" + StringUtils.extractDigits((String) list.getSelectedValue());
						}
					});
				}
			});
			JDialog dialog = new JDialog((Frame) null, "Test", false);
			dialog.setContentPane(new JScrollPane(list));
			dialog.pack();
			dialog.setVisible(true);
		}
	}

	public class RelatedPartiesFormRow {
		private Party party;
		private DebtSummary debtSummary;
		private DateInterval contractValidityDateInterval;
		private boolean validContract;

		/**
		 * Contract interval and validity are read once here, so later changes to the party show
		 * only after the rows are rebuilt.
		 */
		public RelatedPartiesFormRow(Party party, DebtSummary debtSummary) {
			this.party = party;
			this.debtSummary = debtSummary;
			this.contractValidityDateInterval = party.getContractValidityDateInterval();
			this.validContract = party.hasValidContract();
		}

		public Party getParty() {
			return party;
		}

		public DebtSummary getDebtSummary() {
			return debtSummary;
		}

		public String getContractValidString() {
			// The text ends with a newline, so it can be appended to other lines directly.
			return "Pogodba: " + (!validContract ? "ni veljavna." : "je veljavna.") + '\n';
		}

		public DateInterval getContractValidityDateInterval() {
			return contractValidityDateInterval;
		}

		public String getName() {
			return party.getName();
		}

		public String getDescription() {
			return party.getDescription();
		}

		public Money getDebt() {
			return debtSummary.getDebt();
		}

		public boolean isValidContract() {
			return validContract;
		}

		public void setValidContract(boolean validContract) {
			this.validContract = validContract;
		}

		public Money getOverdueDebt() {
			return debtSummary.getOverdueDebt();
		}

		public String getOldestPaymentDueDate() {
			// The date is formatted as a short date for display rather than returned as a date
			// value.
			return I18n.i18n(debtSummary.getOldestPaymentDueDate(), DateFormatKey.SHORT_DATE);
		}
	}

	private static final boolean SHOW_TEST_BUTTON = false;


	public void setPhoneNumber(String phoneNumber) {
		setRelatedPartiesRows(createRows(findRelatedParties(phoneNumber)));
	}

	public void setRelatedParties(List<Party> list) {
		setRelatedPartiesRows(createRows(list));
	}

	private List<RelatedPartiesFormRow> createRows(List<Party> list) {
		List<RelatedPartiesFormRow> relatedPartiesFormRows = new ArrayList<RelatedPartiesFormRow>();
		// One session serves every row's debt query and is closed even when a query throws; rows
		// keep only the summaries already computed.
		Session session = HibernateUtils.createSession();
		try {
			for (Party party : list) {
				relatedPartiesFormRows.add(new RelatedPartiesFormRow(party, party.getDebtSummary(session)));
			}
		} finally {
			session.close();
		}
		return relatedPartiesFormRows;
	}

	public void setRelatedPartiesRows(List<RelatedPartiesFormRow> list) {
		superTable.setListModel(new MutableListModelListImpl<RelatedPartiesFormRow>(list));
	}

	private List<Party> findRelatedParties(String phoneNumber) {
		Session session = HibernateUtils.createSession();
		try {
			// LinkedHashSet drops duplicates but keeps first-seen order: parties matched by number
			// come first, then their related organizations, and an organization that also matched
			// the number stays at its first place only once.
			Set<Party> set = new LinkedHashSet();
			List<Party> parties = AdvantikVoipUtils.findPartiesWithPhoneNumber(phoneNumber, session);
			set.addAll(parties);
			for (Party callingParty : parties) {
				set.addAll(callingParty.getRelatedOrganizations());
			}
			// The set is copied into a list before the finally block closes the session.
			return new ArrayList<Party>(set);
		} finally {
			session.close();
		}
	}

	public Party getSelectedParty() {
		RelatedPartiesFormRow row = (RelatedPartiesFormRow) superTable.getSelectedObject();
		// Returns null when no row is selected.
		return row == null ? null : row.getParty();
	}

	public List<RelatedPartiesFormRow> getPartiesRows() {
		// The cast assumes the model was last set through setRelatedPartiesRows.
		return (List<RelatedPartiesFormRow>) superTable.getSuperTableModel().getList();
	}
}
