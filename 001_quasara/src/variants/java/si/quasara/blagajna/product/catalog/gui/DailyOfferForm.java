package si.quasara.blagajna.product.catalog.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AutoBindingObjectAbstractEditForm;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.dao.DailyOfferDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.DailyOffer;
import si.quasara.blagajna.product.catalog.data.DailyOfferLine;
import si.quasara.common.FieldValidationException;
import si.quasara.common.UserException;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;

public class DailyOfferForm extends AutoBindingObjectAbstractEditForm<DailyOffer> {
    private JDateChooser dateField;
    private MgTextArea descriptionTextArea;
    private JPanel tableFrame;
    private JPanel mainPanel;
    private MgTextField nameField;
    private DailyOfferTypeComboBox typeComboBox;
    private OrganizationUnitComboBox organizationUnitComboBox;
    private DailyOfferLinesForm linesForm;

    public DailyOfferForm() {
        super(DailyOffer.class);
        $$$setupUI$$$();
        add(mainPanel);
        organizationUnitComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    Party organizationUnit = organizationUnitComboBox.getOrganizationUnit();
                    Catalog catalog = organizationUnit.getCatalog();
                    if (catalog == null) {
                        throw new UserException(organizationUnit.getName() + " nima določenega prodajnega kataloga.");
                    }
                    linesForm.setCatalog(catalog);
                    typeComboBox.setOrganizationUnit(organizationUnit);
                }
            }
        });

        linesForm = new DailyOfferLinesForm();
        tableFrame.add(linesForm);
    }

    @Override
    public void setDataAndUpdateForm(DailyOffer data, boolean isClone) {
        super.setDataAndUpdateForm(data == null ? new DailyOffer() : data, isClone);
        linesForm.setDailyOffer(data);
    }

    @Override
    protected void validateForm() {
        validateOrgUnit();
        validateType();
        super.validateForm();
    }

    private void validateOrgUnit() {
        Party organizationUnit = organizationUnitComboBox.getOrganizationUnit();
        if (organizationUnit.getCatalog() == null) {
            throw new FieldValidationException(organizationUnit.getName() + " nima določenega prodajnega kataloga.", organizationUnitComboBox);
        }
    }

    private void validateType() {
        List<DailyOffer> list = DailyOfferDAO.getInstance(getSession()).find(dateField.getDate(),
                                                                             typeComboBox.getDailyOfferType(),
                                                                             organizationUnitComboBox.getOrganizationUnit());
        for (DailyOffer dailyOffer : list) {
            if (data.getId() != null && data.getId().equals(dailyOffer.getId())) {
                continue;
            }
            throw new FieldValidationException(I18n.i18n("DailyOfferForm.DuplicatedTypeOnSameDate",
                                                         "Offer with same type already exists on selected date."),
                                               typeComboBox);
        }
    }

    @Override
    protected void updateForm(boolean isClone) {
        super.updateForm(isClone);
        List<DailyOfferLine> lines;
        if (isClone) {
            lines = new ArrayList<DailyOfferLine>(data.getLines().size());
            for (DailyOfferLine line : data.getLines()) {
                lines.add(new DailyOfferLine(line));
            }
        } else {
            lines = data.getLines();
        }
        linesForm.updateTable(lines);
        if (data.getOrganizationUnit() != null) {
            linesForm.setCatalog(data.getOrganizationUnit().getCatalog());
            typeComboBox.setOrganizationUnit(data.getOrganizationUnit());
            typeComboBox.setDailyOfferType(data.getType());
        } else {
            Party currentOrgUnit = Party.currentOrganizationUnit();
            organizationUnitComboBox.setDefaultSelectedItem(currentOrgUnit);
            typeComboBox.setOrganizationUnit(currentOrgUnit);
            typeComboBox.setDailyOfferType(data.getType());
            linesForm.setCatalog(currentOrgUnit.getCatalog());
        }
    }

    @Override
    protected DailyOffer createData() {
        DailyOffer data = super.createData();
        data.getLines().addAll(linesForm.getListModel().getList());
        return data;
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
        mainPanel.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel dateLabel = new MgLabel();
        dateLabel.setText("Date:");
        mainPanel.add(dateLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateField = new JDateChooser();
        dateField.setBoundProperty("date");
        dateField.setExcessiveDateOffsetWarningEnabled(true);
        final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
        dateField.setModel(defaultComboBoxModel1);
        mainPanel.add(dateField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel commentLabel = new MgLabel();
        commentLabel.setText("Comment:");
        mainPanel.add(commentLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setBoundProperty("description");
        descriptionTextArea.setRows(3);
        scrollPane1.setViewportView(descriptionTextArea);
        tableFrame = new JPanel();
        tableFrame.setLayout(new BorderLayout(0, 0));
        mainPanel.add(tableFrame, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final MgLabel nameLabel = new MgLabel();
        nameLabel.setText("Name:");
        mainPanel.add(nameLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameField = new MgTextField();
        nameField.setBoundProperty("name");
        mainPanel.add(nameField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        typeComboBox = new DailyOfferTypeComboBox();
        typeComboBox.setBoundProperty("type");
        mainPanel.add(typeComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel typeLabel = new MgLabel();
        typeLabel.setText("Type:");
        mainPanel.add(typeLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        organizationUnitComboBox = new OrganizationUnitComboBox();
        organizationUnitComboBox.setBoundProperty("organizationUnit");
        mainPanel.add(organizationUnitComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel orgUnitLabel = new MgLabel();
        orgUnitLabel.setText("Org. unit:");
        mainPanel.add(orgUnitLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateLabel.setLabelFor(dateField);
        commentLabel.setLabelFor(descriptionTextArea);
        nameLabel.setLabelFor(nameField);
        typeLabel.setLabelFor(typeComboBox);
        orgUnitLabel.setLabelFor(organizationUnitComboBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
