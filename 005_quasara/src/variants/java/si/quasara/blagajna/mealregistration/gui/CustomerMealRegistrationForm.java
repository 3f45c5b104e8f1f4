package si.quasara.blagajna.mealregistration.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JOk;
import si.quasara.blagajna.common.mainwindow.StatusBar;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.blagajna.device.cardreader.CardReader;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.mealregistration.MealRegistrationsManager;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.selectors.JCustomerField;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.DailyOffer;
import si.quasara.blagajna.registration.data.Registration;
import si.quasara.blagajna.registration.data.RegistrationManager;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgIconButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.panel.MarginHungryPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

public class CustomerMealRegistrationForm extends JPanel {

    private static final Logger LOG = Logger.getLogger(CustomerMealRegistrationForm.class);

    private Session session;

    private JPanel mainPanel;

    private JCustomerField customerField;
    private JOk okButton;

    private JScrollPane scrollPane;
    private MgButton cancelButton;
    private JOk okWithPrintButton;

    private MgLabel     customerLabel;
    private MgLabel customerNameLabel;

    private MgIconButton newVersionButton;

    private List<DailyOfferGroupRow> offersRows;

    private MealRegistrationsManager manager;

    private MealRegistrationsListener listener;

    private CardReaderListener cardReaderListener = new MyCardListener();
    private MyKeyEventDispatcher myKeyEventDispatcher = new MyKeyEventDispatcher();

    private DateTimeInterval offersInterval;

    private boolean embeddedInOtherForm;

    // ------------------------------------------------------------------------

    public CustomerMealRegistrationForm() {

        this(new DateTimeInterval(DateUtils.today(), null), false);

    }

