/*
 * Builds a Swing panel for picking a party from a register. The panel holds a filter form, a table
 * of party rows, a numeric keypad and OK/Cancel buttons. Search values given to setSearchVatId and
 * setSearchName go to the filter form, and the table is built with that same filter form. Callers
 * register ActionListeners on the panel and read the chosen row through getSelectedParty.
 */
package si.quasara.blagajna.party;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.gui.BorderAlignedPanel;
import si.quasara.common.gui.keyboard.NumPadTextInputKeyboard;

public class PartiesRegisterForm extends JPanel {
  private Table table;
  private JOkCancel okCancel;
  /**
   * The same instance is handed to the table, so the search setters below act on the filter the
   * table was built with.
   */
  private PartiesRegisterFilterForm filterForm;

  public PartiesRegisterForm() {
    super(new BorderLayout(5, 5));
    filterForm = new PartiesRegisterFilterForm();
    table = new Table(filterForm);
    add(table);
    okCancel = new JOkCancel();
    JPanel bottomPanel = new JPanel(new BorderLayout());
    bottomPanel.add(new NumPadTextInputKeyboard(), BorderLayout.WEST);
    // The keypad sits at the bottom left, and OK/Cancel is pinned to the bottom edge of the right
    // side.
    bottomPanel.add(new BorderAlignedPanel(okCancel, BorderLayout.SOUTH), BorderLayout.EAST);
    add(bottomPanel, BorderLayout.SOUTH);

    // OK/Cancel events are handed to a ForwardingActionListener bound to this panel.
    okCancel.addActionListener(new ForwardingActionListener(this));
    table.getSuperTable().getTable().addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // Only a count of exactly 2 triggers this, so a third rapid click does not press OK again;
        // double-clicking the table acts like pressing OK.
        if (e.getClickCount() == 2) {
          okCancel.doOkClick();
        }
      }
    });
  }

  /**
   * Listeners go into the listenerList inherited from JComponent, next to the panel's other Swing
   * listeners.
   */
  public void addActionListener(ActionListener actionListener) {
    this.listenerList.add(ActionListener.class, actionListener);
  }

  public void removeActionListener(ActionListener actionListener) {
    this.listenerList.remove(ActionListener.class, actionListener);
  }

  protected void fireActionPerformed(String actionCommand) {
    // The event is built lazily, at most once, and the same object goes to every listener; with no
    // listeners registered, no event is created.
    ActionEvent actionEvent = null;

    ActionListener[] listeners = this.listenerList.getListeners(ActionListener.class);
    for (ActionListener actionListener : listeners) {
      if (actionEvent == null) {
        actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
      }
      actionListener.actionPerformed(actionEvent);
    }
  }

  public PartyRegisterData getSelectedParty() {
    // The cast holds because each row the table shows is a PartyRegisterData.
    return (PartyRegisterData) table.getSuperTable().getSelectedObject();
  }

  public void setSearchVatId(String searchVatId) {
    filterForm.setSearchVatId(searchVatId);
  }

  public void setSearchName(String searchName) {
    filterForm.setSearchName(searchName);
  }

  private static class Table extends JTableAndEditForm<DummyForm<PartyRegisterData>, PartyRegisterData> {

    public Table(PartiesRegisterFilterForm partiesRegisterFilterForm) {
      // The title is localized with an English default, and the filter form passed in becomes the
      // table's filter.
      super(I18n.i18n("PartiesRegisterForm.Title", "Parties register"), new JSuperTable(createTableColumnProviders()), partiesRegisterFilterForm, false, false, false, false);
      getPrintAction().setVisible(false);
      getExportAction().setVisible(false);
    }

    @Override
    protected DummyForm<PartyRegisterData> createEditForm() {
      // No edit form is supplied, so the table only lists rows and lets one be selected.
      return null;
    }

    /**
     * Each column id matches its property path, and each column reads a String property; the
     * headers are localized with English defaults.
     */
    private static List<? extends TableColumnProvider> createTableColumnProviders() {
      return Arrays.asList(
          new PropertyPathTableColumnProvider<PartyRegisterData, String>("name", I18n.i18n("PartiesRegisterForm.Name", "Name"), String.class, "name"),
          new PropertyPathTableColumnProvider<PartyRegisterData, String>("addressLine", I18n.i18n("PartiesRegisterForm.AddressLine", "Address line"), String.class, "addressLine"),
          new PropertyPathTableColumnProvider<PartyRegisterData, String>("zipCode", I18n.i18n("PartiesRegisterForm.ZipCode", "Zip code"), String.class, "zipCode"),
          new PropertyPathTableColumnProvider<PartyRegisterData, String>("city", I18n.i18n("PartiesRegisterForm.City", "City"), String.class, "city"),
          new PropertyPathTableColumnProvider<PartyRegisterData, String>("vatNumber", I18n.i18n("PartiesRegisterForm.VATNumber", "VAT number"), String.class, "vatNumber")
      );
    }
  }

}
