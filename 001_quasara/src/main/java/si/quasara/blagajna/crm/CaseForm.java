package si.quasara.blagajna.crm;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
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
import javax.swing.event.DocumentEvent;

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
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.sms.SmsAction;
import si.quasara.blagajna.sms.SmsApiSender;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.user.UserComboBox;
import si.quasara.blagajna.voip.CallAction;
import si.quasara.blagajna.voip.CallPartyAction;
import si.quasara.blagajna.workorder.WorkOrdersForm;
import si.quasara.blagajna.workorder.data.WorkOrder;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.gui.HttpHyperlink;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.JPercentageField;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.mgwidget.MgSplitPane;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.DesktopUtils;
import si.quasara.common.util.MailUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.crm.data.claims.PaymentClaimCase;
import si.quasara.crm.data.claims.PaymentClaimStage;
import si.quasara.crm.data.claims.PaymentClaimType;
import si.quasara.crm.data.common.Case;
import si.quasara.crm.data.common.CaseComment;
import si.quasara.crm.data.common.CasePriority;
import si.quasara.crm.data.common.CaseStage;
import si.quasara.crm.data.common.CaseType;
import si.quasara.crm.data.common.Communication;
import si.quasara.crm.data.common.CommunicationType;
import si.quasara.crm.data.common.Task;
import si.quasara.crm.data.internal.InternalCase;
import si.quasara.crm.data.internal.InternalCaseStage;
import si.quasara.crm.data.internal.InternalCaseType;
import si.quasara.crm.data.sales.Opportunity;
import si.quasara.crm.data.sales.OpportunityStage;
import si.quasara.crm.data.sales.OpportunityType;
import si.quasara.crm.data.support.RepairItem;
import si.quasara.crm.data.support.SupportCase;
import si.quasara.crm.data.support.SupportCaseStage;
import si.quasara.crm.data.support.SupportCaseType;

public class CaseForm extends AutoBindingObjectAbstractEditForm<Case> implements PolymorphicEditForm {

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
    private JDateChooser expectedCloseDateField;
    private JSeparator lowerSeparator;
    private JPanel salesOrdersPanel;
    private JPanel purchaseOrdersPanel;
    private JPanel workOrdersPanel;
    private MgTextField phoneNumberTextField;
    private MgButton callContactPhoneNumberButton;
    private MgButton sendContactPhoneSmsButton;
    private HttpHyperlink ajpesPrsHyperLinkLabel;
    private MgButton copyPhoneNumberFromCustomerButton;
    private MgButton copyPhoneNumberFromResponsiblePersonButton;
    private MgTextField caseIdTextField;
    private MgTextField contactEmailTextField;
    private MgButton sendContactEmailButton;
    private MgButton showCustomerButton;
    private MgButton copyPhoneNumberFromContactPersonButton;

    private CaseEntriesForm caseEntriesForm;
    private CommunicationsForm communicationsForm;
    private Set<Communication> clonedCaseCommunications;
    private TasksForm tasksForm;
    private Set<Task> clonedTasks;
    private CommentsForm commentsForm;
    private Set<CaseComment> clonedComments;
    private AttachmentsForm attachmentsForm;
    private Party defaultCustomer;
    private SalesOrdersForm salesOrdersForm;
    private PurchaseOrdersForm purchaseOrdersForm;
    private WorkOrdersForm workOrdersForm;
    private RepairItemsForm repairItemsForm;

    public User caseManagerAtStartOfEditing;
    private CasePriority casePriorityAtStartOfEditing;
    private boolean addingNew;
    private CaseStage formStartCaseStage;

