/*
 * Lists cases of several kinds in a filterable table and adds two row actions. One merges selected
 * support cases into one of them; the other converts selected cases to another case class. Both
 * actions open their own Hibernate session and transaction, commit, and only then update the table
 * model, so a failed commit leaves the table unchanged. The filter form supplies the customer that
 * new edit forms default to. updateForm pushes a new customer into the filter and into edit forms
 * already created.
 */
package si.quasara.blagajna.crm;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.PolymorphicJTableAndEditForm;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.gui.OkCancelDialog;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgMenuItem;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.ActionI18n;
import si.quasara.common.i18n.I18n;
import si.quasara.crm.data.claims.PaymentClaimCase;
import si.quasara.crm.data.common.Case;
import si.quasara.crm.data.common.Communication;
import si.quasara.crm.data.internal.InternalCase;
import si.quasara.crm.data.sales.Opportunity;
import si.quasara.crm.data.support.SupportCase;

public class CasesForm extends PolymorphicJTableAndEditForm<CaseForm, Case> {
    /**
     * Only this no-argument constructor calls setCreateNewSession(true); the titled constructor
     * leaves that setting as the base class has it.
     */
    public CasesForm() {
        this(I18n.i18nPlural(Case.class));
        setCreateNewSession(true);
    }

    public CasesForm(String title) {
        // The column strings are property paths, many of them walking from the case to its
        // customer's default address.
        super(title,
                new JSuperTable(Case.class,
                        Arrays.asList("customer.name", "customer.defaultAddress.addressLine", "customer.defaultAddress.post.zipCode",
                                "customer.defaultAddress.post.city", "customer.defaultAddress.country",
                                "classType", "type.name", "name", "description", "openDateTimeInterval.fromDate::dateTime",
                                "openDateTimeInterval.toDate::dateTime", "stage.name", "initiator.name",
                                "caseManager.party.name", "priority", "customer.vatNumber",
                                "communicationDurationInMinutes::summable")),
                new SupportCaseFilterForm(), true, true, true, false);
        getSuperTable().addRowAction(new SuperTableAction(ActionGroup.EDIT,
                I18n.actionI18n("SupportCasesForm.MergeAction", "Merge", null,
                        "Merges the selected case with another one."), false, false, true) {
            @Override
            public void performAction(ActionEvent e) {
                // Only the support cases of the selection are taken. The merge target is picked from
                // these same rows.
                List<SupportCase> selectedSupportCases = (List<SupportCase>) CollectionUtils.findAll(
                        (List<?>) CasesForm.this.getSuperTable().getSelectedObjects(), SupportCase.class);
                SupportCase selectedSupportCase = showMergeForm(selectedSupportCases);
                // null means the dialog was cancelled or the selection held no support cases; in
                // either case nothing is changed.
                if (selectedSupportCase == null) {
                    return;
                }
                performMerge(selectedSupportCase, selectedSupportCases);
            }
        });
        getSuperTable().addRowAction(new ShowConvertPopupAction(
                I18n.actionI18n("CasesForm.ConvertCase", "Convert...", null, null)));
    }

    /**
     * Each wrapper pairs an addable case class with its localized add label; the convert popup
     * lists the same four classes separately.
     */
    @Override
    protected List<LocalizedClassWrapper> getSupportedClassList() {
        return Arrays.asList(new LocalizedClassWrapper(SupportCase.class,
                        I18n.widgetI18n("CasesForm.AddSupportCase", "Add support case")),
                new LocalizedClassWrapper(Opportunity.class,
                        I18n.widgetI18n("CasesForm.AddOpportunity", "Add opportunity")),
                new LocalizedClassWrapper(PaymentClaimCase.class,
                        I18n.widgetI18n("CasesForm.AddPaymentClaim", "Add payment claim")),
                new LocalizedClassWrapper(InternalCase.class,
                        I18n.widgetI18n("CasesForm.AddInternalCase", "Add internal case"))
        );
    }

