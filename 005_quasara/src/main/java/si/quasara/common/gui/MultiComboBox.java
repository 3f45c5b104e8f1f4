/*
 * A combo box that lets the user tick any number of items in a popup check-box list and shows a
 * joined summary of the ticked items in its closed field. The real items live in actualModel,
 * while the inherited combo model is replaced by a DummyComboBoxModel whose single element is the
 * Object[] of current ticks, drawn as text by MyComboRenderer through the MultiTextRenderer.
 * Clicks and the space key go through toggleSelected and setItemSelected, which update
 * selectedObjects, fire an ItemEvent per changed item and refresh the summary and tooltip. When
 * the 'all items' row is shown, it sits first in the popup list as a null element supplied by
 * MyListModel, and a null in selectedObjects marks that every item is ticked. Ticks can be stored
 * per option in InternalUserProperties under keys built from the component name.
 */
package si.quasara.common.gui;

import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import si.quasara.blagajna.common.FormStateSaver;
import si.quasara.blagajna.common.gui.MultiTextRenderer;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.common.gui.mgwidget.MgList;
import si.quasara.common.gui.renderer.StringListCellRenderer;
import si.quasara.common.util.StringUtils;

public class MultiComboBox extends MgCustomComboBox {
	/**
	 * Ticked items, compared by equals/hashCode so duplicates collapse; while the all-items row is
	 * visible it may also hold null (ALL_ITEMS_OPTION) as the marker that every item is ticked.
	 */
	private Set<Object> selectedObjects = new HashSet<Object>();
	private MgList list;
	private MultiTextRenderer textRenderer;
	/**
	 * The caller's item model; because the inherited combo model is a DummyComboBoxModel, item
	 * lookups such as getItemCount and getItemAt are routed here instead.
	 */
	private ComboBoxModel actualModel;
	private JScrollPane scrollPane;
	private boolean allItemsOptionEnabled = true;
	/**
	 * Both the first popup row and the all-ticked marker in selectedObjects are this null value,
	 * and the code compares against it with ==.
	 */
	private static final Object ALL_ITEMS_OPTION = null;

    /**
     * When true, the selection getters report the all-ticked state as an empty set instead of
     * listing every item.
     */
    private boolean returnEmptyCollectionWhenAllItemsSelected = true;

    public MultiComboBox() {
		setTextRenderer(new DefaultTextRenderer());
		setRenderer(new MyComboRenderer());
		recalculatePrototypeDisplayValue();
	}

