/*
 * Drives one Orderman handheld over the Hermes protocol. Each input command is handed to an
 * EventHandler while this machine is bound to the current thread. UI output goes out as Hermes
 * commands through an output stream that lives only for that processing cycle. Widgets, file
 * uploaders and forms are kept in three managers, and the base-class hooks for order lists,
 * payment, discounts, party selection and printing are mapped onto SOL forms and message boxes. A
 * power-on event starts the device session, preloads the forms if needed and shows the default
 * form, while login sets the user that isUserLoggedIn checks until logout.
 */
package si.quasara.mobile.orderman.sol;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.mobile.orderman.OrdermanPrint;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.OrdermanSolPrint;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.sol.gui.CallBack;
import si.quasara.mobile.orderman.sol.gui.LoginForm;
import si.quasara.mobile.orderman.sol.gui.OrderListForm;
import si.quasara.mobile.orderman.sol.gui.SelectPartyForm;
import si.quasara.mobile.orderman.sol.gui.SelectPaymentMethodForm;
import si.quasara.mobile.orderman.sol.preloader.DeviceBlockedForm;
import si.quasara.mobile.orderman.sol.preloader.Preloader;
import si.quasara.mobile.orderman.sol.preloader.PreloaderProgressForm;
import si.quasara.mobile.orderman.sol.protocol.EventHandler;
import si.quasara.mobile.orderman.sol.protocol.HermesOutputStream;
import si.quasara.mobile.orderman.sol.protocol.commands.BluetoothCommand;
import si.quasara.mobile.orderman.sol.protocol.commands.DeviceCommand;
import si.quasara.mobile.orderman.sol.protocol.commands.HermesCommand;
import si.quasara.mobile.orderman.sol.protocol.events.FlipStateEvent;
import si.quasara.mobile.orderman.sol.protocol.events.PowerOnEvent;
import si.quasara.mobile.orderman.sol.protocol.events.PowerStateEvent;
import si.quasara.mobile.orderman.sol.protocol.types.MessageBoxType;
import si.quasara.mobile.orderman.sol.toolkit.listeners.MessageBoxListener;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Form;
import si.quasara.mobile.orderman.sol.toolkit.widgets.MessageBox;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Widget;
import si.quasara.mobile.orderman.state.PartySelectorOrdermanState;

public class OrdermanSolStateMachine extends OrdermanStateMachine {

   private static final Logger LOG = Logger.getLogger(OrdermanSolStateMachine.class);

   // ------------------------------------------
   // Static

   private static ThreadLocal<OrdermanSolStateMachine> threadLocalInstance = new ThreadLocal<OrdermanSolStateMachine>();


   // ------------------------------------------
   // Members

   private EventHandler eventHandler = new EventHandler(this);
   /**
    * Created anew in startProcessing and closed in stopProcessing, so send and flush only work
    * between those two calls.
    */
   private HermesOutputStream outputStream;
   /**
    * Holds every widget by its device address, including the message box at 0xf0.
    */
   private WidgetManager widgetManager = new WidgetManager();
   private FileUploadManager fileUploadManager = new FileUploadManager();
   private FormManager formManager = new FormManager();
   /**
    * Set only after all login checks pass and cleared by logout; isUserLoggedIn tests it against
    * null.
    */
   private User user = null;
   public PreloaderProgressForm progressForm = new PreloaderProgressForm();
   /**
    * Only changed through setPreloaded; processPowerOnEvent reads it to choose between clearing
    * the forms and running a new Preloader.
    */
   private boolean preloaded = false;
   /**
    * Stays null until setPrinterAddress is called, and isPrinterAttached reports a printer exactly
    * when it is non-null.
    */
   private Integer printerAddress;
   private Preloader solPreloader;

   // ------------------------------------------
   // Implementation

   public OrdermanSolStateMachine(int ordermanID) {
      super(ordermanID);
   }

   /**
    * Returns instance of state machine in progress running in the current thread. State
    * machine instance is registered with the thread while it is processing a command and
    * is unregistered afterwards.
    * 
    * @return instance of state machine in progress running in the current thread.
    * @throws IllegalStateException - no state machine in progress in current thread
    */
   public static OrdermanSolStateMachine getInstance() {
      // The thread-local value is set only between startProcessing and stopProcessing, so calls
      // from outside a processing cycle get null here and fail.
      OrdermanSolStateMachine instance = threadLocalInstance.get();
      if (instance == null) {
         throw new IllegalStateException("No state machine instance for this thread!");
      }
      return instance;
   }

   // ------------------------------------------
   // Implementation

   @Override
   protected void startProcessing() {
      super.startProcessing();
      // Binding the instance after the base setup makes getInstance usable by everything that runs
      // during the command, including the output stream created next.
      threadLocalInstance.set(this);
      outputStream = new HermesOutputStream(getOrdermanID());
   }

