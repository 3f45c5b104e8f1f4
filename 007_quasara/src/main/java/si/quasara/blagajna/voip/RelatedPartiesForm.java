/*
 * Shows in a table the parties tied to a phone number or to a given list, each with its contract
 * state and debt summary. Subclasses decide what choosing a row as initiator, as customer or for
 * editing does. setPhoneNumber finds the parties in one Hibernate session, then createRows opens a
 * second session to load each party's debt summary, and setRelatedPartiesRows replaces the table's
 * list model. The row actions and getSelectedParty read whatever row the table has selected at the
 * moment they run.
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
     * The property names here match the row class getters, such as name to getName, validContract
     * to isValidContract and oldestPaymentDueDate to getOldestPaymentDueDate.
     */
    private JSuperTable superTable = new JSuperTable(RelatedPartiesFormRow.class, Arrays.asList(
            "name",
            "validContract",
            "contractValidityDateInterval",
            "debt",
            "overdueDebt",
            "oldestPaymentDueDate",
            "description"));


    private static final boolean SHOW_TEST_BUTTON = false;

    public RelatedPartiesForm() {
        super(new BorderLayout());
        // Each of the three fixed actions casts the table's selected object to a row and hands its
        // party to one of the abstract hooks below.
        superTable.addRowAction(new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("CallCenterForm.SetInitiatorAction", "Nastavi od"), true, false, false) {
            @Override
            public void performAction(ActionEvent e) {
                setInitiator(((RelatedPartiesFormRow) superTable.getSelectedObject()).getParty());
            }
        });
        superTable.addRowAction(new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("CallCenterForm.SetCustomerAction", "Nastavi stranko"), true, false, false) {
            @Override
            public void performAction(ActionEvent e) {
                setCustomer(((RelatedPartiesFormRow) superTable.getSelectedObject()).getParty());
            }
        });

        superTable.addRowAction(new SuperTableAction(ActionGroup.EDIT, EditAction.createActionI18n(), true, false, false) {
            @Override
            public void performAction(ActionEvent e) {
                handlePartySelected(((RelatedPartiesFormRow) superTable.getSelectedObject()).getParty());
            }
        });
        add(superTable);
    }

    /**
     * Lets callers add actions beyond the three fixed ones built in the constructor.
     */
    public void addRowAction(SuperTableAction action) {
        superTable.addRowAction(action);
    }

    protected abstract void handlePartySelected(Party party);

    protected abstract void setInitiator(Party selectedParty);

    protected abstract void setCustomer(Party selectedParty);

    /**
     * The lookup and the debt loading each open and close their own session.
     */
    public void setPhoneNumber(String phoneNumber) {
        List<Party> parties = findRelatedParties(phoneNumber);
        setRelatedPartiesRows(createRows(parties));
    }

    public void setRelatedParties(List<Party> lp) {
        setRelatedPartiesRows(createRows(lp));
    }

    /**
     * One session serves every row and is closed in finally even if loading a debt summary throws.
     * Rows keep the order of the input list, and an empty list gives an empty table.
     */
    private List<RelatedPartiesFormRow> createRows(List<Party> lp) {
        List<RelatedPartiesFormRow> rows = new ArrayList<RelatedPartiesFormRow>();
        Session session = HibernateUtils.createSession();
        try {
            for (Party p : lp) {
                rows.add(new RelatedPartiesFormRow(p, p.getDebtSummary(session)));
            }
        } finally {
            session.close();
        }
        return rows;
    }

    public void setRelatedPartiesRows(List<RelatedPartiesFormRow> rfr) {
        superTable.setListModel(new MutableListModelListImpl(rfr));
    }

    /**
     * The LinkedHashSet drops duplicates while keeping first-seen order, with the matched parties
     * first and then their organizations. For example, if A and B match, A relates to X, and B
     * relates to X and A, the result is A, B, X.
     */
    private List<Party> findRelatedParties(String phoneNumber) {
        Session session = HibernateUtils.createSession();
        try {
            Set<Party> set = new LinkedHashSet<Party>();
            List<Party> parties = AdvantikVoipUtils.findPartiesWithPhoneNumber(phoneNumber, session);

            set.addAll(parties);
            for (Party callingParty : parties) {
                // Calls hasValidContract on every party while the session is still open, so each
                // party's contract data is loaded before the session closes.
                callingParty.hasValidContract();    // initialize parties contract
                Set<Party> relatedOrganizations = callingParty.getRelatedOrganizations();
                for (Party relatedOrganization : relatedOrganizations) {
                    relatedOrganization.hasValidContract();
                }
                set.addAll(relatedOrganizations);
            }
            return new ArrayList<Party>(set);
        } finally {
            session.close();
        }
    }

    public Party getSelectedParty() {
        RelatedPartiesFormRow r = (RelatedPartiesFormRow) superTable.getSelectedObject();
        // Returns null when no row is selected.
        return r == null ? null : r.getParty();
    }

    public List<RelatedPartiesFormRow> getPartiesRows() {
        return superTable.getSuperTableModel().getList();
    }

    /**
     * <p>Helps testing</p>
     */
    private static class TestPhoneNumbersAction extends SuperTableAction {

        /**
         * Lists every number from PhoneNumber, sorted. Picking one hands CallCenterForm a call
         * whose caller id is "0" followed by the digits StringUtils.extractDigits takes from the
         * entry.
         */
        public TestPhoneNumbersAction() {
            super(ActionGroup.EDIT, new ActionI18n("bla", "bla", "", "", "", null, null), true);
        }

        @Override
        public void performAction(ActionEvent e) {
            final JList list = new JList();
            DefaultListModel model = new DefaultListModel();
            Session session = HibernateUtils.createSession();

            for (String s : (List<String>) session.createQuery("SELECT number FROM PhoneNumber ORDER BY number").list()) {
                model.addElement(s);
            }

            list.setModel(model);
            list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Skips events fired while the selection is still changing, so one pick adds
                    // one call.
                    if (e.getValueIsAdjusting()) {
                        return;
                    }
                    CallCenterForm.getInstance().addCall(new VoipCall(null) {
                        @Override
                        public String getCallerId() {
                            return "0" + StringUtils.extractDigits((String) list.getSelectedValue());
                        }
                    });
                }
            });
            // A non-modal dialog with no owner frame, so the form stays usable while it is open.
            JDialog testDialog = new JDialog((Frame) null, "Test", false);
            testDialog.setContentPane(new JScrollPane(list));
            testDialog.pack();
            testDialog.setVisible(true);
        }
    }

    /**
     * The contract interval and validity flag are read once when the row is built, while the debt
     * columns are read through debtSummary on each call. As an inner class, a row needs an
     * enclosing form instance.
     */
    public class RelatedPartiesFormRow {

        private Party party;
        private DebtSummary debtSummary;
        private DateInterval contractValidityDateInterval;
        private boolean validContract;

        /**
         * Reads the party's contract data at once, and createRows calls this while its session is
         * still open.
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

        /**
         * Built from the cached flag, so its text follows setValidContract, not the party's
         * current state.
         */
        public String getContractValidString() {
            return "Pogodba: " + (!validContract ? "ni veljavna." : "je veljavna.") + "\n";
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

        /**
         * Formats the oldest due date as a short date through I18n.
         */
        public String getOldestPaymentDueDate() {
            return I18n.i18n(debtSummary.getOldestPaymentDueDate(),
                    DateFormatKey.SHORT_DATE);
        }
    }
}
