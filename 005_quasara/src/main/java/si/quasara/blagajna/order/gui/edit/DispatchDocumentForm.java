/*
 * Edits one dispatch document for the sales order held by the enclosing SalesOrderForm. updateForm
 * fills the fields from an existing document, or, for a new one (null), lists the order lines that
 * are not yet dispatched and checks all of them. updateData then either asks the sales order to
 * dispatch the checked lines and create the document, or writes the edited fields back into the
 * existing document. assertFormDataValid checks the purchaser, the workstation inventory, the
 * date, the number and data locking. Changing the date recomputes the number field.
 */
package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.CommentType;
import si.quasara.blagajna.common.data.ProtelRequestReference;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.workstation.DataLockingUtils;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

public class DispatchDocumentForm extends DocumentEventForm<DispatchDocument> {
    private JPanel mainPanel;
    private JDateTimeChooser dateField;
    private JPanel linesTableFrame;
    private DocumentNumberField numberField;
    private MgCheckBox showPricesCheckBox;
    private MgTextArea descriptionTextArea;
    /**
     * Enclosing order form; supplies the sales order, its line list model, the purchaser, the
     * vendor party and the date and discount providers for the lines table.
     */
    private SalesOrderForm salesOrderForm;
    private SalesOrderLinesTable linesTable;
    /**
     * Predefined dispatch comment, read once in the constructor; it prefills new documents and is
     * the baseline isModified compares against.
     */
    private String defaultDescription;

