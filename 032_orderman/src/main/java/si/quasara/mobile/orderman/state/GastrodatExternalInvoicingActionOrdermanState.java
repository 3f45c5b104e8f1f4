/*
 * Charges the selected order to a room guest through the room-transfer plugin. init shows a
 * numeric panel for a room number. On enter, the occupancies for that number are looked up and
 * listed, and choosing one adds a payment, issues a dispatch document and writes the plugin's
 * document. listVisible records which screen the next reply belongs to, and processReply routes on
 * it. Any other numeric command returns to the order chooser; an empty lookup or a read error
 * repaints the panel for a new number.
 */
package si.quasara.mobile.orderman.state;

import java.io.IOException;
import java.util.List;

import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.Belegung;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.BelegungsManager;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.GastrodatPlugin;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.gui.NumericPanel;
import si.quasara.mobile.orderman.gui.SimpleList;

public class GastrodatExternalInvoicingActionOrdermanState extends ExternalInvoicingActionOrdermanState {

    private NumericPanel alphanumericPanel = new NumericPanel(getOrdermanID());
    public SimpleList belegungList;
    /**
     * True only while the Belegung list is on screen. init and the start of handleBelegungSelected
     * clear it, and showBelegungList sets it only when results exist.
     */
    private boolean listVisible;

    public GastrodatExternalInvoicingActionOrdermanState(OrdermanStateMachine ordermanStateMachine) {
        super(ordermanStateMachine);
    }

    @Override
    public void init() {
        // Resetting here makes the first reply after init go to the room-number search.
        this.listVisible = false;
        this.alphanumericPanel.show(I18n.i18n("Orderman.GastrodatEnterRoomNumber", "Room nr.:"));
        ordermanStateMachine.gotoState(this);
    }

    @Override
    public void processReply(InputCommand inputCommand) throws OrdermanStateMachine.SellingNotInProgressException {
        if (this.listVisible) {
            handleBelegungSelected(inputCommand);
        } else {
            handleSearch(inputCommand);
        }
    }

    private void handleSearch(InputCommand inputCommand) {
        InputCommand.NumericReply numericReply = this.alphanumericPanel.getNumericReply(inputCommand);
        // 3: enter
        if (numericReply.command == 3) {
            // toPlainString avoids exponent notation, so a value of 1E+2 is searched as "100".
            showBelegungList(numericReply.value.toPlainString());
        } else {
            ordermanStateMachine.disableButtonsAndInitOrderChooser();
        }
    }

    private void showBelegungList(String searchString) {
        ordermanStateMachine.showProgressDialog(I18n.i18n("Orderman.GastrodatSearchingForRoom", "Searching..."));
        try {
            List<Belegung> list = BelegungsManager.findBelegungs(searchString);
            // With no results listVisible stays false, so the next reply is again treated as a
            // room-number entry.
            if (list.isEmpty()) {
                messageBox(
                        I18n.i18n("Orderman.GastrodatRoomIsNotOccupied", "Room is not occupied"),
                        I18n.i18n("Orderman.GastrodatRoom", "Room") + searchString + I18n.i18n("Orderman.GastrodatIsNotOccupied", " is not occupied.")
                );
                this.alphanumericPanel.repaint();
            } else {
                this.listVisible = true;
                this.belegungList = new SimpleList(
                        I18n.i18n("Orderman.GastrodatChoosePerson", "Choose person"),
                        getOrdermanID()
                );
                LOG.debug("belegungList found " + list.size() + " records");
                for (Belegung belegung : list) {
                    // Each entry's key is the guest id and termin id joined by a comma, and its
                    // label is the room number and guest name. The Belegung itself is stored as
                    // the reference returned by getSelectedReference.
                    this.belegungList.add(
                            belegung.getGuestId() + "," + belegung.getTerminId(),
                            belegung.getRoomNumber() + ": " + belegung.getGuestName(),
                            belegung
                    );
                }
                this.belegungList.display("BelegungList display");
            }
        } catch (IOException ioEx) {
            messageBox(
                    I18n.i18n("Orderman.Error", "Error"),
                    I18n.i18n("Orderman.GastrodatErrorReadingGastrodatFile", "Error reading Gastrodat file.")
            );
            this.alphanumericPanel.repaint();
        }
    }

    private void handleBelegungSelected(InputCommand inputCommand) {
        final Belegung belegung;
        // Cleared first, so after this reply the next one goes to the numeric search whatever the
        // outcome.
        this.listVisible = false;
        belegung = (Belegung)this.belegungList.getSelectedReference(inputCommand);
        // No selected reference brings back the room-number panel without issuing anything.
        if (belegung == null) {
            this.alphanumericPanel.repaint();
        } else {
            // ISSUE DOCUMENT
            SalesOrder order = ordermanStateMachine.orderListState.getSelectedOrder();

            GastrodatPlugin plugin = (GastrodatPlugin)ExternalInvoicingPluginFactory.getRoomTransferPlugin();
            // The payment amount is the order's gross total with both discounts applied.
            plugin.addPaymentToOrder(belegung.getReference(), order, getSession(), order.getGrossTotalWithBothDiscounts());

            // The decorator is passed to issueDispatchDocument so it can add room and guest to the
            // document; the plugin then writes the returned document on the next step.
            DispatchDocument dispatchDocument = ordermanStateMachine.issueDispatchDocument(
                    order,
                    new OrdermanStateMachine.DispatchDocumentDecorator() {
                        @Override
                        public void decorate(DispatchDocument dispatchDocument) {
                            plugin.addRoomAndGuestToDescription(belegung, dispatchDocument);
                        }
                    }
            );
            plugin.createAndWriteLeistungsOrCancelDispatchDocument(belegung, dispatchDocument);
        }
    }
}
