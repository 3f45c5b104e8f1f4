/*
 * Edits one CRM case in a Swing form whose concrete class is chosen at run time through
 * setDataClass, which must run before data is loaded because it fills the type and stage lists and
 * shows or binds the fields for that class. The upper area of the split pane holds the bound
 * fields; the lower area holds sub-tables for case entries, communications, tasks, comments,
 * sales, purchase and work orders, repair items and attachments. setDataAndUpdateForm builds a new
 * case when given null, and updateForm loads every sub-table and records the manager and priority
 * at the start of editing. Before commit, performAfterDataSavedButBeforeCommit copies the
 * sub-table lists back into the entity and compares those recorded values to decide which
 * notification mails to send.
 */
package si.quasara.blagajna.crm;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.LayoutFocusTraversalPolicy;

import org.hibernate.Session;

import si.quasara.blagajna.attachment.data.AttachmentTarget;
import si.quasara.blagajna.attachment.data.HasAttachments;
import si.quasara.blagajna.attachment.gui.AttachmentsForm;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.AutoBindingObjectAbstractEditForm;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.PolymorphicEditForm;
import si.quasara.blagajna.common.gui.SuperTableModel;
import si.quasara.blagajna.common.gui.SuperTableModelListener;
import si.quasara.blagajna.common.gui.action.JTableAndEditFormAction;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.edit.PurchaseOrderSelectorForm;
import si.quasara.blagajna.order.gui.edit.PurchaseOrderSummary;
import si.quasara.blagajna.order.gui.edit.PurchaseOrdersForm;
import si.quasara.blagajna.order.gui.edit.SalesOrderSelectorForm;
import si.quasara.blagajna.order.gui.edit.SalesOrderSummary;
import si.quasara.blagajna.order.gui.edit.SalesOrdersForm;
import si.quasara.blagajna.order.gui.edit.WorkOrderSelectorForm;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.order.gui.selectors.JPersonField;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sms.SmsAction;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.user.UserComboBox;
import si.quasara.blagajna.voip.CallAction;
import si.quasara.blagajna.voip.CallPartyAction;
import si.quasara.blagajna.workorder.WorkOrdersForm;
import si.quasara.blagajna.workorder.data.WorkOrder;
import si.quasara.common.UserException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.gui.HttpHyperlink;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.JPercentageField;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgSplitPane;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.crm.data.claims.PaymentClaimCase;
import si.quasara.crm.data.claims.PaymentClaimStage;
import si.quasara.crm.data.claims.PaymentClaimType;
import si.quasara.crm.data.common.Case;
import si.quasara.crm.data.common.CaseComment;
import si.quasara.crm.data.common.CasePriority;
import si.quasara.crm.data.common.CaseStage;
import si.quasara.crm.data.common.CaseType;
import si.quasara.crm.data.common.Communication;
import si.quasara.crm.data.common.Task;
import si.quasara.crm.data.internal.InternalCase;
import si.quasara.crm.data.internal.InternalCaseStage;
import si.quasara.crm.data.internal.InternalCaseType;
import si.quasara.crm.data.marketing.Campaign;
import si.quasara.crm.data.marketing.CampaignStage;
import si.quasara.crm.data.marketing.CampaignType;
import si.quasara.crm.data.sales.Opportunity;
import si.quasara.crm.data.sales.OpportunityStage;
import si.quasara.crm.data.sales.OpportunityType;
import si.quasara.crm.data.support.RepairItem;
import si.quasara.crm.data.support.SupportCase;
import si.quasara.crm.data.support.SupportCaseStage;
import si.quasara.crm.data.support.SupportCaseType;

/**
 * Every field below is bound to a case property by the name given in its setBoundProperty call in
 * $$$setupUI$$$, so renaming a case property also means changing that string.
 */
public class CaseForm extends AutoBindingObjectAbstractEditForm<Case> implements PolymorphicEditForm {

    /**
     * Vertical split pane: the field grid is its left (top) component and the tabbed pane is its
     * right (bottom) component.
     */
    private MgSplitPane mainPanel;
    private UserComboBox userField;
    private JPartyField customerField;
    private MgTextArea descriptionTextArea;
    private MgTextField nameTextField;
    private MgEnumComboBox<CasePriority> priorityEnumComboBox;
    private MgComboBox typeComboBox;
    private JPersonField contactPersonField;
    private JPartyField initiatorPartyField;
    private JDateTimeChooser openDateField;
    private JDateTimeChooser closeDateField;
    private JPanel communicationsPanel;
    private JPanel tasksPanel;
    private JPanel aditionalButtonsPanel;
    private JPanel commentsPanel;
    private JButton closeCaseButton;
    private JButton reopenCaseButton;
    private JSuperTabbedPane tabbedPane;
    private MgComboBox stageComboBox;
    private JPanel caseEntriesPanel;
    private MgButton callCustomerButton;
    private MgButton callContactPersonButton;
    private JMoneyField expectedRevenueField;
    private JPercentageField winProbabilityField;
    private JMoneyField budgetField;
    private JDateChooser expectedCloseDateField;
    private MgIntegerField numberOfTargetsField;
    private JSeparator lowerSeparator;
    private JPanel salesOrdersPanel;
    private JPanel purchaseOrdersPanel;
    private JPanel workOrdersPanel;
    private MgTextField phoneNumberTextField;
    private MgButton callContactPhoneNumberButton;
    private MgButton sendContactPhoneSmsButton;
    private HttpHyperlink ajpesPrsHyperLinkLabel;
    private CaseEntriesForm caseEntriesForm;
    private CommunicationsForm communicationsForm;
    /**
     * Replaced by a new empty set on each updateForm. When a case is cloned, the communications
     * table edits this set instead of the source case's collection, and
     * performAfterDataSavedButBeforeCommit adds its contents to the saved case. When not cloning,
     * the set stays empty, so that addAll adds nothing.
     */
    private Set<Communication> clonedCaseCommunications;
    private TasksForm tasksForm;
    /**
     * Has the same role as clonedCaseCommunications, but for the tasks table.
     */
    private Set<Task> clonedTasks;
    private CommentsForm commentsForm;
    /**
     * Has the same role as clonedCaseCommunications, but for the comments table.
     */
    private Set<CaseComment> clonedComments;
    private AttachmentsForm attachmentsForm;
    /**
     * Used only by setDataAndUpdateForm, and only when it creates a new case. It may be null,
     * which leaves the new case without a customer.
     */
    private Party defaultCustomer;
    private SalesOrdersForm salesOrdersForm;
    private PurchaseOrdersForm purchaseOrdersForm;
    private WorkOrdersForm workOrdersForm;
    private RepairItemsForm repairItemsForm;
    /**
     * The manager of the loaded case, captured in updateForm. sendMailIfNeeded compares it with
     * the manager at save to decide whether to send a manager-changed mail.
     */
    public User caseManagerAtStartOfEditing;
    /**
     * The priority captured in updateForm, compared at save for the priority-changed mail.
     */
    private CasePriority casePriorityAtStartOfEditing;
    /**
     * True when the last setDataAndUpdateForm call received null. A new case never sends a
     * priority-changed mail, and every one of its tasks is assigned and mailed.
     */
    private boolean addingNew;