    /**
     * Builds a radio-button list of the given cases inside an OK/Cancel dialog. After OK it
     * returns the case whose button is selected; otherwise it returns null. Each button carries
     * its case as a client property keyed by SupportCase.class, which is how the chosen button is
     * mapped back to a case.
     */
    private SupportCase showMergeForm(List<SupportCase> selectedSupportCases) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        MgLabel descriptionLabel = new MgLabel("Izberi zadevo v katero želiš združiti ostale zadeve.");
        panel.add(descriptionLabel);
        ButtonGroup buttonGroup = new ButtonGroup();
        boolean isFirst = true;
        for (SupportCase supportCase : selectedSupportCases) {
            MgRadioButton radioButton = new MgRadioButton(supportCase.getName());
            buttonGroup.add(radioButton);
            radioButton.putClientProperty(SupportCase.class, supportCase);
            // Preselecting the first button means OK always returns a case when the list is
            // non-empty; with an empty list there are no buttons and the method returns null.
            if (isFirst) {
                radioButton.setSelected(true);
                isFirst = false;
            }
            panel.add(radioButton);
        }

        OkCancelDialog dialog = new OkCancelDialog(this, "Združi", panel);
        boolean mergeConfirmed = dialog.showAndReturnTrueIfOkWasClicked();
        if (mergeConfirmed) {
            // The panel also holds the description label, so only radio buttons are inspected.
            for (Component component : panel.getComponents()) {
                if (component instanceof MgRadioButton) {
                    MgRadioButton radioButton = (MgRadioButton) component;
                    if (radioButton.isSelected()) {
                        return (SupportCase) radioButton.getClientProperty(SupportCase.class);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Moves the communications and tasks of every other selected case into masterCase and deletes
     * those cases, all in one transaction on a fresh session. Example: selecting A, B and C with B
     * as master moves A's and C's communications and tasks to B. It then deletes A and C and
     * removes their two rows from the table.
     */
    private void performMerge(SupportCase masterCase, List<SupportCase> supportCases) {
        Session session = HibernateUtils.createSession();
        try {
            org.hibernate.Transaction tx = session.beginTransaction();
            try {
                // Reloading into this session attaches the objects, so the collection changes and
                // deletes are written by the commit.
                masterCase = (SupportCase) HibernateUtils.loadInSession(session, masterCase);
                List<SupportCase> removedCases = new ArrayList<>();
                for (SupportCase tableCase : supportCases) {
                    SupportCase supportCase = (SupportCase) HibernateUtils.loadInSession(session, tableCase);
                    // The master is also in the list, since it was picked from the same selection,
                    // and must be skipped or it would be merged into itself and deleted.
                    if (supportCase.equals(masterCase)) {
                        continue;
                    }
                    masterCase.getCommunications().addAll(supportCase.getCommunications());
                    // Each moved communication is re-pointed at the master so its case reference
                    // matches the collection it now belongs to.
                    for (Communication communication : supportCase.getCommunications()) {
                        communication.setCaze(masterCase);
                    }
                    // Clearing the source collections after copying stops the deleted case from
                    // still holding these communications and tasks.
                    supportCase.getCommunications().clear();

                    masterCase.getTasks().addAll(supportCase.getTasks());
                    supportCase.getTasks().clear();

                    supportCase.delete(session);
                    // The table's own instance is collected, not the session copy, so the table
                    // model can find and remove the matching row.
                    removedCases.add(tableCase);
                }
                tx.commit();
                // Runs only after a successful commit; on a HibernateException the transaction is
                // rolled back, the exception rethrown and the table left untouched.
                getSuperTable().getSuperTableModel().removeElements(removedCases);
            } catch (HibernateException e) {
                tx.rollback();
                throw e;
            }
        } finally {
            session.close();
        }
    }

    @Override
    protected CaseForm createEditForm() {
        CaseForm form = new CaseForm();
        // The new form starts with the customer currently chosen in the filter; later changes
        // reach it through updateForm.
        form.setDefaultCustomer(getSupportCaseFilter().getCustomer());
        return form;
    }

    /**
     * Narrows the list to one party's open cases. It sets the filter's customer and open-only
     * checkbox, updates the default customer of every edit form already created, and clears the
     * table.
     */
    public void updateForm(Party party) {
        getSupportCaseFilter().setCustomer(party);
        getSupportCaseFilter().setOnlyOpenCasesCheckboxSelected(true);
        for (CaseForm form : getEditForms()) {
            form.setDefaultCustomer(party);
        }
        clearTable();
    }

    private SupportCaseFilterForm getSupportCaseFilter() {
        return (SupportCaseFilterForm) getFilter();
    }

    private class ShowConvertPopupAction extends SuperTableAction {
        /**
         * Built once per action and holding four entries, one per target case class.
         */
        private JPopupMenu popupMenu = new JPopupMenu();

        public ShowConvertPopupAction(ActionI18n actionI18n) {
            super(ActionGroup.EDIT, actionI18n, true, false, true);
            popupMenu.add(new MgMenuItem(new ConvertCasesAction(I18n.actionI18n("CasesForm.MoveToOpportunityCase", "... to opportunity cases", null, null), Opportunity.class)));
            popupMenu.add(new MgMenuItem(new ConvertCasesAction(I18n.actionI18n("CasesForm.MoveToPaymentClaimCase", "...to payment claim cases", null, null), PaymentClaimCase.class)));
            popupMenu.add(new MgMenuItem(new ConvertCasesAction(I18n.actionI18n("CasesForm.MoveToSupportCase", "...to support cases", null, null), SupportCase.class)));
            popupMenu.add(new MgMenuItem(new ConvertCasesAction(I18n.actionI18n("CasesForm.MoveToInternalCase", "...to internal cases", null, null), InternalCase.class)));
        }

        @Override
        public void performAction(ActionEvent e) {
            // The popup opens at the pointer, converted from screen to form coordinates. With the
            // pointer at (500, 300) and the form's corner at (100, 50), it opens at (400, 250).
            Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
            popupMenu.show(CasesForm.this, mouseLocation.x - CasesForm.this.getLocationOnScreen().x, mouseLocation.y - CasesForm.this.getLocationOnScreen().y);
        }
    }

    private class ConvertCasesAction extends SuperTableAction {
        private Class<? extends Case> caseClass;

        public ConvertCasesAction(ActionI18n actionI18n, Class<? extends Case> caseClass) {
            super(ActionGroup.EDIT, actionI18n, true, false, true);
            this.caseClass = caseClass;
        }

        @Override
        public void performAction(ActionEvent e) {
            // Unlike merge, every selected case is passed on, whatever its class.
            List<Case> selectedSupportCases = (List) CasesForm.this.getSuperTable().getSelectedObjects();
            convertCases(selectedSupportCases);
        }

        /**
         * Converts each case in one transaction through Case.convertTo and records old-to-new
         * pairs only where it returned non-null. Cases for which it returned null keep their rows
         * as they were.
         */
        private void convertCases(List<Case> cases) {
            Session session = HibernateUtils.createSession();
            try {
                org.hibernate.Transaction tx = session.beginTransaction();
                try {
                    Map<Case, Case> oldToNewMap = new HashMap<>();
                    for (Case caze : cases) {
                        Case originalCase = (Case) HibernateUtils.loadInSession(session, caze);
                        Case convertedCase = originalCase.convertTo(session, caseClass);
                        if (convertedCase != null) {
                            oldToNewMap.put(caze, convertedCase);
                        }
                    }
                    tx.commit();
                    // After the commit, each converted case is reloaded into the list's session
                    // before it replaces the old row. The table then holds objects attached to
                    // that session rather than to the one closed below.
                    for (Map.Entry<Case, Case> entry : oldToNewMap.entrySet()) {
                        Case convertedCase = (Case) HibernateUtils.loadInSession(CasesForm.this.getListSession(), entry.getValue());
                        CasesForm.this.getSuperTable().getSuperTableModel().replaceElement(entry.getKey(), convertedCase);
                    }
                } catch (HibernateException e) {
                    // On failure the transaction is rolled back and the exception rethrown; since
                    // the table is only updated after the commit, no rows change.
                    tx.rollback();
                    throw e;
                }
            } finally {
                session.close();
            }
        }
    }
}
