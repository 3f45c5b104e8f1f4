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
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.EverySecondTimer;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JOk;
import si.quasara.blagajna.common.mainwindow.StatusBar;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.blagajna.device.cardreader.CardReader;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.mealregistration.MealConsumptionPreviewListener;
import si.quasara.blagajna.mealregistration.MealRegistrationsManager;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.selectors.JCustomerField;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.DailyOffer;
import si.quasara.blagajna.registration.data.MealRegistration;
import si.quasara.blagajna.registration.data.RegistrationManager;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgIconButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.panel.MarginHungryPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public abstract class CustomerMealRegistrationForm extends JPanel {
  private static final Logger LOG = Logger.getLogger(CustomerMealRegistrationForm.class);

  private JPanel mainPanel;
  private JCustomerField customerField;
  private JOk okButton;
  private JScrollPane scrollPane;
  private MgButton cancelButton;
  private JOk okWithPrintButton;
  private MgLabel customerLabel;
  private MgLabel selectedCustomerLabel;
  private MgIconButton newVersionButton;
  private MgLabel timeLabel;
  private MgLabel workstationLabel;
  private MgButton consumptionReportButton;

  private List<DailyOfferGroupRow> offersRows;
  private MealRegistrationsManager manager;
  private MealRegistrationsListener listener;
  private CardReaderListener cardReaderListener = new MyCardListener();
  private MyKeyEventDispatcher myKeyEventDispatcher = new MyKeyEventDispatcher();
  private MealConsumptionPreviewListener previewListener;

  public CustomerMealRegistrationForm() {
	this(false);
  }

  public CustomerMealRegistrationForm(boolean isSubForm) {
    super(new BorderLayout());
    $$$setupUI$$$();

    putClientProperty("title", I18n.i18n("POSForm.MealRegistrations.Text", "Meal registrations"));

    add(mainPanel);
    okButton.setEnabled(false);
    cancelButton.setEnabled(false);
    cancelButton.setVisible(!isSubForm);
	okWithPrintButton.setEnabled(false);
	consumptionReportButton.setEnabled(false);
	consumptionReportButton.setVisible(!isSubForm);
	okWithPrintButton.setVisible(Workstation.currentWorkstation().isPosPrinterSet());
	
	manager = new MealRegistrationsManager(Party.currentOrganizationUnit());

    customerField.setEnabled(!isKiosk());
    customerField.setVisible(!isKiosk() && !isSubForm);
    customerField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if ("PartySelected".equals(e.getActionCommand())) {
          Party party = customerField.getParty();
          LOG.info(party != null ? "Stranka izbrana: " + party.getName() : "Stranka ni izbrana.");
          updateForm();
        }
      }
    });

    customerLabel.setVisible(isKiosk());
    selectedCustomerLabel.setVisible(isKiosk());

    okButton.addActionListener(buttonsActionListener);
    okWithPrintButton.addActionListener(buttonsActionListener);
	cancelButton.addActionListener(buttonsActionListener);

    newVersionButton.setToolTipText(I18n.i18n("FullScreenStatusBar.NewVersionButton.ToolTipText", "There is a new version available for download."));
    newVersionButton.setIcon(new ImageIcon(getClass().getResource("/icons48/Download.png")));
    
    if (isKiosk()) 
      StatusBar.decorateUpgradeIconButton(newVersionButton);
    else
      newVersionButton.setVisible(false);
      
    setWorkstation(Workstation.currentWorkstation());
	updateForm();
	
	EverySecondTimer.getInstance().addRunnable(new Runnable() {
		private DateFormat dateFormat = I18n.getDateFormat(DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD);
		
		@Override
		public void run() {
		  setTime(dateFormat.format(new Date()));
		}
	});
	
	consumptionReportButton.addActionListener(new ActionListener() {
	  @Override
	  public void actionPerformed(ActionEvent e) {
		if (previewListener != null)
		  previewListener.showPreview(getParty());
	  }
	});
  }
  
  private void updateForm() {
	Session session = HibernateUtils.createSession();
	try {
	  updateForm(session);
	} finally {
	  session.close();
	}
  }

  private void updateForm(Session session) {
    LOG.info("Meal registration form refreshing...");
    offersRows = getOffersRows(session);
    renderRows(offersRows);

	Party party = customerField.getParty();
	boolean partySelected = party != null;
    
	if (partySelected)
	  onCustomerSelected(party, session);
	
    selectedCustomerLabel.setText(partySelected ? party.getDisplayName() : I18n.i18n("POSForm.MealRegistrations.CustomerNotSelected.Text", "Customer not selected"));
	
	updateUiState(partySelected);
    LOG.info("Meal registration form refreshed.");
  }

  public void setTime(String time) {
    timeLabel.setText(time);
  }

  private void setWorkstation(Workstation workstation) {
    workstationLabel.setText(workstation.getName());
  }

  private List<DailyOfferGroupRow> getOffersRows(Session session) {
    List<DailyOfferGroupRow> rows = new ArrayList<>();

    for (DailyOffer dailyOffer : manager.getDailyOffers(session, getDateInterval())) {
	  boolean allowChanges = changesAllowed(dailyOffer) || !isKiosk();
      rows.add(new DailyOfferGroupRow(dailyOffer, allowChanges));
    }

    Collections.sort(rows);
    return rows;
  }
  
  @NotNull
  public abstract DateTimeInterval getDateInterval();

  private void renderRows(List<DailyOfferGroupRow> offersRows) {
    JPanel offersPanel = new JPanel();
    offersPanel.setLayout(new BoxLayout(offersPanel, BoxLayout.Y_AXIS));
    Date lastDate = null;

    for (DailyOfferGroupRow offerRow : offersRows) {
      addDaySeparatorIfNecessary(offersPanel, lastDate, offerRow);

      offerRow.setEnabledAll(false);
      offerRow.setAlignmentX(JPanel.LEFT_ALIGNMENT);
      offersPanel.add(offerRow);

      lastDate = offerRow.getDailyOfferDate();
    }

    scrollPane.getViewport().setView(new MarginHungryPanel(1, 1, offersPanel));
  }

  private void addDaySeparatorIfNecessary(JPanel offersPanel, Date lastDate, DailyOfferGroupRow offerRow) {
    if (lastDate != null && !DateUtils.isSameDay(lastDate, offerRow.getDailyOfferDate()))
      offersPanel.add(new JSeparator());
  }

  private void handleOkButton(boolean printRegisteredMeals) {
    Session session = HibernateUtils.createSession();
    try {
      try {
        session.beginTransaction();
        manager.updateRegistrations(session, offersRows);
        session.getTransaction().commit();
      } catch (HibernateException e) {
        LOG.error(e);
        session.getTransaction().rollback();
        throw e;
      }
      
      if (printRegisteredMeals)
        handlePrint();

      if (listener != null) {
        LOG.info("Kreiranje naročila za neprocesirane prijave na obroke.");
        // create order
		boolean createOrder = OrganizationUnitSettings.getInstance().isMealRegistrationsAutoOrderCreation();
		SalesOrder order = createOrder ? manager.createUnprocessedRegistrationsOrder(session) : null;
        listener.orderCreated(order);
      }

	  if (isKiosk())
        deselectCustomer();
    } catch (Exception e) {
      LOG.error(e);
      MgOptionPane.showMessageDialog(this, I18n.i18n("CustomerMealRegistrationForm.ProcessingErrorMessage", "Meal registrations could not be processed."));
    } finally {
      session.close();
	}
  }

  public void setParty(Party party) {
	customerField.setParty(party);
  }
  
  public Party getParty() {
	return manager.getParty();
  }
  
  private void onCustomerSelected(Party party, Session session) {
    manager.setParty(party);

    for (DailyOfferGroupRow offerRow : offersRows) {
      MealRegistration mealRegistration = RegistrationManager.getRegistration(Party.currentOrganizationUnit(), offerRow.getDailyOfferType(),
          party, offerRow.getDailyOfferDate(), session);
      offerRow.setSelected(mealRegistration);
    }
  }
  
  private boolean changesAllowed(DailyOffer dailyOffer) {
	int safetyBarrier = dailyOffer.getType().getSafetyBarrier();
	Date start = DateUtils.applyTime(dailyOffer.getDate(), new TimeOfDay(dailyOffer.getType().getValidInterval().getFromDate()));
	DateTimeInterval unmodifiableInterval = new DateTimeInterval(DateUtils.addHours(start, -safetyBarrier), null);
	return !unmodifiableInterval.contains(new Date());
  }
  
  private void updateUiState(boolean enabled) {
	for (DailyOfferGroupRow offersRow : offersRows) {
      offersRow.setEnabledAll(enabled);
	  
      if (!enabled) 
		offersRow.deselectAll();
    }

	okButton.setEnabled(enabled);
	okWithPrintButton.setEnabled(enabled);
	cancelButton.setEnabled(enabled);
	consumptionReportButton.setEnabled(enabled);
  }
  
  @Override
  public void addNotify() {
    super.addNotify();
    CardReader.getInstance().addCardReaderListener(cardReaderListener);

    if (isKiosk())
      KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(myKeyEventDispatcher);
  }

  @Override
  public void removeNotify() {
    CardReader.getInstance().removeCardReaderListener(cardReaderListener);

    if (isKiosk())
      KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(myKeyEventDispatcher);

    super.removeNotify();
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

  private void handlePrint() {
    manager.printRegistrations();
  }
  
  private ActionListener buttonsActionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
	  if ("OK".equals(e.getActionCommand()))
		handleOkButton(false);
	  else if ("cancel".equals(e.getActionCommand()))
		deselectCustomer();
	  else if ("OkWithPrint".equals(e.getActionCommand()))
		handleOkButton(true);
	}
  };
  
  public void setMealRegistrationsListener(MealRegistrationsListener listener) {
    this.listener = listener;
  }

  public void removeMealRegistrationsListener() {
    this.listener = null;
  }
  
  public void setMealConsumptionPreviewListener(MealConsumptionPreviewListener listener) {
    this.previewListener = listener;
  }

  public interface MealRegistrationsListener {
    void orderCreated(SalesOrder order);
  }

  private class MyCardListener implements CardReaderListener {
    @Override
    public void cardSwiped(CardSwipedEvent event) {
      LOG.info("Card swiped event: " + event.getCode());
      Session session = HibernateUtils.createSession();
      try {
        Party party = PartyDAO.getInstance(session).findByCardCode(event.getCode());
        if (party == null)
          showInvalidCardDialog();
        else {
          if (isKiosk()) {
			Party currentCustomer = customerField.getParty();
			if (currentCustomer != null && !party.equals(currentCustomer)) {
			  MgOptionPane.showMessageDialog(CustomerMealRegistrationForm.this, I18n.i18n("CustomerMealRegistrationForm.UnsavedCustomersDataMessage", "Customer's {0} data has not been saved.\nApplication will discard his data so customer {1} will be able to proceed with registrations.", new Object[] {currentCustomer.getDisplayName(), party.getDisplayName()}));
			  LOG.info("Customer " + currentCustomer.getDisplayName() + " has not saved data. Data discarded.");
			}
		  }
		  
          customerField.setParty(party);
        }
      } catch (NonUniqueResultException ex) {
        throw new UserException(I18n.i18n("RedeemRegistrationForm.CardAssignedToMoreThanOneParty",
                "This card is assigned to more than one person."));
      } finally {
        session.close();
      }
    }

    private void showInvalidCardDialog() {
      MgOptionPane.showConfirmDialog(CustomerMealRegistrationForm.this, true,
              I18n.i18n("POSForm.MealRegistrations.InvalidCardDialog.Message", "There is no customer with this card."),
              I18n.i18n("POSForm.MealRegistrations.InvalidCardDialog.Title", "Invalid card"),
              MgOptionPane.OptionType.OK_OPTION, MgOptionPane.MessageType.ERROR_MESSAGE);
    }
  }

  private void deselectCustomer() {
    customerField.setParty(null);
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
          if (!cardCode.isEmpty())
            cardReaderListener.cardSwiped(new CardSwipedEvent(cardCode));
        } else { // ignore newlines
          sbuf.append(e.getKeyChar());
        }
      }
      return true;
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
    panel1.setLayout(new GridLayoutManager(1, 7, new Insets(0, 0, 0, 0), -1, -1));
    mainPanel.add(panel1, new GridConstraints(2, 0, 1, 4, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    okButton = new JOk();
    panel1.add(okButton, new GridConstraints(0, 6, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final Spacer spacer2 = new Spacer();
    panel1.add(spacer2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
    cancelButton = new MgButton();
    cancelButton.setActionCommand("cancel");
    cancelButton.setText("Cancel");
    cancelButton.setZz_i18n("MealRegistrationForm.CancelButton");
    panel1.add(cancelButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    okWithPrintButton = new JOk();
    okWithPrintButton.setActionCommand("OkWithPrint");
    okWithPrintButton.setLabel("OK with print");
    okWithPrintButton.setText("OK with print");
    okWithPrintButton.setZz_i18n("OkCancelPanel.OKButtonWithPrint");
    panel1.add(okWithPrintButton, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    newVersionButton = new MgIconButton();
    newVersionButton.setActionCommand("Upgrade");
    newVersionButton.setFocusPainted(true);
    newVersionButton.setIcon(new ImageIcon(getClass().getResource("/icons48/Download.png")));
    newVersionButton.setLabel("");
    newVersionButton.setMargin(new Insets(3, 6, 3, 6));
    newVersionButton.setRequestFocusEnabled(false);
    newVersionButton.setText("");
    panel1.add(newVersionButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    timeLabel = new MgLabel();
    timeLabel.setText("");
    panel2.add(timeLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    workstationLabel = new MgLabel();
    workstationLabel.setText("");
    panel2.add(workstationLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    consumptionReportButton = new MgButton();
    consumptionReportButton.setText("Consumption report");
    consumptionReportButton.setZz_i18n("CustomerMealRegistrationForm.ConsumptionReportButton");
    panel1.add(consumptionReportButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    selectedCustomerLabel = new MgLabel();
    selectedCustomerLabel.setFontSizeFactor(1.3F);
    selectedCustomerLabel.setText("Customer name");
    mainPanel.add(selectedCustomerLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }

}