    /**
     * $$$setupUI$$$ must run first: until it returns, every component field is null, and each
     * later line in this constructor dereferences them.
     */
    public CaseForm() {
        super(Case.class);
        $$$setupUI$$$();

        add(mainPanel);

        // Makes the form supply its own focus policy so the customer field receives initial focus
        // inside this form.
        setFocusTraversalPolicyProvider(true);
        setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {

            @Override
            public Component getDefaultComponent(Container aContainer) {
                return customerField;
            }
        });

        // The initiator is filled by code (the current user's party for new cases), so the field
        // is display-only and limited to users.
        initiatorPartyField.setEnabled(false);
        initiatorPartyField.setFilter(PartyFilter.USERS_ONLY);

        contactPersonField.setFilter(PartyFilter.PERSONS_ONLY);

        // Only the "PartySelected" command is handled. The selected customer is read through a
        // short-lived Hibernate session, and its related persons become the VIP parties offered by
        // the contact person field; with no customer the list is empty. The finally block closes
        // the session even if loading throws.
        customerField.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if ("PartySelected".equals(e.getActionCommand())) {
                    Session session = HibernateUtils.createSession();
                    try {
                        Party customer = customerField.getParty(session);
                        contactPersonField.setVipParties(customer == null ? Collections.emptyList() : customer.getRelatedPersons());
                    } finally {
                        session.close();
                    }
                }
            }
        });

        // The priority combo offers the CasePriority values, with LOW selected by default.
        priorityEnumComboBox.setEnumClass(CasePriority.class);
        priorityEnumComboBox.setDefaultSelectedItem(CasePriority.LOW);

        // Each sub-form is placed in its tab panel and registered so that its tab title shows the
        // row count. The panel passed to registerTableListener must be the component actually
        // added to tabbedPane, because the title is found through indexOfComponent.
        caseEntriesForm = new CaseEntriesForm(this);
        caseEntriesPanel.add(caseEntriesForm);
        registerTableListener(caseEntriesForm.getSuperTable(), I18n.i18n("CaseForm.VsiDogodki", "Vsi dogodki"), caseEntriesPanel);

        communicationsForm = new CommunicationsForm(this);
        communicationsPanel.add(communicationsForm);
        registerTableListener(communicationsForm.getSuperTable(), I18n.i18n("CaseForm.Komunikacije", "Komunikacije"), communicationsPanel);

        tasksForm = new TasksForm(true);
        tasksPanel.add(tasksForm);
        registerTableListener(tasksForm.getSuperTable(), I18n.i18n("CaseForm.Naloge", "Naloge"), tasksPanel);

        commentsForm = new CommentsForm();
        commentsPanel.add(commentsForm);
        registerTableListener(commentsForm.getSuperTable(), I18n.i18n("CaseForm.Opombe", "Opombe"), commentsPanel);

        // The order tables get two extra row actions. Add existing and remove change only the
        // table's list model; the case's own collection is brought into line with that model in
        // performAfterDataSavedButBeforeCommit.
        salesOrdersForm = new SalesOrdersForm(null);
        salesOrdersForm.setCreateNewSession(true);
        salesOrdersForm.getSuperTable().addRowAction(new AddExistingSalesOrderAction());
        salesOrdersForm.getSuperTable().addRowAction(new RemoveSalesOrderAction());
        salesOrdersPanel.add(salesOrdersForm);
        registerTableListener(salesOrdersForm.getSuperTable(), I18n.i18n("CaseForm.ProdajnaNarocila", "Prodajna naročila"), salesOrdersPanel);

        purchaseOrdersForm = new PurchaseOrdersForm(null);
        purchaseOrdersForm.setCreateNewSession(true);
        purchaseOrdersForm.getSuperTable().addRowAction(new AddExistingPurchaseOrderAction());
        purchaseOrdersForm.getSuperTable().addRowAction(new RemovePurchaseOrderAction());
        purchaseOrdersPanel.add(purchaseOrdersForm);
        registerTableListener(purchaseOrdersForm.getSuperTable(), I18n.i18n("CaseForm.NabavnaNarocila", "Nabavna naročila"), purchaseOrdersPanel);

        workOrdersForm = new WorkOrdersForm(this);
        workOrdersForm.setCreateNewSession(true);
        workOrdersForm.getSuperTable().addRowAction(new AddExistingWorkOrderAction());
        workOrdersForm.getSuperTable().addRowAction(new RemoveWorkOrderAction());
        workOrdersPanel.add(workOrdersForm);
        registerTableListener(workOrdersForm.getSuperTable(), I18n.i18n("CaseForm.ServisniNalogi", "Servisni nalogi"), workOrdersPanel);

        // This form is a tab by itself rather than inside a panel, so the form itself is the tab
        // component handed to registerTableListener. It is added for every case class but is
        // filled only for SupportCase in updateForm.
        repairItemsForm = new RepairItemsForm(null);
        repairItemsForm.setCreateNewSession(true);
        tabbedPane.addTab(I18n.i18n("CaseForm.PrevzetaOpremaTab", "Prevzeta oprema"), repairItemsForm);
        registerTableListener(repairItemsForm.getSuperTable(), I18n.i18n("CaseForm.PrevzetaOprema", "Prevzeta oprema"), repairItemsForm);

        // Attachments are edited through the HasAttachments view of the case; updateForm loads
        // them and the before-commit step writes them back.
        attachmentsForm = new AttachmentsForm(AttachmentTarget.PRODUCT);
        tabbedPane.addTab(attachmentsForm.getTitle(), attachmentsForm);
        registerTableListener(attachmentsForm.getSuperTable(), I18n.i18n("CaseForm.Priponke", "Priponke"), attachmentsForm);

        // Keeps the win probability and the close button's enabled state in step with the chosen
        // stage. For a non-Opportunity stage, only the button is affected.
        stageComboBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED events update the win probability. A selection change also fires a
                // DESELECTED event for the old item, and acting on both would run it twice.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    if (e.getItem() instanceof OpportunityStage) {
                        OpportunityStage stage = (OpportunityStage) e.getItem();
                        winProbabilityField.setValue(stage.getWinProbabilityPercentage());
                    }
                }
                // Closing is disabled while the selected stage is "V delu" or no stage is
                // selected. Choosing the empty entry fires only a DESELECTED event, so this runs
                // on both kinds.
                closeCaseButton.setEnabled(isNotStageVDelu());
            }
        });

        // Changing the close date by hand or from code, including from the close and reopen
        // buttons, swaps which of those two buttons is visible.
        closeDateField.addPropertyChangeListener("dateTimeInterval", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                updateCloseAndReopenButtons();
            }
        });

        // Sets the buttons for an empty close date before any case is loaded. Later changes come
        // through the property listener above.
        updateCloseAndReopenButtons();

        // assertCaseCanBeClosed throws before the date is touched, so a case with an open task
        // keeps its close date empty. Otherwise the close date becomes now, which makes the
        // property listener swap the buttons, and "OK" is fired to the form's listeners.
        closeCaseButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                assertCaseCanBeClosed();
                closeDateField.setDate(DateUtils.now());
                fireActionPerformed("OK");
            }
        });

        // Clearing the date swaps the buttons back through the property listener. fireSave then
        // persists the reopened case.
        reopenCaseButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                closeDateField.setDate(null);
                fireSave();
            }
        });

        // Each call button looks up the party in its own field at click time, so it always calls
        // whoever is selected at that moment.
        callCustomerButton.setAction(new MyCallPartyAction(customerField));
        callContactPersonButton.setAction(new MyCallPartyAction(contactPersonField));
        
        // Calls the free-text contact number. After the base action runs, an add-communication
        // form is opened for logging the call.
        callContactPhoneNumberButton.setAction(new CallAction() {

            @Override
            protected String getPhoneNumber() {
                return phoneNumberTextField.getText();
            }

            @Override
            public void performAction(ActionEvent e) {
                super.performAction(e);
                showAddCommunicationForm();
            }
        });

        // Sends an SMS to the same free-text number, then opens an add-communication form like the
        // call button does.
        sendContactPhoneSmsButton.setAction(new SmsAction(this) {

            @Override
            protected String getPhoneNumber() {
                return phoneNumberTextField.getText();
            }
            
            @Override
            public void performAction(ActionEvent e) {
                super.performAction(e);
                showAddCommunicationForm();
            }
        });

        // Runs the same visibility rule used after each load: with no data or no customer, the
        // link is hidden.
        updateAjpesRegisterHyperLink();
    }

    /**
     * Also registers the session for the communications sub-form, so it works in the same session
     * as the case.
     */
    @Override
    public void setSession(Session session) {
        super.setSession(session);
        HibernateUtils.registerSession(communicationsForm, session);
    }

    /**
     * Returns false when no stage is selected or the stage name is exactly "V delu", and true for
     * any other stage. For example, a stage named "V delu" gives false, which disables the close
     * button.
     */
    private boolean isNotStageVDelu() {
        CaseStage stage = (CaseStage) stageComboBox.getSelectedItem();
        // The cast above accepts null, so this check is what guards the getName call below.
        if (stageComboBox.getSelectedItem() == null) {
            return false;
        }
        return !"V delu".equals(stage.getName());
    }

    /**
     * Walks the tasks table's list model, which includes unsaved edits, and throws a UserException
     * at the first task that is not closed. An empty task list passes.
     */
    private void assertCaseCanBeClosed() {
        for (Task task : (List<Task>) tasksForm.getListModel().getList()) {
            if (!task.isClosed()) {
                throw new UserException(I18n.i18n("CaseForm.CannotCloseCaseBecauseOfOpenTasks", "This case cannot be closed, because some tasks have not been closed yet."));
            }
        }
    }

    /**
     * Accepts only the five case classes known to getCaseStages and getCaseTypes. For any other
     * class, the type combo has already been emptied when the IllegalArgumentException is thrown.
     * Class-specific fields are shown and bound only for the classes that carry them; otherwise
     * their bound property is set to null. For Campaign, for example, expected revenue, budget and
     * number of targets are shown, while customer, contact person, both call buttons and the lower
     * separator are hidden.
     */
    @Override
    public void setDataClass(Class dataClass) {
        this.dataClass = dataClass;
        setTitle(I18n.i18n(dataClass));
        typeComboBox.removeAllItems();
        typeComboBox.addItems(getCaseTypes(dataClass));
        typeComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        stageComboBox.removeAllItems();
        // Every class except SupportCase gets a leading null entry, so a stage can be left
        // unselected. With that entry chosen, isNotStageVDelu returns false and closing is
        // disabled.
        if (!SupportCase.class.equals(dataClass)) {
            stageComboBox.addItem(null);
        }
        stageComboBox.addItems(getCaseStages(dataClass));
        stageComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        winProbabilityField.setVisible(Opportunity.class.equals(dataClass));
        winProbabilityField.setBoundProperty(Opportunity.class.equals(dataClass) ? "winProbabilityPercentage" : null);
        expectedCloseDateField.setVisible(Opportunity.class.equals(dataClass));
        expectedCloseDateField.setBoundProperty(Opportunity.class.equals(dataClass) ? "expectedCloseDate" : null);
        expectedRevenueField.setVisible(Opportunity.class.equals(dataClass) || Campaign.class.equals(dataClass));
        expectedRevenueField.setBoundProperty(Opportunity.class.equals(dataClass) || Campaign.class.equals(dataClass) ? "expectedRevenue" : null);
        budgetField.setVisible(Campaign.class.equals(dataClass));
        budgetField.setBoundProperty(Campaign.class.equals(dataClass) ? "budget" : null);
        numberOfTargetsField.setVisible(Campaign.class.equals(dataClass));
        numberOfTargetsField.setBoundProperty(Campaign.class.equals(dataClass) ? "numberOfTargets" : null);
        customerField.setVisible(!Campaign.class.equals(dataClass));
        contactPersonField.setVisible(!Campaign.class.equals(dataClass));
        callCustomerButton.setVisible(!Campaign.class.equals(dataClass));
        callContactPersonButton.setVisible(!Campaign.class.equals(dataClass));
        lowerSeparator.setVisible(!Campaign.class.equals(dataClass));
    }

    /**
     * Matches the exact class with equals, so a subclass of one of the five classes is rejected as
     * unsupported.
     */
    private List<? extends CaseStage> getCaseStages(Class<Case> caseClass) {
        if (SupportCase.class.equals(caseClass)) {
            return SupportCaseStage.getAllSupportCaseStages();
        } else if (Opportunity.class.equals(caseClass)) {
            return OpportunityStage.getAllOpportunityStages();
        } else if (Campaign.class.equals(caseClass)) {
            return CampaignStage.getAllCampaignStages();
        } else if (PaymentClaimCase.class.equals(caseClass)) {
            return PaymentClaimStage.getAllStages();
        } else if (InternalCase.class.equals(caseClass)) {
            return InternalCaseStage.getAllStages();
        } else {
            throw new IllegalArgumentException("Unsupported caseClass " + caseClass);
        }
    }

    /**
     * Matches classes the same way as getCaseStages; the two methods must list the same classes,
     * or setDataClass fails partway through.
     */
    private List<? extends CaseType> getCaseTypes(Class<Case> caseClass) {
        if (SupportCase.class.equals(caseClass)) {
            return SupportCaseType.getAllSupportCaseTypes();
        } else if (Opportunity.class.equals(caseClass)) {
            return OpportunityType.getAllOpportunityTypes();
        } else if (Campaign.class.equals(caseClass)) {
            return CampaignType.getAllCampaignTypes();
        } else if (PaymentClaimCase.class.equals(caseClass)) {
            return PaymentClaimType.getAllPaymentClaimTypes();
        } else if (InternalCase.class.equals(caseClass)) {
            return InternalCaseType.getAllTypes();
        } else {
            throw new IllegalArgumentException("Unsupported caseClass " + caseClass);
        }
    }

    /**
     * On every model change, the tab title becomes the prefix, followed by the row count in
     * parentheses when there are rows. Three rows give "Naloge (3)", and zero rows give just
     * "Naloge". The tab index is looked up on each change, so adding or reordering tabs does not
     * break this.
     */
    private void registerTableListener(final JSuperTable superTable, final String titlePrefix, final JComponent tabComponent) {
        superTable.getSuperTableModel().addSuperTableModelListener(new SuperTableModelListener() {

            public void tableModelModified(SuperTableModel model) {
                updateTabText();
            }

            private void updateTabText() {
                int rowCount = superTable.getSuperTableModel().getRowCount();
                String title = titlePrefix + (rowCount == 0 ? "" : " (" + rowCount + ")");
                tabbedPane.setTitleAt(tabbedPane.indexOfComponent(tabComponent), title);
            }
        });
    }

    /**
     * A case counts as open while its close date is null. An open case shows only the close button
     * and keeps the date field disabled; a closed case shows only the reopen button and lets the
     * date be edited.
     */
    private void updateCloseAndReopenButtons() {
        boolean isOpen = closeDateField.getDate() == null;
        reopenCaseButton.setVisible(!isOpen);
        closeCaseButton.setVisible(isOpen);
        closeDateField.setEnabled(!isOpen);
    }

    /**
     * super.updateForm runs first, because the sub-tables below read data. For a clone, the
     * communication, task and comment tables start from the new empty sets, so the copy gets none
     * of the source's entries until the user adds them. Otherwise the tables edit the case's own
     * collections.
     */
    @Override
    protected void updateForm(boolean isClone) {
        super.updateForm(isClone);
        clonedCaseCommunications = new HashSet<Communication>();
        clonedTasks = new HashSet<Task>();
        clonedComments = new HashSet<CaseComment>();

        if (isClone) {
            communicationsForm.updateTable(clonedCaseCommunications);
            tasksForm.updateTable(clonedTasks);
            commentsForm.updateTable(clonedComments);
        } else {
            communicationsForm.updateTable(data.getCommunications());
            tasksForm.updateTable(data.getTasks());
            commentsForm.updateTable(data.getComments());
        }

        // For a case that is not yet persistent, the close button's enabled state is recomputed
        // here from the stage now loaded in the combo.
        if (data == null || !HibernateUtils.isPersistent(data)) {
            closeCaseButton.setEnabled(isNotStageVDelu());
        }

        // Must follow the three updateTable calls above, so that the combined entries view is
        // built on the list models just loaded.
        caseEntriesForm.updateForm(communicationsForm.getListModel(), tasksForm.getListModel(), commentsForm.getListModel());

        // Sales and purchase orders are shown as summary rows. At save, the summaries are turned
        // back into orders through the form's session.
        salesOrdersForm.updateTable(SalesOrderSummary.createListOfSummaries(data.getSalesOrders()));
        purchaseOrdersForm.updateTable(PurchaseOrderSummary.createListOfSummaries(data.getPurchaseOrders()));
        workOrdersForm.updateTable(data.getWorkOrders());

        // Only support cases carry repair items. For other classes, the repair items table is not
        // refreshed here.
        if (data instanceof SupportCase) {
            SupportCase supportCase = (SupportCase) data;
            repairItemsForm.updateTable(supportCase.getRepairItems());
        }

        // The cast requires that every case class edited here implements HasAttachments; otherwise
        // a ClassCastException is thrown.
        attachmentsForm.updateForm((HasAttachments) data);

        // These snapshots are taken after loading, so changes the user makes later show up as
        // differences in sendMailIfNeeded.
        caseManagerAtStartOfEditing = data.getCaseManager();
        casePriorityAtStartOfEditing = data.getPriority();
        reloadCustomerInSession();
        updateAjpesRegisterHyperLink();
    }

    /**
     * The link is shown only when the customer, or its parent unit, has a tax number. In that
     * case, its URL and text are rebuilt from that number.
     */
    private void updateAjpesRegisterHyperLink() {
        if (data != null && data.getCustomer() != null) {
            Party customer = data.getCustomer();
            Long taxNumber = getCustomersOrRelatedPartiesTaxNumber(customer);
            if (taxNumber != null) {
                ajpesPrsHyperLinkLabel.setUrlAndText("http://www.ajpes.si/prs/rezultati.asp?podrobno=0&davcna=" + taxNumber, "Ajpes");
            }
            ajpesPrsHyperLinkLabel.setVisible(taxNumber != null);
        } else {
            ajpesPrsHyperLinkLabel.setVisible(false);
        }
    }

    /**
     * Prefers the customer's own tax number. Only when that is null does it fall back to the
     * parent unit found by PartyUtils.findParentUnit.
     */
    private Long getCustomersOrRelatedPartiesTaxNumber(Party customer) {
        Long taxNumber = customer.getTaxNumber();
        if (taxNumber == null) {
            Party parentUnit = PartyUtils.findParentUnit(customer);
            return parentUnit.getTaxNumber();
        } else {
            return taxNumber;
        }
    }

    /**
     * After the superclass copies the field values into the case, the customer is swapped for the
     * copy loaded in the form's session, the same step updateForm takes after loading.
     */
    @Override
    protected void additionalUpdateData() {
        super.additionalUpdateData();
        reloadCustomerInSession();
    }

    /**
     * Replaces the case's customer with the object HibernateUtils.loadInSession returns for the
     * form's session. It runs after loading and again before saving.
     */
    private void reloadCustomerInSession() {
        data.setCustomer((Party) HibernateUtils.loadInSession(session, data.getCustomer()));
    }

    /**
     * Runs inside the save transaction, before commit. Entries added to the clone sets,
     * attachments and order links are written into the case first; repair items get their
     * back-reference; mails are sent last, so they see the final task list.
     */
    @Override
    protected void performAfterDataSavedButBeforeCommit() {
        super.performAfterDataSavedButBeforeCommit();

        // For a non-clone, these sets are empty and nothing is added. For a clone, they hold
        // everything entered in the sub-tables.
        data.getCommunications().addAll(clonedCaseCommunications);
        data.getTasks().addAll(clonedTasks);
        data.getComments().addAll(clonedComments);
        attachmentsForm.updateData((HasAttachments) data);

        // Brings the case's order collections into line with the table lists, turning summary rows
        // back into orders loaded in this session. Rows removed with the remove actions leave the
        // collections only at this point.
        CollectionUtils.updateCollection(SalesOrderSummary.getSalesOrders(salesOrdersForm.getListModel().getList(), session), data.getSalesOrders());
        CollectionUtils.updateCollection(PurchaseOrderSummary.getPurchaseOrders(purchaseOrdersForm.getListModel().getList(), session), data.getPurchaseOrders());
        CollectionUtils.updateCollection(workOrdersForm.getListModel().getList(), data.getWorkOrders());

        if (data instanceof SupportCase) {
            SupportCase supportCase = (SupportCase) data;
            // Sets the back-reference on every repair item of the case, including ones added in
            // this editing session.
            for (RepairItem repairItem : supportCase.getRepairItems()) {
                repairItem.setSupportCase(supportCase);
            }
        }

        sendMailIfNeeded();
    }

    /**
     * A manager-changed mail goes out when the manager differs from the one at load and is not the
     * current user. A new case starts with the current user as manager, so leaving it unchanged
     * sends nothing. A priority-changed mail goes out only for an existing case whose priority
     * changed and whose manager is not the current user.
     */
    private void sendMailIfNeeded() {
        if (ObjectUtils.isDifferent(data.getCaseManager(), caseManagerAtStartOfEditing) && ObjectUtils.isDifferent(data.getCaseManager(), User.currentUser())) {
            CrmMailer.sendCaseManagerChangedMail(data);
        }
        if (!addingNew && ObjectUtils.isDifferent(data.getPriority(), casePriorityAtStartOfEditing) && ObjectUtils.isDifferent(data.getCaseManager(), User.currentUser())) {
            CrmMailer.sendCasePriorityChangedMail(data);
        }
        // For a new case, every task is linked to the case and mailed. For an existing case, only
        // tasks with no case yet are linked and mailed. For example, editing a case with two older
        // tasks and one new task sends one mail.
        for (Task task : data.getTasks()) {
            if (!addingNew && task.getCaze() != null) {
                continue;
            }
            task.setCaze(data);
            CrmMailer.sendTaskAssigneeChangedMail(task);
        }
    }

    /**
     * Null means a new case. An instance of the current data class is created, and if that
     * instance has no initiator, it gets the current user's party; a SupportCase also gets the
     * default stage in that branch. Every new case is managed by the current user and gets
     * defaultCustomer. Existing and cloned cases pass through unchanged.
     */
    @Override
    public void setDataAndUpdateForm(Case tableData, boolean isClone) {
        addingNew = tableData == null;
        if (tableData == null) {
            tableData = createNewDataObjectInstance();
            if (tableData.getInitiator() == null) {
                tableData.setInitiator(User.currentUser().getParty());

                if (tableData instanceof SupportCase) {
                    SupportCase supportCase = (SupportCase) tableData;
                    supportCase.setStage(SupportCase.getDefaultCaseStage());
                }
            }
            tableData.setCaseManager(User.currentUser());
            tableData.setCustomer(defaultCustomer);
        }

        super.setDataAndUpdateForm(tableData, isClone);
    }

    /**
     * Uses reflection on dataClass, which therefore needs an accessible no-argument constructor;
     * the two checked exceptions are rethrown unchecked.
     */
    private Case createNewDataObjectInstance() {
        try {
            return (Case) dataClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns what the field currently holds, which may differ from the case's saved value until
     * the form data is updated.
     */
    public Party getContactPerson() {
        return contactPersonField.getParty();
    }

    public Party getCustomer() {
        return customerField.getParty();
    }

    public void setDefaultCustomer(Party defaultCustomer) {
        this.defaultCustomer = defaultCustomer;
    }

    /**
     * A call action for whichever party is selected in the given field at click time.
     */
    private class MyCallPartyAction extends CallPartyAction {

        private JPartyField partyField;

        public MyCallPartyAction(JPartyField partyField) {
            this.partyField = partyField;
        }

        @Override
        protected Party getParty() {
            return partyField.getParty();
        }

        /**
         * The add-communication form is opened before the call starts, so its duration timer
         * starts at dialing.
         */
        @Override
        protected void initiateCall(String phoneNumber) {
            showAddCommunicationForm();
            super.initiateCall(phoneNumber);
        }
    }

    /**
     * Opens the communications sub-form's add dialog. Once that form is filled, the current user
     * becomes the initiator, the duration timer starts at the current time and focus moves to the
     * transcript field.
     */
    private void showAddCommunicationForm() {
        communicationsForm.handleAdd(new EditFormDecoratorAdapter<CommunicationForm>() {
            @Override
            public void decorateAfterUpdateForm(CommunicationForm communicationForm) {
                communicationForm.initializeWithCurrentUserAsInitiator();
                communicationForm.startDurationTimer(new Date());
                communicationForm.requestFocusInTranscriptField();
            }
        });
    }

    // Builds the component tree of the form (GUI designer layout).
    private void $$$setupUI$$$() {
        JPanel panel1 = new JPanel();
        // In GridConstraints, the arguments are row, column, row span, column span, anchor, fill,
        // horizontal and vertical size policy, minimum, preferred and maximum size, indent and
        // use-parent-layout.
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel = new MgSplitPane();
        mainPanel.setContinuousLayout(true);
        mainPanel.setDividerSize(8);
        mainPanel.setName("CaseForm.SplitPane");
        mainPanel.setOrientation(0);
        panel1.add(mainPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        JPanel panel2 = new JPanel();
        // The top grid has 13 rows and 10 columns. Each label sits in column 0 or column 8, and
        // the field for that label sits in the next column.
        panel2.setLayout(new GridLayoutManager(13, 10, new Insets(10, 10, 10, 10), -1, -1));
        mainPanel.setLeftComponent(panel2);
        MgLabel customerLabel = new MgLabel();
        customerLabel.setText("Customer:");
        panel2.add(customerLabel, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        JScrollPane descriptionScrollPane = new JScrollPane();
        // The description spans nine columns, and its vertical size policy of 4 (want grow) makes
        // it take the extra height of the grid.
        panel2.add(descriptionScrollPane, new GridConstraints(8, 1, 1, 9, 0, 3, 3, 4, null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setBoundProperty("description");
        descriptionTextArea.setColumns(0);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setRows(2);
        descriptionTextArea.setWrapStyleWord(true);
        descriptionScrollPane.setViewportView(descriptionTextArea);
        MgLabel descriptionLabel = new MgLabel();
        descriptionLabel.setText("Description:");
        descriptionLabel.setVerticalAlignment(0);
        panel2.add(descriptionLabel, new GridConstraints(8, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
        typeComboBox = new MgComboBox();
        typeComboBox.setBoundProperty("type");
        // Type and name are both marked required on their components.
        typeComboBox.setRequired(true);
        panel2.add(typeComboBox, new GridConstraints(6, 1, 1, 6, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel typeLabel = new MgLabel();
        typeLabel.setText("Type:");
        panel2.add(typeLabel, new GridConstraints(6, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel contactPersonLabel = new MgLabel();
        contactPersonLabel.setText("Contact person:");
        panel2.add(contactPersonLabel, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        nameTextField = new MgTextField();
        nameTextField.setBoundProperty("name");
        nameTextField.setRequired(true);
        nameTextField.setText("");
        panel2.add(nameTextField,
                new GridConstraints(7, 1, 1, 9, 8, 1, 2, 0, null, new Dimension(150, -1), null, 0, false));
        MgLabel nameLabel = new MgLabel();
        nameLabel.setText("Name:");
        panel2.add(nameLabel, new GridConstraints(7, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel priorityLabel = new MgLabel();
        priorityLabel.setText("Priority:");
        panel2.add(priorityLabel, new GridConstraints(6, 8, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        priorityEnumComboBox = new MgEnumComboBox<>();
        priorityEnumComboBox.setBoundProperty("priority");
        panel2.add(priorityEnumComboBox, new GridConstraints(6, 9, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
        MgLabel openDateLabel = new MgLabel();
        openDateLabel.setText("Open date:");
        panel2.add(openDateLabel, new GridConstraints(0, 8, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        openDateField = new JDateTimeChooser();
        openDateField.setBoundProperty("openDate");
        panel2.add(openDateField, new GridConstraints(0, 9, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
        MgLabel closeDateLabel = new MgLabel();
        closeDateLabel.setText("Close date:");
        panel2.add(closeDateLabel, new GridConstraints(1, 8, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        userField = new UserComboBox();
        userField.setBoundProperty("caseManager");
        panel2.add(userField, new GridConstraints(1, 1, 1, 6, 8, 0, 3, 0, null, null, null, 0, false));
        MgLabel userLabel = new MgLabel();
        userLabel.setText("User:");
        panel2.add(userLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel initiatorLabel = new MgLabel();
        initiatorLabel.setText("Initiator:");
        panel2.add(initiatorLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        initiatorPartyField = new JPartyField();
        initiatorPartyField.setBoundProperty("initiator");
        panel2.add(initiatorPartyField, new GridConstraints(0, 1, 1, 6, 8, 0, 0, 0, null, null, null, 0, false));
        JSeparator upperSeparator = new JSeparator();
        // The upper separator divides the initiator, user and date rows from the customer block.
        panel2.add(upperSeparator, new GridConstraints(2, 0, 1, 10, 0, 3, 4, 0, null, null, null, 0, false));
        lowerSeparator = new JSeparator();
        // The lower separator is kept in a field because setDataClass hides it for campaigns
        // together with the customer rows.
        panel2.add(lowerSeparator, new GridConstraints(5, 0, 1, 10, 0, 3, 4, 0, null, null, null, 0, false));
        JPanel customerPanel = new JPanel();
        customerPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel2.add(customerPanel, new GridConstraints(3, 1, 1, 4, 8, 2, 0, 0, null, null, null, 0, false));
        customerField = new JPartyField();
        customerField.setBoundProperty("customer");
        customerPanel.add(customerField, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        callCustomerButton = new MgButton();
        callCustomerButton.setText("Call");
        customerPanel.add(callCustomerButton, new GridConstraints(0, 1, 1, 1, 0, 0, 3, 0, null, null, null, 0, false));
        JPanel contactPersonPanel = new JPanel();
        contactPersonPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel2.add(contactPersonPanel, new GridConstraints(4, 1, 1, 6, 8, 2, 0, 0, null, null, null, 0, false));
        contactPersonField = new JPersonField();
        contactPersonField.setBoundProperty("contactPerson");
        contactPersonPanel.add(contactPersonField, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        callContactPersonButton = new MgButton();
        callContactPersonButton.setText("Call");
        contactPersonPanel.add(callContactPersonButton, new GridConstraints(0, 1, 1, 1, 0, 0, 3, 0, null, null, null, 0, false));
        MgLabel expectedCloseDateLabel = new MgLabel();
        expectedCloseDateLabel.setText("Expected close date:");
        panel2.add(expectedCloseDateLabel, new GridConstraints(12, 8, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        expectedCloseDateField = new JDateChooser();
        expectedCloseDateField.setBoundProperty("expectedCloseDate");
        panel2.add(expectedCloseDateField, new GridConstraints(12, 9, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        JPanel closeDatePanel = new JPanel();
        closeDatePanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel2.add(closeDatePanel, new GridConstraints(1, 9, 1, 1, 8, 2, 3, 0, null, null, null, 0, false));
        closeDateField = new JDateTimeChooser();
        closeDateField.setBoundProperty("closeDate");
        closeDatePanel.add(closeDateField, new GridConstraints(0, 0, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        // Holds the close and reopen buttons next to the close date. updateCloseAndReopenButtons
        // keeps exactly one of them visible.
        aditionalButtonsPanel = new JPanel();
        aditionalButtonsPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        closeDatePanel.add(aditionalButtonsPanel, new GridConstraints(0, 1, 1, 1, 4, 2, 3, 3, null, null, null, 0, false));
        closeCaseButton = new JButton();
        closeCaseButton.setText("Zaključi");
        aditionalButtonsPanel.add(closeCaseButton,
                new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
        reopenCaseButton = new JButton();
        reopenCaseButton.setText("Ponovno odpri");
        aditionalButtonsPanel.add(reopenCaseButton,
                new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
        MgLabel expectedRevenueLabel = new MgLabel();
        expectedRevenueLabel.setText("Expected revenue:");
        panel2.add(expectedRevenueLabel, new GridConstraints(10, 8, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        expectedRevenueField = new JMoneyField();
        expectedRevenueField.setBoundProperty("expectedRevenue");
        panel2.add(expectedRevenueField, new GridConstraints(10, 9, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel stageLabel = new MgLabel();
        stageLabel.setText("Stage:");
        panel2.add(stageLabel, new GridConstraints(10, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        stageComboBox = new MgComboBox();
        stageComboBox.setBoundProperty("stage");
        panel2.add(stageComboBox, new GridConstraints(10, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel budgetLabel = new MgLabel();
        budgetLabel.setText("Budget:");
        panel2.add(budgetLabel, new GridConstraints(11, 8, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        budgetField = new JMoneyField();
        budgetField.setBoundProperty("budget");
        panel2.add(budgetField, new GridConstraints(11, 9, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        // The spacers in columns 2 and 7 of the last row have a fixed width of 20 pixels on both
        // sides of the stage and opportunity block.
        Spacer leftSpacer = new Spacer();
        panel2.add(leftSpacer,
                new GridConstraints(12, 2, 1, 1, 0, 1, 0, 1, new Dimension(20, 1), new Dimension(20, 1),
                new Dimension(20, 1), 0, false));
        Spacer rightSpacer = new Spacer();
        panel2.add(rightSpacer,
                new GridConstraints(12, 7, 1, 1, 0, 1, 0, 1, new Dimension(20, 1), new Dimension(20, 1),
                new Dimension(20, 1), 0, false));
        JSeparator descriptionSeparator = new JSeparator();
        panel2.add(descriptionSeparator, new GridConstraints(9, 0, 1, 10, 0, 3, 4, 0, null, null, null, 0, false));
        // The win probability and number of targets labels share one stacked panel, and their
        // fields share another panel beside it.
        JPanel opportunityLabelsPanel = new JPanel();
        opportunityLabelsPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel2.add(opportunityLabelsPanel, new GridConstraints(10, 3, 1, 1, 0, 3, 0, 3, null, null, null, 0, false));
        MgLabel winProbabilityLabel = new MgLabel();
        winProbabilityLabel.setText("Win probability:");
        opportunityLabelsPanel.add(winProbabilityLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel numberOfTargetsLabel = new MgLabel();
        numberOfTargetsLabel.setText("Number of targets:");
        opportunityLabelsPanel.add(numberOfTargetsLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        JPanel opportunityFieldsPanel = new JPanel();
        opportunityFieldsPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel2.add(opportunityFieldsPanel, new GridConstraints(10, 4, 1, 3, 0, 3, 0, 3, null, null, null, 0, false));
        winProbabilityField = new JPercentageField();
        winProbabilityField.setBoundProperty("winProbabilityPercentage");
        opportunityFieldsPanel.add(winProbabilityField, new GridConstraints(0, 0, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
        numberOfTargetsField = new MgIntegerField();
        numberOfTargetsField.setBoundProperty("numberOfTargets");
        opportunityFieldsPanel.add(numberOfTargetsField, new GridConstraints(1, 0, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
        MgLabel phoneNumberLabel = new MgLabel();
        phoneNumberLabel.setText("Phone number:");
        panel2.add(phoneNumberLabel, new GridConstraints(4, 8, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        JPanel phoneNumberPanel = new JPanel();
        phoneNumberPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel2.add(phoneNumberPanel, new GridConstraints(4, 9, 1, 1, 8, 2, 3, 0, null, null, null, 0, false));
        phoneNumberTextField = new MgTextField();
        phoneNumberTextField.setBoundProperty("contactPhoneNumber");
        phoneNumberPanel.add(phoneNumberTextField,
                new GridConstraints(0, 0, 1, 1, 8, 0, 4, 0, null, new Dimension(150, -1), null, 0, false));
        callContactPhoneNumberButton = new MgButton();
        callContactPhoneNumberButton.setText("Call");
        phoneNumberPanel.add(callContactPhoneNumberButton,
                new GridConstraints(0, 1, 1, 1, 0, 0, 3, 0, null, null, null, 0, false));
        sendContactPhoneSmsButton = new MgButton();
        sendContactPhoneSmsButton.setText("SMS");
        phoneNumberPanel.add(sendContactPhoneSmsButton, new GridConstraints(0, 2, 1, 1, 0, 0, 3, 0, null, null, null, 0, false));
        ajpesPrsHyperLinkLabel = new HttpHyperlink();
        // Placeholder text. When a tax number is found, updateAjpesRegisterHyperLink replaces both
        // the URL and the text.
        ajpesPrsHyperLinkLabel.setText("<html><a href><html><a href><html><a href>Ajpes</a></a></a>");
        panel2.add(ajpesPrsHyperLinkLabel, new GridConstraints(3, 5, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        // The tabs added here come first. The constructor appends the repair items and attachments
        // tabs after them. Each title set here is replaced by its registerTableListener prefix on
        // the first model change.
        tabbedPane = new JSuperTabbedPane();
        mainPanel.setRightComponent(tabbedPane);
        tabbedPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8), null));
        caseEntriesPanel = new JPanel();
        caseEntriesPanel.setLayout(new BorderLayout(0, 0));
        tabbedPane.addTab("Vsi dogodki", caseEntriesPanel);
        communicationsPanel = new JPanel();
        communicationsPanel.setLayout(new BorderLayout(0, 0));
        tabbedPane.addTab("Komunikacije", communicationsPanel);
        tasksPanel = new JPanel();
        tasksPanel.setLayout(new BorderLayout(0, 0));
        tabbedPane.addTab("Naloge", tasksPanel);
        commentsPanel = new JPanel();
        commentsPanel.setLayout(new BorderLayout(0, 0));
        tabbedPane.addTab("Opombe", commentsPanel);
        salesOrdersPanel = new JPanel();
        salesOrdersPanel.setLayout(new BorderLayout(0, 0));
        tabbedPane.addTab("Prodajna naročila", salesOrdersPanel);
        purchaseOrdersPanel = new JPanel();
        purchaseOrdersPanel.setLayout(new BorderLayout(0, 0));
        tabbedPane.addTab("Nabavna naročila", purchaseOrdersPanel);
        workOrdersPanel = new JPanel();
        workOrdersPanel.setLayout(new BorderLayout(0, 0));
        tabbedPane.addTab("Delovni nalogi", workOrdersPanel);
        // Ties each label to its component, so the label's mnemonic and accessible name refer to
        // that component.
        customerLabel.setLabelFor(customerField);
        descriptionLabel.setLabelFor(descriptionTextArea);
        typeLabel.setLabelFor(typeComboBox);
        contactPersonLabel.setLabelFor(contactPersonField);
        nameLabel.setLabelFor(nameTextField);
        priorityLabel.setLabelFor(priorityEnumComboBox);
        openDateLabel.setLabelFor(openDateField);
        closeDateLabel.setLabelFor(closeDateField);
        userLabel.setLabelFor(userField);
        initiatorLabel.setLabelFor(initiatorPartyField);
        expectedCloseDateLabel.setLabelFor(expectedCloseDateField);
        expectedRevenueLabel.setLabelFor(expectedRevenueField);
        stageLabel.setLabelFor(stageComboBox);
        budgetLabel.setLabelFor(budgetField);
        winProbabilityLabel.setLabelFor(winProbabilityField);
        numberOfTargetsLabel.setLabelFor(numberOfTargetsField);
        phoneNumberLabel.setLabelFor(phoneNumberTextField);
    }

    /**
     * Lets the user pick existing sales orders and append them to the table. The case's collection
     * changes only when the case is saved.
     */
    private class AddExistingSalesOrderAction extends JTableAndEditFormAction {

        public AddExistingSalesOrderAction() {
            super(salesOrdersForm, ActionGroup.EDIT, I18n.actionI18n("CaseForm.AddExistingSalesOrderAction", "Add existing", "", "", "", "/icons16/New_16x16.png"), true, true, true);
        }

        /**
         * The modal dialog's setVisible blocks until closed, so the listener must be attached
         * before. The dialog is disposed on any command; only "OK" adds the chosen orders, loaded
         * through the case form's session and wrapped as summary rows.
         */
        @Override
        public void performAction(ActionEvent e) {
            final SalesOrderSelectorForm salesOrderSelectorForm = new SalesOrderSelectorForm();
            final MgDialog dialog = new MgDialog(CaseForm.this, "Izberi prodajno naročilo", true, salesOrderSelectorForm);
            salesOrderSelectorForm.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                    if ("OK".equals(e.getActionCommand())) {
                        Set<SalesOrder> selectedSalesOrders = salesOrderSelectorForm.getSelectedSalesOrders(CaseForm.this.session);
                        for (SalesOrder salesOrder : selectedSalesOrders) {
                            salesOrdersForm.getListModel().addElement(new SalesOrderSummary(salesOrder));
                        }
                    }
                }
            });
            dialog.setVisible(true);
        }
    }

    /**
     * Removes the selected sales order rows after a yes/no confirmation. Any answer other than YES
     * leaves the table unchanged.
     */
    private class RemoveSalesOrderAction extends JTableAndEditFormAction {

        public RemoveSalesOrderAction() {
            super(salesOrdersForm, ActionGroup.EDIT, I18n.actionI18n("CaseForm.RemoveSalesOrderAction", "Remove", "", "", "", "/icons16/Remove_16x16.png"), false, true, true);
        }

        @Override
        public void performAction(ActionEvent e) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                    CaseForm.this, "Ali res želite odstraniti izbrano prodajno naročilo s te zadeve?", "Potrditev odstranitve", MgOptionPane.OptionType.YES_NO_OPTION,
                    MgOptionPane.MessageType.QUESTION_MESSAGE);

            if (answer == MgOptionPaneAnswer.YES) {
                salesOrdersForm.getSuperTable().removeSelectedRows();
            }
        }
    }

    /**
     * Works like AddExistingSalesOrderAction, but for purchase orders and their summary rows.
     */
    private class AddExistingPurchaseOrderAction extends JTableAndEditFormAction {

        public AddExistingPurchaseOrderAction() {
            super(purchaseOrdersForm, ActionGroup.EDIT, I18n.actionI18n("CaseForm.AddExistingPurchaseOrderAction", "Add existing", "", "", "", "/icons16/New_16x16.png"), true, true, true);
        }

        /**
         * Selected purchase orders are read through the case form's session after "OK", and then
         * added as summaries.
         */
        @Override
        public void performAction(ActionEvent e) {
            final PurchaseOrderSelectorForm purchaseOrderSelectorForm = new PurchaseOrderSelectorForm();
            final MgDialog dialog = new MgDialog(CaseForm.this, "Izberi nabavno naročilo", true, purchaseOrderSelectorForm);
            purchaseOrderSelectorForm.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                    if ("OK".equals(e.getActionCommand())) {
                        Set<PurchaseOrder> selectedOrders = purchaseOrderSelectorForm.getSelectedPurchaseOrders(CaseForm.this.session);
                        for (PurchaseOrder purchaseOrder : selectedOrders) {
                            purchaseOrdersForm.getListModel().addElement(new PurchaseOrderSummary(purchaseOrder));
                        }
                    }
                }
            });
            dialog.setVisible(true);
        }
    }

    /**
     * Removes the selected purchase order rows only after the user confirms with YES.
     */
    private class RemovePurchaseOrderAction extends JTableAndEditFormAction {

        public RemovePurchaseOrderAction() {
            super(purchaseOrdersForm, ActionGroup.EDIT, I18n.actionI18n("CaseForm.RemovePurchaseOrderAction", "Remove", "", "", "", "/icons16/Remove_16x16.png"), false, true, true);
        }

        @Override
        public void performAction(ActionEvent e) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                    CaseForm.this, "Ali res želite odstraniti izbrano nabavno naročilo s te zadeve?", "Potrditev odstranitve", MgOptionPane.OptionType.YES_NO_OPTION,
                    MgOptionPane.MessageType.QUESTION_MESSAGE);

            if (answer == MgOptionPaneAnswer.YES) {
                purchaseOrdersForm.getSuperTable().removeSelectedRows();
            }
        }
    }

    /**
     * Works like the other add-existing actions, but work orders are added to the table directly,
     * without summary wrappers.
     */
    private class AddExistingWorkOrderAction extends JTableAndEditFormAction {

        public AddExistingWorkOrderAction() {
            super(workOrdersForm, ActionGroup.EDIT, I18n.actionI18n("CaseForm.AddExistingWorkOrderAction", "Add existing", "", "", "", "/icons16/New_16x16.png"), true, true, true);
        }

        /**
         * The dialog is disposed on any command. After "OK", the selected work orders are loaded
         * through the case form's session and appended.
         */
        @Override
        public void performAction(ActionEvent e) {
            final WorkOrderSelectorForm selectorForm = new WorkOrderSelectorForm();
            final MgDialog dialog = new MgDialog(CaseForm.this, "Izberi delovni nalog", true, selectorForm);
            selectorForm.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                    if ("OK".equals(e.getActionCommand())) {
                        Set<WorkOrder> selectedOrders = selectorForm.getSelectedWorkOrders(CaseForm.this.session);
                        for (WorkOrder workOrder : selectedOrders) {
                            workOrdersForm.getListModel().addElement(workOrder);
                        }
                    }
                }
            });
            dialog.setVisible(true);
        }
    }

    /**
     * Removes the selected work order rows only after the user answers YES. The case's collection
     * follows at save through updateCollection.
     */
    private class RemoveWorkOrderAction extends JTableAndEditFormAction {

        public RemoveWorkOrderAction() {
            super(workOrdersForm, ActionGroup.EDIT, I18n.actionI18n("CaseForm.RemoveWorkOrderAction", "Remove", "", "", "", "/icons16/Remove_16x16.png"), false, true, true);
        }

        @Override
        public void performAction(ActionEvent e) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                    CaseForm.this, "Ali res želite odstraniti izbrani delovni nalog s te zadeve?", "Potrditev odstranitve", MgOptionPane.OptionType.YES_NO_OPTION,
                    MgOptionPane.MessageType.QUESTION_MESSAGE);

            if (answer == MgOptionPaneAnswer.YES) {
                workOrdersForm.getSuperTable().removeSelectedRows();
            }
        }
    }

}
