/*
 * Edits one SalesInterval record in a Swing form. updateForm copies the entity's timestamps,
 * users, organization unit and transfer flag into the widgets. updateData validates the widgets,
 * then loads or creates the entity in the inherited session and saves it in one transaction
 * together with an inventory recalculation. isModified compares the widgets with the entity and
 * treats timestamps that differ only in milliseconds as equal. handleHibernateException rolls back
 * and turns two database error markers into user dialogs. $$$setupUI$$$ builds the layout and must
 * run before any widget field is used.
 */
package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.HibernateException;
import org.hibernate.Transaction;
import org.hibernate.exception.GenericJDBCException;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.SalesIntervalUtils;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.user.UserComboBox;
import si.quasara.common.FieldRequiredException;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

public class SalesIntervalForm extends ObjectAbstractEditForm<SalesInterval> {

    private JPanel mainPanel;
    private UserComboBox begunUserComboBox;
    private UserComboBox finishedUserComboBox;
    private OrganizationUnitComboBox orgUnitComboBox;
    private JDateTimeChooser startTimestampField;
    private JDateTimeChooser stopTimestampField;
    /**
     * Shown only to a hardcoded user when fidelity invoicing is enabled; its visibility also
     * decides which save call updateData makes.
     */
    private MgCheckBox isTransferredCheckBox;

    public SalesIntervalForm() {
        super(I18n.i18n("SalesIntervalForm.Title", "Sales Interval"));
        // Creates every widget field, which is null before this call, so it has to come before
        // add(mainPanel) and the setSecondsEnabled calls.
        $$$setupUI$$$();
        add(mainPanel);
        // Seconds are editable so the fields hold second precision, which matches the second-level
        // comparison in isDifferentIgnoringMillis.
        startTimestampField.setSecondsEnabled(true);
        stopTimestampField.setSecondsEnabled(true);
        setupFieldsVisibility();
    }

    private void setupFieldsVisibility() {
        boolean hardcodedUser = User.currentUser().isHardcoded();
        // Evaluated in the constructor from the current user and the fidelity setting at that
        // moment.
        isTransferredCheckBox.setVisible(hardcodedUser && Mediator.getInstance().isFidelityInvoicingEnabled());
    }

    @Override
    protected void updateForm(boolean isClone) {
        // With no entity, as for a new interval, the widgets keep their initial values.
        if (data != null) {
            startTimestampField.setDate(data.getBeginTimestamp());
            stopTimestampField.setDate(data.getFinishTimestamp());
            begunUserComboBox.setSelectedItem(data.getBegunByUser() == null ? null : data.getBegunByUser());
            finishedUserComboBox.setSelectedItem(data.getFinishedByUser() == null ? null : data.getFinishedByUser());
            orgUnitComboBox.setOrganizationUnit(data.getOrganizationUnit());
            isTransferredCheckBox.setSelected(data.isTransferredToFidelity());
        }
    }

