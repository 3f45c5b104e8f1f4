package si.quasara.blagajna.party.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.party.dao.PartyRelationshipTypeDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRelationshipDummy;
import si.quasara.blagajna.party.data.common.PartyRelationshipType;
import si.quasara.blagajna.party.data.common.PartyRelationshipTypeType;
import si.quasara.blagajna.party.data.common.PartyRelationshipWrapper;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

public class RelationshipForm extends ObjectAbstractEditForm<PartyRelationshipWrapper> {
    private JPanel mainPanel;
    private MgComboBox leftToRightComboBox;
    private MgComboBox rightToLeftComboBox;
    private MgTextArea leftToRightDescriptionTextArea;
    private MgTextArea rightToLeftDescriptionTextArea;
    private JPanel southEastPanel;
    private JPanel northEastPanel;
    private JPanel northWestPanel;
    private JPanel southWestPanel;
    private MgTextField leftNameField;
    private JPartyField rightPartyField;
    private MgCheckBox activeCheckBox;
    private Party leftParty;

    public RelationshipForm() {
        super(I18n.i18n("RelationshipForm.Title", "Relationship"), false);
        $$$setupUI$$$();
        add(mainPanel);

        createArrow(northWestPanel, BrokenArrow.Edge.BOTTOM, BrokenArrow.Edge.RIGHT);
        createArrow(northEastPanel, BrokenArrow.Edge.LEFT, BrokenArrow.Edge.BOTTOM);
        createArrow(southWestPanel, BrokenArrow.Edge.RIGHT, BrokenArrow.Edge.TOP);
        createArrow(southEastPanel, BrokenArrow.Edge.TOP, BrokenArrow.Edge.LEFT);
        leftToRightComboBox.setActionCommand("thisTypeSelected");
        rightToLeftComboBox.setActionCommand("otherTypeSelected");

        List<PartyRelationshipType> partyRelationshipTypes;
        Session session = HibernateUtils.createSession();
        try {
            partyRelationshipTypes = PartyRelationshipTypeDAO.getInstance(session).findAll(); 
        } finally {
            session.close();
        }

        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (PartyRelationshipType type : partyRelationshipTypes) {
            model.addElement(new RelationshipTypeRelation(type, true));
            model.addElement(new RelationshipTypeRelation(type, false));
        }
        ComboBoxModel invertedModel = new InvertedComboBoxModel(model);

        leftToRightComboBox.setModel(model);
        rightToLeftComboBox.setModel(invertedModel);

        leftToRightComboBox.setSelectedItem(null);
        rightToLeftComboBox.setSelectedItem(null);

        leftToRightComboBox.setRenderer(MgListCellRenderer.createLocalizedRenderer());
        rightToLeftComboBox.setRenderer(MgListCellRenderer.createLocalizedRenderer());
    }

    private void createArrow(JPanel panel, BrokenArrow.Edge startEdge, BrokenArrow.Edge endEdge) {
        panel.setLayout(new BorderLayout());
        panel.add(new BrokenArrow(startEdge, endEdge));
    }

    @Override
    public void updateForm(boolean isClone) {
        if(data == null) {
            rightPartyField.setParty(null);
            rightPartyField.setEnabled(true);
            leftToRightComboBox.setSelectedItem(null);
            rightToLeftComboBox.setSelectedItem(null);
            leftToRightDescriptionTextArea.setText(null);
            rightToLeftDescriptionTextArea.setText(null);
            activeCheckBox.setSelected(true);
        } else {
            rightPartyField.setParty(data.getRightParty());
            rightPartyField.setEnabled(rightPartyField.getParty() == null);
            leftToRightDescriptionTextArea.setText(data.getLeftToRightDescription());
            rightToLeftDescriptionTextArea.setText(data.getRightToLeftDescription());
            if(data.getType() == null) {
                leftToRightComboBox.setSelectedItem(null);
                rightToLeftComboBox.setSelectedItem(null);
            } else {
                RelationshipTypeRelation relation = new RelationshipTypeRelation(data.getType(), data.isLeftIsClient());
                leftToRightComboBox.setSelectedItem(relation);
            }
            activeCheckBox.setSelected(data.isActive());
        }
    }

    @Override
    public void updateData() {
        if(rightPartyField.getParty() == null) {
            throw new BusinessException(I18n.i18n("Party.RelationshipEdit.ConnectedPartyNotSelected", "Connected party is not selected"), getClass(), "connectedParty");
        } else if(leftToRightComboBox.getSelectedItem() == null) {
            throw new BusinessException(I18n.i18n("Party.RelationshipEdit.RelationshipNotSelected", "Relationship is not selected"), getClass(), "relationship");
        }

        PartyRelationshipTypeType partyRelationshipTypeType = ((RelationshipTypeRelation)leftToRightComboBox.getSelectedItem()).getType().getType();
        if(partyRelationshipTypeType == PartyRelationshipTypeType.SUB_UNIT && !User.currentUser().hasPrivilege(Privilege.CHANGE_RELATIONSHIPS_OF_DEFAULT_PARTY)) {
            throw new ValidationException(I18n.i18n("RelationshipForm.InsufficentPrivilegesToEditDefaultPartyRelationships", "You don't have the permission to edit Default party relationships"));
        }

        if(data == null) {
            boolean isPartyNew = leftParty == null;
            if(isPartyNew) {
                data = new PartyRelationshipDummy();
            } else {
                data = new PartyRelationshipWrapper();
            }
        }

        RelationshipTypeRelation leftToRightRelation = (RelationshipTypeRelation)leftToRightComboBox.getSelectedItem();

        data.setLeftIsClient(leftToRightRelation.isClientToSupplier());
        data.setType(leftToRightRelation.getType());
        data.setLeftParty(leftParty);
        data.setRightParty(rightPartyField.getParty());
        data.setLeftToRightDescription(leftToRightDescriptionTextArea.getText());
        data.setRightToLeftDescription(rightToLeftDescriptionTextArea.getText());
        data.setActive(activeCheckBox.isSelected());
        data.updateLastModifiedFields();
    }

