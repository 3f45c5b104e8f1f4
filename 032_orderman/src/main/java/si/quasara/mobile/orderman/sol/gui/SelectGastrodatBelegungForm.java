/*
 * Lets the user choose a room occupancy (Belegung) and issue a dispatch document against it for
 * the order selected in OrderListForm. init opens a number entry form for the room number. The
 * entered number is searched through BelegungsManager, and any matches are listed in this form as
 * "room: guest" rows. Clicking a row loads the selected order from the session, passes both to
 * GastrodatPluginOrdermanHelper.issueDispatchDocument and hides the form. An empty result or an
 * IOException instead shows a message box whose button leads back to room number entry.
 */
package si.quasara.mobile.orderman.sol.gui;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.Belegung;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.BelegungsManager;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;
import si.quasara.mobile.orderman.sol.protocol.events.CellEvent;
import si.quasara.mobile.orderman.sol.protocol.types.MessageBoxType;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.table.RecordRenderer;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ButtonListener;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ListEventListener;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Button;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Form;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Label;
import si.quasara.mobile.orderman.sol.toolkit.widgets.ListBox;
import si.quasara.mobile.orderman.sol.toolkit.widgets.MessageBox;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Panel;
import si.quasara.mobile.orderman.state.GastrodatPluginOrdermanHelper;

public class SelectGastrodatBelegungForm extends Form {
  
  private Label label;
  private ListBox<Belegung> list;
  private Panel actionPanel;
  
  private Button okButton;
  private Button cancelButton;

  /**
   * Stored by init.
   */
  private CallBack<Belegung> callBack;
  
  @Override
  protected void createFormAndComponents() {
    createFullScreenForm();
    createTitle(label);
    createFullScreenList(list);
    list.setRecordDefinition(RecordDefinition.SINGLE_COLUMN);
    create2ButtonActionBar(actionPanel, cancelButton, okButton);
  }

  @Override
  protected void initFormAndComponents() {
    okButton.setIcon(Icon.OK);
    // A row click, not the OK button, completes the choice here.
    okButton.setEnabled(false);
    cancelButton.setIcon(Icon.CANCEL);
    cancelButton.addListener(new ButtonListener() {
      @Override
      public void clicked() {hide();}
    });

    list.setHighlightingEnabled(false);
    list.setRenderer(new RecordRenderer<Belegung>() {
      @Override
      public Object[] render(Belegung belegung) {
        // One column per row: room 12 is shown as "12: " followed by the guest name.
        return new Object[] {belegung.getRoomNumber() + ": " + belegung.getGuestName()};
      }
    });
    list.addListener(new ListEventListener<Belegung>() {
      @Override
      public void cellClick(CellEvent<Belegung> event) {
        // The order id comes from OrderListForm's currently selected order, so an order must be
        // selected there when a row is clicked.
        SalesOrder order = (SalesOrder)getSession().get(SalesOrder.class, getForm(OrderListForm.class).getSelectedOrder().getOrderId());
        GastrodatPluginOrdermanHelper.issueDispatchDocument(event.getRecord(), order, getSession(), OrdermanSolStateMachine.getInstance());
        hide();
      }

      @Override
      public void cellGesture(CellEvent event) {
        // Do nothing
      }

      @Override
      public void selectionChanged(Belegung previousSelectedElement, Belegung selectedElement) {
        // Do nothing
      }
    });
  }

  @Override
  public void onShow() {
    // The title is set each time the form is shown.
    label.setText(I18n.i18n("Orderman.GastrodatChoosePerson", "Choose person"));
  }

  public void init(CallBack<Belegung> callBack) {
    this.callBack = callBack;
    // The form itself appears only later, from showBelegungList, once matches are found.
    showNumberEntryForm();
  }
  
  private void showNumberEntryForm() {
    NumberEntryForm form = OrdermanSolStateMachine.getInstance().getForm(NumberEntryForm.class);
    form.show(I18n.i18n("Orderman.GastrodatEnterRoomNumber", "Room nr.:"), new CallBack<BigDecimal>() {
      @Override
      public void process(BigDecimal number) {
        // BigDecimal.toString is the search string, so 12 searches "12" while 12.0 would search
        // "12.0".
        showBelegungList(number.toString());
      }
    });
  }
  
  private void showBelegungList(String searchString) {
    showProgressDialog();
    try {
      // Can throw IOException, handled below by the error message box.
      List<Belegung> results = BelegungsManager.findBelegungs(searchString);
      // With no matches the list is not shown. The message names the room, and OK reopens number
      // entry.
      if (results.isEmpty())
        OrdermanSolStateMachine.getInstance().messageBox(
            I18n.i18n("Orderman.GastrodatRoomIsNotOccupied", "Room is not occupied"),
            I18n.i18n("Orderman.GastrodatRoom", "Room") + " " + searchString + " " +
                I18n.i18n("Orderman.GastrodatIsNotOccupied", " is not occupied."), 
            MessageBoxType.OK, new CallBack<MessageBox.MessageBoxButton>() {
              @Override
              public void process(MessageBox.MessageBoxButton messageBoxButton) {
                showNumberEntryForm();
              }
            });
      else {
        // Cleared first so results of an earlier search never stay in the list; show runs only
        // after the list is filled.
        list.clear();
        list.addAll(results);
        show();
      }
    } catch (IOException e) {
      // On a read error the user gets an error box and is returned to room number entry to try
      // again.
      OrdermanSolStateMachine.getInstance().messageBox(
        I18n.i18n("Orderman.Error", "Error"),
        I18n.i18n("Orderman.GastrodatErrorReadingGastrodatFile", "Error reading Gastrodat file."),
        MessageBoxType.OK, new CallBack<MessageBox.MessageBoxButton>() {
          @Override
          public void process(MessageBox.MessageBoxButton messageBoxButton) {
            showNumberEntryForm();
          }
        });
    }
  }
  
  private void showProgressDialog() {
  }
}
