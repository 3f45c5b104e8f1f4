/*
 * Builds the popup menu of order functions for the order list screen. initOptions picks the menu
 * entries from the order currently selected in OrdermanSolStateMachine. Each entry is an Action
 * subclass, and its perform runs when its cell is clicked, after the popup is hidden. Most actions
 * work on the orderId field set through show or setSelectedOrderId. Many of them open a follow-up
 * form with a CallBack and then ask OrderListForm to refresh one order or the whole list. The
 * state machine's selected order decides which entries appear, while orderId decides which order
 * they act on.
 */
package si.quasara.mobile.orderman.sol.gui;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.RoomTransferPlugin;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.ExceptionUtils;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;
import si.quasara.mobile.orderman.sol.protocol.events.CellEvent;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ListEventListener;
import si.quasara.mobile.orderman.sol.toolkit.widgets.ListBox;
import si.quasara.mobile.orderman.sol.toolkit.widgets.PopupForm;
import si.quasara.mobile.orderman.state.OrdermanSolExternalInvoicingAction;

public class OrderListFunctionsMenu extends PopupForm {
  
  /**
   * WIDTH and HEIGHT size the popup and also bound the position clamp in setClickCoordinates.
   */
  public static final int WIDTH = 200;
  public static final int HEIGHT = 340;
  
  /**
   * Holds Action records, rendered by ActionRecordRenderer; rebuilt on every initOptions call.
   */
  private ListBox<Action> list;
  
  /**
   * Order the actions operate on; null until show or setSelectedOrderId is called.
   */
  private Long orderId;
  
  @Override
  protected void createFormAndComponents() {
    create();
    setPosition(36, 70);
    setSize(WIDTH, HEIGHT);
    
    createChild(list);
    list.setPosition(10, 10);
    list.setSize(WIDTH - 20, HEIGHT - 20);
    list.setRecordDefinition(RecordDefinition.ORDER_FUNCTIONS);
  }

  @Override
  protected void initFormAndComponents() {
    list.setHighlightingEnabled(false);
    list.setRenderer(new ActionRecordRenderer());
    list.addListener(new ListEventListener<Action>() {
      @Override
      public void cellClick(CellEvent<Action> event) {
        // The popup is hidden before perform runs, so it is already closed even when perform
        // throws, as ExceptionTestAction does.
        hide();
        Action action = event.getRecord();
        action.perform();
      }

      @Override
      public void cellGesture(CellEvent<Action> actionCellEvent) {}

      @Override
      public void selectionChanged(Action previousSelectedElement, Action selectedElement) {}
    });
    
    // If there is a selected order add context sensitive options:
    initOptions();
  }

  /**
   * Clears the list first, so repeated calls from setSelectedOrderId never duplicate entries.
   */
  private void initOptions() {
    list.clear();
    
    // The options come from the state machine's selected order, not from orderId; with no selected
    // order only the general functions below are offered.
    PosOrderTableEntry selectedOrder = OrdermanSolStateMachine.getInstance().getSelectedOrder();
    if (selectedOrder != null) {
      String transferTargetUsername = selectedOrder.getTransferTargetUsername();
      // If the order is being transferred to the current user, Accept transfer is the only order
      // function offered; otherwise the full set is shown.
      if (transferTargetUsername != null && transferTargetUsername.equals(User.currentUser().getUsername()))
        list.add(new AcceptTransferAction());
      else {
        list.add(new ChangeServicePointAction());
        list.add(new OrderDiscountAction());
        list.add(new RemoveDiscountAction());
        list.add(new SplitOrderAction());
        list.add(new MergeWithOrderAction());
        list.add(new OrderCommentAction());
        // A null target means no transfer is pending, so Transfer is offered; any other target
        // that is not the current user gets Cancel transfer instead.
        if (transferTargetUsername == null)
          list.add(new TransferOrderAction());
        else
          list.add(new CancelTransferAction());
        list.add(new IssueOriginalInvoiceAction());
        list.add(new IssueDispatchDocumentAction());
        list.add(new PrintOrderAction());
        list.add(new PrintInformativeInvoiceAction());
        
        RoomTransferPlugin plugin = ExternalInvoicingPluginFactory.getRoomTransferPlugin();
        // The plugin's action text is both the switch and the label; a null text leaves the
        // external invoicing entry out.
        if (plugin.getOrdermanActionText() != null)
          list.add(new ExternalInvoicingAction(plugin.getOrdermanActionText()));
      }
    }
    
    // Other functions
    if (getOrderListForm().isAllOrders())
      list.add(new SwitchToMyOrdersAction());
    else
      list.add(new SwitchToAllOrdersAction());

    // These entries are added whether or not an order is selected; the exception test entry
    // appears only in development mode.
    list.add(new ChangeLastInvoicePaymentAction());
    list.add(new PrinterTestAction());
    if (Application.isDevelopmentMode())
      list.add(new ExceptionTestAction());
  }