    @Override
    public boolean isModified() {
        if(data == null) {
            return rightPartyField.getParty() != null || leftToRightDescriptionTextArea.isEntered() || rightToLeftDescriptionTextArea.isEntered() || leftToRightComboBox.getSelectedItem() != null || !activeCheckBox.isSelected();
        } else {
            RelationshipTypeRelation leftToRightRelation = (RelationshipTypeRelation)leftToRightComboBox.getSelectedItem();
            return ObjectUtils.isDifferent(data.getRightParty(), rightPartyField.getParty()) ||
                   ObjectUtils.isDifferent(data.getLeftToRightDescription(), leftToRightDescriptionTextArea.getText()) ||
                   ObjectUtils.isDifferent(data.getRightToLeftDescription(), rightToLeftDescriptionTextArea.getText()) ||
                   ObjectUtils.isDifferent(data.getType(), leftToRightRelation == null ? null : leftToRightRelation.getType()) ||
                   (leftToRightRelation != null && ObjectUtils.isDifferent(data.isLeftIsClient(), leftToRightRelation.isClientToSupplier())) ||
                   ObjectUtils.isDifferent(data.isActive(), activeCheckBox.isSelected());
        }
    }

    public void setLeftParty(Party leftParty) {
        this.leftParty = leftParty;
    }

    public void setFullPartyName(String partyFullName) {
        leftNameField.setText(partyFullName);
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
        mainPanel.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1));
        northWestPanel = new JPanel();
        mainPanel.add(northWestPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        northEastPanel = new JPanel();
        mainPanel.add(northEastPanel, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        southWestPanel = new JPanel();
        mainPanel.add(southWestPanel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        southEastPanel = new JPanel();
        mainPanel.add(southEastPanel, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(10, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null));
        rightToLeftComboBox = new MgComboBox();
        rightToLeftComboBox.setBoundProperty("relationship");
        rightToLeftComboBox.setRequired(true);
        panel2.add(rightToLeftComboBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        panel2.add(scrollPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        rightToLeftDescriptionTextArea = new MgTextArea();
        rightToLeftDescriptionTextArea.setRows(2);
        scrollPane1.setViewportView(rightToLeftDescriptionTextArea);
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 10, 0), -1, -1));
        mainPanel.add(panel3, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel3.add(panel4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel4.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null));
        leftToRightComboBox = new MgComboBox();
        leftToRightComboBox.setBoundProperty("relationship");
        leftToRightComboBox.setRequired(true);
        panel4.add(leftToRightComboBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane2 = new JScrollPane();
        panel4.add(scrollPane2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        leftToRightDescriptionTextArea = new MgTextArea();
        leftToRightDescriptionTextArea.setRows(2);
        scrollPane2.setViewportView(leftToRightDescriptionTextArea);
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel5, new GridConstraints(2, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        rightPartyField = new JPartyField();
        rightPartyField.setBoundProperty("connectedParty");
        rightPartyField.setRequired(true);
        panel5.add(rightPartyField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        leftNameField = new MgTextField();
        leftNameField.setEditable(false);
        leftNameField.setResettable(false);
        panel5.add(leftNameField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        activeCheckBox = new MgCheckBox();
        activeCheckBox.setBoundProperty("active");
        activeCheckBox.setText("Active");
        mainPanel.add(activeCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    private static class InvertedComboBoxModel extends DefaultComboBoxModel {
        private DefaultComboBoxModel model;

        public InvertedComboBoxModel(DefaultComboBoxModel model) {
            this.model = model;
            model.addListDataListener(new ListDataListener() {
                @Override
                public void intervalAdded(ListDataEvent e) {
                    InvertedComboBoxModel.this.fireIntervalAdded(this, e.getIndex0(), e.getIndex1());
                }

                @Override
                public void intervalRemoved(ListDataEvent e) {
                    InvertedComboBoxModel.this.fireIntervalRemoved(this, e.getIndex0(), e.getIndex1());
                }

                @Override
                public void contentsChanged(ListDataEvent e) {
                    InvertedComboBoxModel.this.fireContentsChanged(this, e.getIndex0(), e.getIndex1());
                }
            });
        }

        @Override
        public void setSelectedItem(Object anItem) {
            RelationshipTypeRelation relation = (RelationshipTypeRelation)anItem;
            model.setSelectedItem(relation == null ? null : relation.getInverse());
        }

        @Override
        public Object getSelectedItem() {
            RelationshipTypeRelation relation = (RelationshipTypeRelation)model.getSelectedItem();
            return relation == null ? null : relation.getInverse();
        }

        @Override
        public int getSize() {
            return model.getSize();
        }

        @Override
        public Object getElementAt(int index) {
            return ((RelationshipTypeRelation)model.getElementAt(index)).getInverse();
        }
    }
}
