package si.quasara.blagajna.crm;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.gui.EntityMultiComboBox;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.user.UserComboBox;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.util.HqlUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.crm.data.claims.PaymentClaimCase;
import si.quasara.crm.data.claims.PaymentClaimStage;
import si.quasara.crm.data.claims.PaymentClaimType;
import si.quasara.crm.data.common.Case;
import si.quasara.crm.data.common.CaseStage;
import si.quasara.crm.data.common.CaseType;
import si.quasara.crm.data.internal.InternalCase;
import si.quasara.crm.data.internal.InternalCaseStage;
import si.quasara.crm.data.internal.InternalCaseType;
import si.quasara.crm.data.sales.Opportunity;
import si.quasara.crm.data.sales.OpportunityStage;
import si.quasara.crm.data.sales.OpportunityType;
import si.quasara.crm.data.support.SupportCase;
import si.quasara.crm.data.support.SupportCaseStage;
import si.quasara.crm.data.support.SupportCaseType;

public class SupportCaseFilterForm extends JFilter<Case> {
    private JPanel filterButtonsPanel;
    private JPanel mainPanel;
    private MgComboBox caseTypeComboBox;
    private JPanel advancedPanel;
    private MgTextField queryField;
    private JDateIntervalTimeHideableChooser dateIntervalChooser;
    private UserComboBox caseManagerComboBox;
    private JPartyField customerField;
    private MgCheckBox showOlnyOpenedCheckBox;
    private MgCheckBox taskAssigneeCheckBox;
    private MgCheckBox caseManagerCheckBox;
    private UserComboBox initiatorField;
    private EntityMultiComboBox stageComboBox;

    public SupportCaseFilterForm() {
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);

        $$$setupUI$$$();

        caseTypeComboBox.addItem(null);

        caseTypeComboBox.addItem(SupportCaseType.class);
        caseTypeComboBox.addItems(SupportCaseType.getAllSupportCaseTypes());

        caseTypeComboBox.addItem(OpportunityType.class);
        caseTypeComboBox.addItems(OpportunityType.getAllOpportunityTypes());

        caseTypeComboBox.addItem(PaymentClaimType.class);
        caseTypeComboBox.addItems(PaymentClaimType.getAllPaymentClaimTypes());

        caseTypeComboBox.addItem(InternalCaseType.class);
        caseTypeComboBox.addItems(InternalCaseType.getAllTypes());

        caseTypeComboBox.setRenderer(new MgListCellRenderer() {
            @Override
            public String getDisplayedText(Object value, int index) {
                if (value instanceof Class) {
                    Class clazz = (Class) value;
                    if (SupportCaseType.class.equals(clazz)) {
                        return "Servisne zadeve";
                    } else if (OpportunityType.class.equals(clazz)) {
                        return "Prodajne priložnosti";
                    } else if (PaymentClaimType.class.equals(clazz)) {
                        return "Izterjave";
                    } else if (InternalCaseType.class.equals(clazz)) {
                        return "Interne zadeve";
                    }
                    return " ";
                } else if (value == null) {
                    return " ";
                }
                return (index == -1 ? " " : "    ") + ((CaseType) value).getName();
            }
        });

        caseTypeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                Object value = caseTypeComboBox.getSelectedItem();
                if (isSupportCaseType(value)) {
                    stageComboBox.setEntityClass(SupportCaseStage.class);
                    stageComboBox.setSelectedIds(stageComboBox.getAllEntityIds());
                    stageComboBox.setVisible(true);
                } else if (isOpportunityType(value)) {
                    stageComboBox.setEntityClass(OpportunityStage.class);
                    stageComboBox.setSelectedIds(stageComboBox.getAllEntityIds());
                    stageComboBox.setVisible(true);
                } else if (isPaymentClaimType(value)) {
                    stageComboBox.setEntityClass(PaymentClaimStage.class);
                    stageComboBox.setSelectedIds(stageComboBox.getAllEntityIds());
                    stageComboBox.setVisible(true);
                } else if (isInternalCaseType(value)) {
                    stageComboBox.setEntityClass(InternalCaseStage.class);
                    stageComboBox.setSelectedIds(stageComboBox.getAllEntityIds());
                    stageComboBox.setVisible(true);
                } else if (value == null) {
                    stageComboBox.setEntityClass(CaseStage.class);
                    stageComboBox.setSelectedIds(stageComboBox.getAllEntityIds());
                    stageComboBox.setVisible(true);
                } else {
                    stageComboBox.setEntityClass(null);
                    stageComboBox.setSelectedIds(stageComboBox.getAllEntityIds());
                    stageComboBox.setVisible(false);
                }
            }
        });

        stageComboBox.setEntityClass(CaseStage.class);
        stageComboBox.setSelectedIds(stageComboBox.getAllEntityIds());

        caseManagerComboBox.setContainsNullObject(true);

        add(mainPanel);
        initFilter(filterButtonsPanel, advancedPanel);
    }

    private boolean isInternalCaseType(Object value) {
        return InternalCaseType.class.equals(value) || (value instanceof InternalCaseType);
    }

    private boolean isPaymentClaimType(Object value) {
        return PaymentClaimType.class.equals(value) || (value instanceof PaymentClaimType);
    }

    private boolean isSupportCaseType(Object value) {
        return SupportCaseType.class.equals(value) || (value instanceof SupportCaseType);
    }

    public void initForCurrentUserAndOnlyOpenCases() {
        caseManagerComboBox.setUser(User.currentUser());
        caseManagerComboBox.setVisible(false);
        caseManagerCheckBox.setSelected(true);
        caseManagerCheckBox.setVisible(false);
        taskAssigneeCheckBox.setSelected(true);
        taskAssigneeCheckBox.setVisible(false);

        initForOnlyOpenCases();
    }

    public void initForOnlyOpenCases() {
        setOnlyOpenCasesCheckboxSelected(true);
        showOlnyOpenedCheckBox.setVisible(false);
    }

    public void setOnlyOpenCasesCheckboxSelected(boolean selected) {
        showOlnyOpenedCheckBox.setSelected(selected);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Collection<? extends Case> getList(Session session, Integer maxResults) {
        Object selectedType = caseTypeComboBox.getSelectedItem();

        CaseType caseType;
        String caseClassName;
        if (SupportCaseType.class.equals(selectedType)) {
            caseType = null;
            caseClassName = SupportCase.class.getSimpleName();
        } else if (OpportunityType.class.equals(selectedType)) {
            caseType = null;
            caseClassName = Opportunity.class.getSimpleName();
        } else if (PaymentClaimType.class.equals(selectedType)) {
            caseType = null;
            caseClassName = PaymentClaimCase.class.getSimpleName();
        } else if (InternalCaseType.class.equals(selectedType)) {
            caseType = null;
            caseClassName = InternalCase.class.getSimpleName();
        } else {
            caseType = (CaseType) selectedType;
            if (caseType instanceof SupportCaseType) {
                caseClassName = SupportCase.class.getSimpleName();
            } else if (caseType instanceof OpportunityType) {
                caseClassName = Opportunity.class.getSimpleName();
            } else if (caseType instanceof PaymentClaimType) {
                caseClassName = PaymentClaimCase.class.getSimpleName();
            } else if (caseType instanceof InternalCaseType) {
                caseClassName = InternalCase.class.getSimpleName();
            } else {
                caseClassName = Case.class.getSimpleName();
            }
        }

        User initiatorUser = (User) initiatorField.getSelectedItem();
        User selectedUser = (User) caseManagerComboBox.getSelectedItem();
        Party selectedCustomer = customerField.getParty(session);
        boolean showOnlyOpened = showOlnyOpenedCheckBox.isSelected();
        String searchFor = queryField.getText();
        final List<String> searchFields = Arrays.asList(
                "c.name",
                "i.name",
                "cmp.name",
                "cus.name",
                "c.description"
        );
        Long possibleCaseId = null;
        if (isPossibleCaseId(searchFor)) {
            possibleCaseId = Long.valueOf(searchFor) * 1000;
            searchFor = "";
        }

        String hql = "SELECT c " +
                "FROM " + caseClassName + " c " +
                        "LEFT JOIN c.initiator i " +
                        "LEFT JOIN c.caseManager cm " +
                        "LEFT JOIN cm.party cmp " +
                        "LEFT JOIN c.customer cus " +
                        "WHERE 1=1 ";
        if (possibleCaseId != null) {
            hql += "AND c.id = :caseId ";
        }
        if (caseType != null) {
            hql += "AND c.type = :caseType ";
        }
        if (initiatorUser != null) {
            hql += "AND c.initiator = :initiator ";
        }
        if (selectedUser != null && (caseManagerCheckBox.isSelected() || taskAssigneeCheckBox.isSelected())) {
            hql += "AND (";
            if (caseManagerCheckBox.isSelected()) {
                hql += "cm = :user ";
            }
            if (taskAssigneeCheckBox.isSelected()) {
                if (caseManagerCheckBox.isSelected()) {
                    hql += "OR ";
                }
                hql += "c.id IN (SELECT t.caze.id FROM Task t WHERE t.assignee = :user " + (showOnlyOpened ? "AND t.status != 'CLOSED'" : "") + ") ";
            }
            hql += ") ";
        }
        if (selectedCustomer != null) {
            hql += "AND cus = :customer ";
        }
        if (showOnlyOpened) {
            hql += "AND c.openDateTimeInterval.toDate = null ";
        }
        Set selectedStageIds = stageComboBox.getSelectedIds();
        if (!selectedStageIds.isEmpty()) {
            hql += "AND (1=0 ";
            if (selectedType == null || isSupportCaseType(selectedType)) {
                hql += "OR c.supportCaseStageId IN (:stageIds) ";
            }
            if (selectedType == null || isOpportunityType(selectedType)) {
                hql += "OR c.opportunityStageId IN (:stageIds) ";
            }
            if (selectedType == null || isPaymentClaimType(selectedType)) {
                hql += "OR c.paymentClaimStageId IN (:stageIds) ";
            }
            if (selectedType == null || isInternalCaseType(selectedType)) {
                hql += "OR c.internalCaseStageId IN (:stageIds) ";
            }
            hql += ") ";
        }
        hql += DateTimeInterval.Hql.createDateIntervalCondition(
                " AND",
                dateIntervalChooser.getDateTimeInterval(),
                "c.openDateTimeInterval.fromDate");
        hql += HqlUtils.createSearchStringCondition(" AND", searchFor, searchFields) + " ";
        hql += "ORDER BY c.openDateTimeInterval.fromDate";

        Query query = session.createQuery(hql);

        if (possibleCaseId != null) {
            query.setParameter("caseId", possibleCaseId);
        }

        if (caseType != null) {
            query.setParameter("caseType", caseType);
        }
        if (initiatorUser != null) {
            query.setParameter("initiator", initiatorUser.getParty());
        }
        if (selectedUser != null && (caseManagerCheckBox.isSelected() || taskAssigneeCheckBox.isSelected())) {
            query.setParameter("user", selectedUser);
        }
        if (selectedCustomer != null) {
            query.setParameter("customer", selectedCustomer);
        }
        if (!selectedStageIds.isEmpty()) {
            query.setParameterList("stageIds", selectedStageIds);
        }
        HqlUtils.setSearchStringQueryParameters(query, searchFor);
        DateTimeInterval.Hql.setQueryParameters(query, dateIntervalChooser.getDateTimeInterval());

        if (maxResults != null) {
            query.setMaxResults(maxResults);
        }

        return query.list();
    }

    private boolean isPossibleCaseId(String string) {
        return string.length() == 6 && StringUtils.isNumeric(string);
    }

    private boolean isOpportunityType(Object selectedType) {
        return OpportunityType.class.equals(selectedType) || (selectedType instanceof OpportunityType);
    }

    public void setCustomer(Party customer) {
        customerField.setParty(customer);
        customerField.setVisible(false);
    }

    public Party getCustomer() {
        return customerField.getParty();
    }



    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        advancedPanel = new JPanel();
        advancedPanel.setLayout(new GridLayoutManager(6, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(advancedPanel, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
        final MgLabel caseTypeLabel = new MgLabel();
        caseTypeLabel.setText("Case type:");
        caseTypeLabel.setZz_i18n("SupportCaseFilterForm.CaseTypeLabel");
        advancedPanel.add(caseTypeLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel personLabel = new MgLabel();
        personLabel.setText("Person:");
        personLabel.setZz_i18n("SupportCaseFilterForm.CaseManagerLabel");
        advancedPanel.add(personLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel customerLabel = new MgLabel();
        customerLabel.setText("Customer:");
        customerLabel.setZz_i18n("SupportCaseFilterForm.CustomerLabel");
        advancedPanel.add(customerLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        customerField = new JPartyField();
        advancedPanel.add(customerField, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        caseTypeComboBox = new MgComboBox();
        advancedPanel.add(caseTypeComboBox, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        advancedPanel.add(panel1, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        caseManagerComboBox = new UserComboBox();
        panel1.add(caseManagerComboBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        caseManagerCheckBox = new MgCheckBox();
        caseManagerCheckBox.setSelected(true);
        caseManagerCheckBox.setText("is case manager");
        caseManagerCheckBox.setZz_i18n("SupportCaseFilterForm.CaseManagerCheckBox");
        panel1.add(caseManagerCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        taskAssigneeCheckBox = new MgCheckBox();
        taskAssigneeCheckBox.setSelected(true);
        taskAssigneeCheckBox.setText("is task assignee");
        taskAssigneeCheckBox.setZz_i18n("SupportCaseFilterForm.TaskAssigneeCheckBox");
        panel1.add(taskAssigneeCheckBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showOlnyOpenedCheckBox = new MgCheckBox();
        showOlnyOpenedCheckBox.setText("Show only open support cases");
        showOlnyOpenedCheckBox.setZz_i18n("SupportCaseFilterForm.showOnlyOpenCases");
        advancedPanel.add(showOlnyOpenedCheckBox, new GridConstraints(5, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel initiatorLabel = new MgLabel();
        initiatorLabel.setText("Initiator:");
        initiatorLabel.setZz_i18n("SupportCaseFilterForm.InitiatorLabel");
        advancedPanel.add(initiatorLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        initiatorField = new UserComboBox();
        advancedPanel.add(initiatorField, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        stageComboBox = new EntityMultiComboBox();
        advancedPanel.add(stageComboBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel caseStageLabel = new MgLabel();
        caseStageLabel.setText("Case stage:");
        caseStageLabel.setZz_i18n("SupportCaseFilterForm.CaseStageLabel");
        advancedPanel.add(caseStageLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel queryLabel = new MgLabel();
        queryLabel.setText("Query:");
        queryLabel.setZz_i18n("SupportCaseFilterForm.QueryLabel");
        mainPanel.add(queryLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        queryField = new MgTextField();
        queryField.setColumns(30);
        panel2.add(queryField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel intervalLabel = new MgLabel();
        intervalLabel.setText("Interval:");
        intervalLabel.setZz_i18n("SupportCaseFilterForm.IntervalLabel");
        panel2.add(intervalLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalTimeHideableChooser();
        panel2.add(dateIntervalChooser, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        caseTypeLabel.setLabelFor(caseTypeComboBox);
        personLabel.setLabelFor(caseManagerComboBox);
        customerLabel.setLabelFor(customerField);
        initiatorLabel.setLabelFor(initiatorField);
        caseStageLabel.setLabelFor(stageComboBox);
        queryLabel.setLabelFor(queryField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