    @Override
    protected void updateData() {
        // The open-orders check runs only when an existing interval is being finished now: it has
        // no finish timestamp yet and the user has filled in the stop field. Creating a new
        // interval never runs it.
        if (data != null && data.getFinishTimestamp() == null && stopTimestampField.getDate() != null) {
            checkNoOpenOrders(data);
        }
        
        // The required-field checks throw before any entity is loaded or any transaction begins,
        // so a failure leaves data and the session untouched.
        if (startTimestampField.getDate() == null) {
            throw new FieldRequiredException(I18n.i18n("SalesIntervalForm.StartTimestampLabel.Text"));
        }

        User beginUser = begunUserComboBox.getUser();
        if (beginUser == null) {
            throw new FieldRequiredException(I18n.i18n("SalesIntervalForm.BegunUserLabel.Text"));
        }

        // The organization unit is not validated and may be null.
        Party organizationUnit = orgUnitComboBox.getOrganizationUnit();

        // A new entity gets its interval through the constructor. An existing one is reloaded into
        // the form's session, so the setters and save below act on a session-bound instance.
        if (data == null) {
            data = new SalesInterval(getDateTimeInterval(), beginUser);
        } else {
            data = HibernateUtils.loadInSession(session, data);
        }
        data.setTransferredToFidelity(isTransferredCheckBox.isSelected());

        Transaction tx = session.beginTransaction();
        // The stored interval is overwritten only when it differs beyond milliseconds. For a
        // stored start of 09:45:12.345 and a field value of 09:45:12, both truncate to 09:45:12,
        // so the stored value and its milliseconds are kept.
        if (isDifferentIgnoringMillis(getDateTimeInterval(), data.getDateInterval())) {
            data.setDateInterval(getDateTimeInterval());
        }
        // Computed after the interval may have been replaced, so it is derived from the entity as
        // it will be saved.
        data.setStockUpdateTimestamp(SalesIntervalManager.getStockUpdateTimestamp(data));
        data.setBegunByUser(beginUser);
        data.setFinishedByUser(finishedUserComboBox.getUser());
        data.setOrganizationUnit(organizationUnit);
        // The two save calls differ only by the extra false argument, which is passed only when
        // the transfer checkbox is shown.
        if (isTransferredCheckBox.isVisible()) {
            data.save(session, false);
        } else {
            data.save(session);
        }
        // Inventory is recalculated inside the same transaction, so it commits together with the
        // saved interval.
        InventoryUtils.recalculateInventory(session);
        tx.commit();
    }

    private void checkNoOpenOrders(SalesInterval salesInterval) {
        // Throws a UserException when the interval still has open orders, unless the organization
        // unit setting allows finishing despite open orders.
        if (!OrganizationUnitSettings.getInstance().isSaleFinishDespiteOpenedOrdersAllowed()) {
            if (SalesOrderDAO.getInstance(session).areOrdersOpen(salesInterval)) {
                throw new UserException(I18n.i18n("CashRegisterForm.CannotFinishSalesBecauseOfOpenOrders",
                        "Some open orders are preventing sale to finish."));
            }
        }
    }

    private DateTimeInterval getDateTimeInterval() {
        // Either end may be null, since the pickers may be empty; updateData rejects only a
        // missing start.
        return new DateTimeInterval(startTimestampField.getDate(), stopTimestampField.getDate());
    }

    /*
    Handle exceptions that the Database or Hibernate library throws, mainly because of user error.
     */
    @Override
    protected boolean handleHibernateException(HibernateException ex) {
        // The superclass gets the first chance, and when it handles the exception true is returned
        // with no further action.
        if (!super.handleHibernateException(ex)) {
            if (ex instanceof GenericJDBCException) {
                // Rolls back before any dialog so no transaction is left open; the guard covers a
                // missing session or transaction.
                if (session != null && session.getTransaction() != null) {
                    session.getTransaction().rollback();
                }
                GenericJDBCException genericJDBCException = (GenericJDBCException) ex;
                String message = genericJDBCException.getSQLException().getMessage();
                if (message != null) {
                    // The first marker may appear anywhere in the driver message, and the whole
                    // message goes to SalesIntervalUtils to build the overlap text. The second
                    // marker must end the message.
                    if (message.contains("[MG01]")) {
                        UserExceptionDialog.showError(this, SalesIntervalUtils.getOverlapSalesIntervalMessage(message));
                        return true;
                    } else if (message.endsWith("[MG02]")) {
                        UserExceptionDialog.showError(this,
                                I18n.i18n("SalesInterval.SalesIntervalNotLatestOrOthersOpenMessage",
                                        "There are either still open sales intervals or intervals later than the new one!"));
                        return true;
                    }
                }
            }
        } else {
            return true;
        }
        // False means the exception was not handled here. This includes a JDBC exception without
        // either marker, whose transaction has already been rolled back.
        return false;
    }