    public CaseForm() {
        super(Case.class);
        // Call GUI designer generated method to initialize form layout.
        $$$setupUI$$$();
        // Add our mainPanel, which contains all form elements, to container.
        add(mainPanel);
        // Change focus order: default focus order is not in line with component position on the form.
        setFocusTraversalPolicyProvider(true);
        setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
            // importatnt to override this, so default focus component is customerField, as initiatorPartyField is disabled!:
            public Component getDefaultComponent(Container aContainer) {
                return customerField;
            }
        });
        initiatorPartyField.setEnabled(false);
        initiatorPartyField.setFilter(PartyFilter.USERS_ONLY);
        contactPersonField.setFilter(PartyFilter.PERSONS_ONLY);
        customerField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if("PartySelected".equals(e.getActionCommand())) {
                    Session session = HibernateUtils.createSession();
                    try {
                        Party customer = customerField.getParty(session);
                        contactPersonField.setVipParties(customer == null ?
                                Collections.emptyList() : customer.getRelatedPersons());
                    } finally {
                        session.close();
                    }
                }
                showCustomerButton.setVisible(customerField.getParty() != null);
            }
        });
        priorityEnumComboBox.setEnumClass(CasePriority.class);
        priorityEnumComboBox.setDefaultSelectedItem(CasePriority.LOW);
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
        salesOrdersForm = new SalesOrdersForm(null);
        salesOrdersForm.setCreateNewSession(true);
        salesOrdersForm.getSuperTable().addRowAction(new AddExistingSalesOrderAction());
        salesOrdersForm.getSuperTable().addRowAction(new RemoveSalesOrderAction());
        salesOrdersPanel.add(salesOrdersForm);
        registerTableListener(salesOrdersForm.getSuperTable(), I18n.i18n("CaseForm.ProdajnaNarocila",
                "Prodajna naročila"), salesOrdersPanel);
        purchaseOrdersForm = new PurchaseOrdersForm(null);
        purchaseOrdersForm.setCreateNewSession(true);
        purchaseOrdersForm.getSuperTable().addRowAction(new AddExistingPurchaseOrderAction());
        purchaseOrdersForm.getSuperTable().addRowAction(new RemovePurchaseOrderAction());
        purchaseOrdersPanel.add(purchaseOrdersForm);
        registerTableListener(purchaseOrdersForm.getSuperTable(), I18n.i18n("CaseForm.NabavnaNarocila",
                "Nabavna naročila"), purchaseOrdersPanel);
        workOrdersForm = new WorkOrdersForm(this);
        workOrdersForm.setCreateNewSession(true);
        workOrdersForm.getSuperTable().addRowAction(new AddExistingWorkOrderAction());
        workOrdersForm.getSuperTable().addRowAction(new RemoveWorkOrderAction());
        workOrdersPanel.add(workOrdersForm);
        registerTableListener(workOrdersForm.getSuperTable(), I18n.i18n("CaseForm.ServisniNalogi", "Servisni nalogi"),
                workOrdersPanel);
        repairItemsForm = new RepairItemsForm(null);
        repairItemsForm.setCreateNewSession(true);
        tabbedPane.addTab(I18n.i18n("CaseForm.PrevzetaOpremaTab", "Prevzeta oprema"), repairItemsForm);
        registerTableListener(repairItemsForm.getSuperTable(), I18n.i18n("CaseForm.PrevzetaOprema", "Prevzeta oprema"), repairItemsForm);
        attachmentsForm = new AttachmentsForm(AttachmentTarget.PRODUCT);
        tabbedPane.addTab(attachmentsForm.getTitle(), attachmentsForm);
        registerTableListener(attachmentsForm.getSuperTable(), I18n.i18n("CaseForm.Priponke", "Priponke"), attachmentsForm);
        stageComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    if(e.getItem() instanceof OpportunityStage) {
                        OpportunityStage stage = (OpportunityStage)e.getItem();
                        winProbabilityField.setValue(stage.getWinProbabilityPercentage());
                    }
                    closeCaseButton.setEnabled(isNotStageVDelu());
                }
            }
        });
        closeDateField.addPropertyChangeListener("dateTimeInterval", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateCloseAndReopenButtons();
            }
        });
        updateCloseAndReopenButtons();
        closeCaseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                assertCaseCanBeClosed();
                closeDateField.setDate(DateUtils.now());
                fireActionPerformed("OK");
            }
        });
        reopenCaseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                closeDateField.setDate(null);
                fireSave();
            }
        });
        callCustomerButton.setAction(new MyCallPartyAction(customerField));
        callContactPersonButton.setAction(new MyCallPartyAction(contactPersonField));
        callContactPhoneNumberButton.setAction(new CallAction() {
            @Override
            protected String getPhoneNumber() {
                return phoneNumberTextField.getText();
            }
            @Override
            public void performAction(ActionEvent e) {
                super.performAction(e);
                showAddCommunicationForm(CommunicationType.PHONE_CALL);
            }
        });
        sendContactPhoneSmsButton.setAction(new SmsAction(this) {
            @Override
            protected String getPhoneNumber() {
                return phoneNumberTextField.getText();
            }

            @Override
            public void performAction(ActionEvent e) {
                super.performAction(e);
                showAddCommunicationForm(CommunicationType.SMS, getMessage(), getPhoneNumber());
            }
        });
        copyPhoneNumberFromCustomerButton.addActionListener(new CopyPhoneNumberActionListener());
        copyPhoneNumberFromResponsiblePersonButton.addActionListener(
                new CopyPhoneNumberFromResponsiblePersonActionListener());
        copyPhoneNumberFromContactPersonButton.addActionListener(new CopyPhoneNumberFromContactPersonActionListener());
        updateAjpesRegisterHyperLink();
        contactEmailTextField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                enableOrDisableElements();
            }
        });
        sendContactEmailButton.addActionListener(new OpenExternalEmailClientActionListener());
        enableOrDisableElements();
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                formStartCaseStage = (CaseStage)stageComboBox.getSelectedItem();
            }
        });
        showCustomerButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(customerField.getParty() != null) customerField.showEditDialog();
            }
        });
    }

    private void enableOrDisableElements() {
        sendContactEmailButton.setEnabled(contactEmailTextField.getDocument().getLength() > 0);
    }

    @Override
    protected Session createNewSession() {
        Session session = super.createNewSession();
        // register session to the case entries form, so it can use this session when needed
        HibernateUtils.registerSession(caseEntriesForm, session);
        return session;
    }

    private boolean isNotStageVDelu() {
        return !isStage("V delu");
    }

    private boolean isInitialStage() {
        return isStage("Sprejeto");
    }

    private boolean isStage(String stageText) {
        CaseStage stage = (CaseStage)stageComboBox.getSelectedItem();
        return stage != null && stage.getName().contains(stageText);
    }

    private void assertCaseCanBeClosed() {
        //noinspection unchecked
        for(Task task : (List<Task>)tasksForm.getListModel().getList()) {
            if(!task.isClosed()) throw new UserException(I18n.i18n("CaseForm.CannotCloseCaseBecauseOfOpenTasks",
                    "This case cannot be closed, because some tasks have not been closed yet."));
        }
    }

    public void setDataClass(Class dataClass) {
        this.dataClass = dataClass;
        setTitle(I18n.i18n(dataClass));
        typeComboBox.removeAllItems();
        typeComboBox.addItems(getCaseTypes(dataClass));
        typeComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        stageComboBox.removeAllItems();
        if(!SupportCase.class.equals(dataClass)) stageComboBox.addItem(null);
        stageComboBox.addItems(getCaseStages(dataClass));
        stageComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        // win-probability, estimated revenue, close date... only apply to opportunities!
        winProbabilityField.setVisible(Opportunity.class.equals(dataClass));
        winProbabilityField.setBoundProperty(Opportunity.class.equals(dataClass) ? "winProbabilityPercentage" : null);
        expectedCloseDateField.setVisible(Opportunity.class.equals(dataClass));
        expectedCloseDateField.setBoundProperty(Opportunity.class.equals(dataClass) ? "expectedCloseDate" : null);
        expectedRevenueField.setVisible(Opportunity.class.equals(dataClass));
        expectedRevenueField.setBoundProperty(Opportunity.class.equals(dataClass) ? "expectedRevenue" : null);
    }

    private List<? extends CaseStage> getCaseStages(Class<Case> caseClass) {
        if(SupportCase.class.equals(caseClass)) return SupportCaseStage.getAllSupportCaseStages();
        if(Opportunity.class.equals(caseClass)) return OpportunityStage.getAllOpportunityStages();
        if(PaymentClaimCase.class.equals(caseClass)) return PaymentClaimStage.getAllStages();
        if(InternalCase.class.equals(caseClass)) return InternalCaseStage.getAllStages();
        throw new IllegalArgumentException("Unsupported caseClass " + caseClass);
    }

    private List<? extends CaseType> getCaseTypes(Class<Case> caseClass) {
        if(SupportCase.class.equals(caseClass)) return SupportCaseType.getAllSupportCaseTypes();
        if(Opportunity.class.equals(caseClass)) return OpportunityType.getAllOpportunityTypes();
        if(PaymentClaimCase.class.equals(caseClass)) return PaymentClaimType.getAllPaymentClaimTypes();
        if(InternalCase.class.equals(caseClass)) return InternalCaseType.getAllTypes();
        throw new IllegalArgumentException("Unsupported caseClass " + caseClass);
    }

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

    private void updateCloseAndReopenButtons() {
        boolean isOpen = closeDateField.getDate() == null;
        reopenCaseButton.setVisible(!isOpen);
        closeCaseButton.setVisible(isOpen);
        closeDateField.setEnabled(!isOpen);
    }

    @Override
    protected void updateForm(boolean isClone) {
        super.updateForm(isClone);
        clonedCaseCommunications = new HashSet<Communication>();
        clonedTasks = new HashSet<Task>();
        clonedComments = new HashSet<CaseComment>();
        if(isClone) {
            communicationsForm.updateTable(clonedCaseCommunications);
            tasksForm.updateTable(clonedTasks);
            commentsForm.updateTable(clonedComments);
        } else {
            communicationsForm.updateTable(data.getCommunications());
            tasksForm.updateTable(data.getTasks());
            commentsForm.updateTable(data.getComments());
        }
        if(data == null || !HibernateUtils.isPersistent(data)) closeCaseButton.setEnabled(isNotStageVDelu());
        caseEntriesForm.updateForm(communicationsForm.getListModel(), tasksForm.getListModel(),
                commentsForm.getListModel());
        salesOrdersForm.updateTable(SalesOrderSummary.createListOfSummaries(data.getSalesOrders()));
        purchaseOrdersForm.updateTable(PurchaseOrderSummary.createListOfSummaries(data.getPurchaseOrders()));
        workOrdersForm.updateTable(data.getWorkOrders());
        if(data instanceof SupportCase) {
            SupportCase supportCase = (SupportCase)data;
            repairItemsForm.updateTable(supportCase.getRepairItems());
        }
        attachmentsForm.updateForm((HasAttachments)data);
        caseManagerAtStartOfEditing = data.getCaseManager();
        casePriorityAtStartOfEditing = data.getPriority();
        reloadCustomerInSession();
        updateAjpesRegisterHyperLink();
    }

    private void updateAjpesRegisterHyperLink() {
        if(data != null && data.getCustomer() != null) {
            Party customer = data.getCustomer();
            Long taxNumber = getCustomersOrRelatedPartiesTaxNumber(customer);
            if(taxNumber != null) {
                ajpesPrsHyperLinkLabel.setUrlAndText("http://www.ajpes.si/prs/rezultati.asp?podrobno=0&davcna=" +
                        taxNumber, "Ajpes");
            }
            ajpesPrsHyperLinkLabel.setVisible(taxNumber != null);
        } else {
            ajpesPrsHyperLinkLabel.setVisible(false);
        }
    }

    private Long getCustomersOrRelatedPartiesTaxNumber(Party customer) {
        Long taxNumber = customer.getTaxNumber();
        if(taxNumber == null) {
            Party parentUnit = PartyUtils.findParentUnit(customer);
            return parentUnit.getTaxNumber();
        } else {
            return taxNumber;
        }
    }

    protected void additionalUpdateData() {
        super.additionalUpdateData();
        reloadCustomerInSession();
    }

    private void reloadCustomerInSession() {
        // make sure data.customer is loaded in the current session
        data.setCustomer(HibernateUtils.loadInSession(session, data.getCustomer()));
    }

    protected void performAfterDataSavedButBeforeCommit() {
        super.performAfterDataSavedButBeforeCommit();
        data.getCommunications().addAll(clonedCaseCommunications);
        data.getTasks().addAll(clonedTasks);
        for (Task task : data.getTasks()) {
            // Tasks are not cascaded from the case, so new ones are saved here.
            if (!HibernateUtils.isPersistent(task)) task.save(session);
        }
        data.getComments().addAll(clonedComments);
        attachmentsForm.updateData((HasAttachments)data);
        CollectionUtils.updateCollection(SalesOrderSummary.getSalesOrders(salesOrdersForm.getListModel().getList(),
                session), data.getSalesOrders());
        CollectionUtils.updateCollection(PurchaseOrderSummary.getPurchaseOrders(
                purchaseOrdersForm.getListModel().getList(), session), data.getPurchaseOrders());
        CollectionUtils.updateCollection(workOrdersForm.getListModel().getList(), data.getWorkOrders());
        if(data instanceof SupportCase) {
            SupportCase supportCase = (SupportCase)data;
            for(RepairItem repairItem : supportCase.getRepairItems()) {
                repairItem.setSupportCase(supportCase);
            }
        }
        sendMailIfNeeded();
        sendNotificationSmsAndEmailIfNeeded();
        formStartCaseStage = (CaseStage)stageComboBox.getSelectedItem();
    }

    private void sendNotificationSmsAndEmailIfNeeded() {
        final String caseId = data.getCaseId();
        final User user = HibernateUtils.loadInSession(session, userField.getUser());
        final String number = SmsApiSender.formatNumber(phoneNumberTextField.getText());
        Object currentStage = stageComboBox.getSelectedItem();
        boolean isInInitialStage = isInitialStage() && (addingNew || !currentStage.equals(formStartCaseStage));
        boolean isSmsNumberValid = !StringUtils.isEmptyOrNull(number);
        boolean isEmailAddressValid = !StringUtils.isEmptyOrNull(contactEmailTextField.getText());
        boolean isUserEmailAddressValid = user != null && user.getParty() != null
                && user.getParty().getDefaultEmail() != null;
        boolean isDataValid = user != null &&
                (isSmsNumberValid || (isEmailAddressValid && isUserEmailAddressValid));
        if(isInInitialStage && isDataValid) {
            LongRunningTaskUtils.runTask(this, new LongRunningTask() {
                private SendingState state;

                @Override
                public void run(ProgressCallBack progressCallBack) {
                    progressCallBack.updateProgress(null);
                    String notificationText = getNewCaseNotificationText(caseId, user);
                    if(isSmsNumberValid) {
                        state = SendingState.SENDING_SMS;
                        progressCallBack.updateProgress(null);
                        new SmsApiSender().send(number, "386", notificationText, true, true);
                        addInitialCommunication(user, CommunicationType.SMS, notificationText, number);
                    }
                    if(isEmailAddressValid && isUserEmailAddressValid) {
                        state = SendingState.SENDING_EMAL;
                        progressCallBack.updateProgress(null);
                        String sender = user.getParty().getDefaultEmail().getAddress();
                        String recipient = contactEmailTextField.getText();
                        MailUtils.sendMail(sender, recipient, getNewCaseNotificationSubject(caseId), notificationText);
                        addInitialCommunication(user, CommunicationType.EMAIL, notificationText, recipient);
                    }
                }

                @Override
                public String getTitle() {
                    return "Pošiljanje...";
                }

                @Override
                public String getMajorText() {
                    if(state == SendingState.SENDING_SMS) return "Pošiljam SMS";
                    if(state == SendingState.SENDING_EMAL) return "Pošiljam elektronsko sporočilo";
                    return null;
                }

                @Override
                public String getMinorText() {
                    return null;
                }

                @Override
                public boolean isMinorTextVisible() {
                    return false;
                }

                @Override
                public void performAfterCompletion() {

                }
            });
        }
    }

    private void addInitialCommunication(User user, CommunicationType communicationType, String notificationText,
            String contact) {
        Communication communication = new Communication();
        communication.setInitiator(user.getParty());
        communication.setType(communicationType);
        communication.setCaze(data);
        communication.setTranscript(notificationText);
        communication.setContact(contact);
        communication.save(data.getSession());
    }

    private String getNewCaseNotificationText(String caseId, User user) {
        return String.format("V Acme servisu smo za spremljanje vaše težave odprli zadevo s številko: %s."
                        + " Če nas boste še kontaktirali v zvezi s to zadevo, nam za hitrejše reševanje povejte to"
                        + " številko. Pozdrav, Acme servis",
                caseId);
    }

    private String getNewCaseNotificationSubject(String caseId) {
        return String.format("Vaša zadeva sprejeta v Acme servis pod št. %s", caseId);
    }

    private void sendMailIfNeeded() {
        if(ObjectUtils.isDifferent(data.getCaseManager(), caseManagerAtStartOfEditing) &&
                ObjectUtils.isDifferent(data.getCaseManager(), User.currentUser())) {
            CrmMailer.sendCaseManagerChangedMail(data);
        }
        if(!addingNew && ObjectUtils.isDifferent(data.getPriority(), casePriorityAtStartOfEditing) &&
                ObjectUtils.isDifferent(data.getCaseManager(), User.currentUser())) {
            CrmMailer.sendCasePriorityChangedMail(data);
        }
        for(Task task : data.getTasks()) {
            if(!addingNew && task.getCaze() != null) continue; // already in list
            task.setCaze(data);
            CrmMailer.sendTaskAssigneeChangedMail(task);
        }
    }

    @Override
    public void setDataAndUpdateForm(Case data, boolean isClone) {
        addingNew = data == null;
        if(data == null) {
            data = createNewDataObjectInstance();
            if(data.getInitiator() == null) {
                data.setInitiator(User.currentUser().getParty());
                if(data instanceof SupportCase) {
                    SupportCase supportCase = (SupportCase)data;
                    supportCase.setStage(SupportCase.getDefaultCaseStage());
                }
            }
            data.setCaseManager(User.currentUser());
            data.setCustomer(defaultCustomer);
        }
        super.setDataAndUpdateForm(data, isClone);
    }

    private Case createNewDataObjectInstance() {
        try {
            return dataClass.newInstance();
        } catch(InstantiationException e) {
            throw new RuntimeException(e);
        } catch(IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public Party getContactPerson() {
        return contactPersonField.getParty();
    }

    public Party getCustomer() {
        return customerField.getParty();
    }

    public void setDefaultCustomer(Party defaultCustomer) {
        this.defaultCustomer = defaultCustomer;
    }

    private void showAddCommunicationForm(CommunicationType type) {
        showAddCommunicationForm(type, null, null);
    }

    private void showAddCommunicationForm(final CommunicationType type, final String transcript,
            final String contactPhoneNumber) {
        communicationsForm.handleAdd(new EditFormDecoratorAdapter<CommunicationForm>() {
            @Override
            public void decorateAfterUpdateForm(CommunicationForm communicationForm) {
                communicationForm.initializeWithCurrentUserAsInitiator();
                communicationForm.setCommunicationType(type);
                communicationForm.setTranscript(transcript);
                communicationForm.requestFocusInTranscriptField();
                if(contactPhoneNumber != null) communicationForm.setContactPhoneNumber(contactPhoneNumber);
                if(type == CommunicationType.PHONE_CALL) communicationForm.startDurationTimer(new Date());
            }
        });
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        final JPanel rootPanel = new JPanel();
        rootPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel = new MgSplitPane();
        mainPanel.setContinuousLayout(true);
        mainPanel.setDividerSize(8);
        mainPanel.setName("CaseForm.SplitPane");
        mainPanel.setOrientation(0);
        rootPanel.add(mainPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(12, 11, new Insets(10, 10, 10, 10), -1, -1));
        mainPanel.setLeftComponent(panel1);
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Customer:");
        panel1.add(mgLabel1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        panel1.add(scrollPane1, new GridConstraints(8, 1, 1, 10, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setBoundProperty("description");
        descriptionTextArea.setColumns(0);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setRows(2);
        descriptionTextArea.setWrapStyleWord(true);
        scrollPane1.setViewportView(descriptionTextArea);
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Description:");
        mgLabel2.setVerticalAlignment(0);
        panel1.add(mgLabel2, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        typeComboBox = new MgComboBox();
        typeComboBox.setBoundProperty("type");
        typeComboBox.setRequired(true);
        panel1.add(typeComboBox, new GridConstraints(6, 1, 1, 5, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Type:");
        panel1.add(mgLabel3, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Contact person:");
        panel1.add(mgLabel4, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameTextField = new MgTextField();
        nameTextField.setBoundProperty("name");
        nameTextField.setRequired(true);
        nameTextField.setText("");
        panel1.add(nameTextField, new GridConstraints(7, 1, 1, 10, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Name:");
        panel1.add(mgLabel5, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("Priority:");
        panel1.add(mgLabel6, new GridConstraints(6, 7, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        priorityEnumComboBox = new MgEnumComboBox();
        priorityEnumComboBox.setBoundProperty("priority");
        panel1.add(priorityEnumComboBox, new GridConstraints(6, 8, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel7 = new MgLabel();
        mgLabel7.setText("Open date:");
        panel1.add(mgLabel7, new GridConstraints(0, 7, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        openDateField = new JDateTimeChooser();
        openDateField.setBoundProperty("openDate");
        panel1.add(openDateField, new GridConstraints(0, 8, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel8 = new MgLabel();
        mgLabel8.setText("Close date:");
        panel1.add(mgLabel8, new GridConstraints(1, 7, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        userField = new UserComboBox();
        userField.setBoundProperty("caseManager");
        panel1.add(userField, new GridConstraints(1, 1, 1, 5, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel9 = new MgLabel();
        mgLabel9.setText("User:");
        panel1.add(mgLabel9, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel10 = new MgLabel();
        mgLabel10.setText("Initiator:");
        panel1.add(mgLabel10, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        initiatorPartyField = new JPartyField();
        initiatorPartyField.setBoundProperty("initiator");
        panel1.add(initiatorPartyField, new GridConstraints(0, 1, 1, 5, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JSeparator separator1 = new JSeparator();
        panel1.add(separator1, new GridConstraints(2, 0, 1, 11, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        lowerSeparator = new JSeparator();
        panel1.add(lowerSeparator, new GridConstraints(5, 0, 1, 11, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel2, new GridConstraints(3, 1, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        customerField = new JPartyField();
        customerField.setBoundProperty("customer");
        panel2.add(customerField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        callCustomerButton = new MgButton();
        callCustomerButton.setText("Call");
        panel2.add(callCustomerButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showCustomerButton = new MgButton();
        showCustomerButton.setText("Poglej stranko");
        panel2.add(showCustomerButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel3, new GridConstraints(4, 1, 1, 5, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        contactPersonField = new JPersonField();
        contactPersonField.setBoundProperty("contactPerson");
        panel3.add(contactPersonField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        callContactPersonButton = new MgButton();
        callContactPersonButton.setText("Call");
        panel3.add(callContactPersonButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel11 = new MgLabel();
        mgLabel11.setText("Expected close date:");
        panel1.add(mgLabel11, new GridConstraints(11, 7, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        expectedCloseDateField = new JDateChooser();
        expectedCloseDateField.setBoundProperty("expectedCloseDate");
        panel1.add(expectedCloseDateField, new GridConstraints(11, 8, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel4, new GridConstraints(1, 8, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        closeDateField = new JDateTimeChooser();
        closeDateField.setBoundProperty("closeDate");
        panel4.add(closeDateField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        aditionalButtonsPanel = new JPanel();
        aditionalButtonsPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel4.add(aditionalButtonsPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        closeCaseButton = new JButton();
        closeCaseButton.setText("Zaključi");
        aditionalButtonsPanel.add(closeCaseButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        reopenCaseButton = new JButton();
        reopenCaseButton.setText("Ponovno odpri");
        aditionalButtonsPanel.add(reopenCaseButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel12 = new MgLabel();
        mgLabel12.setText("Expected revenue:");
        panel1.add(mgLabel12, new GridConstraints(10, 7, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        expectedRevenueField = new JMoneyField();
        expectedRevenueField.setBoundProperty("expectedRevenue");
        panel1.add(expectedRevenueField, new GridConstraints(10, 8, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel13 = new MgLabel();
        mgLabel13.setText("Stage:");
        panel1.add(mgLabel13, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        stageComboBox = new MgComboBox();
        stageComboBox.setBoundProperty("stage");
        panel1.add(stageComboBox, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(11, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, new Dimension(20, 1), new Dimension(20, 1), new Dimension(20, 1), 0, false));
        final Spacer spacer2 = new Spacer();
        panel1.add(spacer2, new GridConstraints(11, 6, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, new Dimension(20, 1), new Dimension(20, 1), new Dimension(20, 1), 0, false));
        final JSeparator separator2 = new JSeparator();
        panel1.add(separator2, new GridConstraints(9, 0, 1, 11, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel5, new GridConstraints(10, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel14 = new MgLabel();
        mgLabel14.setText("Win probability:");
        panel5.add(mgLabel14, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel6, new GridConstraints(10, 4, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        winProbabilityField = new JPercentageField();
        winProbabilityField.setBoundProperty("winProbabilityPercentage");
        panel6.add(winProbabilityField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel15 = new MgLabel();
        mgLabel15.setText("Phone number:");
        panel1.add(mgLabel15, new GridConstraints(4, 7, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel7 = new JPanel();
        panel7.setLayout(new GridLayoutManager(1, 6, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel7, new GridConstraints(4, 8, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        phoneNumberTextField = new MgTextField();
        phoneNumberTextField.setBoundProperty("contactPhoneNumber");
        panel7.add(phoneNumberTextField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        callContactPhoneNumberButton = new MgButton();
        callContactPhoneNumberButton.setText("Call");
        panel7.add(callContactPhoneNumberButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        sendContactPhoneSmsButton = new MgButton();
        sendContactPhoneSmsButton.setText("SMS");
        panel7.add(sendContactPhoneSmsButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        copyPhoneNumberFromCustomerButton = new MgButton();
        copyPhoneNumberFromCustomerButton.setText("Prenesi");
        panel7.add(copyPhoneNumberFromCustomerButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        copyPhoneNumberFromResponsiblePersonButton = new MgButton();
        copyPhoneNumberFromResponsiblePersonButton.setText("Prenesi odg.");
        panel7.add(copyPhoneNumberFromResponsiblePersonButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        copyPhoneNumberFromContactPersonButton = new MgButton();
        copyPhoneNumberFromContactPersonButton.setText("Prenesi kont.");
        panel7.add(copyPhoneNumberFromContactPersonButton, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        ajpesPrsHyperLinkLabel = new HttpHyperlink();
        ajpesPrsHyperLinkLabel.setText("<html><a href><html><a href><html><a href><html><a href><html><a href><html><a href><html><a href><html><a href><html><a href><html><a href><html><a href><html><a href>Ajpes</a></a></a></a></a></a></a></a></a></a></a></a>");
        panel1.add(ajpesPrsHyperLinkLabel, new GridConstraints(3, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel16 = new MgLabel();
        mgLabel16.setText("Case ID:");
        panel1.add(mgLabel16, new GridConstraints(0, 9, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        caseIdTextField = new MgTextField();
        caseIdTextField.setBoundProperty("caseId");
        caseIdTextField.setColumns(7);
        caseIdTextField.setEditable(false);
        panel1.add(caseIdTextField, new GridConstraints(0, 10, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel17 = new MgLabel();
        mgLabel17.setText("Email:");
        panel1.add(mgLabel17, new GridConstraints(3, 7, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel8 = new JPanel();
        panel8.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel8, new GridConstraints(3, 8, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        contactEmailTextField = new MgTextField();
        contactEmailTextField.setBoundProperty("contactEmail");
        panel8.add(contactEmailTextField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        sendContactEmailButton = new MgButton();
        sendContactEmailButton.setText("Pošlji");
        panel8.add(sendContactEmailButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        tabbedPane = new JSuperTabbedPane();
        mainPanel.setRightComponent(tabbedPane);
        tabbedPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8), null, 0, 0, null, null));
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
        mgLabel1.setLabelFor(customerField);
        mgLabel2.setLabelFor(descriptionTextArea);
        mgLabel3.setLabelFor(typeComboBox);
        mgLabel4.setLabelFor(contactPersonField);
        mgLabel5.setLabelFor(nameTextField);
        mgLabel6.setLabelFor(priorityEnumComboBox);
        mgLabel7.setLabelFor(openDateField);
        mgLabel8.setLabelFor(closeDateField);
        mgLabel9.setLabelFor(userField);
        mgLabel10.setLabelFor(initiatorPartyField);
        mgLabel11.setLabelFor(expectedCloseDateField);
        mgLabel12.setLabelFor(expectedRevenueField);
        mgLabel13.setLabelFor(stageComboBox);
        mgLabel14.setLabelFor(winProbabilityField);
        mgLabel15.setLabelFor(phoneNumberTextField);
        mgLabel16.setLabelFor(caseIdTextField);
    }

    private class MyCallPartyAction extends CallPartyAction {
        private JPartyField partyField;

        public MyCallPartyAction(JPartyField partyField) {
            this.partyField = partyField;
        }

        @Override
        protected Party getParty() {
            return partyField.getParty();
        }

        @Override
        protected void initiateCall(String phoneNumber) {
            showAddCommunicationForm(CommunicationType.PHONE_CALL);
            super.initiateCall(phoneNumber);
        }
    }

    private class AddExistingSalesOrderAction extends JTableAndEditFormAction {
        public AddExistingSalesOrderAction() {
            super(salesOrdersForm, ActionGroup.EDIT, I18n.actionI18n("CaseForm.AddExistingSalesOrderAction", "Add existing", "",
                    "", "", "/icons16/New_16x16.png"), true, true, true);
        }

        @Override
        public void performAction(ActionEvent e) {
            final SalesOrderSelectorForm salesOrderSelectorForm = new SalesOrderSelectorForm();
            final MgDialog dialog = new MgDialog(CaseForm.this, "Izberi prodajno naročilo", true,
                    salesOrderSelectorForm);
            salesOrderSelectorForm.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                    if("OK".equals(e.getActionCommand())) {
                        Set<SalesOrder> selectedSalesOrders = salesOrderSelectorForm.getSelectedSalesOrders(CaseForm.this.session);
                        for(SalesOrder salesOrder : selectedSalesOrders) {
                            salesOrdersForm.getListModel().addElement(new SalesOrderSummary(salesOrder));
                        }
                    }
                }
            });
            dialog.setVisible(true);
        }
    }

    private class RemoveSalesOrderAction extends JTableAndEditFormAction {
        public RemoveSalesOrderAction() {
            super(salesOrdersForm, ActionGroup.EDIT,
                    I18n.actionI18n("CaseForm.RemoveSalesOrderAction", "Remove", "", "", "", "/icons16/Remove_16x16.png"), false,
                    true, true);
        }

        @Override
        public void performAction(ActionEvent e) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(CaseForm.this,
                    "Ali res želite odstraniti izbrano prodajno naročilo s te zadeve?",
                    "Potrditev odstranitve", MgOptionPane.OptionType.YES_NO_OPTION,
                    MgOptionPane.MessageType.QUESTION_MESSAGE);
            if(answer == MgOptionPaneAnswer.YES) {
                salesOrdersForm.getSuperTable().removeSelectedRows();
            }
        }
    }

    private class AddExistingPurchaseOrderAction extends JTableAndEditFormAction {
        public AddExistingPurchaseOrderAction() {
            super(purchaseOrdersForm, ActionGroup.EDIT, I18n.actionI18n("CaseForm.AddExistingPurchaseOrderAction",
                    "Add existing", "", "", "", "/icons16/New_16x16.png"), true, true, true);
        }

        @Override
        public void performAction(ActionEvent e) {
            final PurchaseOrderSelectorForm purchaseOrderSelectorForm = new PurchaseOrderSelectorForm();
            final MgDialog dialog = new MgDialog(CaseForm.this, "Izberi nabavno naročilo", true,
                    purchaseOrderSelectorForm);
            purchaseOrderSelectorForm.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                    if("OK".equals(e.getActionCommand())) {
                        Set<PurchaseOrder> selectedOrders = purchaseOrderSelectorForm
                                .getSelectedPurchaseOrders(CaseForm.this.session);
                        for(PurchaseOrder purchaseOrder : selectedOrders) {
                            purchaseOrdersForm.getListModel().addElement(new PurchaseOrderSummary(purchaseOrder));
                        }
                    }
                }
            });
            dialog.setVisible(true);
        }
    }

    private class RemovePurchaseOrderAction extends JTableAndEditFormAction {
        public RemovePurchaseOrderAction() {
            super(purchaseOrdersForm, ActionGroup.EDIT,
                    I18n.actionI18n("CaseForm.RemovePurchaseOrderAction", "Remove", "", "", "", "/icons16/Remove_16x16.png"),
                    false, true, true);
        }

        @Override
        public void performAction(ActionEvent e) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(CaseForm.this,
                    "Ali res želite odstraniti izbrano nabavno naročilo s te zadeve?",
                    "Potrditev odstranitve", MgOptionPane.OptionType.YES_NO_OPTION,
                    MgOptionPane.MessageType.QUESTION_MESSAGE);
            if(answer == MgOptionPaneAnswer.YES) {
                purchaseOrdersForm.getSuperTable().removeSelectedRows();
            }
        }
    }

    private class AddExistingWorkOrderAction extends JTableAndEditFormAction {
        public AddExistingWorkOrderAction() {
            super(workOrdersForm, ActionGroup.EDIT, I18n.actionI18n("CaseForm.AddExistingWorkOrderAction", "Add existing", "",
                    "", "", "/icons16/New_16x16.png"), true, true, true);
        }

        @Override
        public void performAction(ActionEvent e) {
            final WorkOrderSelectorForm selectorForm = new WorkOrderSelectorForm();
            final MgDialog dialog = new MgDialog(CaseForm.this, "Izberi delovni nalog", true, selectorForm);
            selectorForm.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                    if("OK".equals(e.getActionCommand())) {
                        Set<WorkOrder> selectedOrders = selectorForm.getSelectedWorkOrders(CaseForm.this.session);
                        for(WorkOrder workOrder : selectedOrders) {
                            workOrdersForm.getListModel().addElement(workOrder);
                        }
                    }
                }
            });
            dialog.setVisible(true);
        }
    }

    private class RemoveWorkOrderAction extends JTableAndEditFormAction {
        public RemoveWorkOrderAction() {
            super(workOrdersForm, ActionGroup.EDIT,
                    I18n.actionI18n("CaseForm.RemoveWorkOrderAction", "Remove", "", "", "", "/icons16/Remove_16x16.png"), false,
                    true, true);
        }

        @Override
        public void performAction(ActionEvent e) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(CaseForm.this,
                    "Ali res želite odstraniti izbrani delovni nalog s te zadeve?",
                    "Potrditev odstranitve", MgOptionPane.OptionType.YES_NO_OPTION,
                    MgOptionPane.MessageType.QUESTION_MESSAGE);
            if(answer == MgOptionPaneAnswer.YES) {
                workOrdersForm.getSuperTable().removeSelectedRows();
            }
        }
    }

    private class CopyPhoneNumberActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            Party customer = getParty();
            if(customer != null) {
                PhoneNumber phoneNumber = getPhoneNumber(customer);
                if(phoneNumber != null) phoneNumberTextField.setText(phoneNumber.toLocalizedString());
            }
        }

        protected Party getParty() {
            return getCustomer();
        }

        protected Set<PhoneNumber> getPhoneNumbers(Party customer) {
            return customer.getPhoneNumbers();
        }

        private PhoneNumber getPhoneNumber(Party customer) {
            Set<PhoneNumber> numbers = getPhoneNumbers(customer);
            if(numbers.size() > 1) {
                showMultiplePhoneNumbersDialog();
                return null;
            }
            return numbers.size() == 0 ? null : numbers.iterator().next();
        }

        private void showMultiplePhoneNumbersDialog() {
            MgOptionPane.showConfirmDialog(CaseForm.this,
                    "Stranka ima več telefonskih številk. Številko vpišite ročno.", "Več telefonskih številk",
                    MgOptionPane.OptionType.OK_OPTION, MgOptionPane.MessageType.INFORMATION_MESSAGE);
        }
    }

    private class CopyPhoneNumberFromResponsiblePersonActionListener extends CopyPhoneNumberActionListener {
        protected Set<PhoneNumber> getPhoneNumbers(Party customer) {
            Party responsiblePerson = customer.getResponsiblePerson();
            if(responsiblePerson != null) {
                return responsiblePerson.getPhoneNumbers();
            } else {
                return new HashSet<PhoneNumber>();
            }
        }
    }

    private class CopyPhoneNumberFromContactPersonActionListener extends CopyPhoneNumberActionListener {
        @Override
        protected Party getParty() {
            return getContactPerson();
        }
    }

    private class OpenExternalEmailClientActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            String to = contactEmailTextField.getText();
            if(!StringUtils.isEmptyOrNull(to)) DesktopUtils.mail(to, null, null, nameTextField.getText(), null);
        }
    }

    enum SendingState {SENDING_SMS, SENDING_EMAL}
}
