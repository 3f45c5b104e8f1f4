package si.quasara.blagajna.inventory.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;

import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.SummaryAbstractEditForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.inventory.InventoryEventsValidator;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryTransfer;
import si.quasara.blagajna.inventory.data.InventoryTransferLine;
import si.quasara.blagajna.inventory.data.InventoryType;
import si.quasara.blagajna.order.gui.edit.DocumentNumberField;
import si.quasara.blagajna.order.gui.selectors.JPartySummaryField;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

public class InventoryTransferForm
        extends SummaryAbstractEditForm<InventoryTransfer, InventoryTransfersForm.InventoryTransferSummary> {
    private JPanel mainPanel;
    private InventoryTransferLinesForm inventoryTransferLinesForm;
    private MgTextArea descriptionTextArea;
    private JDateTimeChooser dateTimeField;
    private MgComboBox fromInventoryComboBox;
    private MgComboBox toInventoryComboBox;
    private JPartySummaryField dispatcherPartySummaryField;
    private JPartySummaryField receiverPartySummaryField;
    private JPanel linesPanel;
    private DocumentNumberField numberField;
    private List<InventoryTransferLine> newLines = new ArrayList<>();

    public InventoryTransferForm() {
        super(I18n.i18n("InventoryTransferForm.Title",
                "Inventory transfer"));
        $$$setupUI$$$();
        add(mainPanel);

        MgWidgetUtils.i18nTitledBorders(mainPanel);

        fromInventoryComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                inventoryTransferLinesForm.setFromInventory((Inventory)fromInventoryComboBox.getSelectedItem());
                if(GlobalSettings.getInstance().isInventoryValueCalculatedPerOrganizationUnit()) {
                    updateToInventoryComboBox();
                }
            }
        });
        toInventoryComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                inventoryTransferLinesForm.setToInventory((Inventory)toInventoryComboBox.getSelectedItem());
            }
        });
        dispatcherPartySummaryField.setFilter(PartyFilter.USERS_ONLY);
        dispatcherPartySummaryField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if("partySummaryChanged".equals(e.getActionCommand())) {
                    inventoryTransferLinesForm.setDispatcher(dispatcherPartySummaryField.getPartySummary());
                }
            }
        });
        receiverPartySummaryField.setFilter(PartyFilter.USERS_ONLY);
        receiverPartySummaryField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if("partySummaryChanged".equals(e.getActionCommand())) {
                    inventoryTransferLinesForm.setReceiver(receiverPartySummaryField.getPartySummary());
                }
            }
        });
        dateTimeField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                inventoryTransferLinesForm.setDate(dateTimeField.getDate());
                updateNumberPanel();
            }
        });
        dateTimeField.setRequired(true);
        descriptionTextArea.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                if(descriptionTextArea.getText()!=null) {
                    inventoryTransferLinesForm.setDescription(descriptionTextArea.getText());
                }
            }
        });
        inventoryTransferLinesForm = new InventoryTransferLinesForm();

        fromInventoryComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        toInventoryComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        linesPanel.add(inventoryTransferLinesForm);

        numberField.setDocumentType(DocumentType.INVENTORY_TRANSFER);
    }

    private void updateNumberPanel() {
        if(dateTimeField.getDate() != null) {
            numberField.updateNumberField(dateTimeField.getDate());
            updateDateAndNumberOnLinesForm();
        }
    }

    private void updateDateAndNumberOnLinesForm() {
        inventoryTransferLinesForm.setDate(dateTimeField.getDate());
        inventoryTransferLinesForm.setNumber(numberField.getNumber());
    }

    @Override
    public void updateForm(boolean isClone) {
        fromInventoryComboBox.setModel(new DefaultComboBoxModel(getPossibleInventories().toArray()));
        updateToInventoryComboBox();

        fromInventoryComboBox.setSelectedItem(null);
        toInventoryComboBox.setSelectedItem(null);
        if(data == null) {
            dateTimeField.setDefaultDate(new Date());
            updateNumberPanel();
        } else {
            fromInventoryComboBox.setSelectedItem(data.getFrom(), true);
            toInventoryComboBox.setSelectedItem(data.getTo(), true);
            descriptionTextArea.setText(data.getDescription());
            receiverPartySummaryField.setPartySummary(data.getReceiver());
            dispatcherPartySummaryField.setPartySummary(data.getDispatcher());
            dateTimeField.setDate(data.getTimestamp());
            numberField.setNumber(data.getNumber());
        }
        inventoryTransferLinesForm.setFromInventory((Inventory)fromInventoryComboBox.getSelectedItem());
        inventoryTransferLinesForm.setToInventory((Inventory)toInventoryComboBox.getSelectedItem());

        newLines.clear();
        if(isClone && data != null) {
            for (InventoryTransferLine inventoryTransferLine : data.getTransferLines()) {
                newLines.add(new InventoryTransferLine(inventoryTransferLine));
            }
            inventoryTransferLinesForm.updateTable(newLines);
        } else {
            inventoryTransferLinesForm.updateTable(data == null ? newLines : data.getTransferLines());
        }

        updateDateAndNumberOnLinesForm();
    }

    private List<Inventory> getPossibleInventories() {
        List<Inventory> inventories = HibernateUtils.loadInSession(session, User.currentUser().getInventories());
        inventories.removeAll(InventoryDAO.getInstance(session).findByType(InventoryType.AT_CONSIGNEE));
        inventories.removeAll(InventoryDAO.getInstance(session).findByType(InventoryType.REVERSE));
        return inventories;
    }

    private void updateToInventoryComboBox() {
        List<Inventory> inventories = getPossibleInventories();
        if(GlobalSettings.getInstance().isInventoryValueCalculatedPerOrganizationUnit()) {
            Inventory fromInventory = (Inventory) fromInventoryComboBox.getSelectedItem();
            if (fromInventory == null) {
                inventories.clear();
            } else {
                Iterator<Inventory> it = inventories.iterator();
                while (it.hasNext()) {
                    Inventory inventory = it.next();
                    if(!inventory.getGroup().equals(fromInventory.getGroup())) {
                        it.remove();
                    }
                }
            }
        }
        toInventoryComboBox.setModel(new DefaultComboBoxModel(inventories.toArray()));
    }

    private void validateInput() {
        if(fromInventoryComboBox.getSelectedItem()==null ||
                toInventoryComboBox.getSelectedItem()==null ||
                !ObjectUtils.isDifferent(fromInventoryComboBox.getSelectedItem(),toInventoryComboBox.getSelectedItem())) {
            throw new BusinessException(I18n.i18n("InventoryTransferForm.FromToInventoryNotNulAndEqualValidation",
                    "To and From inventory can not be null or equal!"));
        }
        numberField.validateInput("InventoryTransfer", data);

        Inventory fromInventory = (Inventory)fromInventoryComboBox.getSelectedItem();
        Inventory toInventory = (Inventory)toInventoryComboBox.getSelectedItem();

        if(fromInventory.getInventoryType() != toInventory.getInventoryType()) {
            throw new FieldValidationException(I18n.i18n("InventoryTransferForm.InventoryTypesDontMatch", "From and to inventory have different type!"), toInventoryComboBox);
        }
    }

    @Override
    protected void updateData() {
        validateInput();

        Inventory fromInventory = HibernateUtils.loadInSession(session, (Inventory)fromInventoryComboBox.getSelectedItem());
        Inventory toInventory = HibernateUtils.loadInSession(session, (Inventory)toInventoryComboBox.getSelectedItem());
        Date date = dateTimeField.getDate();

        boolean isAdd = false;
        if(data == null) {
            data = new InventoryTransfer(fromInventory, toInventory);
            isAdd = true;
        }

        data.setFrom(fromInventory);
        data.setTo(toInventory);
        data.setDescription(descriptionTextArea.getText());
        data.setReceiver(receiverPartySummaryField.getPartySummary());
        data.setDispatcher(dispatcherPartySummaryField.getPartySummary());
        data.setTimestamp(date);
        data.setUser(HibernateUtils.loadInSession(session, User.currentUser()));
        if(numberField.isEntered()) {
            data.setNumber(numberField.getNumber());
        }

        Transaction tx = session.beginTransaction();
        stopFormEditingIfModified(inventoryTransferLinesForm);
        if(isAdd) {
            data.getTransferLines().addAll(newLines);
        }
        data.save(session);

        tx.commit();

        InventoryEventsValidator.validateInventoryTransfer(data, session);
    }

    protected void stopFormEditingIfModified(JTableAndEditForm form) {
        if(form.isModified()) {
            form.stopEditing();
        }
    }

    @Override
    public boolean isModified() {
        if(data == null) {
            return (dateTimeField.isEntered() ||
                    toInventoryComboBox.getSelectedItem()!=null ||
                    fromInventoryComboBox.getSelectedItem()!=null ||
                    descriptionTextArea.isEntered() ||
                    receiverPartySummaryField.getPartySummary()!=null ||
                    dispatcherPartySummaryField.getPartySummary()!=null);
        } else {
            return (ObjectUtils.isDifferent(dateTimeField.getDate(),data.getTimestamp()) ||
                    ObjectUtils.isDifferent(toInventoryComboBox.getSelectedItem(),data.getTo()) ||
                    ObjectUtils.isDifferent(fromInventoryComboBox.getSelectedItem(),data.getFrom()) ||
                    ObjectUtils.isDifferent(descriptionTextArea.getText(), data.getDescription()) ||
                    ObjectUtils.isDifferent(receiverPartySummaryField.getPartySummary(),data.getReceiver()) ||
                    ObjectUtils.isDifferent(dispatcherPartySummaryField.getPartySummary(),data.getDispatcher()));
        }
    }

    @Override
    protected InventoryTransfersForm.InventoryTransferSummary createDataSummary() {
        return new InventoryTransfersForm.InventoryTransferSummary(data);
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
        mainPanel.setLayout(new GridLayoutManager(5, 4, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("From:");
        mgLabel1.setZz_i18n("InventoryTransferForm.FromLabel");
        mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Note:");
        mgLabel2.setZz_i18n("InventoryTransferForm.NoteLabel");
        mainPanel.add(mgLabel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        linesPanel = new JPanel();
        linesPanel.setLayout(new BorderLayout(0, 0));
        linesPanel.setToolTipText("");
        mainPanel.add(linesPanel, new GridConstraints(4, 0, 1, 4, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        linesPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Inventory transfer lines $$InventoryTransferForm.InventoryTransferLinesTableBorder", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(3, 1, 1, 3, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setRows(2);
        scrollPane1.setViewportView(descriptionTextArea);
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Dispatcher:");
        mgLabel3.setZz_i18n("InventoryTransferForm.DispatcherLabel");
        mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("To:");
        mgLabel4.setZz_i18n("InventoryTransferForm.ToLabel");
        mainPanel.add(mgLabel4, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        toInventoryComboBox = new MgComboBox();
        toInventoryComboBox.setRequired(true);
        mainPanel.add(toInventoryComboBox, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        fromInventoryComboBox = new MgComboBox();
        fromInventoryComboBox.setRequired(true);
        mainPanel.add(fromInventoryComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        receiverPartySummaryField = new JPartySummaryField();
        mainPanel.add(receiverPartySummaryField, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Receiver:");
        mgLabel5.setZz_i18n("InventoryTransferForm.ReceiverLabel");
        mainPanel.add(mgLabel5, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dispatcherPartySummaryField = new JPartySummaryField();
        mainPanel.add(dispatcherPartySummaryField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("Number:");
        mgLabel6.setZz_i18n("InventoryTransferForm.NumberLabel");
        mainPanel.add(mgLabel6, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        numberField = new DocumentNumberField();
        mainPanel.add(numberField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel7 = new MgLabel();
        mgLabel7.setText("Date:");
        mgLabel7.setZz_i18n("InventoryTransferForm.DateLabel");
        mainPanel.add(mgLabel7, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateTimeField = new JDateTimeChooser();
        mainPanel.add(dateTimeField, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        mgLabel1.setLabelFor(fromInventoryComboBox);
        mgLabel2.setLabelFor(descriptionTextArea);
        mgLabel3.setLabelFor(dispatcherPartySummaryField);
        mgLabel4.setLabelFor(toInventoryComboBox);
        mgLabel5.setLabelFor(receiverPartySummaryField);
        mgLabel6.setLabelFor(numberField);
        mgLabel7.setLabelFor(dateTimeField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
