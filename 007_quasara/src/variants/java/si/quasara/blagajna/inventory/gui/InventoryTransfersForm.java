/*
 * Lists inventory transfers in a filterable table with an edit form, and adds label printing for
 * the selected transfer. Each row is an InventoryTransferSummary holding the displayed fields and
 * the transfer id. The full InventoryTransfer is loaded from a Hibernate session only when needed,
 * for printing or for the selection getters. Transfers into an AT_CONSIGNEE inventory are guarded
 * twice: the delete action is disabled when any selected row targets one, and checkIfEditable
 * rejects them. Adding a transfer requires at least two inventories.
 */
package si.quasara.blagajna.inventory.gui;

import static si.quasara.blagajna.common.I18n.i18n;
import static si.quasara.blagajna.common.I18n.widgetI18n;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.ConditionallyUpdatable;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.NotEditableException;
import si.quasara.blagajna.common.gui.DeleteAction;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.util.labels.LabelPrinter;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.InventoryTransfer;
import si.quasara.blagajna.inventory.data.InventoryTransferLine;
import si.quasara.blagajna.inventory.data.InventoryType;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.DataSummary;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.hibernate.HibernateUtils;

public class InventoryTransfersForm extends JTableAndEditForm<InventoryTransferForm, InventoryTransfersForm.InventoryTransferSummary> {

  /**
   * Row action button, enabled only while a row is selected; see enableOrDisableAdditionalButtons.
   */
  private MgButton printLabels = new MgButton(
          widgetI18n("InventoryTransfersForm.PrintLabels", "Print labels"));

