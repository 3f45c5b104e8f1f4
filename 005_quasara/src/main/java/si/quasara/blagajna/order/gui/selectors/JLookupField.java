/*
 * Supplies the list-based popup for a lookup field: a JPopupMenu holding a scroll pane around a
 * non-focusable JList, with every selection, key-action and row-count hook answered by reading or
 * changing that one list. Options arrive through updateListComponent, which swaps in a fresh
 * model. The list and scroll pane exist only after createPopup has run, so the other methods
 * depend on it being called first.
 */
package si.quasara.blagajna.order.gui.selectors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public class JLookupField extends AbstractLookupField {
  private JList list;
  private JScrollPane scrollPane;

  @Override
  protected JComponent getInnerPopupComponent() {
    return list;
  }

  @Override
  protected JPopupMenu createPopup() {
    list = new JList();
    // The list never takes focus itself; key handling reaches it through getAction and
    // getActionTarget instead.
    list.setFocusable(false);
    list.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Each value is converted by textRenderer first, so the default label shows that text
        // rather than the value's own toString.
        value = textRenderer.render(value);
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      }
    });

    // There is no horizontal scrollbar, and the vertical one appears only when the options exceed
    // the visible row count.
    scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(null);

    JPopupMenu popupMenu = new JPopupMenu();
    popupMenu.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    popupMenu.setLayout(new BorderLayout());
    popupMenu.add(scrollPane);

    return popupMenu;
  }

  @Override
  protected JComponent getPopupContent() {
    return scrollPane;
  }

  @Override
  protected Object getSelectedItemInList() {
    int index = list.getSelectedIndex();
    // An index of -1 means no selection and is reported as null.
    return index == -1 ? null : list.getModel().getElementAt(index);
  }

  @Override
  protected Action getAction(KeyStroke keyStroke) {
    // Two lookups: the list's InputMap maps the key stroke to an action key, and its ActionMap
    // maps that key to the Action.
    return list.getActionMap().get(list.getInputMap().get(keyStroke));
  }

  @Override
  protected Object getActionTarget() {
    return list;
  }

  @Override
  protected void setSelectedItemInList(Object selectedItem) {
    list.setSelectedValue(selectedItem, true);
  }

  @Override
  protected void setSelectedItemInList(int rowIndex) {
    // Anchor and lead are reset as well as the selection, so no old row index is left behind as a
    // starting point for later navigation.
    if (rowIndex == -1) {
      list.getSelectionModel().setAnchorSelectionIndex(-1);
      list.getSelectionModel().setLeadSelectionIndex(-1);
      list.clearSelection();
    } else {
      list.setSelectedIndex(rowIndex);
    }
  }

  @Override
  protected void setVisibleRowCount(int rows) {
    list.setVisibleRowCount(rows);
  }

  @Override
  protected void updateListComponent(Collection options) {
    // A new model on every call drops the old options entirely; an empty collection leaves an
    // empty list.
    DefaultListModel listModel = new DefaultListModel();
    for (Object option : options) {
      listModel.addElement(option);
    }
    list.setModel(listModel);
  }
}
