/*
 * Edits one reservation in a Swing form. It lists reservation types from the database, loads an
 * existing reservation into the widgets or sets defaults for a new one, checks the input, and then
 * writes the widgets back into the reservation and saves it in a transaction. The constructor
 * builds the widget tree first and only then wires types, the renderer and the buttons. updateForm
 * moves data into the widgets; updateData reverses that flow, calling validateReservation and
 * getDateInterval before saving through the inherited session. The reservationStatus field is
 * shared state: updateForm seeds it, the cancel and restore buttons change it, and updateData
 * copies it into the reservation.
 */
package si.quasara.blagajna.inventory.gui.reservation;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.FormCustomizer;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.ServicePointMultiComboBox;
import si.quasara.blagajna.common.gui.SummaryAbstractEditForm;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.dao.ReservationTypeDAO;
import si.quasara.blagajna.inventory.data.Reservation;
import si.quasara.blagajna.inventory.data.ReservationStatus;
import si.quasara.blagajna.inventory.data.ReservationSummary;
import si.quasara.blagajna.inventory.data.ReservationType;
import si.quasara.blagajna.inventory.data.Resource;
import si.quasara.blagajna.inventory.data.ResourceType;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.product.catalog.gui.ColorSquareIcon;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.keyboard.TextInputKeyboard;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class ReservationForm extends SummaryAbstractEditForm<Reservation, ReservationSummary> {
    /**
     * Every widget field below is assigned in $$$setupUI$$$, so that method must run before any
     * constructor code touches them.
     */
    private JPanel mainPanel;
    private JDateIntervalChooser dateIntervalChooser;
    private MgTextArea descriptionTextArea;
    private MgIntegerField numberOfReceiversField;
    private JLabel createdTimestampLabel;
    private MgCheckBox isReservationMoveableCheckBox;
    private JPartyField partyField;
    private MgButton customerArrivedButton;
    private JPartyField serviceReceiverPartyField;
    private JPanel okCancelPanel;
    private JLabel createdByLabel;
    private JPartyField userPartyComboBox;
    private ServicePointMultiComboBox servicePointMultiComboBox;
    private MgButton cancelReservationButton;
    private MgButton restoreReservationButton;
    private MgComboBox typeComboBox;
    private boolean editable;

    /**
     * Status chosen in the form, held apart from the reservation so that it reaches the entity
     * only when updateData runs; it starts as CONFIRMED for a new reservation, or as the loaded
     * reservation's status otherwise.
     */
    private ReservationStatus reservationStatus;

    /**
     * Locks or unlocks all input widgets together with the cancel and restore buttons. The two
     * text inputs use setEditable instead of setEnabled, so in Swing their contents stay
     * selectable and readable while edits are blocked.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        typeComboBox.setEnabled(editable);
        dateIntervalChooser.setEnabled(editable);
        partyField.setEnabled(editable);
        serviceReceiverPartyField.setEnabled(editable);
        userPartyComboBox.setEnabled(editable);
        servicePointMultiComboBox.setEnabled(editable);
        isReservationMoveableCheckBox.setEnabled(editable);
        numberOfReceiversField.setEditable(editable);
        descriptionTextArea.setEditable(editable);

        cancelReservationButton.setEnabled(editable);
        restoreReservationButton.setEnabled(editable);
    }

    public ReservationForm() {
        super(I18n.i18n("ReservationForm.ReservationTitle", "Reservation"));
        // The widgets must exist before mainPanel is added and before the combo box and buttons
        // are configured below.
        $$$setupUI$$$();
        add(mainPanel);

        // A short-lived session is opened only to read the types of the current organization unit;
        // the finally block closes it even when the query throws.
        Session session = HibernateUtils.createSession();
        try {
            // add types to the combo box
            typeComboBox.addItems(ReservationTypeDAO.getInstance(session).findAll(Party.currentOrganizationUnit()));
        } finally {
            session.close();
        }
        // Shows each type as a colour square of size 36 beside its name; a null entry, such as an
        // empty selection, is drawn with no icon and null text.
        typeComboBox.setRenderer(new MgListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                ReservationType type = (ReservationType) value;
                setIcon(type == null ? null : new ColorSquareIcon(type.getColor(), 36));
                return super.getListCellRendererComponent(list, type == null ? null : type.getName(), index, isSelected, cellHasFocus);
            }
        });
        // With zero or one type there is nothing to choose, so the combo box is hidden; with one
        // type, updateForm still selects index 0 for new reservations, so the type is saved
        // anyway.
        typeComboBox.setVisible(typeComboBox.getItemCount() > 1);

        // The "CustomerArrived" button's event is handed to a ForwardingActionListener built
        // around this form, unlike the two status buttons below, which set state first.
        customerArrivedButton.addActionListener(new ForwardingActionListener(this));
        // Restoring only sets the status back to CONFIRMED and fires "OK"; the change reaches the
        // reservation when updateData copies reservationStatus.
        restoreReservationButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                reservationStatus = ReservationStatus.CONFIRMED;
                fireActionPerformed("OK");
            }
        });
        // Cancelling works the same way but with CANCELLED, so a cancelled reservation keeps all
        // its other data and can later be restored.
        cancelReservationButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                reservationStatus = ReservationStatus.CANCELLED;
                fireActionPerformed("OK");
            }
        });

        // The movable checkbox is never shown, yet updateForm still sets it and updateData still
        // saves its value, so new reservations are stored as movable.
        isReservationMoveableCheckBox.setVisible(false);
        userPartyComboBox.setFilter(PartyFilter.USERS_ONLY);
        // The staff picker offers only users and is shown only when the unit's settings list user
        // resources; the service point picker is likewise tied to service point resources.
        userPartyComboBox.setVisible(OrganizationUnitSettings.getInstance().getReservationResourceTypes().contains(ResourceType.USER_RESOURCES));
        servicePointMultiComboBox.setVisible(OrganizationUnitSettings.getInstance().getReservationResourceTypes().contains(ResourceType.SERVICE_POINT_RESOURCES));
        // getDateInterval's isEmpty check and updateData's copy both read
        // getSelectedServicePoints, so this flag affects both of them.
        servicePointMultiComboBox.setReturnEmptyCollectionWhenAllItemsSelected(false);

        // Registers the service receiver and receiver count fields under the keys
        // "serviceReceiver" and "numberOfReceivers" with the form's FormCustomizer instance.
        FormCustomizer formCustomizer = FormCustomizer.getInstance(this);
        formCustomizer.registerField("serviceReceiver", serviceReceiverPartyField);
        formCustomizer.registerField("numberOfReceivers", numberOfReceiversField);

    }

    @Override
    protected void updateForm(boolean create) {
        // A null data means nothing has been loaded yet. The branch resets the widgets that hold
        // previous values and fills in creation details from the current clock and the current
        // user.
        if (data == null) {
            // we are creating a new reservation

            userPartyComboBox.setParty(null);
            if (typeComboBox.getItemCount() > 0) {
                typeComboBox.setSelectedIndex(0);
            }
            servicePointMultiComboBox.setSelectedServicePoints(Collections.<ServicePoint>emptySet());
            // The creation time shown here is only for display; updateData does not read this
            // label, so the stored timestamp comes from elsewhere.
            createdTimestampLabel.setText(I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD));
            createdByLabel.setText(User.currentUser().getUsername());
            // The status must be reset here because this form instance may have been used for a
            // cancelled reservation before.
            reservationStatus = ReservationStatus.CONFIRMED;
            numberOfReceiversField.setValue(1);
            isReservationMoveableCheckBox.setSelected(true);
            // The checkbox text is replaced with a users and service points wording, even though
            // the constructor keeps the checkbox hidden.
            isReservationMoveableCheckBox.setWidgetI18n(I18n.widgetI18n("ReservationForm.MovableCheckboxUserServicePoints", "Reservation can be moved between users/service points"));
            // A new reservation cannot yet be cancelled or restored, but the customer-arrived
            // action is available right away.
            cancelReservationButton.setVisible(false);
            restoreReservationButton.setVisible(false);
            customerArrivedButton.setVisible(true);

        } else {
            // we have loaded an existing reservation; the reserved person, or else the first service point, decides the time mode

            Resource res = data.getReservedPerson() == null ? data.getReservedServicePoints().iterator().next() : data.getReservedPerson();
            // The chooser's time mode follows the chosen resource. getDateInterval and
            // validateReservation both branch on isTimeEnabled, so this call decides how the dates
            // will later be checked and completed.
            dateIntervalChooser.setTimeEnabled(res.isHourOnDateIncluded());
            // The requester field is set only when a requester exists; with no requester,
            // partyField is left as it was.
            if (data.getRequester() != null) {
                partyField.setParty(data.getRequester().getParty());
            }
            typeComboBox.setSelectedItem(data.getType());
            createdTimestampLabel.setText(I18n.i18n(data.getCreatedTimestamp(), DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD));
            createdByLabel.setText(data.getCreatedBy().getUsername());
            dateIntervalChooser.setDateTimeInterval(data.getDateInterval());
            descriptionTextArea.setText(data.getDescription());
            // The count is written as text here, whereas the new-reservation branch uses
            // setValue(1).
            numberOfReceiversField.setText(String.valueOf(data.getNumberOfReceivers()));
            isReservationMoveableCheckBox.setSelected(data.isReservationMovable());
            reservationStatus = data.getReservationStatus();
            // Service points and the reserved person are both restored, so either or both
            // resources show up in the form.
            serviceReceiverPartyField.setParty(data.getServiceReceiver() == null ? null : data.getServiceReceiver().getParty());
            servicePointMultiComboBox.setSelectedServicePoints(data.getReservedServicePoints());
            userPartyComboBox.setParty(data.getReservedPerson());
            // Cancel is offered only for a reservation already stored in the database and not yet
            // cancelled, and restore only for a cancelled one. Customer-arrived shows for
            // CONFIRMED or RECEIVED, for example it stays hidden for CANCELLED.
            cancelReservationButton.setVisible(HibernateUtils.isPersistent(data) && data.getReservationStatus() != ReservationStatus.CANCELLED);
            restoreReservationButton.setVisible(data.getReservationStatus() == ReservationStatus.CANCELLED);
            customerArrivedButton.setVisible(data.getReservationStatus() == ReservationStatus.CONFIRMED || data.getReservationStatus() == ReservationStatus.RECEIVED);
        }
    }

    @Override
    public void updateData() {
        // Validation runs before anything is changed, so a BusinessException leaves data untouched
        // and nothing is saved.
        validateReservation();
        if (data == null) {
            // The creator is set only once, on creation; later edits keep the original creator.
            data = new Reservation();
            data.setCreatedBy(User.currentUser());
        }
        data.setType((ReservationType) typeComboBox.getSelectedItem());
        // Each selected service point is reloaded into the form's session before being attached,
        // so the reservation references instances bound to the session that saves it.
        Set<ServicePoint> servicePoints = new HashSet<ServicePoint>();
        for (ServicePoint servicePoint : servicePointMultiComboBox.getSelectedServicePoints()) {
            servicePoints.add(HibernateUtils.<ServicePoint>loadInSession(session, servicePoint));
        }
        // Clearing and refilling keeps the reservation's own collection instance and replaces its
        // contents, so service points deselected in the form are removed.
        data.getReservedServicePoints().clear();
        data.getReservedServicePoints().addAll(servicePoints);
        data.setReservedPerson(getReservedPerson());
        // getDateInterval may add check-in and checkout times to the chosen dates; see that
        // method.
        data.setDateInterval(getDateInterval());
        data.setDescription(descriptionTextArea.getText());
        data.setReservationStatus(reservationStatus);

        // The requester and the service receiver are each loaded into the session and stored as a
        // PartySummary, or as null when the field is empty.
        Party party = HibernateUtils.<Party>loadInSession(session, partyField.getParty());
        data.setRequester(party == null ? null : PartySummary.create(party));

        Party serviceReceiver = serviceReceiverPartyField.getParty();
        serviceReceiver = HibernateUtils.<Party>loadInSession(session, serviceReceiver);
        data.setServiceReceiver(serviceReceiver == null ? null : PartySummary.create(serviceReceiver));

        // An empty count field falls back to 1, the same default that updateForm shows for new
        // reservations.
        data.setNumberOfReceivers(numberOfReceiversField.getValue() == null ? 1 : numberOfReceiversField.getValue().intValue());
        data.setReservationMovable(isReservationMoveableCheckBox.isSelected());

        // Save and commit share one transaction on the inherited session; an exception in save
        // skips the commit.
        Transaction tx = session.beginTransaction();
        data.save(session);
        tx.commit();
    }

    /**
     * The staff picker holds a Party; it is loaded into the form's session and cast to Person, so
     * the picker must only yield parties that are persons, which the USERS_ONLY filter set in the
     * constructor serves.
     */
    private Person getReservedPerson() {
        Party reservedParty = userPartyComboBox.getParty();
        return (Person) HibernateUtils.loadInSession(session, reservedParty);
    }

    /**
     * Returns the chooser's interval unchanged when times are enabled or no service point is
     * chosen. Otherwise the times of day come from the service area of the first selected service
     * point only.
     */
    private DateTimeInterval getDateInterval() {
        DateTimeInterval dateInterval = dateIntervalChooser.getDateTimeInterval();
        if (! dateIntervalChooser.isTimeEnabled() && ! servicePointMultiComboBox.getSelectedServicePoints().isEmpty()) {
            // A separate session is opened here, apart from the form's own session, and the
            // finally block always closes it.
            Session session = HibernateUtils.createSession();
            try {
                List<ServicePoint> selectedServicePoints = servicePointMultiComboBox.getSelectedServicePoints();
                ServicePoint firstSelectedServicePoint = selectedServicePoints.get(0);
                ServiceArea serviceArea = HibernateUtils.loadInSession(session, firstSelectedServicePoint.getServiceArea());

                TimeOfDay defaultArrival = serviceArea.getCheckInTimeOfDay();
                TimeOfDay departure = serviceArea.getCheckoutTimeOfDay();
                // The times are applied unless check-in and checkout are both midnight. For
                // example, with check-in 14:00, checkout 10:00 and dates from day one to day
                // three, the result runs from day one at 14:00 to day three at 10:00; with both at
                // 00:00 the plain dates are kept.
                if (! defaultArrival.equals(new TimeOfDay(0, 0, 0)) || ! defaultArrival.equals(departure)) {
                    // select user chosen dates and add defined check-in and checkout times
                    dateInterval = new DateTimeInterval(DateUtils.createDate(dateInterval.getFromDate(), defaultArrival), DateUtils.createDate(dateInterval.getToDate(), departure));
                }
            } finally {
                session.close();
            }
        }

        return dateInterval;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    /**
     * Action listeners are kept in listenerList under the ActionListener key; fireActionPerformed
     * below reads the same list, so the two must use the same key.
     */
    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    @Override
    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    @Override
    protected void fireActionPerformed(ActionEvent event) {
        // Every registered listener receives the same event object, one after another, on the
        // calling thread.
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(event);
        }
    }

    /**
     * Throws a BusinessException with a translated message on the first failed rule: both interval
     * ends must be set; in time mode the two ends must differ; and at least one resource, staff or
     * service point, must be selected.
     */
    public void validateReservation() {
        // The status is copied here, but none of the checks below reads it.
        ReservationStatus selectedStatus = reservationStatus;

        if (dateIntervalChooser.getFromDate() != null && dateIntervalChooser.getToDate() != null) {
            if (dateIntervalChooser.isTimeEnabled()) {
                // In time mode getDateInterval returns the chooser's interval unchanged, so this
                // compares the exact times the user chose, for example 10:00 to 10:00 on the same
                // day is rejected.
                DateTimeInterval dateInterval = getDateInterval();
                if (dateInterval.getFromDate().equals(dateInterval.getToDate())) {
                    throw new BusinessException(I18n.i18n("ReservationForm.DateIntervalsEqualError", "The interval dates can not be equal. Please choose the correct interval!"));
                }
            }
            // Both pickers are checked through getSelectedItem, so one chosen resource of either
            // kind is enough.
            if (userPartyComboBox.getSelectedItem() == null && servicePointMultiComboBox.getSelectedItem() == null) {
                throw new BusinessException(I18n.i18n("ReservationForm.ResourceChooserEmptyError", "The reservation resources must be selected. Please, selected at least one resource."));
            }
        } else {
            throw new BusinessException(I18n.i18n("ReservationForm.DateIntervalsEmptyError", "The interval dates can not be null. Please choose the correct interval!"));
        }
    }

    @Override
    public void addAdditionalButtons(JPanel leftPanel, JPanel rightPanel) {
        super.addAdditionalButtons(leftPanel, rightPanel);
        // The right-hand button panel from the superclass is moved into okCancelPanel, which sits
        // in the bottom-right cell of mainPanel.
        okCancelPanel.add(rightPanel);
    }

    @Override
    protected ReservationSummary createDataSummary() {
        // The summary is built from the current data, so it reflects the last updateData or load.
        return new ReservationSummary(data);
    }

    /**
     * Builds the widget tree into an 11-row, 4-column grid: type in row 0; interval, spacer and
     * status buttons in row 1; service points, staff, movable flag, receiver count, requester,
     * service receiver and description in rows 2 to 8; creation details in row 9; the keyboard and
     * okCancelPanel in row 10.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(11, 4, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel descriptionLabel = new MgLabel();
        descriptionLabel.setText("Opomba:");
        // Each label and button gets both a literal text and a key passed to setZz_i18n.
        descriptionLabel.setZz_i18n("EditReservationForm.DescriptonLabel");
        mainPanel.add(descriptionLabel, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setColumns(40);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setRows(3);
        descriptionTextArea.setWrapStyleWord(true);
        scrollPane1.setViewportView(descriptionTextArea);
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Rezervira / Plačnik:");
        mgLabel1.setZz_i18n("EditReservationForm.RequesterLabel");
        mainPanel.add(mgLabel1, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Prejemnik storitve:");
        mgLabel2.setZz_i18n("ReservationForm.ServiceReceiverLabel");
        mainPanel.add(mgLabel2, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        serviceReceiverPartyField = new JPartyField();
        mainPanel.add(serviceReceiverPartyField, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Prihod:");
        mgLabel3.setZz_i18n("EditReservationForm.IntervalDateLabel");
        mainPanel.add(mgLabel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        partyField = new JPartyField();
        mainPanel.add(partyField, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        // A nested one-row panel lays out the creation date and creator as label and value pairs
        // in its four columns.
        panel1.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        createdTimestampLabel = new JLabel();
        createdTimestampLabel.setText("date");
        panel1.add(createdTimestampLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Datum rezervacije:");
        mgLabel4.setZz_i18n("EditReservationForm.DateReceivedLabel");
        panel1.add(mgLabel4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Vnesel:");
        mgLabel5.setZz_i18n("EditReservationForm.CreatedByLabel");
        panel1.add(mgLabel5, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        createdByLabel = new JLabel();
        createdByLabel.setText("user");
        panel1.add(createdByLabel, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("Service point(s):");
        mgLabel6.setZz_i18n("ReservationForm.ReserveServicePointsLabel");
        mainPanel.add(mgLabel6, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel7 = new MgLabel();
        mgLabel7.setText("Staff:");
        mgLabel7.setZz_i18n("ReservationForm.ReserveUsersLabel");
        mainPanel.add(mgLabel7, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        userPartyComboBox = new JPartyField();
        mainPanel.add(userPartyComboBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        servicePointMultiComboBox = new ServicePointMultiComboBox();
        mainPanel.add(servicePointMultiComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        isReservationMoveableCheckBox = new MgCheckBox();
        isReservationMoveableCheckBox.setText("Rezervacija se lahko prestavi med mesti strežbe");
        isReservationMoveableCheckBox.setZz_i18n("EditReservationForm.MovableCheckbox");
        mainPanel.add(isReservationMoveableCheckBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel8 = new MgLabel();
        mgLabel8.setText("Št. oseb:");
        mgLabel8.setZz_i18n("EditReservationForm.NumberOfPersonsLabel");
        mainPanel.add(mgLabel8, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        numberOfReceiversField = new MgIntegerField();
        numberOfReceiversField.setColumns(4);
        mainPanel.add(numberOfReceiversField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        okCancelPanel = new JPanel();
        // A BorderLayout panel that is empty here; addAdditionalButtons later adds the right-hand
        // button panel to it.
        okCancelPanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(okCancelPanel, new GridConstraints(10, 3, 1, 1, GridConstraints.ANCHOR_SOUTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        // The status buttons sit side by side in this panel: restore in column 0, cancel in column
        // 1 and customer-arrived in column 2.
        panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), 5, -1));
        mainPanel.add(panel2, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        cancelReservationButton = new MgButton();
        cancelReservationButton.setActionCommand("CancelReservation");
        cancelReservationButton.setBorderPainted(true);
        cancelReservationButton.setMargin(new Insets(3, 3, 3, 3));
        // The text contains a line break meant to split the caption over two lines.
        cancelReservationButton.setText("Cancel\nreservation");
        cancelReservationButton.setZz_i18n("EditReservationForm.CancelReservationButton");
        panel2.add(cancelReservationButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        restoreReservationButton = new MgButton();
        restoreReservationButton.setActionCommand("RestoreReservation");
        restoreReservationButton.setBorderPainted(true);
        restoreReservationButton.setMargin(new Insets(3, 3, 3, 3));
        restoreReservationButton.setText("Restore\nreservation");
        restoreReservationButton.setZz_i18n("EditReservationForm.RestoreReservationButton");
        panel2.add(restoreReservationButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        customerArrivedButton = new MgButton();
        customerArrivedButton.setActionCommand("CustomerArrived");
        customerArrivedButton.setBorderPainted(true);
        customerArrivedButton.setText("Stranka je prišla");
        customerArrivedButton.setZz_i18n("EditReservationForm.CustomerArrivedButton");
        panel2.add(customerArrivedButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        // The spacer in column 2 takes up spare width, pushing the status button panel to the
        // right edge.
        mainPanel.add(spacer1, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final MgLabel mgLabel9 = new MgLabel();
        mgLabel9.setText("Type:");
        mgLabel9.setZz_i18n("EditReservationForm.TypeLabel");
        mainPanel.add(mgLabel9, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        typeComboBox = new MgComboBox();
        mainPanel.add(typeComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // An on-screen text keyboard sits below the creation details, in the same column as the
        // input fields.
        final TextInputKeyboard textInputKeyboard1 = new TextInputKeyboard();
        mainPanel.add(textInputKeyboard1, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // setLabelFor ties each label to its widget, so Swing can pass a label mnemonic or
        // accessibility name to that widget.
        descriptionLabel.setLabelFor(descriptionTextArea);
        mgLabel1.setLabelFor(partyField);
        mgLabel2.setLabelFor(serviceReceiverPartyField);
        mgLabel3.setLabelFor(dateIntervalChooser);
        mgLabel6.setLabelFor(servicePointMultiComboBox);
        mgLabel7.setLabelFor(userPartyComboBox);
        mgLabel8.setLabelFor(numberOfReceiversField);
        mgLabel9.setLabelFor(typeComboBox);
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same mainPanel that the constructor adds to the form.
        return mainPanel;
    }

}