    @Override
	protected JPopupMenu createPopup() {
		list = new MgList();
        list.setCellRenderer(new MyListRenderer());
		// The list selection only moves the keyboard cursor row; the ticks themselves are held in
		// selectedObjects.
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setModel(new MyListModel(actualModel));
		list.setVisibleRowCount(7);
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Toggles the clicked row. locationToIndex returns the nearest row, so a click outside
				// that row's bounds is ignored.
				if (!list.isEnabled()) {
					return;
				}

				if (e.getButton() != MouseEvent.BUTTON1) {
					return;
				}

				int clickedRowIndex = list.locationToIndex(e.getPoint());
				Rectangle cellBounds = list.getCellBounds(clickedRowIndex, clickedRowIndex);
				if (cellBounds != null && !cellBounds.contains(e.getPoint())) {
					return;
				}
				toggleSelected(list.getModel().getElementAt(clickedRowIndex));
			}
		});
		list.getActionMap().put("ToggleCheckbox", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!isEnabled()) {
					return;
				}

				if (list.getSelectedIndex() == -1) {
					return;
				}
				// Space toggles the row under the list cursor, which setPopupVisible places on row
				// 0 when the popup opens with no cursor row.
				toggleSelected(list.getSelectedValue());
			}
		});
		list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("pressed SPACE"), "ToggleCheckbox");
		list.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
                AWTKeyStroke keyStroke = KeyStroke.getAWTKeyStrokeForEvent(e);
                // Traversal keys are disabled on the list below, so Tab and Shift+Tab arrive here
                // as plain key presses; the popup is closed and focus moves forward or backward
                // from the combo box itself.
                if (isEnabled() && list.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS).contains(keyStroke)) {
					setPopupVisible(false);
					transferFocus();
				} else if (isEnabled() && list.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS).contains(keyStroke)) {
					setPopupVisible(false);
					transferFocusBackward();
				}
			}
		});
		// Without this the focus manager would consume the traversal keys before the key listener
		// above could see them.
		list.setFocusTraversalKeysEnabled(false);
		scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// The popup menu supplies the gray line border, so the scroll pane's own border is
		// removed.
		scrollPane.setBorder(null);
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        popupMenu.setLayout(new BorderLayout());
        popupMenu.add(scrollPane);
        return popupMenu;
	}

    @Override
    protected JComponent getInnerPopupComponent() {
        return list;
    }

    @Override
    protected JComponent getPopupContent() {
        return scrollPane;
    }

    public boolean isAllItemsOptionEnabled() {
		return allItemsOptionEnabled;
	}

	public void setAllItemsOptionEnabled(boolean allItemsOptionEnabled) {
		this.allItemsOptionEnabled = allItemsOptionEnabled;
	}

	public boolean isAllItemsOptionActuallyVisible() {
        // The extra row is hidden when the model has exactly one item; with zero or several items
        // it shows if enabled. Example: 1 item gives false, 0 or 3 items give true.
        return allItemsOptionEnabled && getItemCount() != 1;
	}

    /**
     * @return true if empty collection should be returned if all options are selected, false if other collection should be returned
     */
    public boolean isReturnEmptyCollectionWhenAllItemsSelected() {
        return returnEmptyCollectionWhenAllItemsSelected;
    }

    /**
     * @param returnEmptyCollectionWhenAllItemsSelected true if empty collection should be returned if all options are selected, false if other collection should be returned
     */
    public void setReturnEmptyCollectionWhenAllItemsSelected(boolean returnEmptyCollectionWhenAllItemsSelected) {
        this.returnEmptyCollectionWhenAllItemsSelected = returnEmptyCollectionWhenAllItemsSelected;
    }

    @Override
	public void reset() {
		if (isResettable()) {
			super.reset();
			// Clears every tick through setSelectedObjects, which fires DESELECTED for each
			// previously ticked item.
			setSelectedObjects(Collections.EMPTY_LIST);
		}
	}

	@Override
	public Object[] getSelectedObjects() {
		// Array order follows the actual model, taken from getSelectedObjectsAsList.
		return getSelectedObjectsAsList().toArray();
	}

	public Set getSelectedObjectsAsSet() {
		// Example: items a, b, c all ticked with the row visible make selectedObjects {null, a, b,
		// c}, so the result is empty when the flag is set and {a, b, c} otherwise.
		if (isAllItemsOptionActuallyVisible() && isAllItemsSelected()) {
            if (returnEmptyCollectionWhenAllItemsSelected) {
                return Collections.emptySet();
            } else {
                HashSet set = new HashSet(selectedObjects);
                set.remove(ALL_ITEMS_OPTION);
                return set;
            }
		}
		return new HashSet(selectedObjects);
	}

	private boolean isAllItemsSelected() {
		return selectedObjects.contains(ALL_ITEMS_OPTION);
	}

	public List getSelectedObjectsAsList() {
		List list = new ArrayList();

		// Walks the actual model rather than the set, so the list follows model order and holds
		// only elements found in the model.
		for (int i = 0; i < actualModel.getSize(); i++) {
			Object element = actualModel.getElementAt(i);
			if (selectedObjects.contains(element)) {
				list.add(element);
			}
		}

		if (isAllItemsOptionActuallyVisible() && isAllItemsSelected()) {
            if (returnEmptyCollectionWhenAllItemsSelected) {
                list.remove(ALL_ITEMS_OPTION);
            }
		}
		return list;
	}

	/**
	 * NOTE: an empty collection means that no items are selected. It does not mean "all items selected".
	 */
	public void setSelectedObjects(Collection collection) {
        // A null collection means all items: with the row visible it is handled like ticking the
        // all row; otherwise the set is filled from getAllItems below.
        if (isAllItemsOptionActuallyVisible() && collection == null) {
            setItemSelected(ALL_ITEMS_OPTION, true);
        } else {
            // DESELECTED fires for every old item and SELECTED for every new one, even for items
            // present in both.
            for (Object selectedObject : selectedObjects) {
                fireItemUnselected(selectedObject);
            }

            selectedObjects.clear();
            if (collection == null) {
                selectedObjects.addAll(getAllItems());
            } else {
                selectedObjects.addAll(collection);
            }

            for (Object selectedObject : selectedObjects) {
                fireItemSelected(selectedObject);
            }

            // Restores the marker when the new set covers every model element, for example passing
            // {a, b, c} for a three-item model.
            if (isAllItemsOptionActuallyVisible() && selectedObjects.equals(getAllOptions())) {
                selectedObjects.add(ALL_ITEMS_OPTION);
            }
            updateComboBoxDisplay();
        }
	}

	private Set getAllOptions() {
		Set allOptions = new HashSet();
		for (int i = 0; i < actualModel.getSize(); i++) {
			allOptions.add(actualModel.getElementAt(i));
		}
		return allOptions;
	}

	private void updateComboBoxDisplay() {
		// With everything ticked and the row visible, the one-element array {null} is shown, which
		// the text renderer turns into the all text instead of listing each item.
		Object[] selectedObjects = (isAllItemsSelected() && isAllItemsOptionActuallyVisible()) ? new Object[]{ALL_ITEMS_OPTION} : getSelectedObjects();
		String s = textRenderer.renderToolTipText(this, selectedObjects);
		// A null or blank tooltip is cleared; otherwise the text is converted by
		// StringUtils.convertToHtml and prefixed with <html> so Swing renders it as HTML.
		setToolTipText(s == null || s.trim().length() == 0 ? null : "<html>" + StringUtils.convertToHtml(s));
		// super.getModel() is the DummyComboBoxModel, which stores the array and fires
		// contentsChanged so the closed field repaints with the new summary.
		super.getModel().setSelectedItem(selectedObjects);
	}

	private void fireItemSelected(Object object) {
		fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, object, ItemEvent.SELECTED));
	}

	private void fireItemUnselected(Object object) {
		fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, object, ItemEvent.DESELECTED));
	}

	protected void toggleSelected(Object element) {
		setItemSelected(element, !isSelected(element));
	}

	public void setItemSelected(Object element, boolean selected) {
		// Ticking or clearing the all row first applies the same state to every item, each firing
		// its own ItemEvent; the marker itself is then added or removed by the call below.
		if (isAllItemsOptionActuallyVisible() && element == ALL_ITEMS_OPTION) {
			for (Object o : getAllItems()) {
				setItemSelected0(o, selected);
			}
        }
		if (setItemSelected0(element, selected)) {
            if (isAllItemsOptionActuallyVisible()) {
                if (selected) {
                    // The size check is a cheap filter before building a set. Example: with a and
                    // b ticked out of a, b, c, ticking c makes the set {a, b, c}, equal to all
                    // items, so the marker is added.
                    if (selectedObjects.size() == getItemCount() && selectedObjects.equals(new HashSet<Object>(getAllItems()))) {
                        selectedObjects.add(ALL_ITEMS_OPTION);
                    }
                } else {
                    // Clearing any single item also clears the all-ticked marker.
                    selectedObjects.remove(ALL_ITEMS_OPTION);
                }
            }
        }
        updateComboBoxDisplay();
        // The check boxes are drawn from selectedObjects, so the open popup is repainted to show
        // the change.
        if (list.isVisible()) {
            list.repaint();
        }
        repaint();
    }

	private boolean setItemSelected0(Object element, boolean selected) {
		if (selected) {
			// Events fire and true is returned only when the set really changes, so ticking an
			// already ticked item does nothing.
			if (selectedObjects.add(element)) {
				fireItemSelected(element);
				return true;
			}
		} else {
			if (selectedObjects.remove(element)) {
				fireItemUnselected(element);
				return true;
			}
		}
		return false;
	}

	@Override
	public void setModel(ComboBoxModel aModel) {
		actualModel = aModel;
		// The popup list exists only after createPopup; its old wrapper is detached from the
		// previous model so it stops forwarding that model's events.
		if (list != null) {
            ((MyListModel) list.getModel()).detach();
            list.setModel(new MyListModel(aModel));
        }
		// selectedObjects is left as it is across a model change; the combo itself gets a fresh
		// dummy whose summary stays null until the next display update.
		super.setModel(new DummyComboBoxModel());
		recalculatePrototypeDisplayValue();
	}

	public MultiTextRenderer getTextRenderer() {
		return textRenderer;
	}

	public void setTextRenderer(MultiTextRenderer textRenderer) {
		if (textRenderer == null) {
            throw new NullPointerException("textRenderer should not be null!");
        }
		this.textRenderer = textRenderer;
		recalculatePrototypeDisplayValue();
	}

	@Override
	public int getItemCount() {
		// Counts the actual model, not the one-element dummy.
		return actualModel.getSize();
	}

	@Override
	public Object getItemAt(int index) {
		return actualModel.getElementAt(index);
	}

	private void recalculatePrototypeDisplayValue() {
		String longestString = null;
		for (int i = 0; i < actualModel.getSize(); i++) {
			String str = textRenderer.render(this, actualModel.getElementAt(i));
			if (str != null && (longestString == null || longestString.length() < str.length())) {
                longestString = str;
            }
		}
		if (longestString != null) {
            // Six extra characters widen the box past the longest item text, e.g. items rendering
            // as Apple and Banana give Banana123456; with no items or only null texts the
            // prototype is left unchanged.
            setPrototypeDisplayValue(longestString + "123456");
        }
	}

	public boolean isSelected(Object aOption) {
		return selectedObjects.contains(aOption);
	}

	@Override
	public void setSelectedItem(Object anItem) {
		// Replaces the whole selection with just this one item.
		setSelectedObjects(Collections.singleton(anItem));
	}

    @Override
    public void setPopupVisible(boolean v) {
        super.setPopupVisible(v);
        if (v) {
            // Puts the cursor on the first row so space has a row to toggle, and focuses the list
            // so its key bindings receive key presses.
            if (list.getSelectedIndex() == -1) {
                list.setSelectedIndex(0);
            }
            list.requestFocusInWindow();
        }
    }

    @Override
    public void saveState(InternalUserProperties properties) {
        // Storage keys are built from the component name, so a box without a name is not stored.
        if (getName() == null) {
            return;
        }
        // marks that a selection was stored; loadState only restores when this is set
        properties.setProperty(getMainStorageKey(), Boolean.TRUE);

        Set selectedOptions = new HashSet(selectedObjects);
        // One boolean per model option; options whose storage key is null are skipped.
        for (Object option : getAllOptions()) {
            String storageKey = getStorageKey(option);
            if (storageKey != null) {
                properties.setProperty(storageKey, selectedOptions.contains(option));
            }
        }
    }

    @Override
    public void loadState(InternalUserProperties properties) {
        if (getName() == null) {
            return;
        }
        // Without the main flag nothing was stored, so the current ticks are kept.
        boolean stored = properties.getBooleanProperty(getMainStorageKey(), false);
        if (stored) {
            Set<Object> selected = new HashSet<Object>();
            for (Object option : getAllOptions()) {
                String storageKey = getStorageKey(option);
                // Options missing from storage count as unticked, so a stored empty selection
                // restores as nothing ticked.
                if (storageKey != null && properties.getBooleanProperty(storageKey, false)) {
                    selected.add(option);
                }
            }
            setSelectedObjects(selected);
        }
    }

    private String getMainStorageKey() {
        return getName();
    }

    private String getStorageKey(Object option) {
        return FormStateSaver.getStorageKey(getName(), option);
    }

    private class MyComboRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// null comes from the dummy model before any display update and renders through
			// render(null array) as the all text; an Object[] is the summary set by
			// updateComboBoxDisplay.
			if (value == null || value instanceof Object[]) {
				Object[] objects = (Object[]) value;
				String text = textRenderer.render(MultiComboBox.this, objects);
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			} else {
				return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			}
		}
	}

	/**
	 * One JCheckBox instance is reconfigured and returned as the stamp for every popup row.
	 */
	private class MyListRenderer extends JCheckBox implements ListCellRenderer, StringListCellRenderer {
		private DefaultListCellRenderer piggyRenderer = new DefaultListCellRenderer();
        private final Border separatorBorder = BorderFactory.createLineBorder(Color.BLACK);

        private MyListRenderer() {
			setOpaque(true);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The default renderer works out selection and focus colors, font and border for the
			// row; they are copied so check-box rows look like ordinary list rows.
			JComponent piggyComponent = (JComponent) piggyRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			setSelected(MultiComboBox.this.isSelected(value));
			setBackground(piggyComponent.getBackground());
			setForeground(piggyComponent.getForeground());
			setEnabled(piggyComponent.isEnabled());
			setFont(piggyComponent.getFont());
			setBorder(piggyComponent.getBorder());
			// The style is re-derived from the freshly copied font on each call, so the italic of
			// the all row does not carry over to later rows.
			setFont(getFont().deriveFont(isAllItemsOptionActuallyVisible() && value == ALL_ITEMS_OPTION ? Font.ITALIC : Font.PLAIN));
			setText(getDisplayedText(value, index));
			return this;
		}

        public String getDisplayedText(Object value, int index) {
            return textRenderer.render(MultiComboBox.this, value);
        }

    }


	public static class DefaultTextRenderer implements MultiTextRenderer {
		private String noneText;
		private String allText;

		public DefaultTextRenderer() {
			this(null, null);
		}

		public DefaultTextRenderer(String noneText, String allText) {
			this.noneText = noneText;
			this.allText = allText;
		}

		@Override
		public String render(MultiComboBox comboBox, Object[] selectedObjects) {
			return generateString(comboBox, selectedObjects, ", ");
		}

		private String generateString(MultiComboBox comboBox, Object[] selectedObjects, String delim) {
			// null and empty arrays differ: null gives the all text, an empty array the none text;
			// both texts are null when the no-argument constructor is used.
			if (selectedObjects == null) {
                return getAllText();
            } else if (selectedObjects.length == 0) {
                return getNoneText();
            } else {
				List<String> list = new ArrayList<String>(selectedObjects.length);
				for (Object o : selectedObjects) {
					list.add(render(comboBox, o));
				}
				return StringUtils.build(list, delim);
			}
		}

		@Override
		public String renderToolTipText(MultiComboBox comboBox, Object[] selectedObjects) {
			return generateString(comboBox, selectedObjects, "\n");
		}

		@Override
		public String render(MultiComboBox comboBox, Object obj) {
			// The all row and the {null} summary element both render as the all text.
			return obj == ALL_ITEMS_OPTION ? getAllText() : getText(obj);
		}

		protected String getText(Object obj) {
			return String.valueOf(obj);
		}

		public String getNoneText() {
			return noneText;
		}

		public String getAllText() {
			return allText;
		}

		public void setNoneText(String noneText) {
			this.noneText = noneText;
		}

		public void setAllText(String allText) {
			this.allText = allText;
		}
	}

	/**
	 * Holds only the current summary array as its single element, so the closed combo field
	 * renders that array through MyComboRenderer.
	 */
	private class DummyComboBoxModel implements ComboBoxModel {
		private Object[] selectedObjectArray;
		private EventListenerList listenerList = new EventListenerList();

		@Override
		public void setSelectedItem(Object anItem) {
			selectedObjectArray = (Object[]) anItem;
			for (javax.swing.event.ListDataListener listDataListener : listenerList.getListeners(ListDataListener.class)) {
				listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1));
			}
		}

		@Override
		public Object getSelectedItem() {
			return selectedObjectArray;
		}

		@Override
		public int getSize() {
			// Reports no rows until an array has been set.
			return selectedObjectArray == null ? 0 : 1;
		}

		@Override
		public Object getElementAt(int index) {
			// The index is ignored because there is at most one element.
			return selectedObjectArray;
		}

		@Override
		public void addListDataListener(ListDataListener l) {
			listenerList.add(ListDataListener.class, l);
		}

		@Override
		public void removeListDataListener(ListDataListener l) {
			listenerList.remove(ListDataListener.class, l);
		}
	}

	// wraps the actual model and prepends the "all items" option when it is visible
	private class MyListModel implements ListModel {
		private ListModel actualModel;
		private EventListenerList listeners = new EventListenerList();
		private ListDataListener dataListener;

        private MyListModel(ListModel actualModel) {
            this.actualModel = actualModel;
            // The listener is kept so detach can remove it from the wrapped model.
            actualModel.addListDataListener(dataListener = new ListDataListener() {
				@Override
				public void intervalAdded(ListDataEvent e) {
                    for (ListDataListener listener : listeners.getListeners(ListDataListener.class)) {
                        listener.intervalAdded(new ListDataEvent(MyListModel.this, e.getType(), fixIndex(e.getIndex0()), fixIndex(e.getIndex1())));
                    }
				}

				@Override
				public void intervalRemoved(ListDataEvent e) {
                    for (ListDataListener listener : listeners.getListeners(ListDataListener.class)) {
                        listener.intervalRemoved(new ListDataEvent(MyListModel.this, e.getType(), fixIndex(e.getIndex0()), fixIndex(e.getIndex1())));
                    }
				}

				@Override
				public void contentsChanged(ListDataEvent e) {
                    for (ListDataListener listener : listeners.getListeners(ListDataListener.class)) {
                        listener.contentsChanged(new ListDataEvent(MyListModel.this, e.getType(), fixIndex(e.getIndex0()), fixIndex(e.getIndex1())));
                    }
				}

                // Shifts wrapped-model indices past the prepended all row, leaving -1 unchanged.
                // Example: model indices 2..4 become popup rows 3..5 while the row is visible.
                private int fixIndex(int index) {
                    if (index != -1) {
                        if (isAllItemsOptionActuallyVisible()) {
                            index = index + 1;
                        }
                    }
                    return index;
                }
			});
        }

		@Override
		public int getSize() {
			return actualModel.getSize() + (isAllItemsOptionActuallyVisible() ? 1 : 0);
		}

		private void detach() {
			actualModel.removeListDataListener(dataListener);
		}

		@Override
		public Object getElementAt(int index) {
			// Example: with the row visible, popup row 0 is null and popup row 3 maps to model
			// index 2.
			if (isAllItemsOptionActuallyVisible()) {
				if (index == 0) {
                    return ALL_ITEMS_OPTION;
                }
				index--;
			}
			return actualModel.getElementAt(index);
		}

		@Override
		public void addListDataListener(ListDataListener l) {
			listeners.add(ListDataListener.class, l);
		}

		@Override
		public void removeListDataListener(ListDataListener l) {
			listeners.remove(ListDataListener.class, l);
		}
	}

}