  public void setClickCoordinates(int x, int y) {
    // Keeps the right edge within 272 and the bottom within 480. For example, a click at (250,
    // 400) gives (72, 140), while (30, 50) is used as is.
    setPosition(Math.min(x, 272 - WIDTH), Math.min(y, 480 - HEIGHT));
  }
  
  public void setSelectedOrderId(Long orderId) {
    // Rebuilding the options here means they match the selection whenever the menu is reopened.
    this.orderId = orderId;
    initOptions();
  }

  private SalesOrder getSalesOrder() {
    // Looked up again on every call, so callbacks get the order as it is when they run.
    return OrdermanSolStateMachine.getInstance().getSalesOrder(orderId);
  }
  
  private void assertOrderValid() {
  }

  private void refreshOrder(SalesOrder order) {
    // Refreshes only the row of the given order.
    getOrderListForm().refreshOrder(order.getId());
  }
  
  private void refreshOrders() {
    // Reloads the whole order list, used when more than one order changes.
    getOrderListForm().refreshOrders();
  }
  
  private OrderListForm getOrderListForm() {
    return getForm(OrderListForm.class);
  }
  
  private class ChangeServicePointAction extends Action {
    private ChangeServicePointAction() {super(si.quasara.blagajna.common.I18n.i18n("OrderListFunctionsMenu.ChangeTable", "Change table"));}

    @Override
    public void perform() {
      // The popup is made invisible before the service point form opens.
      setVisible(false);

      SelectServicePointForm list = getForm(SelectServicePointForm.class);
      list.show(new CallBack<ServicePoint>() {
        @Override
        public void process(ServicePoint servicePoint) {
          // The order is reloaded from the session by orderId, then saved through the same session
          // before the row is refreshed.
          SalesOrder order = (SalesOrder)getSession().get(SalesOrder.class, orderId);
          order.changeServicePoints(servicePoint);
          order.save(getSession());
          getOrderListForm().refreshOrder(orderId);
        }
      });
    }
  }
  
  private class OrderDiscountAction extends Action {
    private OrderDiscountAction() {super(si.quasara.blagajna.common.I18n.i18n("OrderListFunctionsMenu.OrderDiscount", "Order discount"));}

    @Override
    public void perform() {
      NumberEntryForm form = OrdermanSolStateMachine.getInstance().getForm(NumberEntryForm.class);
      // The entered number is passed straight on as the discount percent; entering 10 calls
      // setDiscountOnOrder(10, orderId).
      form.show(si.quasara.common.i18n.I18n.i18n("Orderman.EnterDiscount", "Enter discount (%)"), new CallBack<BigDecimal>() {
        @Override
        public void process(BigDecimal number) {
          OrdermanSolStateMachine.getInstance().setDiscountOnOrder(number, orderId);
          getOrderListForm().refreshOrder(orderId);
        }
      });
    }
  }
  
  private class RemoveDiscountAction extends Action {
    private RemoveDiscountAction() {super(si.quasara.blagajna.common.I18n.i18n("OrderListFunctionsMenu.RemoveDiscounts", "Remove discounts"));}

    @Override
    public void perform() {
      // Takes off every discount on the order, then redraws its row.
      OrdermanSolStateMachine.getInstance().removeAllDiscounts(orderId);
      getOrderListForm().refreshOrder(orderId);
    }
  }

  private class SplitOrderAction extends Action {
    private SplitOrderAction() {super(si.quasara.blagajna.common.I18n.i18n("OrderListFunctionsMenu.SplitOrder", "Split order"));}
    
    @Override
    public void perform() {
      SplitOrderForm form = OrdermanSolStateMachine.getInstance().getForm(SplitOrderForm.class);
      // SplitOrderForm takes over from here; no refresh is done in this action.
      form.editOrder(orderId);
    }
  }

  private class MergeWithOrderAction extends Action {
    private MergeWithOrderAction() {super(si.quasara.blagajna.common.I18n.i18n("OrderListFunctionsMenu.MergeWithOrder", "Merge with order"));}
    
    @Override
    public void perform() {
      assertOrderValid();

      MergeOrderForm form = OrdermanSolStateMachine.getInstance().getForm(MergeOrderForm.class);
      // isAllOrders is passed so the merge candidates match the list the user is looking at.
      form.showMergeFor(getSalesOrder(), getOrderListForm().isAllOrders(), new CallBack<PosOrderTableEntry>() {
        @Override
        public void process(PosOrderTableEntry entry) {
          // A null entry means no order was chosen, so nothing is merged.
          if (entry != null) {
            SalesOrder second = (SalesOrder)getSession().get(SalesOrder.class, entry.getOrderId());
            OrdermanServerIntegration.mergeOrders(getSalesOrder(), second);
            // Both orders change, so the whole list is refreshed rather than one row.
            refreshOrders();
          }
        }
      });
    }
  }

