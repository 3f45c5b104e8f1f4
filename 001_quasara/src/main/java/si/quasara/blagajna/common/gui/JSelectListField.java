/*
 * Shows a scrollable list of options as checkboxes, any number of which can be checked, and
 * exposes the checked ones as the field's value. Each row is a Pair held in the inner
 * SelectFieldListModel: its first element is the checked flag and its second is the option. The
 * JList's own single selection is only the highlighted row that keyboard toggles act on. Mouse
 * clicks, Enter, Space and the popup menu all change flags through the model, which fires a
 * ListSelectionEvent per changed row, and a listener added in the constructor turns each of those
 * into a GuiField state change.
 */
package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.common.Pair;
import si.quasara.common.gui.mgwidget.MgMenuItem;
import si.quasara.common.gui.mgwidget.Resettable;

public class JSelectListField extends JPanel implements Resettable, GuiField {

  /**
   * Turns each option into its row's checkbox label; setRenderer refuses null because the cell
   * renderer calls it for every row.
   */
  private TextRenderer renderer = new DefaultTextRenderer();
  private JList list;

  public JSelectListField() {
    setLayout(new BorderLayout());

    list = new JList();
    list.setModel(new SelectFieldListModel());

    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setCellRenderer(new DefaultListCellRenderer() {

      // One checkbox is reused to paint every row, so each call must reset all of its visual
      // properties.
      public JCheckBox checkbox = new JCheckBox();
      // Both borders add 10 pixels of right padding; only the focus-highlight part differs between
      // highlighted and plain rows.
      private Border SELECTED_BORDER = BorderFactory.createCompoundBorder(
              UIManager.getBorder("List.focusCellHighlightBorder"),
              BorderFactory.createEmptyBorder(2, 2, 2, 10));
      private Border UNSELECTED_BORDER = BorderFactory.createCompoundBorder(
              noFocusBorder,
              BorderFactory.createEmptyBorder(2, 2, 2, 10));

      @Override
      @SuppressWarnings("unchecked")
      public Component getListCellRendererComponent(
              JList list,
              Object value,
              int index,
              boolean isSelected,
              boolean cellHasFocus) {

        // Every model element is a Pair, which is why setPrototypeCellValue wraps its argument the
        // same way.
        Pair<Boolean, Object> pair = (Pair<Boolean, Object>)value;

        checkbox.setSelected(pair.getFirst());
        checkbox.setText(renderer.render(pair.getSecond()));
        checkbox.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        checkbox.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        checkbox.setEnabled(list.isEnabled());
        checkbox.setFont(getFont());
        checkbox.setFocusPainted(false);
        checkbox.setBorderPainted(true);
        checkbox.setBorder(isSelected ? SELECTED_BORDER : UNSELECTED_BORDER);
        return checkbox;
      }
    });

    list.getActionMap().put("ToggleCheckbox", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // -1 means no row is highlighted, so there is nothing to toggle.
        if (list.getSelectedIndex() != -1) {
          getSelectFieldListModel().toggleChecked(list.getSelectedIndex());
        }
      }
    });
    list.getInputMap(JComponent.WHEN_FOCUSED).put(
            KeyStroke.getKeyStroke("pressed ENTER"), "ToggleCheckbox");
    list.getInputMap(JComponent.WHEN_FOCUSED).put(
            KeyStroke.getKeyStroke("pressed SPACE"), "ToggleCheckbox");
    list.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        if (list.isEnabled() && e.getButton() == MouseEvent.BUTTON1) {
          // locationToIndex returns the nearest row, so a click outside that row's bounds is
          // ignored. On an empty list it returns -1.
          int clickedRowIndex = list.locationToIndex(e.getPoint());
          Rectangle cellBounds = list.getCellBounds(clickedRowIndex, clickedRowIndex);
          // With no row under the point, getCellBounds returns null; the model then skips the flip
          // but still fires a selection event for that index.
          if (cellBounds == null || cellBounds.contains(e.getPoint())) {
            getSelectFieldListModel().toggleChecked(clickedRowIndex);
          }
        }
      }
    });

    // Five rows tall by default; setHorizontalLayoutOrientation replaces this with -1.
    setVisibleRowCount(5);
    list.setComponentPopupMenu(createPopupMenu());
    JScrollPane scrollPane = new JScrollPane(list);

    add(scrollPane, BorderLayout.CENTER);

    // Outside a running application the field is filled with six sample options so it shows
    // content.
    if (!Application.isRunning()) {
      String[] options = new String[]{"Option 1", "Option 2", "Option 3", "Option 4", "Option 5", "Option 6"};
      setOptions(Arrays.asList(options));
    }
    // Routes every per-row check change into fireGuiFieldStateChange, so GuiField listeners see
    // each flip separately.
    this.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        fireGuiFieldStateChange();
      }
    });
  }

  public void setHorizontalLayoutOrientation() {
    // With HORIZONTAL_WRAP, a visible row count of -1 lets Swing wrap cells to the available width
    // instead of a fixed number of rows.
    setVisibleRowCount(-1);
    list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
  }

  private JPopupMenu createPopupMenu() {
    JPopupMenu popupMenu = new JPopupMenu();
    JMenuItem selectAllMenuItem = new MgMenuItem(I18n.widgetI18n("JSelectListField.SelectAllMenuItem", "Select all"), "SelectAll");
    popupMenu.add(selectAllMenuItem);
    selectAllMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        selectAll();
      }
    });
    JMenuItem deselectAllMenuItem = new MgMenuItem(I18n.widgetI18n("JSelectListField.DeselectAllMenuItem", "Deselect all"), "DeselectAll");
    popupMenu.add(deselectAllMenuItem);
    deselectAllMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Deselecting is the same as reset, which unchecks every option.
        reset();
      }
    });
    return popupMenu;
  }

  public void selectAll() {
    // Checks every option by passing the full option list as the wanted set.
    setSelectedOptions(getSelectFieldListModel().getOptions());
  }

  public void setVisibleRowCount(int count) {
    list.setVisibleRowCount(count);
  }

  public int getVisibleRowCount() {
    return list.getVisibleRowCount();
  }

  public int getOptionCount() {
    return getSelectFieldListModel().getSize();
  }

  /**
   * Replaces all options and leaves every one unchecked; no selection events fire for rows that
   * were checked before.
   */
  public void setOptions(Collection users) {
    getSelectFieldListModel().setOptions(users);
  }

  public Collection getOptions() {
    return getSelectFieldListModel().getOptions();
  }

  public void setSelectedOption(Object user) {
    // A null option clears all checks rather than checking a null entry.
    setSelectedOptions(user == null ? null : Collections.singleton(user));
  }

  public void setSelectedOptions(Collection users) {
    getSelectFieldListModel().setSelectedOptions(users);
  }

  public int getSelectedIndex() {
    // Index of the first checked row, or -1 if none is checked.
    return getSelectFieldListModel().getSelectedIndex();
  }

  /**
   * Returns only the first checked option in list order, or null when nothing is checked.
   */
  public Object getSelectedOption() {
    return getSelectFieldListModel().getSelectedOption();
  }

  public List getSelectedOptions() {
    return getSelectFieldListModel().getSelectedOptions();
  }

  private SelectFieldListModel getSelectFieldListModel() {
    return (SelectFieldListModel)list.getModel();
  }

  public boolean isEntered() {
    // True once at least one option is checked.
    return getSelectedOption() != null;
  }

  //region ActionListener

  public void addActionListener(ActionListener actionListener) {
    listenerList.add(ActionListener.class, actionListener);
  }

  public void removeActionListener(ActionListener actionListener) {
    listenerList.remove(ActionListener.class, actionListener);
  }

  protected void fireActionPerformed(String actionCommand) {
    ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
    // Listeners are notified in the order they were added, all with the same event.
    for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
      actionListener.actionPerformed(actionEvent);
    }
  }

  private void fireListSelectionChanged(int rowIndex) {
    // Reports a single row as changed, with this panel as the source rather than the inner JList.
    ListSelectionEvent event = new ListSelectionEvent(this, rowIndex, rowIndex, false);
    for (ListSelectionListener listener : listenerList.getListeners(ListSelectionListener.class)) {
      listener.valueChanged(event);
    }
  }

  public void addListSelectionListener(ListSelectionListener listSelectionListener) {
    listenerList.add(ListSelectionListener.class, listSelectionListener);
  }

  public void removeListSelectionListener(ListSelectionListener listSelectionListener) {
    listenerList.remove(ListSelectionListener.class, listSelectionListener);
  }
  //endregion

  //region Resettable

  @Override
  public void reset() {
    setSelectedOptions(null);
  }
  //endregion

  /**
   * @return the renderer
   */
  public TextRenderer getRenderer() {
    return renderer;
  }

  /**
   * @param renderer the renderer to set
   */
  public void setRenderer(TextRenderer renderer) {
    if (renderer == null) {
      throw new NullPointerException("renderer should not be null!");
    }
    this.renderer = renderer;
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Only the inner list is switched; the panel's own enabled state is untouched, and the
    // renderer greys the checkboxes from list.isEnabled().
    list.setEnabled(enabled);
  }

  public void setPrototypeCellValue(Object o) {
    // The renderer casts every value to a Pair, so the prototype must have the same shape.
    list.setPrototypeCellValue(new Pair(Boolean.FALSE, o));
  }

  @Override
  public JComponent getFieldComponent() {
    return this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setData(Object data) {
    // UNDEFINED clears all checks; a List or Set checks exactly its members; any other value,
    // including null, is treated as a single option.
    if (data == UNDEFINED) {
      setSelectedOptions(Collections.EMPTY_SET);
    } else if (data instanceof List) {
      setSelectedOptions((List)data);
    } else if (data instanceof Set) {
      setSelectedOptions((Set)data);
    } else {
      setSelectedOption(data);
    }
  }

  @Override
  public Object getData() {
    // A fresh list of the checked options in display order.
    return getSelectedOptions();
  }

  private class SelectFieldListModel extends AbstractListModel {

    /**
     * Row order matches display order; a row's flag is true when that option is checked.
     */
    private List<Pair<Boolean, Object>> list = new ArrayList<Pair<Boolean, Object>>();

    public SelectFieldListModel() {
    }

    public void setOptions(Collection users) {
      list.clear();
      for (Object user : users) {
        list.add(new Pair(false, user));
      }
      // On an empty option list the reported range is 0 to -1.
      fireContentsChanged(this, 0, list.size() - 1);
    }

    /**
     * Checks exactly the rows whose option is in users (matched with contains) and fires an event
     * only for rows whose flag flips. Example: options a, b, c with a checked; passing [b] flips
     * rows 0 and 1, so two events fire and row 2 stays quiet.
     */
    public void setSelectedOptions(Collection users) {
      if (users == null) {
        users = Collections.emptySet();
      }
      int index = 0;
      for (Pair<Boolean, Object> pair : list) {
        boolean newValue = users.contains(pair.getSecond());
        if (newValue != pair.getFirst()) {
          pair.setFirst(newValue);
          fireListSelectionChanged(index);
        }
        index++;
      }
      // The model fires no contents event here, so the repaint is what shows the new checkmarks.
      JSelectListField.this.repaint();
    }

    public int getSelectedIndex() {
      int i = 0;
      for (Pair<Boolean, Object> pair : list) {
        if (pair.getFirst()) {
          return i;
        }
        i++;
      }
      return -1;
    }

    public Object getSelectedOption() {
      for (Pair<Boolean, Object> pair : list) {
        if (pair.getFirst()) {
          return pair.getSecond();
        }
      }
      return null;
    }

    public List getSelectedOptions() {
      List selectedOptions = new ArrayList();
      for (Pair<Boolean, Object> pair : list) {
        if (pair.getFirst()) {
          selectedOptions.add(pair.getSecond());
        }
      }
      return selectedOptions;
    }

    @Override
    public int getSize() {
      return list.size();
    }

    @Override
    public Object getElementAt(int index) {
      return list.get(index);
    }

    public void toggleChecked(int rowIndex) {
      // An empty model skips the flip, but the event still fires for the given index.
      if (list.size() > 0) {
        JSelectListField.this.toggleChecked(list, rowIndex);
        fireContentsChanged(this, rowIndex, rowIndex);
      }
      fireListSelectionChanged(rowIndex);
    }

    public Collection getOptions() {
      List myList = new ArrayList();
      for (Pair<Boolean, Object> pair : list) {
        myList.add(pair.getSecond());
      }
      return myList;
    }
  }

  /**
   * The model routes every toggle through this overridable method; rowIndex must be inside the
   * list or get throws.
   */
  protected void toggleChecked(List<Pair<Boolean, Object>> list, int rowIndex) {
    Pair<Boolean, Object> pair = list.get(rowIndex);
    pair.setFirst(!pair.getFirst());
  }

  //region State changed listener
  @Override
  public void addStateChangedListener(GuiFieldListener listener) {
    listenerList.add(GuiFieldListener.class, listener);
  }

  @Override
  public void removeStateChangedListener(GuiFieldListener listener) {
    listenerList.remove(GuiFieldListener.class, listener);
  }

  @Override
  public EventListenerList getGuiFieldListeners() {
    return listenerList;
  }

  public void fireGuiFieldStateChange() {
    Object[] listeners = listenerList.getListenerList();
    // EventListenerList stores class and listener in alternating slots, so the loop walks pairs
    // from the end and notifies only GuiFieldListeners, newest first.
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == GuiFieldListener.class) {
        GuiFieldListener guiFieldListener = (GuiFieldListener)listeners[i + 1];
        guiFieldListener.stateChanged(this);
      }
    }
  }
  //endregion

  public boolean isModified(Collection list) {
    if (list == null) {
      // Compared with no selection at all, any checked option counts as a change.
      return !getSelectFieldListModel().getSelectedOptions().isEmpty();
    }
    // Both sides become sets, so order and repeats are ignored: checked a, b against input b, a, a
    // is not modified.
    HashSet selectedSet = new HashSet(getSelectFieldListModel().getSelectedOptions());
    HashSet inputSet = new HashSet(list);
    return !selectedSet.equals(inputSet);
  }

  @Override
  public void setVisible(boolean newVisibility) {
    boolean oldValue = isVisible();
    super.setVisible(newVisibility);

    // Publishes visibility as a bound "visible" property; no event goes out when the value did not
    // change.
    firePropertyChange("visible", oldValue, newVisibility);
  }

  @Override
  public boolean requestFocusInWindow() {
    // Highlights the first row when none is, so Enter or Space has a row to toggle once focus
    // arrives.
    if (list.getSelectedIndex() == -1 && list.getModel().getSize() > 0) {
      list.setSelectedIndex(0);
    }
    return list.requestFocusInWindow();
  }


  /**
   * Demo frame with thirteen options, three of them checked, for trying the field by hand.
   */
  public static void main(String[] args) {
    JFrame frame = new JFrame("tralala");
    JSelectListField simpleSelectField = new JSelectListField();
    simpleSelectField.setOptions(Arrays.asList(new String[]{
              "ena", "dva", "tri", "\u0161tiri", "pet", "\u0161est", "sedem", "osem", "devet", "deset", "enajst", "dvanajst", "trinajst"
            }));
    simpleSelectField.setSelectedOptions(Arrays.asList(new String[]{
              "ena", "\u0161est", "sedem"
            }));
    frame.setContentPane(new JScrollPane(simpleSelectField));
    frame.pack();
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }

}