    @Override
    public boolean isModified() {
        if (data == null) {
            // For a new interval, any value entered in any widget counts as a modification.
            return startTimestampField.isEntered()
                    || stopTimestampField.isEntered()
                    || begunUserComboBox.getUser() != null
                    || orgUnitComboBox.isModified()
                    || finishedUserComboBox.getUser() != null
                    || isTransferredCheckBox.isEntered();
        } else {
            // For an existing interval, each widget is compared with the entity, and timestamps
            // are compared at second precision.
            return isDifferentIgnoringMillis(getDateTimeInterval(), data.getDateInterval())
                    || ObjectUtils.isDifferent(begunUserComboBox.getUser(), data.getBegunByUser())
                    || ObjectUtils.isDifferent(orgUnitComboBox.getOrganizationUnit(), data.getOrganizationUnit())
                    || ObjectUtils.isDifferent(finishedUserComboBox.getUser(), data.getFinishedByUser())
                    || ObjectUtils.isDifferent(isTransferredCheckBox.isSelected(), data.isTransferredToFidelity());
        }
    }

    private static boolean isDifferentIgnoringMillis(DateTimeInterval interval1, DateTimeInterval interval2) {
        // Both intervals are truncated to seconds first, so ends of 10:00:00.999 and 10:00:00.000
        // compare as equal.
        return ObjectUtils.isDifferent(interval1.truncToSeconds(), interval2.truncToSeconds());
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Five rows by four columns. Row 0 holds the organization unit across columns 1 to 3. Rows
        // 1 and 2 pair start and end in columns 0 and 1 with the begun and finished users in
        // columns 2 and 3. Row 3 holds the entry hint and row 4 the transfer checkbox.
        mainPanel.setLayout(new GridLayoutManager(5, 4, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Begun by:");
        mgLabel1.setZz_i18n("SalesIntervalForm.BegunUserLabel");
        mainPanel.add(mgLabel1, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Finished by:");
        mgLabel2.setZz_i18n("SalesIntervalForm.FinishedUserLabel");
        mainPanel.add(mgLabel2, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        finishedUserComboBox = new UserComboBox();
        mainPanel.add(finishedUserComboBox, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        begunUserComboBox = new UserComboBox();
        mainPanel.add(begunUserComboBox, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Start:");
        mgLabel3.setZz_i18n("SalesIntervalForm.StartTimestampLabel");
        mainPanel.add(mgLabel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("End:");
        mgLabel4.setZz_i18n("SalesIntervalForm.StopTimestampLabel");
        mainPanel.add(mgLabel4, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        startTimestampField = new JDateTimeChooser();
        mainPanel.add(startTimestampField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        stopTimestampField = new JDateTimeChooser();
        mainPanel.add(stopTimestampField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Organization unit:");
        mgLabel5.setZz_i18n("SalesIntervalForm.OrgUnitLabel");
        mainPanel.add(mgLabel5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        orgUnitComboBox = new OrganizationUnitComboBox();
        mainPanel.add(orgUnitComboBox, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("How to enter the start and end date/time: Type \"07052012 0945\" for 7th May 2012 at 9:45");
        mgLabel6.setZz_i18n("SalesIntervalForm.TimestampEntryExample");
        mainPanel.add(mgLabel6, new GridConstraints(3, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        isTransferredCheckBox = new MgCheckBox();
        isTransferredCheckBox.setText("Is transferred");
        isTransferredCheckBox.setZz_i18n("SalesIntervalForm.IsTransferredCheckBox");
        mainPanel.add(isTransferredCheckBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // setLabelFor binds each label to its field, so a label's mnemonic moves focus to that
        // field.
        mgLabel3.setLabelFor(startTimestampField);
        mgLabel4.setLabelFor(stopTimestampField);
        mgLabel5.setLabelFor(orgUnitComboBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the panel built by $$$setupUI$$$, which the constructor also adds to the form.
        return mainPanel;
    }
}