  public InventoryTransfersForm() {
    super(i18n("InventoryTransfersForm.Title", "Inventory transfers"), new JSuperTable(getTableColumnProviders()),
            new InventoryTransfersFilterForm(), true, true, true, User.currentUser().isHardcoded());

    getSuperTable().addRowActionButton(printLabels);

    // Skips events fired while the selection is still being adjusted, so the button state is
    // recomputed once per settled selection.
    getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
          enableOrDisableAdditionalButtons();
        }
      }
    });

    printLabels.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The button is enabled only with a selection, so summary is expected to be non-null here.
        // The transfer is reloaded in a fresh session, which stays open for all of printing so its
        // transfer lines can be read. The session is closed even if printing throws.
        InventoryTransferSummary summary = superTable.getSelectedObject();
        Session session = HibernateUtils.createSession();
        try {
          printLabels(summary.getDataObject(session));
        } finally { session.close(); }
      }
    });

    // Sets the initial state, since no selection event has fired yet.
    enableOrDisableAdditionalButtons();
  }

  private void enableOrDisableAdditionalButtons() {
    InventoryTransferSummary selectedData = getSelectedData();
    printLabels.setEnabled(selectedData != null);
  }

  @Override
  protected DeleteAction createDeleteAction() {

    // Wraps the default delete action so the current selection can also veto enabling it.
    return new DeleteAction(this) {
      @Override
      public void setEnabled(boolean newValue) {

        // Only an enable request is checked. A single selected transfer whose target inventory is
        // AT_CONSIGNEE turns it into a disable, matching checkIfEditable.
        if (newValue) {
          for (InventoryTransferSummary inventoryTransferSummary : superTable.<InventoryTransferSummary>getSelectedObjects()) {
            if (inventoryTransferSummary.getToInventoryType() == InventoryType.AT_CONSIGNEE) {
              newValue = false;
              break;
            }
          }
        }
        super.setEnabled(newValue);
      }
    };
  }

  /**
   * The last argument of each column is a property path read from InventoryTransferSummary, e.g.
   * "fromName" through getFromName. "transferValue" goes through getTransferValue, which yields
   * Money, and that column is marked summable.
   */
  private static List<? extends TableColumnProvider> getTableColumnProviders() {

    return Arrays.asList(
            new PropertyPathTableColumnProvider("number", i18n("InventoryTransfersForm.NumberColumn", "Number"), DocumentNumber.class, "number"),
            new PropertyPathTableColumnProvider("from", i18n("InventoryTransfersForm.FromColumn", "From"), String.class, "fromName"),
            new PropertyPathTableColumnProvider("to", i18n("InventoryTransfersForm.ToColumn", "To"), String.class, "toName"),
            new PropertyPathTableColumnProvider("dispatcher", i18n("InventoryTransfersForm.DispatcherColumn", "Dispatcher"), String.class, "dispatcherName"),
            new PropertyPathTableColumnProvider("receiver", i18n("InventoryTransfersForm.ReceiverColumn", "Receiver"), String.class, "receiverName"),
            new PropertyPathTableColumnProvider("description", i18n("InventoryTransfersForm.DescriptionColumn", "Description"), String.class, "description"),
            new PropertyPathTableColumnProvider("timestamp", i18n("InventoryTransfersForm.DateColumn", "Date"), Date.class, "timestamp"),
            new PropertyPathTableColumnProvider("transferValue", i18n("InventoryTransfersForm.TransferValueColumn", "TransferValue"), Money.class, "transferValue").makeSummable()
    );
  }

  @Override
  protected InventoryTransferForm createEditForm() {
    return new InventoryTransferForm();
  }

  /**
   * Builds one label per transfer line and narrows the offered price lists to those in which every
   * labelled product has a price. Example: the first product is in lists A and B and the second is
   * priced only in B, so only B is offered. If no line yields a label, priceLists is still null
   * when passed to the printer.
   */
  private void printLabels(InventoryTransfer transfer) {
    List<LabelPrinter.Label> labels = new ArrayList<>();
    List<PriceList> priceLists = null;
    for (InventoryTransferLine line : transfer.getTransferLines()) {
      int amount;
      // intValueExact throws for a fractional or out-of-range amount. So 3.00 gives 3 copies, but
      // 2.5 is skipped and gets no label.
      try {
        amount = line.getAmount().intValueExact();
      } catch (ArithmeticException ignored) {
        continue;
      }
      CatalogProduct catalogProduct = line.getProductType().getSingleCatalogProduct();
      labels.add(new LabelPrinter.Label(catalogProduct.getName(), line.getProductType().getBarcode(), amount, catalogProduct));
      // The first labelled product seeds the list; later products only remove entries from it.
      if (priceLists == null) {
        priceLists = catalogProduct.getPriceLists();
      } else {
        removeUnrelatedPricelists(priceLists, catalogProduct);
      }
    }
    LabelPrinter.displayOptionsAndPrint(labels, priceLists, getListSession(), this);
  }

  /**
   * Removes in place, through the iterator, each price list in which the product has no price.
   * Matching uses PriceList.equals against each price's list.
   */
  private void removeUnrelatedPricelists(List<PriceList> priceLists, CatalogProduct catalogProduct) {
    Iterator<PriceList> iter = priceLists.iterator();
    while (iter.hasNext()) {
      final PriceList priceList = iter.next();
      boolean found = false;
      for (CatalogProductPrice price : catalogProduct.getPrices()) {
        if (priceList.equals(price.getPriceList())) {
          found = true;
          break;
        }
      }
      if (!found) {
        iter.remove();
      }
    }
  }

  @Override
  public void handleAdd() {

    // The check uses its own short session, closed before the base add handling runs. Throwing
    // stops the add before super.handleAdd is reached.
    Session session = HibernateUtils.createSession();
    try {
      // With fewer than two inventories there is nothing to transfer between, so the add is
      // rejected with a user-facing message.
      if (InventoryDAO.getInstance(session).countAll() < 2)
        throw new UserException(
                i18n("InventoryTransfersForm.OnlyOneInventory", "You have only 1 inventory. You cannot make a transfer."));
    } finally { session.close(); }

    super.handleAdd();
  }

  /**
   * Table row for one transfer. It copies names and values out of the entity, so displaying the
   * row needs neither the entity nor an open session.
   */
  public static class InventoryTransferSummary implements DataSummary<InventoryTransfer>, ConditionallyUpdatable {

    private long id;
    private String fromName;
    private String toName;
    private String dispatcherName;
    private String receiverName;
    private String description;
    private Date timestamp;
    private InventoryType toInventoryType;
    private DocumentNumber number;
    private BigDecimal transferValue;

    /**
     * Here a missing dispatcher or receiver becomes null and names come from getName.
     * update(InventoryTransfer) instead stores an empty string and uses getFormattedName.
     */
    public InventoryTransferSummary(InventoryTransfer inventoryTransfer) {
      this(inventoryTransfer.getId(), inventoryTransfer.getFrom().getName(), inventoryTransfer.getTo().getName(),
              inventoryTransfer.getDispatcher() == null ? null : inventoryTransfer.getDispatcher().getName(),
              inventoryTransfer.getReceiver() == null ? null : inventoryTransfer.getReceiver().getName(),
              inventoryTransfer.getDescription(), inventoryTransfer.getTimestamp(), inventoryTransfer.getTo().getInventoryType(),
              inventoryTransfer.getNumber(), inventoryTransfer.getTransferValueAmount()
      );
    }

    public InventoryTransferSummary(long id, String fromName, String toName, String dispatcherName, String receiverName,
            String description, Date timestamp, InventoryType toInventoryType, DocumentNumber number,
            BigDecimal transferValue) {
      update(id, fromName, toName, dispatcherName, receiverName, description, timestamp, toInventoryType, number,
              transferValue);
    }

    /**
     * The single place that assigns every field; both constructors and update(InventoryTransfer)
     * go through it.
     */
    private void update(long id, String fromName, String toName, String dispatcherName, String receiverName,
            String description, Date timestamp, InventoryType toInventoryType, DocumentNumber number,
            BigDecimal transferValue) {
      this.id = id;
      this.fromName = fromName;
      this.toName = toName;
      this.dispatcherName = dispatcherName;
      this.receiverName = receiverName;
      this.description = description;
      this.timestamp = timestamp;
      this.toInventoryType = toInventoryType;
      this.number = number;
      this.transferValue = transferValue;
    }

    public long getId() {
      return id;
    }

    public DocumentNumber getNumber() {
      return number;
    }

    public String getFromName() {
      return fromName;
    }

    public String getToName() {
      return toName;
    }

    public Date getTimestamp() {
      return timestamp;
    }

    public void setFromName(String fromName) {
      this.fromName = fromName;
    }

    public void setToName(String toName) {
      this.toName = toName;
    }

    public void setTimestamp(Date timestamp) {
      this.timestamp = timestamp;
    }

    public String getDispatcherName() {
      return dispatcherName;
    }

    public void setDispatcherName(String dispatcherName) {
      this.dispatcherName = dispatcherName;
    }

    public String getReceiverName() {
      return receiverName;
    }

    public void setReceiverName(String receiverName) {
      this.receiverName = receiverName;
    }

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    @Override
    public InventoryTransfer getDataObject(Session session) {
      // Loads by the stored id into the given session; session.get returns null when no transfer
      // has that id.
      return (InventoryTransfer)session.get(InventoryTransfer.class, id);
    }

    public Class<InventoryTransfer> getDataClass() {
      return InventoryTransfer.class;
    }

    /**
     * Converted to Money on each call, matching the Money type declared for this column; a null
     * value stays null.
     */
    public Money getTransferValue() {
      return transferValue == null ? null : new Money(transferValue);
    }

    @Override
    public void update(InventoryTransfer inventoryTransfer) {

      PartySummary dispatcher = inventoryTransfer.getDispatcher();
      PartySummary receiver = inventoryTransfer.getReceiver();

      update(inventoryTransfer.getId(), inventoryTransfer.getFrom().getName(), inventoryTransfer.getTo().getName(),
              dispatcher == null ? "" : dispatcher.getFormattedName(), receiver == null ? "" : receiver.getFormattedName(),
              inventoryTransfer.getDescription(), inventoryTransfer.getTimestamp(), inventoryTransfer.getTo().getInventoryType(),
              inventoryTransfer.getNumber(), inventoryTransfer.getTransferValueAmount()
      );
    }

    public InventoryType getToInventoryType() {
      return toInventoryType;
    }

    @Override
    public void checkIfEditable() {

      if (toInventoryType == InventoryType.AT_CONSIGNEE)
        throw new NotEditableException("Can't update consignment transfer directly");
    }
  }

  /**
   * Returns null without touching the session when no row is selected.
   */
  public InventoryTransfer getSelectedInventoryTransfer(Session session) {

    InventoryTransferSummary summary = superTable.getSelectedObject();
    if (summary == null) return null;
    return summary.getDataObject(session);
  }

  /**
   * Loads each selected transfer into the caller's session, in the order getSelectedObjects
   * returns them.
   */
  public List<InventoryTransfer> getSelectedInventoryTransfers(Session session) {

    List<InventoryTransferSummary> summaries = superTable.getSelectedObjects();
    List<InventoryTransfer> transfers = new ArrayList<InventoryTransfer>(summaries.size());
    for (InventoryTransferSummary summary : summaries) {
      transfers.add(summary.getDataObject(session));
    }
    return transfers;
  }
}
