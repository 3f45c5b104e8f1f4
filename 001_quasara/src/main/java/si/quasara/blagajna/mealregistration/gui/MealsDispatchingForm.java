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
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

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
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.selectors.JCustomerField;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.registration.data.MealRegistration;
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

    private MgLabel addMessageLabel;

    public MealsDispatchingForm() {
        super(new BorderLayout());

        this.$$$setupUI$$$();

        add(mainPanel);

        if(OrganizationUnitSettings.getInstance().isShowRegistrationsOnMealDispatchingForm()) {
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
                Party party = customerComboBox.getParty();
                if(party != null && !party.equals(currentParty)) {
                    currentParty = HibernateUtils.loadInSession(session, party);
                    onCustomerSelected(party);
                    return;
                }
                if(party == null) {
                    currentParty = null;
                    consumptionReportButton.setEnabled(false);
                    showError(I18n.i18n("MealsDispatchingForm.Error.InvalidCard", "Invalid card."));
                }
            }
        });
        consumptionReportButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(previewListener != null) {
                    previewListener.showPreview(currentParty);
                }

            }
        });
    }

    /**
     * Metoda, ki se sproži ob izbiri naročnika. Ta je lahko izbran z vnosom v combo box ali pa je prebran s kartice.
     *
     * @param party Izbrani naročnik oz. oseba
     */
    public void onCustomerSelected(Party party) {

        consumptionReportButton.setEnabled(party != null);

        List<MealRegistration> mealRegistrations = getTodayRegistrations(party);

        if(registrationsForm != null) {
            registrationsForm.setParty(party);
        }

        List<MealRegistration> validMealRegistrations = mealRegistrations.stream().filter(
                mealRegistration -> mealRegistration.getDailyOfferType().isValidNow()
        ).collect(Collectors.toList());

        if(Party.defaultParty().isMNZ()) {
            // TODO ta funkcionalnost je samo zaradi MNZ
            List<MealRegistration> additionalMealRegistrations = mealRegistrations.stream().filter(
                    mealRegistration -> !mealRegistration.getDailyOfferType().isValidNow() &&
                            mealRegistration.getDailyOfferType().getValidInterval().getFromDate().after(new Date())
            ).collect(Collectors.toList());

            updateAdditionalMealsMessage(additionalMealRegistrations);
        }

        if(validMealRegistrations.size() > 1) {
            handleMultipleRegistrations(validMealRegistrations);
            return;
        }

        if(validMealRegistrations.isEmpty()) {
            handleNoRegistrations();
            return;
        }

        MealRegistration mealRegistration = validMealRegistrations.get(0);

        if(mealRegistration.isConsumed()) {
            Order salesOrder = mealRegistration.getOrder();
            showError(I18n.i18n("MealsDispatchingForm.Error.MealConsumed",
                    "Meal consumed at {0} ({1})", new Object[] {
                            I18n.i18n(salesOrder.getCreatedTimestamp(), DateFormatKey.SHORT_TIME_ZEROPAD),
                            mealRegistration.getCatalogProduct().getName()
                    }));
            return;
        }

        updateForm(mealRegistration);

        handleMealDispatch(mealRegistration);
    }

    /**
     * Metoda vrne vse današnje prijave na obrok
     * @param party Oseba za katero iščemo današnje prijave
     */
    private List<MealRegistration> getTodayRegistrations(Party party) {

        return RegistrationManager.getRegistrations(
                Party.currentOrganizationUnit(),
                party,
                DateTimeInterval.wholeDayToday(),
                session);
    }

    /**
     * Metoda, ki kreira naročilo in dobavnico.
     *
     * @param mealRegistration Prijava na obrok, preko katere bo narejeno naročilo
     */
    private void handleMealDispatch(MealRegistration mealRegistration) {
        LOG.info("Izdajanje obroka " + mealRegistration.getDailyOfferType().getName() +
                " / " + mealRegistration.getCatalogProduct().getName());

        // show current meal reg in view
        updateForm(mealRegistration);

        DispatchDocument dispatchDocument = createOrderAndDispatchDocument(mealRegistration);

        if(dispatchDocument == null) {
            showError(I18n.i18n("MealsDispatchingForm.Error.DispatchDocNotIssued", "Document not issued."));
        }
    }

    private DispatchDocument createOrderAndDispatchDocument(MealRegistration mealRegistration) {

        Transaction tx = session.beginTransaction();

        DispatchDocument dispatchDocument = null;
        try {
            InventoryUtils.disableInventoryTriggers(session);

            SalesOrder salesOrder = createOrder(mealRegistration);

            dispatchDocument = salesOrder.issueDispatchDocument(session);

            mealRegistration.setOrder(salesOrder);
            salesOrder.save();
            mealRegistration.save();

            tx.commit();

            LOG.info("Kreirano naro\u010dilo " + salesOrder.getNumber().getFullNumber() +
                    " z dobavnico " + dispatchDocument.getNumber().getFullNumber());

            return dispatchDocument;

        } catch (RuntimeException e) {
            tx.rollback();
            e.printStackTrace();
            throw e;
        }
    }

    private SalesOrder createOrder(MealRegistration mealRegistration) {
        // TODO treba je dodat kontrolo, če naročilo zalogo dopušča
        Party payer = mealRegistration.getParty().getPayer();

        if(payer == null) {
            throw new BusinessException(I18n.i18n("MealsDispatchingForm.CustomerWithoutPayer.Dialog",
                    "Customer does not have payer relationship."));
        }

        OrderLine line = ServerIntegration.createNewOrderLine(session, mealRegistration.getCatalogProduct().getId(),
                BigDecimal.ONE);

        SalesOrder salesOrder = ServerIntegration.createSalesOrder(session, null);
        salesOrder.setPurchaser(PartySummary.create(payer));
        salesOrder.setDeliveryReceiver(PartySummary.create(mealRegistration.getParty()));
        salesOrder.setSalesAgentToCurrentUser();
        salesOrder.getOrderLines().add(line);

        return salesOrder;
    }

    private void handleMultipleRegistrations(List<MealRegistration> validMealRegistrations) {
        LOG.error("Najdenih je ve\u010d naro\u010dil na obrok. " + validMealRegistrations.size());

        showError(I18n.i18n("MealsDispatchingForm.Error.MultipleMealsReg", "Multiple reg."));
    }

    private void handleNoRegistrations() {
        LOG.error("Ni najdenih naro\u010dil na obrok.");

        showError(I18n.i18n("MealsDispatchingForm.Error.NoMealsReg", "No registrations"));
    }

    private void showError(String message) {
        updateForm(message, Color.RED);
    }

    private void updateForm(MealRegistration mealRegistration) {

        String catalogProductName = mealRegistration == null ? "" :
                mealRegistration.getCatalogProduct().getName();

        updateForm(catalogProductName);
    }

    private void updateAdditionalMealsMessage(List<MealRegistration> additionalMealRegistrations) {

        List<String> names = new ArrayList<>();

        for(MealRegistration mealRegistration : additionalMealRegistrations) {
            names.add(mealRegistration.getCatalogProduct().getName());
        }

        String message = names.isEmpty() ? "" :
                I18n.i18n("MealsDispatchingForm.AdditionalMealsReg", "Additional today's reg.:") +
                        String.join(", ", names);

        showAddMessage(message);
    }

    private void updateForm(String message) {
        showMessage(message, Color.BLACK);
    }

    private void updateForm(String message, Color color) {
        showMessage(message, color);
    }

    private void showMessage(String message, Color color) {
        messageLabel.setForeground(color);
        messageLabel.setText(message);
    }

    private void showAddMessage(String message) {
        addMessageLabel.setText(message);
    }

    @Override
    public void addNotify() {
        createSession();
        super.addNotify();
        CardReader.getInstance().addCardReaderListener(cardReaderListener);
    }

    private void createSession() {
        if(session == null || !session.isOpen()) {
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

        for(ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public void setMealConsumptionPreviewListener(MealConsumptionPreviewListener listener) {
        this.previewListener = listener;
    }

    private class MyCardListener implements CardReaderListener {

        @Override
        public void cardSwiped(CardSwipedEvent event) {
            LOG.info("Card swiped event: " + event.getCode());

            try {
                Party party = PartyDAO.getInstance(session).findByCardCode(event.getCode());

                customerComboBox.setParty(party);

            } catch (NonUniqueResultException ex) {
                throw new UserException(I18n.i18n("RedeemRegistrationForm.CardAssignedToMoreThanOneParty",
                        "This card is assigned to more than one person."));
            } catch (Exception e) {
                LOG.error("Card swiped event error", e);
                throw new UserException(I18n.i18n("RedeemRegistrationForm.InvalidDataReadFromCard",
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
        contentPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        scrollPane1.setViewportView(contentPanel);
        messageLabel = new MgLabel();
        messageLabel.setFontSizeFactor(4.5F);
        messageLabel.setText("");
        contentPanel.add(messageLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        addMessageLabel = new MgLabel();
        addMessageLabel.setFontSizeFactor(2.0F);
        addMessageLabel.setText("");
        contentPanel.add(addMessageLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