  private class OrderCommentAction extends Action {
    private OrderCommentAction() {super(si.quasara.blagajna.common.I18n.i18n("OrderListFunctionsMenu.OrderComment", "Order comment"));}

    @Override
    public void perform() {
      assertOrderValid();

      TextEntryForm form = OrdermanSolStateMachine.getInstance().getForm(TextEntryForm.class);
      // The text form is prefilled with the order's existing comment.
      form.show(si.quasara.common.i18n.I18n.i18n("Orderman.OrderComment", "Order comment:"), getSalesOrder().getComment(), new CallBack<String>() {
        @Override
        public void process(String text) {
          SalesOrder order = getSalesOrder();
          OrdermanServerIntegration.setOrderComment(order, text);
          refreshOrder(order);
        }
      });
    }
  }

  private class TransferOrderAction extends Action {
    private TransferOrderAction() {super(si.quasara.blagajna.common.I18n.i18n("OrderListFunctionsMenu.TransferOrder", "Transfer order"));}

    @Override
    public void perform() {
      assertOrderValid();

      SelectUserForm form = OrdermanSolStateMachine.getInstance().getForm(SelectUserForm.class);
      // The chosen username becomes the transfer target; the order is fetched again inside the
      // callback.
      form.perform(new CallBack<String>() {
        @Override
        public void process(String username) {
          SalesOrder order = getSalesOrder();
          OrdermanServerIntegration.transferOrder(username, order, getSession());
          refreshOrder(order);
        }
      });
    }
  }

  private class CancelTransferAction extends Action {
    private CancelTransferAction() {super(si.quasara.blagajna.common.I18n.i18n("OrdermanStateMachine.FunctionCancelTransfer", "Cancel transfer"));}

    @Override
    public void perform() {
      SalesOrder order = getSalesOrder();
      // Clears the pending transfer through the server integration and redraws the row.
      OrdermanServerIntegration.cancelTransfer(order, getSession());
      refreshOrder(order);
    }
  }

  private class AcceptTransferAction extends Action {
    private AcceptTransferAction() {super(si.quasara.blagajna.common.I18n.i18n("OrdermanStateMachine.FunctionAcceptTransfer", "Accept transfer"));}

    @Override
    public void perform() {
      SalesOrder order = getSalesOrder();
      // Offered only when the transfer target is the current user (see initOptions).
      OrdermanServerIntegration.acceptOrderTransfer(order, getSession());
      refreshOrder(order);
    }
  }

  private class IssueOriginalInvoiceAction extends Action {
    private IssueOriginalInvoiceAction() {super(si.quasara.blagajna.common.I18n.i18n("OrdermanStateMachine.FunctionOriginalInvoice", "Original invoice"));}

    @Override
    public void perform() {
      try {
        // If selling is not in progress, the state machine's own handler deals with it instead of
        // the exception propagating.
        OrdermanSolStateMachine.getInstance().issueOriginalInvoice(orderId);
      } catch (OrdermanStateMachine.SellingNotInProgressException e) {
        OrdermanSolStateMachine.getInstance().handleSellingNotInProgressException();
      }
    }
  }
  
  private class ChangeLastInvoicePaymentAction extends Action {
    private ChangeLastInvoicePaymentAction() {super(si.quasara.blagajna.common.I18n.i18n("OrdermanStateMachine.FunctionInvoicePayment", "Invoice payment"));}

    @Override
    public void perform() {
      // Looks only at the last invoice by the current user in the current sales interval; null
      // means none exists and an info message is shown instead.
      Invoice lastInvoice = OrdermanServerIntegration.findLastIssuedInvoiceByCurrentUserInCurrentSalesInterval(getSession());
      if (lastInvoice == null)
        OrdermanSolStateMachine.getInstance().messageBox("Info", I18n.i18n("OrderListFunctionsOrdermanState.NoBIllWasIssued", "No bill was issued yet in the current sale period."));
      else {
        SelectPaymentMethodForm form = OrdermanSolStateMachine.getInstance().getForm(SelectPaymentMethodForm.class);
        // The payment method form is opened for that last invoice.
        form.showFor(lastInvoice);
      }
    }
  }

  private class PrintOrderAction extends Action {
    private PrintOrderAction() {super(si.quasara.blagajna.common.I18n.i18n("OrdermanStateMachine.PrintOrder", "Print order"));}