   @Override
   protected void stopProcessing() {
      super.stopProcessing();
      // The stream is closed before the thread binding is cleared, so no getInstance call in this
      // thread can reach a closed stream afterwards.
      outputStream.close();
      threadLocalInstance.set(null);
   }

   /*
    * @see si.quasara.mobile.orderman.OrdermanStateMachine#process2(si.quasara.mobile.orderman.command.input.InputCommand)
    */
   @Override
   protected void process2(InputCommand inputCommand) {
      // Globals are initialised for every command, before the event is dispatched.
      initGlobals();
      try {
         eventHandler.processEvent(inputCommand);
      } catch (UserException ex) {
         // A UserException from any handler becomes a message box with an empty caption instead of
         // ending the cycle, so the device always gets a visible answer.
         messageBox("", ex.getLocalizedMessage());
      }
   }

   public HermesOutputStream getOutputStream() {
      return outputStream;
   }

   public void registerWidget(int address, Widget widget) {
      widgetManager.registerWidget(address, widget);
   }

   public void unregisterWidget(int address) {
      widgetManager.unregisterWidget(address);
   }

   public Widget getWidget(int address) {
      return widgetManager.getWidget(address);
   }

   public int registerFileUploader(FileUploader uploader) {
      return fileUploadManager.registerFileUploader(uploader);
   }

   public void unregisterFileUploader(int address) {
      fileUploadManager.unregisterFileUploader(address);
   }

   public FileUploader getFileUploader(int address) {
      return fileUploadManager.getFileUploader(address);
   }
   
   public boolean login(String username, String password) {
      try {
         // The three checks run in order and any of them can throw, in which case user and
         // username keep their previous values and false is returned.
         OrdermanServerIntegration.checkCredentials(username, password, getSession());
         OrdermanServerIntegration.checkOrdermanIsRegistered(getSession(), String.valueOf(getOrdermanID()));
         user = OrdermanServerIntegration.getUserFromUsername(getSession(), username);
         setUsername(username);
         Globals.getInstance().setUser(user);
         return true;
      } catch (UserException e) {
         messageBox("Error", e.getLocalizedMessage());
         return false;
      }
   }


   @Override
   public void messageBox(String caption, String message, int mode) {
      // Always shows a plain OK box with no callback, whatever mode is passed in.
      messageBox(caption, message, MessageBoxType.OK, null);
   }

   public void messageBox(String caption, String message, MessageBoxType messageBoxType,
         final CallBack<MessageBox.MessageBoxButton> callBack) {
      final MessageBox messageBox = new MessageBox();
      // Every box uses the fixed address 0xf0, which the close listener unregisters again before
      // running the callback.
      widgetManager.registerWidget(0xf0, messageBox);
      messageBox.setAddress(0xf0);
      messageBox.create();
      messageBox.setButtons(messageBoxType);
      messageBox.setText(caption + "\n\n" + message);
      messageBox.addListener(new MessageBoxListener() {

         @Override
         public void closed(MessageBox.MessageBoxButton button) {
            messageBox.setVisible(false);
            messageBox.destroy();
            widgetManager.unregisterWidget(0xf0);
            if (callBack != null) {
               callBack.process(button);
            }
         }
      });
      messageBox.setVisible(true);
      // Flushes so the commands that create and show the box are pushed out at once, not held
      // until the end of the cycle.
      flush();
   }

   public void logout() {
      // Clearing the user makes isUserLoggedIn false before the login form is shown.
      user = null;
      showForm(LoginForm.class);
   }

   public void send(HermesCommand command) {
      getOutputStream().send(command);
   }

   public void flush() {
      getOutputStream().flush();
   }

   public <FORM extends Form> FORM getForm(Class<FORM> clazz) {
      return formManager.getForm(clazz);
   }

   public void formShown(Class<? extends Form> formClass) {
      formManager.formShown(formClass);
   }

   public void formHidden(Class<? extends Form> clazz) {
      formManager.formHidden(clazz);
   }

   public void hideForm(Class<? extends Form> formClass) {
      formManager.hideForm(formClass);
   }

   public void showForm(Class<? extends Form> formClass) {
      formManager.showForm(formClass);
   }

   public boolean isUserLoggedIn() {
      return user != null;
   }

   @Override
   protected void showPaymentMethodSelectionFormForReceipt(long orderId) {
      // The order is looked up by id in the current Hibernate session before the payment form is
      // filled with it.
      SalesOrder order = (SalesOrder)getSession().get(SalesOrder.class, orderId);
      getForm(SelectPaymentMethodForm.class).showFor(order);
   }
   
   @Override
   protected void showBlockedMessage(int seconds) {
      getForm(DeviceBlockedForm.class).showBlocked(seconds);
   }

   /**
    * Intentionally empty: this device shows no progress dialog.
    */
   @Override
   public void showProgressDialog(String text) {
   }

