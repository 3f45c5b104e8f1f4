/*
 * Shows cases of several kinds in one filterable table, with a separate edit form for each case
 * type. It adds row actions to merge support cases, to permanently delete cases, and to convert
 * cases to another case type. Merging and converting each open a new Hibernate session and
 * transaction. They touch the table model only after the commit succeeds, removing merged rows or
 * swapping in converted ones. Permanent delete works in the form's own list session instead.
 * updateForm points the filter and every edit form at one customer.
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
import java.util.stream.Collectors;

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
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.OkCancelDialog;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgMenuItem;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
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
     * Only this constructor calls setCreateNewSession(true); the title constructor leaves the base
     * class setting unchanged.
     */
    public CasesForm() {
        this(I18n.i18nPlural(Case.class));
        setCreateNewSession(true);
    }

    public CasesForm(String title) {
        super(
                title,
                new JSuperTable(
                        Case.class,
                        Arrays.asList(
                                "caseId",
                                "customer.name",
                                "customer.defaultAddress.addressLine",
                                "customer.defaultAddress.post.zipCode",
                                "customer.defaultAddress.post.city",
                                "customer.defaultAddress.country",
                                "programInUse",
                                "contactPhoneNumber",
                                "programVersionNumbers",
                                "classType",
                                "type.name",
                                "name",
                                "description",
                                "openDateTimeInterval.fromDate::dateTime",
                                "openDateTimeInterval.toDate::dateTime",
                                "stage.name",
                                "initiator.name",
                                "caseManager.party.name",
                                "priority",
                                "customer.vatNumber",
                                "communicationDurationInMinutes::summable",
                                "lastModifiedTimestamp",
                                "lastModifiedBy"
                        )
                ),
                new SupportCaseFilterForm(),
                true,
                true,
                true,
                false
        );

        // The Merge row action; showMergeForm picks the case that is kept, and performMerge moves
        // the others into it.
        getSuperTable().addRowAction(new SuperTableAction(
                ActionGroup.EDIT,
                I18n.actionI18n("SupportCasesForm.MergeAction", "Merge", null, "Merges the selected case with another one."),
                false, false, true
        ) {
            @Override
            public void performAction(ActionEvent e) {
                // Only selected rows that are support cases take part in the merge. Rows of other
                // case types are left out.
                List<SupportCase> selectedSupportCases = ((List<?>) CasesForm.this.getSuperTable().getSelectedObjects()).stream()
                        .filter(SupportCase.class::isInstance).map(SupportCase.class::cast).collect(Collectors.toList());
                // A null result means the dialog was cancelled, or that no support case was
                // selected, in which case the dialog holds no radio buttons.
                SupportCase selectedSupportCase = showMergeForm(selectedSupportCases);
                if (selectedSupportCase == null) {
                    return;
                }
                // The full list, including the chosen master, is passed on; performMerge skips the
                // master itself.
                performMerge(selectedSupportCase, selectedSupportCases);
            }
        });

        // The user is checked once, when the form is built, so the action's presence does not
        // change later in the form's life.
        if (User.currentUser().isHardcodedFirstLevel()) {
            getSuperTable().addRowAction(new SuperTableAction(
                    ActionGroup.EDIT,
                    I18n.actionI18n("Actions.HardDeleteAction", "Delete", null, "Permanently delete selected case"),
                    true, false, true
            ) {
                @Override
                public void performAction(ActionEvent e) {
                    // NO is the preselected answer, so confirming needs an explicit YES.
                    MgOptionPaneAnswer option = MgOptionPane.showConfirmDialog(CasesForm.this,
                            I18n.i18n("TableForm.HardDeleteConfirmationDialog.Message",
                                    "Are you sure you want to PERMANENTLY delete the selected item(s)?"),
                            I18n.i18n("TableForm.HardDeleteConfirmationDialog.Title",
                                    "Permanent deletion confirmation"),
                            MgOptionPane.OptionType.YES_NO_OPTION,
                            MgOptionPane.MessageType.QUESTION_MESSAGE,
                            MgOptionPaneAnswer.NO);

                    if (option.equals(MgOptionPaneAnswer.YES)) {
                        // Works in the list session that loaded the table rows, so the selected
                        // objects can be deleted directly without reloading.
                        Session session = CasesForm.this.getListSession();
                        Transaction tx = session.beginTransaction();
                        try {
                            List<Case> selectedCases = (List<Case>) CasesForm.this.getSuperTable().getSelectedObjects();
                            selectedCases.forEach(selectedCase -> {
                                selectedCase.delete(session);
                            });
                            // If a delete or the commit throws, this is skipped and the rows stay
                            // in the table while the transaction rolls back.
                            tx.commit();
                            CasesForm.this.getSuperTable().getSuperTableModel().removeElements(selectedCases);
                        } catch (Exception ex) {
                            // Rolls back and rethrows, so the selection is neither deleted nor
                            // removed from the table.
                            tx.rollback();
                            throw ex;
                        }
                    }
                }
            });
        }

        // Opens a popup with one conversion entry per target case type instead of converting at
        // once.
        getSuperTable().addRowAction(new ShowConvertPopupAction(I18n.actionI18n("CasesForm.ConvertCase", "Convert...", null, null)));
    }


    /**
     * The four case types offered for creating new cases, each with its localized add label.
     */
    @Override
    protected List<LocalizedClassWrapper> getSupportedClassList() {
        return Arrays.asList(
                new LocalizedClassWrapper(SupportCase.class, I18n.widgetI18n("CasesForm.AddSupportCase", "Add support case")),
                new LocalizedClassWrapper(Opportunity.class, I18n.widgetI18n("CasesForm.AddOpportunity", "Add opportunity")),
                new LocalizedClassWrapper(PaymentClaimCase.class, I18n.widgetI18n("CasesForm.AddPaymentClaim", "Add payment claim")),
                new LocalizedClassWrapper(InternalCase.class, I18n.widgetI18n("CasesForm.AddInternalCase", "Add internal case"))
        );
    }

    /**
     * Builds a vertical panel with a label and one radio button per support case, in list order.
     * Each case is stored as a client property keyed by SupportCase.class, so the chosen button
     * can be mapped back to its case. Returns that case when OK is clicked, otherwise null.
     */
    private SupportCase showMergeForm(List<SupportCase> selectedSupportCases) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        MgLabel descriptionLabel = new MgLabel("Izberi zadevo v katero \u017eeli\u0161 zdru\u017eiti ostale zadeve.");
        panel.add(descriptionLabel);

        ButtonGroup buttonGroup = new ButtonGroup();

        // Preselecting the first button means OK always yields a case when at least one support
        // case was passed in.
        boolean isFirst = true;
        for (SupportCase supportCase : selectedSupportCases) {
            MgRadioButton radioButton = new MgRadioButton(supportCase.getName());
            buttonGroup.add(radioButton);
            radioButton.putClientProperty(SupportCase.class, supportCase);
            if (isFirst) {
                radioButton.setSelected(true);
                isFirst = false;
            }
            panel.add(radioButton);
        }

        OkCancelDialog dialog = new OkCancelDialog(this, "Zdru\u017ei", panel);
        boolean mergeConfirmed = dialog.showAndReturnTrueIfOkWasClicked();
        if (mergeConfirmed) {
            // Scans the panel's children; the instanceof check skips the description label.
            for (Component component : panel.getComponents()) {
                if (component instanceof MgRadioButton) {
                    MgRadioButton radioButton = (MgRadioButton) component;
                    if (radioButton.isSelected()) {
                        return (SupportCase)radioButton.getClientProperty(SupportCase.class);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Merges into masterCase every other case in supportCases, using a new session, and deletes
     * the merged cases. For example, with A, B and C selected and B chosen, the communications and
     * tasks of A and C move to B. A and C are then deleted and removed from the table, while B
     * stays.
     */
    private void performMerge(SupportCase masterCase, List<SupportCase> supportCases) {
        Session session = HibernateUtils.createSession();

        try {
            Transaction tx = session.beginTransaction();
            try {
                // The table objects belong to the list session, so the master and each case are
                // reloaded into this session before they are changed.
                masterCase = HibernateUtils.loadInSession(session, masterCase);
                List<SupportCase> removedCases = new ArrayList<>();
                for (SupportCase supportCase : supportCases) {
                    supportCase = HibernateUtils.loadInSession(session, supportCase);
                    // Compared after reloading, so the master is never merged into itself and
                    // deleted.
                    if (supportCase.equals(masterCase)) {
                        continue;
                    }

                    // Communications are added to the master and each one's case reference is
                    // repointed. The source collection is cleared only after the loop, because the
                    // loop iterates over it.
                    masterCase.getCommunications().addAll(supportCase.getCommunications());
                    for (Communication communication : supportCase.getCommunications()) {
                        communication.setCaze(masterCase);
                    }
                    supportCase.getCommunications().clear();

                    masterCase.getTasks().addAll(supportCase.getTasks());
                    supportCase.getTasks().clear();

                    // The case is deleted only after its communications and tasks have been handed
                    // over.
                    supportCase.delete(session);
                    removedCases.add(supportCase);
                }
                tx.commit();
                // The table changes only after a successful commit.
                getSuperTable().getSuperTableModel().removeElements(removedCases);
            } catch (HibernateException e) {
                // Only a HibernateException is caught here; the finally block closes the session
                // whatever happens.
                tx.rollback();
                throw e;
            }
        } finally {
            session.close();
        }
    }

    /**
     * A new edit form starts with the customer currently set in the filter, which may be null.
     */
    @Override
    protected CaseForm createEditForm() {
        CaseForm form = new CaseForm();
        form.setDefaultCustomer(getSupportCaseFilter().getCustomer());
        return form;
    }

    /**
     * Sets the filter to the party and turns on the open-cases-only option. The party goes to edit
     * forms that already exist, while forms created later get it through createEditForm. The table
     * is then cleared, not reloaded.
     */
    public void updateForm(Party party) {
        getSupportCaseFilter().setCustomer(party);
        getSupportCaseFilter().setOnlyOpenCasesCheckboxSelected(true);
        for (CaseForm form : getEditForms()) {
            form.setDefaultCustomer(party);
        }
        clearTable();
    }

    /**
     * The cast holds because the constructor passes a SupportCaseFilterForm as the filter.
     */
    private SupportCaseFilterForm getSupportCaseFilter() {
        return (SupportCaseFilterForm) getFilter();
    }

    /**
     * Holds one popup menu, built once in the constructor, with a ConvertCasesAction item for each
     * of the four case types.
     */
    private class ShowConvertPopupAction extends SuperTableAction {
        private JPopupMenu popupMenu = new JPopupMenu();

        public ShowConvertPopupAction(ActionI18n actionI18n) {
            super(
                    ActionGroup.EDIT,
                    actionI18n,
                    true, false, true
            );
            popupMenu.add(new MgMenuItem(new ConvertCasesAction(I18n.actionI18n("CasesForm.MoveToOpportunityCase", "... to opportunity cases", null, null), Opportunity.class)));
            popupMenu.add(new MgMenuItem(new ConvertCasesAction(I18n.actionI18n("CasesForm.MoveToPaymentClaimCase", "...to payment claim cases", null, null), PaymentClaimCase.class)));
            popupMenu.add(new MgMenuItem(new ConvertCasesAction(I18n.actionI18n("CasesForm.MoveToSupportCase", "...to support cases", null, null), SupportCase.class)));
            popupMenu.add(new MgMenuItem(new ConvertCasesAction(I18n.actionI18n("CasesForm.MoveToInternalCase", "...to internal cases", null, null), InternalCase.class)));
        }

        @Override
        public void performAction(ActionEvent e) {
            // Subtracts the form's screen position from the pointer's screen position to get
            // coordinates relative to the form. For example, a pointer at (500, 300) over a form
            // at (100, 50) shows the popup at (400, 250).
            Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
            popupMenu.show(CasesForm.this, mouseLocation.x - CasesForm.this.getLocationOnScreen().x, mouseLocation.y - CasesForm.this.getLocationOnScreen().y);
        }
    }

    /**
     * Converts the selected cases to caseClass, which is fixed when the popup entry is built.
     */
    private class ConvertCasesAction extends SuperTableAction {
        private Class<? extends Case> caseClass;

        public ConvertCasesAction(ActionI18n actionI18n, Class<? extends Case> caseClass) {
            super(
                    ActionGroup.EDIT,
                    actionI18n,
                    true, false, true
            );
            this.caseClass = caseClass;
        }

        @Override
        public void performAction(ActionEvent e) {
            // Takes every selected row, whatever its case type.
            List<Case> selectedSupportCases = (List<Case>) CasesForm.this.getSuperTable().getSelectedObjects();
            convertCases(selectedSupportCases);
        }

        /**
         * Each case is reloaded into a new session and converted. A null result from convertTo
         * leaves that row untouched. The map is keyed by the table's own object so replaceElement
         * can find the row to swap.
         */
        private void convertCases(List<Case> cases) {
            Session session = HibernateUtils.createSession();
            try {
                Transaction tx = session.beginTransaction();
                try {
                    Map<Case, Case> oldToNewMap = new HashMap<>();
                    for (Case caze : cases) {
                        Case originalCase = HibernateUtils.loadInSession(session, caze);
                        Case convertedCase = originalCase.convertTo(session, caseClass);
                        if (convertedCase != null) {
                            oldToNewMap.put(caze, convertedCase);
                        }
                    }
                    tx.commit();

                    // After the commit, each converted case is reloaded into the list session so
                    // the table holds objects from its own session. HashMap order does not follow
                    // selection order.
                    for (Map.Entry<Case, Case> entry : oldToNewMap.entrySet()) {
                        Case convertedCase = HibernateUtils.loadInSession(CasesForm.this.getListSession(), entry.getValue());
                        CasesForm.this.getSuperTable().getSuperTableModel().replaceElement(entry.getKey(), convertedCase);
                    }
                } catch (HibernateException e) {
                    tx.rollback();
                    throw e;
                }
            } finally {
                session.close();
            }
        }
    }
}