    @Override
    public void perform() {
      // Printing works from the id alone; no reload or refresh happens here.
      OrdermanSolStateMachine.getInstance().printOrder(orderId);
    }
  }

  private class PrintInformativeInvoiceAction extends Action {
    private PrintInformativeInvoiceAction() {super(si.quasara.blagajna.common.I18n.i18n("OrdermanStateMachine.PrintInformativeInvoice", "Print info. invoice"));}

    @Override
    public void perform() {
      OrdermanSolStateMachine.getInstance().printInformativeInvoice(orderId);
    }
  }

  private class IssueDispatchDocumentAction extends Action {
    private IssueDispatchDocumentAction() {super(si.quasara.blagajna.common.I18n.i18n("OrdermanStateMachine.FunctionDispatchDocument", "Dispatch document"));}

    @Override
    public void perform() {
      try {
        // Handles SellingNotInProgressException the same way as the original invoice action.
        OrdermanSolStateMachine.getInstance().issueDispatchDocument(orderId);
      } catch (OrdermanStateMachine.SellingNotInProgressException e) {
        OrdermanSolStateMachine.getInstance().handleSellingNotInProgressException();
      }
    }
  }

  private class ExternalInvoicingAction extends Action {
    /**
     * The label is the plugin's action text, chosen in initOptions.
     */
    private ExternalInvoicingAction(String name) {super(name);}

    @Override
    public void perform() {
      RoomTransferPlugin plugin = ExternalInvoicingPluginFactory.getRoomTransferPlugin();
      // The plugin names the class to run. That class needs a public constructor taking
      // OrdermanSolStateMachine.
      String className = plugin.getOrdermanSolActionClassName();
      try {
        Class<? extends OrdermanSolExternalInvoicingAction> cls = (Class<? extends OrdermanSolExternalInvoicingAction>) Class.forName(className);
        Constructor<? extends OrdermanSolExternalInvoicingAction> constructor = cls.getConstructor(OrdermanSolStateMachine.class);
        // Only this reflective call can raise InvocationTargetException; action.perform is a
        // direct call, so its exceptions pass through unchanged.
        OrdermanSolExternalInvoicingAction action = constructor.newInstance(OrdermanSolStateMachine.getInstance());
        action.perform();
      } catch (ClassNotFoundException e) {
        // Lookup and access failures are rethrown unchecked, wrapping the cause.
        throw new RuntimeException(e);
      } catch (NoSuchMethodException e) {
        throw new RuntimeException(e);
      } catch (InstantiationException e) {
        throw new RuntimeException(e);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      } catch (InvocationTargetException e) {
        // The InvocationTargetException goes to ExceptionUtils.unwrapInvocationTargetException,
        // and its result is what gets thrown.
        throw ExceptionUtils.unwrapInvocationTargetException(e);
      }
    }
  }

  private class PrinterTestAction extends Action {
    private PrinterTestAction() {super(si.quasara.blagajna.common.I18n.i18n("OrdermanStateMachine.FunctionPrinterTest", "Printer test"));}

    @Override
    public void perform() {
      // Runs the printing helper's test print, independent of any order.
      OrdermanSolStateMachine.getInstance().getPrintingHelper().performPrintingTest();
    }
  }

  private class ExceptionTestAction extends Action {
    private ExceptionTestAction() {super(si.quasara.blagajna.common.I18n.i18n("OrdermanStateMachine.FunctionThrowException", "Throw exception"));}

    @Override
    public void perform() {
      // Listed only in development mode; throws on purpose to exercise error handling.
      throw new RuntimeException("Throwing test exception");
    }
  }

  private class SwitchToMyOrdersAction extends Action {
    public SwitchToMyOrdersAction() {super(si.quasara.common.i18n.I18n.i18n("OrdermanStateMachine.FunctionMyOrders", "My orders"));}

    @Override
    public void perform() {
      // Both switch actions toggle; initOptions shows this one only while all orders are listed,
      // so toggling leads to my orders.
      getOrderListForm().toggleAllOrders();
    }
  }

  private class SwitchToAllOrdersAction extends Action {
    public SwitchToAllOrdersAction() {super(si.quasara.common.i18n.I18n.i18n("OrdermanStateMachine.FunctionAllOrders", "All orders"));}

    @Override
    public void perform() {
      // Shown only while my orders are listed, so the toggle leads to all orders.
      getOrderListForm().toggleAllOrders();
    }
  }
  
  public void show(Long orderId, int x, int y) {
    // The order is set first because it rebuilds the options, then the menu is placed at the
    // clamped click point and shown.
    setSelectedOrderId(orderId);
    setClickCoordinates(x, y);
    show();
  }
}
