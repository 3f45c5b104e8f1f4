package si.quasara.blagajna.mealregistration.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.cardreader.CardReader;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.mealregistration.MealConsumptionPreviewListener;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.selectors.JCustomerField;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.registration.data.Registration;
import si.quasara.blagajna.registration.data.RegistrationManager;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;
import si.quasara.integration.ServerIntegration;

public class MealsDispatchingForm extends JPanel {

    private static final Logger LOG = Logger.getLogger(MealsDispatchingForm.class);

    private JPanel mainPanel;
    private JPanel topPanel;
    private JPanel bottomPanel;
    private JPanel centerPanel;
    private JCustomerField customerComboBox;
    private JPanel contentPanel;
    private MgLabel messageLabel;
    private JPanel registrationsFormPanel;
    private JPanel messagePanel;
    private MgButton consumptionReportButton;

    private Session session;
    private CardReaderListener cardReaderListener = new MyCardListener();
    private Party currentParty;

    private CustomerMealRegistrationForm registrationsForm;
    private MealConsumptionPreviewListener previewListener;

    public MealsDispatchingForm() {
        super(new BorderLayout());
        $$$setupUI$$$();
        add(mainPanel);

        if (OrganizationUnitSettings.getInstance().isShowRegistrationsOnMealDispatchingForm()) {
            registrationsForm = new CustomerMealRegistrationForm(true) {
                @Override
                @NotNull
                public DateTimeInterval getDateInterval() {
                    return new DateTimeInterval(DateUtils.tomorrow(), null);
                }
            };
            registrationsFormPanel.add(registrationsForm);
        }

        customerComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final Party party = customerComboBox.getParty();
                if (party != null && !party.equals(currentParty)) {
                    currentParty = (Party) HibernateUtils.loadInSession(session, party);
                    onCustomerSelected(party);
                } else if (party == null) {
                    currentParty = null;
                    showError(I18n.i18n("MealsDispatchingForm.Error.InvalidCard", "Invalid card."));
                }
            }
        });
        consumptionReportButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (previewListener != null) {
                    previewListener.showPreview(currentParty);
                }
            }
        });
    }

    public void onCustomerSelected(final Party party) {
        consumptionReportButton.setEnabled(party != null);
        final List<Registration> validRegistrations = getValidRegistration(party);

        if (registrationsForm != null) {
            registrationsForm.setParty(party);
        }
        if (validRegistrations.size() > 1) {
            handleMultipleRegistrations(validRegistrations);
        } else if (validRegistrations.isEmpty()) {
            handleNoRegistrations();
        } else {
            final Registration registration = validRegistrations.get(0);
            if (registration.isConsumed()) {
                final SalesOrder salesOrder = (SalesOrder) SalesOrderDAO.getInstance(session).findById(registration.getOrderId(), false);
                showError(I18n.i18n("MealsDispatchingForm.Error.MealConsumed",
                        "Meal consumed at {0} ({1}).",
                        I18n.i18n(salesOrder.getCreatedTimestamp(), DateFormatKey.SHORT_TIME_ZEROPAD),
                        registration.getCatalogProduct().getName())
                );
            } else {
                updateForm(registration);
                handleMealDispatch(registration);
            }
        }

    }


    private List<Registration> getValidRegistration(final Party party) {
        final List<Registration> validRegistrations = new ArrayList<Registration>();
        final List<Registration> registrations = RegistrationManager.getRegistrations(
                Party.currentOrganizationUnit(),
                party,
                DateTimeInterval.wholeDayToday(),
                session);
        for (Registration registration : registrations) {
            if (registration.getDailyOfferType().isValidNow()) {
                validRegistrations.add(registration);
            }
        }
        return validRegistrations;
    }

    private void handleMealDispatch(final Registration registration) {
        LOG.info("Izdajanje obroka " + registration.getDailyOfferType().getName() + " / "
                + registration.getCatalogProduct().getName());

        updateForm(registration);
        final DispatchDocument dispatchDocument = createOrderAndDispatchDocument(registration);
        if (dispatchDocument==null) {
            showError(I18n.i18n("MealsDispatchingForm.Error.DispatchDocNotIssued", "Document not issued."));
        }
    }

    private DispatchDocument createOrderAndDispatchDocument(Registration registration) {
        final Transaction tx = session.beginTransaction();
        DispatchDocument dispatchDocument=null;
        try {
            InventoryUtils.disableInventoryTriggers(session);
            final SalesOrder salesOrder = createOrder(registration);
            dispatchDocument = salesOrder.issueDispatchDocument(session);
            registration.setOrder(salesOrder);
            salesOrder.save();
            registration.save();
            tx.commit();
            LOG.info("Kreirano naročilo "+salesOrder.getNumber().getFullNumber()+
                    " z dobavnico "+dispatchDocument.getNumber().getFullNumber());
            return dispatchDocument;

        } catch (RuntimeException e) {
            tx.rollback();
            e.printStackTrace();
            throw e;
        }
    }

    private SalesOrder createOrder(final Registration registration) {
        final Party payer = registration.getParty().getPayer();
        if (payer == null) {
            throw new BusinessException(I18n.i18n("MealsDispatchingForm.CustomerWithoutPayer.Dialog",
                    "Customer does not have payer relationship."));
        }
        final OrderLine line = ServerIntegration.createNewOrderLine(
                session, registration.getCatalogProduct().getId(), BigDecimal.ONE);
        final SalesOrder salesOrder = ServerIntegration.createSalesOrder(session, null);
        salesOrder.setPurchaser(PartySummary.create(payer));
        salesOrder.setDeliveryReceiver(PartySummary.create(registration.getParty()));
        salesOrder.setSalesAgentToCurrentUser();
        salesOrder.getOrderLines().add(line);
        return salesOrder;
    }

    private void handleMultipleRegistrations(final List<Registration> validRegistrations) {
        LOG.error("Najdenih je več naročil na obrok. " + validRegistrations.size());
        showError(I18n.i18n("MealsDispatchingForm.Error.MultipleMealsReg", "Multiple reg."));
    }

    private void handleNoRegistrations() {
        LOG.error("Ni najdenih naročil na obrok.");
        showError(I18n.i18n("MealsDispatchingForm.Error.NoMealsReg", "No registrations"));
    }

    private void showError(final String message) {
        updateForm(message, Color.RED);
    }

    private void updateForm(final Registration registration) {
        final String catalogProductName = registration == null ? "" : registration.getCatalogProduct().getName();
        updateForm(catalogProductName);
    }

    private void updateForm(final String message) {
        showMessage(message, Color.BLACK);
    }

    private void updateForm(final String message, final Color foregroundColor) {
        showMessage(message, foregroundColor);
    }

    private void showMessage(final String message, final Color foregroundColor) {
        messageLabel.setForeground(foregroundColor);
        messageLabel.setText(message);
    }

    @Override
    public void addNotify() {
        createSession();
        super.addNotify();
        CardReader.getInstance().addCardReaderListener(cardReaderListener);
    }

    private void createSession() {
        if (session == null || !session.isOpen()) {
            session = HibernateUtils.createSession();
        }
    }

    @Override
    public void removeNotify() {
        CardReader.getInstance().removeCardReaderListener(cardReaderListener);
        super.removeNotify();
        session.close();
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class))
            actionListener.actionPerformed(actionEvent);

    }

    public void setMealConsumptionPreviewListener(MealConsumptionPreviewListener listener) {
        previewListener = listener;
    }

    private class MyCardListener implements CardReaderListener {

        @Override
        public void cardSwiped(CardSwipedEvent event) {
            LOG.info("Card swiped event: " + event.getCode());
            try {
                final Party party = PartyDAO.getInstance(session).findByCardCode(event.getCode());
                customerComboBox.setParty(party);
            } catch (NonUniqueResultException ex) {
                throw new UserException(I18n.i18n(
                        "RedeemRegistrationForm.CardAssignedToMoreThanOneParty",
                        "This card is assigned to more than one person."));
            } catch (Exception e) {
                LOG.error("Card swiped event error", e);
                throw new UserException(I18n.i18n(
                        "RedeemRegistrationForm.InvalidDataReadFromCard",
                        "Error occurred when reading data from card. Please check log file."));
            }
        }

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
        mainPanel.setLayout(new BorderLayout(0, 0));
        topPanel = new JPanel();
        topPanel.setLayout(new GridLayoutManager(1, 4, new Insets(20, 20, 0, 20), -1, -1));
        mainPanel.add(topPanel, BorderLayout.NORTH);
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Customer:");
        mgLabel1.setZz_i18n("MealsDispatchingForm.CustomerLabel");
        topPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        topPanel.add(spacer1, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        customerComboBox = new JCustomerField();
        topPanel.add(customerComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        consumptionReportButton = new MgButton();
        consumptionReportButton.setEnabled(false);
        consumptionReportButton.setText("Consumption report");
        consumptionReportButton.setZz_i18n("MealsDispatchingForm.ConsumptionReportButton");
        topPanel.add(consumptionReportButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);
        centerPanel = new JPanel();
        centerPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        registrationsFormPanel = new JPanel();
        registrationsFormPanel.setLayout(new BorderLayout(0, 0));
        centerPanel.add(registrationsFormPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        messagePanel = new JPanel();
        messagePanel.setLayout(new GridLayoutManager(1, 1, new Insets(20, 20, 0, 20), -1, -1));
        centerPanel.add(messagePanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        messagePanel.add(scrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 200), new Dimension(-1, 200), null, 0, false));
        contentPanel = new JPanel();
        contentPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        scrollPane1.setViewportView(contentPanel);
        messageLabel = new MgLabel();
        messageLabel.setFontSizeFactor(4.5F);
        messageLabel.setText("");
        contentPanel.add(messageLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
