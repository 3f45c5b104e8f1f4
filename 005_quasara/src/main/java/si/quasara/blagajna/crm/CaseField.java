/*
 * Provides a lookup field for picking an open case, whose option list also carries special entries
 * to edit the selected case or to create a support case, opportunity or campaign. Picking a
 * special entry opens a lazily created CasesForm dialog instead of selecting it, and a save in
 * that dialog selects the saved case back into the field. Options come from a per-field model that
 * loads open cases from the database once, optionally limited to one customer, and reloads them
 * after each dialog and each customer change.
 */
package si.quasara.blagajna.crm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.order.gui.selectors.JLookupTableField;
import si.quasara.blagajna.order.gui.selectors.LookupFieldModel;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.Decorator;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.crm.data.common.Case;
import si.quasara.crm.data.marketing.Campaign;
import si.quasara.crm.data.sales.Opportunity;
import si.quasara.crm.data.support.SupportCase;

/**
 * Lookup field that allows the user <b>to select a Case, add a new one or edit the selected one</b>
 * by showing {@code CasesForm} when one of the special options is selected.
 *
 * @see SpecialOption
 */
public class CaseField extends JLookupTableField<Case> {
    /**
     * The special options are SupportCase instances so they can sit in the list of cases;
     * setSelectedItem recognizes them by identity, not by name.
     */
    private SpecialOption editOption = new SpecialOption("<< Uredi >>");
    private SpecialOption addSupportCaseOption = new SpecialOption("<< Dodaj servisno zadevo >>");
    private SpecialOption addOpportunityOption = new SpecialOption("<< Dodaj prodajno priložnost >>");
    private SpecialOption addCampaignOption = new SpecialOption("<< Dodaj kampanjo >>");
    private CasesForm casesForm;
    private Decorator<Case> newCaseDecorator;

    public CaseField() {
        setColumns(25);
        setName("CaseField");
        setActionCommand("SupportCaseSelected");
        // An empty selection renders as an empty string; everything else shows the case name,
        // which for a special option is its label.
        setTextRenderer(new TextRenderer() {
            @Override
            public String render(Object item) {
                Case caze = (Case) item;
                if (caze == null) {
                    return "";
                }
                return caze.getName();
            }
        });
        setTableColumnProviders(JSuperTable.createTableColumnProviders(Case.class,
                Arrays.asList("name", "caseManager.username", "customer.name", "contactPerson.name")));
        setLookupFieldModel(new CaseLookupFieldModel());
    }

    public Decorator<Case> getNewCaseDecorator() {
        return newCaseDecorator;
    }

    public void setNewCaseDecorator(Decorator<Case> newCaseDecorator) {
        this.newCaseDecorator = newCaseDecorator;
    }

    public Case getSelectedCase() {
        return (Case) getSelectedItem();
    }

    public void setSelectedCase(Case caze) {
        setSelectedItem(caze);
    }

    /**
     * The add options first clear the selection so the marker object is never kept as the selected
     * case, then open the dialog with a new case of the matching type. The edit option leaves the
     * current selection in place.
     */
    @Override
    public void setSelectedItem(Object selectedItem) {
        if (selectedItem == editOption) {
            showEditDialog();
        } else if (selectedItem == addSupportCaseOption) {
            super.setSelectedItem(null);
            showAddCaseDialog(new SupportCase());
        } else if (selectedItem == addOpportunityOption) {
            super.setSelectedItem(null);
            showAddCaseDialog(new Opportunity());
        } else if (selectedItem == addCampaignOption) {
            super.setSelectedItem(null);
            showAddCaseDialog(new Campaign());
        } else {
            super.setSelectedItem(selectedItem);
        }
    }

    public void showEditDialog() {
        createCasesForm();
        casesForm.showEditDialog(this, getSelectedCase());
        getLookupFieldModel().refresh();
    }