   @Override
   public void disableButtonsAndInitOrderChooser() {
      showOrderList();
   }

   @Override
   public void showOrderList() {
      getForm(OrderListForm.class).refreshOrdersAndShow();
   }
   
   
   @Override
   protected void disableMenuCardAndToolbar() {
      // noop
   }
   
   @Override
   public OrdermanPrint createOrdermanPrint() {
      return new OrdermanSolPrint(printerAddress);
   }
   
   @Override
   protected boolean isPrinterAttached() {
      return printerAddress != null;
   }
   
   @Override
   protected void showDiscountConfirmation(final SalesOrder order, final Discount discount) {
      // If no line accepts the discount, the UserException thrown here is turned into a message
      // box by process2.
      final List<OrderLine> discountableLines = OrderLine.findDiscountableLines(discount, order.getOrderLines());
      if (discountableLines.isEmpty()) {
         throw new UserException(I18n.i18n("TouchScreenSalesOrderForm.NoOrderLineIsDiscountable", "None of the orderlines can have selected discount!"));
      }
      
      // Nothing changes yet; the discount is applied only in the callback, and only when YES is
      // pressed.
      messageBox(
            I18n.i18n("TouchScreenSalesOrderForm.ConfirmApplyDiscountToLinesTitle"),
            I18n.i18n("TouchScreenSalesOrderForm.ConfirmApplyDiscountToLinesMessageOrderman", "Selected discount is not possible on some lines, apply to the rest?"),
            MessageBoxType.YES_NO,
            new CallBack<MessageBox.MessageBoxButton>() {
               
               @Override
               public void process(MessageBox.MessageBoxButton button) {
                  if (button == MessageBox.MessageBoxButton.YES) {
                     updateDiscountOnLinesWherePossible(order, discount);
                     showOrderList();
                  }
               }
            }
      );
   }

   private void updateDiscountOnLinesWherePossible(SalesOrder order, Discount discount) {
      // The order is re-attached to the current session first, because the callback runs in a
      // later processing cycle.
      order = HibernateUtils.loadInSession(getSession(), order);
      order.setAmendReason("");
      try {
         for (OrderLine line : OrderLine.findDiscountableLines(discount, order.getOrderLines())) {
            // Each discountable line is replaced by a discounted copy rather than changed in
            // place; for an order with three lines of which two qualify, two copies replace them
            // and the third is left alone.
            final OrderLine copy = OrderLine.createFrom(line);
            copy.setDiscount(discount);
            order.getOrderLines().replace(line, copy);
         }
         // With the discount now on the lines, the order-level discount is reset to zero.
         order.updateDiscount(new Discount(BigDecimal.ZERO));
      } catch (HibernateException e) {
         // On a Hibernate failure the transaction is rolled back and a new one is begun, so the
         // session stays usable. The error is then reported to the caller.
         getSession().getTransaction().rollback();
         getSession().beginTransaction();
         throw new UserException(e.getLocalizedMessage());
      }
   }

   @Override
   public void showPartySelector(PartySelectorOrdermanState.PartySelectorListener listener) {
      getForm(SelectPartyForm.class).init(listener);
   }

   @Override
   public PosOrderTableEntry getSelectedOrder() {
      return getForm(OrderListForm.class).getSelectedOrder();
   }

   public void processPowerOnEvent(PowerOnEvent event) {
      // The cast keeps only the low 32 bits of the millisecond time, so the value sent wraps and
      // can be negative.
      send(DeviceCommand.startSession(event.getSessionId(), (int)new Date().getTime()));
      flush();
      Workstation.currentWorkstation();
      
      // A machine already preloaded only resets its forms; otherwise a new Preloader is created
      // and run, and either way the default form follows.
      if (isPreloaded()) {
         formManager.clearForms();
         formManager.showDefaultForm();
      } else {
         solPreloader = new Preloader(this);
         solPreloader.preload();
         formManager.showDefaultForm();
      }
      
      // The Bluetooth service list is requested last, after the forms are in place.
      getOutputStream().send(BluetoothCommand.getBTServiceList());
   }
   
   public void processPowerStateEvent(PowerStateEvent event) {
      // Only logged to standard output; the power state changes nothing here.
      System.out.println("PowerStateEvent: " + event.getPowerState().name());
   }
   
   public void processFlipStateEvent(FlipStateEvent event) {
      System.out.println("FlipStateEvent: " + (event.isFlipped() ? "flipped" : "normal"));
   }

   public boolean isPreloaded() {
      return preloaded;
   }
   
   public void setPreloaded(boolean preloaded) {
      this.preloaded = preloaded;
   }

   public void setPrinterAddress(int printerAddress) {
      // The int is boxed, so from now on isPrinterAttached is true and createOrdermanPrint uses
      // this address.
      this.printerAddress = printerAddress;
   }
   
   public Preloader getSolPreloader() {
      return solPreloader;
   }
}