    public CustomerMealRegistrationForm(DateTimeInterval offersInterval, boolean embeddedInOtherForm) {

        super(new BorderLayout());

        // Draw form.
        $$$setupUI$$$();
        putClientProperty("title", I18n.i18n("POSForm.MealRegistrations.Text", "Meal registrations"));
        add(mainPanel);

        // Initialize data members.
        this.offersInterval = offersInterval;
        this.embeddedInOtherForm = embeddedInOtherForm;
        okButton.setEnabled(false);
        cancelButton.setEnabled(false);
        okWithPrintButton.setEnabled(false);
        createSession();
        manager = new MealRegistrationsManager(Party.currentOrganizationUnit());

        customerField.setEnabled(!isKiosk());

        // If there is no need for operating with the selected party field => hide it.
        customerNameLabel.setVisible(!embeddedInOtherForm && isKiosk());
        customerField.setVisible(!embeddedInOtherForm && !isKiosk());
        customerLabel.setVisible(!embeddedInOtherForm);

        // Customer selection field listener.
        customerField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("PartySelected".equals(e.getActionCommand())) {
                    Party party = customerField.getParty();
                    LOG.info(party != null ? "Stranka izbrana: " + party.getName() : "Stranka ni izbrana.");
                    updateForm();
                }
            }
        });

        // Listeners for OK, Cancel and OKWithPrint buttons.
        okButton.addActionListener(buttonsActionListener);
        okWithPrintButton.addActionListener(buttonsActionListener);
        cancelButton.addActionListener(buttonsActionListener);

        newVersionButton.setToolTipText(I18n.i18n("FullScreenStatusBar.NewVersionButton.ToolTipText", "There is a new version available for download."));
        newVersionButton.setIcon(new ImageIcon(getClass().getResource("/icons48/Download.png")));
        StatusBar.decorateUpgradeIconButton(newVersionButton);

        updateForm();

    }

    private void updateForm() {

        LOG.info("Refresh forme.");

        // Render offers table.
        offersRows = getOffersRows();
        renderRows(offersRows);

        Party party = customerField.getParty();
        boolean partySelected = party != null;

        // Update all buttons associated with the selected customer.
        if (partySelected) {

            onCustomerSelected(party);

        }

        // Update customer name label (if visible in touch screen form)
        customerNameLabel.setText(partySelected ? party.getDisplayName() : I18n.i18n("POSForm.MealRegistrations.CustomerNotSelected.Text", "Customer not selected"));

        updateUiState(partySelected);

    }

    private List<DailyOfferGroupRow> getOffersRows() {

        List<DailyOfferGroupRow> rows = new ArrayList<>();
        for (DailyOffer dailyOffer : manager.getDailyOffers(session, offersInterval)) {
            boolean allowChanges = changesAllowed(dailyOffer) || !isKiosk();
            rows.add(new DailyOfferGroupRow(dailyOffer, allowChanges));
        }

        Collections.sort(rows);

        return rows;

    }

    private void renderRows(List<DailyOfferGroupRow> offersRows) {

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        for (DailyOfferGroupRow offerRow : offersRows) {

            offerRow.setEnabledAll(false);
            panel.add(offerRow, BorderLayout.CENTER);

        }

        scrollPane.getViewport().setView(new MarginHungryPanel(1,1, panel));

    }

    /**
     * Create a new session, if necessary.
     */
    private void createSession() {

        if (session == null || !session.isOpen()) {
            session = HibernateUtils.createSession();
        }

    }

    private void handleOkButton(boolean printRegisteredMeals) {

        Transaction tx = session.beginTransaction();
        try {

            manager.updateRegistrations(session, offersRows);
            tx.commit();

        } catch (Exception e) {

            LOG.error("Saving meal registrations failed.", e);
            tx.rollback();
            throw new UserException(I18n.i18n("POSForm.MealRegistrations.SaveFailed.Text", "Meal registrations could not be saved."));

        }

        if (printRegisteredMeals) {
            handlePrint();
        }

        if (listener != null) {

            LOG.info("Kreiranje naročila za neprocesirane prijave na obroke.");
            boolean createOrder = OrganizationUnitSettings.getInstance().isMealRegistrationsAutoOrderCreation();
            SalesOrder order = createOrder ? manager.createUnprocessedRegistrationsOrder(session) : null;
            listener.orderCreated(order);

        }

        // On kiosk replace the current customer with null party.
        if (isKiosk()) {
            customerField.setParty(null);
        }

    }

    public void setParty(Party party) {
        customerField.setParty(party);
    }

    // -------------------------------------------------------------------------

    private void onCustomerSelected(Party party) {

        manager.setParty(party);

        // Display selected registrations for the selected customer.
        for (DailyOfferGroupRow offerRow : offersRows) {

            Registration registration = RegistrationManager.getRegistration(
                    Party.currentOrganizationUnit(),
                    offerRow.getDailyOfferType(),
                    party,
                    offerRow.getDailyOfferDate(),
                    session
            );
            offerRow.setSelected(registration);

        }

        updateUiState(true);

    }

    // -------------------------------------------------------------------------

    private boolean changesAllowed(DailyOffer dailyOffer) {

        int fromHour = DateUtils.getHourOfDay(dailyOffer.getType().getValidInterval().getFromDate());
        int safetyBarrier = dailyOffer.getType().getSafetyBarrier();
        Date offerStart = DateUtils.setHoursOfDay(dailyOffer.getDate(), fromHour);
        DateTimeInterval unmodifiableInterval = new DateTimeInterval(
                DateUtils.addHours(offerStart, -safetyBarrier), null
        );

        return !unmodifiableInterval.contains(new Date());

    }

    private void updateUiState(boolean enabled) {

        for (DailyOfferGroupRow offersRow : offersRows) {

            offersRow.setEnabledAll(enabled);
            if (!enabled) {
                offersRow.deselectAll();
            }

        }

        okButton.setEnabled(enabled);
        okWithPrintButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);

    }

    // -------------------------------------------------------------------------

    @Override
    public void addNotify() {

        createSession();
        super.addNotify();

        CardReader.getInstance().addCardReaderListener(cardReaderListener);

        if (isKiosk()) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(myKeyEventDispatcher);
        }

    }

    @Override
    public void removeNotify() {

        CardReader.getInstance().removeCardReaderListener(cardReaderListener);

        if (isKiosk()) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(myKeyEventDispatcher);
        }

        super.removeNotify();
        session.close();

    }

    // -------------------------------------------------------------------------

    public interface MealRegistrationsListener {
        void orderCreated(SalesOrder order);
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {

        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }

    }

    private void handlePrint() {

        manager.printRegistrations();

    }

    // -------------------------------------------------------------------------

    private ActionListener buttonsActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if ("OK".equals(e.getActionCommand())) {

                handleOkButton(false);

            } else if ("cancel".equals(e.getActionCommand())) {

                customerField.setParty(null);

            } else if ("OkWithPrint".equals(e.getActionCommand())) {

                handleOkButton(true);

            }
        }
    };

    private class MyCardListener implements CardReaderListener {
        @Override
        public void cardSwiped(CardSwipedEvent event) {

            LOG.info("Card swiped event: " + event.getCode());

            // On kiosk a swipe while a party is selected deselects it.
            Party party = customerField.getParty();
            try {
                if (party == null || !isKiosk()) {
                    party = PartyDAO.getInstance(session).findByCardCode(event.getCode());
                } else {
                    customerField.setParty(null);
                    return;
                }

                if (party == null) {
                    if (!embeddedInOtherForm) {
                        showInvalidCardDialog();
                    }
                }

                customerField.setParty(party);
            } catch (NonUniqueResultException ex) {
                throw new UserException(I18n.i18n("RedeemRegistrationForm.CardAssignedToMoreThanOneParty", "This card is assigned to more than one person."));
            }

        }

        private void showInvalidCardDialog() {

            MgOptionPane.showConfirmDialog(CustomerMealRegistrationForm.this,
                    true,
                    I18n.i18n("POSForm.MealRegistrations.InvalidCardDialog.Message", "There is no customer with this card."),
                    I18n.i18n("POSForm.MealRegistrations.InvalidCardDialog.Title", "Invalid card"),
                    MgOptionPane.OptionType.OK_OPTION,
                    MgOptionPane.MessageType.ERROR_MESSAGE);

        }

    }

    public void setMealRegistrationsListener(MealRegistrationsListener listener) {
        this.listener = listener;
    }

    public void removeMealRegistrationsListener() {
        this.listener = null;
    }

    private boolean isKiosk() {
        return Workstation.currentWorkstation().getWorkstationType() == WorkstationType.KIOSK;
    }

    private class MyKeyEventDispatcher implements KeyEventDispatcher {

        private StringBuilder sbuf = new StringBuilder();

        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {

            if (e.getID() == KeyEvent.KEY_TYPED) {

                if (e.getKeyChar() == '\n') {
                    String cardCode = sbuf.toString().trim();
                    sbuf.setLength(0);
                    if (!cardCode.isEmpty()) {
                        cardReaderListener.cardSwiped(new CardSwipedEvent(cardCode));
                    }
                } else {
                    sbuf.append(e.getKeyChar());
                }

            }

            return true;

        }

    }

    // -------------------------------------------------------------------------

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 4, new Insets(20, 20, 20, 20), -1, -1));
        customerLabel = new MgLabel();
        customerLabel.setText("Oseba:");
        customerLabel.setZz_i18n("MealRegistrationForm.Customer");
        mainPanel.add(customerLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        customerField = new JCustomerField();
        mainPanel.add(customerField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        scrollPane = new JScrollPane();
        mainPanel.add(scrollPane, new GridConstraints(1, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(2, 0, 1, 4, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        okButton = new JOk();
        panel1.add(okButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        panel1.add(spacer2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        cancelButton = new MgButton();
        cancelButton.setActionCommand("cancel");
        cancelButton.setText("Cancel");
        cancelButton.setZz_i18n("MealRegistrationForm.CancelButton");
        panel1.add(cancelButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        okWithPrintButton = new JOk();
        okWithPrintButton.setActionCommand("OkWithPrint");
        okWithPrintButton.setLabel("OK with print");
        okWithPrintButton.setText("OK with print");
        okWithPrintButton.setZz_i18n("OkCancelPanel.OKButtonWithPrint");
        panel1.add(okWithPrintButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        newVersionButton = new MgIconButton();
        newVersionButton.setActionCommand("Upgrade");
        newVersionButton.setFocusPainted(true);
        newVersionButton.setIcon(new ImageIcon(getClass().getResource("/icons48/Download.png")));
        newVersionButton.setLabel("");
        newVersionButton.setMargin(new Insets(3, 6, 3, 6));
        newVersionButton.setRequestFocusEnabled(false);
        newVersionButton.setText("");
        panel1.add(newVersionButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        customerNameLabel = new MgLabel();
        customerNameLabel.setFontSizeFactor(1.5F);
        customerNameLabel.setText("Customer name");
        mainPanel.add(customerNameLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