    public DispatchDocumentForm(SalesOrderForm salesOrderForm, boolean isAddMode) {
        super();
        // Must run first: it creates every component field that the rest of the constructor
        // dereferences.
        $$$setupUI$$$();

        setLayout(new BorderLayout(5, 5));
        add(mainPanel);

        // Hidden from the start, although setEnabled still toggles it and updateForm clears it for
        // new documents.
        showPricesCheckBox.setVisible(false);

        this.salesOrderForm = salesOrderForm;

        linesTable = new SalesOrderLinesTable(salesOrderForm.getDispatchDateProvider(),
                salesOrderForm.getOrderLinesForm().getDiscountDataProvider(),
                isAddMode);
        linesTable.setName("DispatchDocumentForm.LinesTable");
        // Booleans are drawn as checkboxes; ticking them edits the set that getCheckedOrderLines
        // returns.
        linesTable.getTable().setRenderBooleansAsCheckboxes(true);
        linesTableFrame.add(linesTable);

        // The number field derives its number from the date, so every date change re-runs that
        // derivation.
        dateField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                numberField.updateNumberField(getDispatchDate());
            }
        });

        numberField.setPrivilege(Privilege.CHANGE_DISPATCH_DOCUMENT_NUMBER);
        numberField.setDocumentType(DocumentType.DISPATCH_DOCUMENT);

        defaultDescription = CommentType.DISPATCH_DOCUMENT_COMMENT.getPredefinedDescription();
    }

    public void updateForm(DispatchDocument data) {
        // The base reset clears component modes, and for null it resets every component, so the
        // values below are set after that wipe.
        super.updateForm(data);

        if (data == null) {
            dateField.setDate(DateUtils.today());

            // With no sales order yet, nothing counts as dispatched and every line in the list
            // model is offered.
            Set<OrderLine> dispatchedOrderLines = salesOrderForm.getSalesOrder() == null
                    ? Collections.<OrderLine>emptySet()
                    : salesOrderForm.getSalesOrder().getDispatchedOrderLines();
            List<OrderLine> undispatchedOrderLines = new ArrayList<OrderLine>();
            for (OrderLine orderLine : (List<OrderLine>) salesOrderForm.getOrderLinesListModel().getList()) {
                // A line is skipped when it, or its getOriginalOrderLine, is already dispatched.
                // Example: the list holds A and B2, B2's original is B, and the dispatched set is
                // {B}; only A is offered.
                if (!dispatchedOrderLines.contains(orderLine)
                        && !dispatchedOrderLines.contains(orderLine.getOriginalOrderLine())) {
                    undispatchedOrderLines.add(orderLine);
                }
            }
            // The table gets the freshly built list, so the order form's own list model is left
            // untouched.
            linesTable.setListModel(new MutableListModelListImpl<OrderLine>(undispatchedOrderLines));
            // Every offered line starts checked, so by default the new document dispatches
            // everything that remains.
            linesTable.getCheckedOrderLines().addAll(undispatchedOrderLines);

            // Clears any previous number before deriving a new one from the default date.
            numberField.setNumber(null);
            numberField.updateNumberField(getDispatchDate());

            descriptionTextArea.setText(defaultDescription);

            showPricesCheckBox.setSelected(false);
        } else {
            dateField.setDate(data.getDocumentTimestamp());
            // An existing document shows only its own lines; the checked set is not touched on
            // this path.
            linesTable.setListModel(new MutableListModelListImpl<OrderLine>(data.getOrderLines()));

            numberField.setNumber(data.getNumber());

            descriptionTextArea.setText(data.getDescription());
        }
    }

    public DispatchDocument updateData(DispatchDocument data) {
        // New-document path; it dereferences salesOrderForm.getSalesOrder(), so a sales order must
        // exist by now.
        if (data == null) {
            Set<OrderLine> orderLinesToDispatch = new HashSet<OrderLine>();
            // Maps each checked line to the instance the sales order holds: the line itself if the
            // order contains it, otherwise its original line. A line matching neither throws
            // InternalError, and nothing has been dispatched yet at that point.
            for (OrderLine orderLine : getSelectedOrderLines()) {
                if (salesOrderForm.getSalesOrder().getOrderLines().contains(orderLine)) {
                    orderLinesToDispatch.add(orderLine);
                } else if (salesOrderForm.getSalesOrder().getOrderLines().contains(orderLine.getOriginalOrderLine())) {
                    orderLinesToDispatch.add(orderLine.getOriginalOrderLine());
                } else {
                    throw new InternalError("this should not happen! ");
                }
            }

            // The sales order marks the lines dispatched and builds the document in one call,
            // using the form's date.
            data = salesOrderForm.getSalesOrder().dispatchAndCreateDocument(getDispatchDate(),
                    orderLinesToDispatch);
        } else {
            // Only existing documents re-check the number here; new ones rely on
            // assertFormDataValid being called first.
            numberField.validateInput("DispatchDocument", data);
        }

        // The number is written only if one was entered; otherwise the document keeps the number
        // it already has.
        if (numberField.isEntered()) {
            data.setNumber(numberField.getNumber());
        }

        if (data != null) {
            // Keeps the document timestamp and any dispatch event timestamp equal to the form
            // date.
            data.setDocumentTimestamp(getDispatchDate());
            if (data.getDispatchEvent() != null) {
                data.getDispatchEvent().setTimestamp(getDispatchDate());
            }
        }
        data.setDescription(descriptionTextArea.getText());

        // Totals are recomputed last, after the lines and fields are in place.
        data.recalculateTotals();

        return data;
    }

    /**
     * Returns the table's own checked set, the same set updateForm fills, so callers see later
     * ticks.
     */
    public Set<OrderLine> getSelectedOrderLines() {
        return linesTable.getCheckedOrderLines();
    }

    /**
     * The checks run in this order and the first failure throws FieldValidationException. The
     * first two show their own error dialog and throw with an empty message anchored at mainPanel;
     * the date check passes its message and dateField instead.
     */
    public void assertFormDataValid(DispatchDocument data) {
        if (salesOrderForm.getPurchaser() == null
                && !isProtelRoomTransfer(data)) {
            UserExceptionDialog.showError(this,
                    I18n.i18n("DispatchDocumentForm.DispatchHasNoPurchaser",
                            "There is no purchaser specified for this order, so it can't be dispatched!"));
            throw new FieldValidationException("", mainPanel);
        }

        if (Workstation.currentWorkstation().getDefaultInventory() == null) {
            UserExceptionDialog.showError(this,
                    I18n.i18n("DispatchDocumentForm.DispatchHasNoInventory",
                            "There is no inventory specified for this workstation, so this order can't be dispatched!"));
            throw new FieldValidationException("", mainPanel);
        }

        if (getDispatchDate() == null) {
            throw new FieldValidationException(
                    I18n.i18n("DispatchDocumentForm.NoDateEntered", "You need to enter dispatch document date!"),
                    dateField);
        }

        numberField.validateInput("DispatchDocument", data);

        // Last check: data for the vendor party must not be locked at the dispatch date.
        DataLockingUtils.assertNotLocked(salesOrderForm.getVendorParty(), getDispatchDate());
    }

    /**
     * True only when the document's order is a SalesOrder whose ProtelRequestReference has a
     * non-empty room; null data, other order types or a null or empty room give false.
     */
    private boolean isProtelRoomTransfer(DispatchDocument data) {
        if (data == null) {
            return false;
        }

        Order order = data.getOrder();
        if (order instanceof SalesOrder) {
            ProtelRequestReference protelRequestReference = ((SalesOrder) order).getProtelRequestReference();

            return protelRequestReference != null && protelRequestReference.getRoom() != null
                    && !protelRequestReference.getRoom().isEmpty();

        }

        return false;
    }

    private Date getDispatchDate() {
        return dateField.getDate();
    }

    /**
     * For a new document, any entered date or number, or a note differing from the default
     * comment, counts as a change; otherwise each field is compared with the document's value.
     */
    public boolean isModified(DispatchDocument data) {
        if (data == null) {
            return dateField.isEntered()
                    || numberField.isEntered()
                    || ObjectUtils.isDifferent(descriptionTextArea.getText(), defaultDescription);
        }

        return ObjectUtils.isDifferent(getDispatchDate(), data.getDocumentTimestamp())
                || numberField.isModified(data.getNumber())
                || ObjectUtils.isDifferent(descriptionTextArea.getText(), data.getDescription());
    }

    /**
     * Dereferences the number field's number to put its full form into the message; returns true
     * only for a YES answer.
     */
    public boolean confirmCancel() {
        return MgOptionPane.showConfirmDialog(this,
                I18n.i18n("DispatchDocumentForm.VoidDispatchDocumentMessage",
                        "Are you sure you want to void dispatch document {0}?",
                        new Object[]{numberField.getNumber().getFullNumber()}),
                I18n.i18n("DispatchDocumentForm.VoidDispatchDocument.Title", "Void dispatch document?"),
                MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES;
    }

    public boolean canDocumentBeVoided(DispatchDocument document) {
        return !document.isCancelled();
    }

    public boolean canDocumentBeRestored(DispatchDocument document) {
        // Restoring needs a cancelled document whose order currently has no dispatched lines; the
        // order is cast to SalesOrder.
        return document.isCancelled()
                && ((SalesOrder) document.getOrder()).getDispatchedOrderLines().isEmpty();
    }

    /**
     * Because this is false, the buttons panel keeps the e-document button hidden for dispatch
     * documents.
     */
    public boolean isEDocumentPossible() {
        return false;
    }

    public boolean isEDocumentEnabled() {
        return false;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The date chooser is switched through setEditable2, the text area through setEditable and
        // the checkbox through setEnabled.
        dateField.setEditable2(enabled);
        showPricesCheckBox.setEnabled(enabled);
        descriptionTextArea.setEditable(enabled);
    }

    /**
     * Builds the form's component tree.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Three rows by five columns: row 0 holds the number label and field, the date label and
        // chooser, and the price checkbox; row 1 holds the lines table across all five columns;
        // row 2 holds the note labels in column 0 and the note area across columns 1 to 4.
        mainPanel.setLayout(new GridLayoutManager(3, 5, new Insets(0, 0, 0, 0), -1, -1));
        linesTableFrame = new JPanel();
        linesTableFrame.setLayout(new BorderLayout(0, 0));
        mainPanel.add(linesTableFrame,
                new GridConstraints(1, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0,
                        false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Number:");
        mgLabel1.setZz_i18n("DispatchDocumentForm.NumberLabel");
        mainPanel.add(mgLabel1,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        numberField = new DocumentNumberField();
        mainPanel.add(numberField,
                new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Dispatch document date:");
        mgLabel2.setZz_i18n("DispatchDocumentForm.DateLabel");
        mainPanel.add(mgLabel2,
                new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateField = new JDateTimeChooser();
        dateField.setExcessiveDateOffsetWarningEnabled(true);
        mainPanel.add(dateField,
                new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showPricesCheckBox = new MgCheckBox();
        showPricesCheckBox.setText("Show prices");
        showPricesCheckBox.setZz_i18n("DispatchDocumentForm.ShowPricesCheckBox");
        mainPanel.add(showPricesCheckBox,
                new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, 0));
        mainPanel.add(panel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTH,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        // Keeps the label's font family and style but shrinks it to size 9.
        mgLabel3.setFont(new Font(mgLabel3.getFont().getName(), mgLabel3.getFont().getStyle(), 9));
        mgLabel3.setText("(shown on document)");
        // 1 is SwingConstants.TOP, so the text sits at the top of the label.
        mgLabel3.setVerticalAlignment(1);
        mgLabel3.setZz_i18n("DispatchDocumentForm.ShownOnDocumentLabel");
        panel1.add(mgLabel3,
                new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Note:");
        mgLabel4.setToolTipText("This comment is visible on invoice");
        mgLabel4.setZz_i18n("DispatchDocumentForm.DescriptionLabel");
        panel1.add(mgLabel4,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(2, 1, 1, 4, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0,
                false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setColumns(40);
        descriptionTextArea.setEnabled(true);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setRows(3);
        // Lines wrap at character boundaries, not at word boundaries.
        descriptionTextArea.setWrapStyleWord(false);
        scrollPane1.setViewportView(descriptionTextArea);
        // Both note labels name the text area as the component they label.
        mgLabel3.setLabelFor(descriptionTextArea);
        mgLabel4.setLabelFor(descriptionTextArea);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