    /**
     * Pre-fills the new case with the model's current customer, the logged-in user's party as
     * initiator and that user as case manager, and applies the optional decorator last so it can
     * override these values.
     */
    private void showAddCaseDialog(Case caze) {
        createCasesForm();
        caze.setCustomer(((CaseLookupFieldModel) getLookupFieldModel()).getCustomer());
        caze.setInitiator(User.currentUser().getParty());
        caze.setCaseManager(User.currentUser());
        if (newCaseDecorator != null) {
            newCaseDecorator.decorate(caze);
        }

        casesForm.showEditDialog(this, caze);
        getLookupFieldModel().refresh();
    }

    /**
     * Built once and reused; its add and update hooks select the saved case in this field after
     * the normal save.
     */
    private void createCasesForm() {
        if (casesForm == null) {
            casesForm = new CasesForm() {
                @Override
                protected void performAdd(Case editData) {
                    super.performAdd(editData);
                    CaseField.this.setSelectedCase(editData);
                }

                @Override
                protected void performUpdate(Case editData) {
                    super.performUpdate(editData);
                    CaseField.this.setSelectedCase(editData);
                }
            };
            casesForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
        }
    }

    /**
     * Setting the customer reloads the cached cases, and the option list is then rebuilt for the
     * text currently typed.
     */
    public void setParty(Party party) {
        ((CaseLookupFieldModel) getLookupFieldModel()).setCustomer(party);
        updateList(getText());
    }

    private class CaseLookupFieldModel implements LookupFieldModel<Case> {
        private Party customer;
        private List<Case> cachedCases;

        /**
         * Builds the list in a fixed order: the edit option first, only when the search text is
         * empty and a case is selected; then the cached cases that match the text; then the three
         * add options, which are always present.
         */
        @Override
        public Collection<Case> findOptions(String searchString) {
            System.out.println("CaseField$CaseLookupFieldModel.findOptions(" + searchString + ")");
            loadCasesIfNecessary();

            List<Case> list = new ArrayList<>();
            if (searchString.isEmpty() && getSelectedCase() != null) {
                list.add(editOption);
            }
            for (Case aCase : cachedCases) {
                if (aCase.matches(searchString)) {
                    list.add(aCase);
                }
            }
            list.add(addSupportCaseOption);
            list.add(addOpportunityOption);
            list.add(addCampaignOption);
            return list;
        }

        /**
         * Loads only open cases, those whose open interval has no end date, ordered by name and
         * limited to the customer when one is set. The fetch joins load the related parties and
         * the manager before the session closes in the finally block. If the query fails, the
         * cache stays null and the next call tries again.
         */
        private void loadCasesIfNecessary() {
            System.out.println("CaseField$CaseLookupFieldModel.loadCasesIfNecessary");
            if (cachedCases == null) {
                Session session = HibernateUtils.createSession();
                try {
                    Query query = session.createQuery("SELECT sc FROM Case sc "
                            + "LEFT JOIN FETCH sc.initiator "
                            + "LEFT JOIN FETCH sc.customer "
                            + "LEFT JOIN FETCH sc.contactPerson "
                            + "LEFT JOIN FETCH sc.caseManager WHERE sc.openDateTimeInterval.toDate IS NULL "
                            + (customer == null ? "" : "AND sc.customer = :customer ") + "ORDER BY sc.name");
                    if (customer != null) {
                        query.setParameter("customer", customer);
                    }
                    System.out.println("loading cases for " + customer);
                    cachedCases = query.list();
                } finally {
                    session.close();
                }
            }
        }

        @Override
        public void refresh() {
            // Drops the cache and reloads at once, so each refresh queries the database.
            cachedCases = null;
            loadCasesIfNecessary();
        }

        public void setCustomer(Party customer) {
            this.customer = customer;
            refresh();
        }

        public Party getCustomer() {
            return customer;
        }
    }

    private static class SpecialOption extends SupportCase {
        private SpecialOption(String name) {
            setName(name);
        }
    }
}
