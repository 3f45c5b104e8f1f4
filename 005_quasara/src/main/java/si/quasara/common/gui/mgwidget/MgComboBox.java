/*
 * Drop-down selector used as a bound, resettable, saveable form field. Item changes are forwarded
 * to GuiFieldListeners kept in the shared Swing listenerList. setEnabled also requires the current
 * user to hold the set privilege. The selection is persisted by component name through
 * InternalUserProperties. The popup only opens while the text editor reports editable, and action
 * events fired from within a focusLost call are dropped while the box is not showing. Index lookup
 * and selection events are null-aware, so a null entry in the model counts as a real, selectable
 * item.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.text.JTextComponent;

import si.quasara.blagajna.common.FormStateSaver;
import si.quasara.blagajna.common.SaveableComponent;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.gui.widget.MgInputField;
import si.quasara.common.gui.widget.MgInputFieldSupport;
import si.quasara.common.gui.widget.NewBoundComponent;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.TouchScreenUtils;
import si.quasara.common.util.TouchableSizeProvider;

public class MgComboBox extends JComboBox 
        implements MgInputField, Resettable, NewBoundComponent, GuiField, SaveableComponent {
    /**
     * Holds the required and error-display flags that the Required methods below delegate to.
     */
    private MgInputFieldSupport inputFieldSupport = new MgInputFieldSupport(this);
    private String boundProperty;
    /**
     * Value restored by reset() and compared against by isModified().
     */
    private Object defaultSelectedItem;
    private Privilege privilege;
    /**
     * When false, reset() leaves the current selection untouched.
     */
    private boolean resettable = true;
    
    /**
     * Creates a new instance of MgComboBox
     */
    public MgComboBox() {
        this(new Object[0]);
        // Only instances built through this no-argument constructor forward item changes to
        // GuiFieldListeners; the array constructor registers no such listener.
        addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                fireGuiFieldStateChange();
            }
        });
    }
    
    @Override
    public Dimension getMinimumSize() {
        // Starts from MgWidgetUtils.max of a 100x10 dimension and the superclass minimum; under
        // any look and feel other than Metal, two pixels are added to the height.
        Dimension minimumSize = MgWidgetUtils.max(new Dimension(100, 10), super.getMinimumSize());
        if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
            return minimumSize;
        } else {
            return new Dimension(minimumSize.width, minimumSize.height + 2);
        }
    }
   
    @Override
    public void setUI(ComboBoxUI ui) {
        if (ui instanceof MetalComboBoxUI) {
            // Metal's UI is swapped for a subclass whose popup is widened to the list scroller's
            // preferred width. Long entries are then shown in full even when the box itself is
            // narrow; the popup is never made narrower than the computed bounds.
            super.setUI(new MetalComboBoxUI() {
                @Override
                protected ComboPopup createPopup() {
                    return new BasicComboPopup(MgComboBox.this) {
                        @Override
                        protected Rectangle computePopupBounds(int px, int py, int pw, int ph) {
                            Rectangle rect = super.computePopupBounds(px, py, pw, ph);
                            int preferredScrollerWidth = scroller.getPreferredSize().width;
                            if (rect.width < preferredScrollerWidth) {
                                rect.width = preferredScrollerWidth;
                            }
                            return rect;
                        }
                    };
                }
            });
        } else {
            super.setUI(ui);
        }
    }
    
    /**
     * Creates a new instance of MgComboBox
     */
    public MgComboBox(final Object[] items) {
        super(items);
        // Typing a character jumps to the next item whose rendered text starts with it, ignoring
        // case, and wraps around. Example: items Apple, Banana, Avocado with Apple (index 0)
        // selected; typing 'a' scans 1..2 and picks Avocado (2); typing 'a' again finds nothing
        // after 2, wraps through 0..2 and returns Apple (0).
        setKeySelectionManager(new KeySelectionManager() {
            private final JList dummyJList = new JList<>();
            
            @Override
            public int selectionForKey(char aKey, ComboBoxModel aModel) {
                int currentSelection = getSelectedIndex();
                aKey = Character.toLowerCase(aKey);
                
                for (int i = (currentSelection + 1); i < aModel.getSize(); i++) {
                    String text = getText(aModel.getElementAt(i), i);
                    if (text != null && text.length() > 0 && Character.toLowerCase(text.charAt(0)) == aKey) {
                        return i;
                    }
                }
                
                // The wrap-around pass includes the current index, so a lone match re-selects
                // itself instead of returning -1.
                for (int i = 0; i <= currentSelection; i++) {
                    String text = getText(aModel.getElementAt(i), i);
                    if (text != null && text.length() > 0 && Character.toLowerCase(text.charAt(0)) == aKey) {
                        return i;
                    }
                }
                
                return -1;
            }
            
            private String getText(Object object, int index) {
                // Asks the actual renderer for its text, so matching follows what the user sees
                // rather than toString. A throwaway JList is passed because the renderer needs a
                // list argument; components that are not JLabels fall back to toString.
                Component component = getRenderer().getListCellRendererComponent(dummyJList, object, index, false, false);
                if (component instanceof JLabel) {
                    JLabel label = (JLabel) component;
                    return label.getText();
                } else {
                    return (object == null) ? null : object.toString();
                }
            }
        });
    }
    
    @Override
    public int getSelectedIndex() {
        // Searches the model by equals and treats a null selection as matching a null element,
        // returning the first such index or -1 when nothing matches.
        Object selectedObject = dataModel.getSelectedItem();
        int count = dataModel.getSize();
        for (int i = 0; i < count; i++) {
            Object obj = dataModel.getElementAt(i);
            if ((obj == null) ? (selectedObject == null) : obj.equals(selectedObject)) {
                return i;
            }
        }
        return -1;
    }
    
    @Override
    protected void selectedItemChanged() {
        // same as in JComboBox, but a null item contained in the model is also reported as selected
        if (selectedItemReminder != null) {
            fireItemStateChanged(
                    new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, selectedItemReminder, ItemEvent.DESELECTED));
        }
        
        // The reminder is updated before SELECTED is fired, so the next change can report this
        // item as DESELECTED.
        selectedItemReminder = dataModel.getSelectedItem();
        
        // A null selection produces a SELECTED event only when the model really contains a null
        // entry; otherwise clearing the selection fires just the DESELECTED event.
        if ((selectedItemReminder != null) || doesDataModelContainNullItem()) {
            fireItemStateChanged(
                    new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, selectedItemReminder, ItemEvent.SELECTED));
        }
    }
    
    private boolean doesDataModelContainNullItem() {
        for (int i = 0; i < dataModel.getSize(); i++) {
            if (dataModel.getElementAt(i) == null) {
                return true;
            }
        }
        return false;
    }
    
    // NewBoundComponent
    
    public String getBoundProperty() {
        return boundProperty;
    }
    
    public void setBoundProperty(String propertyName) {
        boundProperty = propertyName;
    }
    
    public void setBoundPropertyValue(Object propertyValue) {
        setSelectedItem(propertyValue);
    }
    
    @Override
    public Object getBoundPropertyValue() {
        return getSelectedItem();
    }
    
    public boolean isModified(Object originalPropertyValue) {
        // Compares against the caller's original value, not against defaultSelectedItem as the
        // no-argument isModified() does.
        return ObjectUtils.isDifferent(originalPropertyValue, getBoundPropertyValue());
    }
    
    // Required
    
    public boolean isRequired() {
        return inputFieldSupport.isRequired();
    }
    
    public void setRequired(boolean required) {
        inputFieldSupport.setRequired(required);
    }
    
    @Override
    public boolean isShowingError() {
        return inputFieldSupport.isShowingError();
    }
    
    @Override
    public void setShowingError(boolean isShowingError) {
        inputFieldSupport.setShowingError(isShowingError);
    }
    
    // default
    
    public Object getDefaultSelectedItem() {
        return defaultSelectedItem;
    }
    
    public void setDefaultSelectedItem(Object defaultSelectedItem) {
        // Besides recording the default, this immediately selects it, firing the usual selection
        // events.
        this.defaultSelectedItem = defaultSelectedItem;
        setSelectedItem(defaultSelectedItem);
    }
    
    public boolean isResettable() {
        return resettable;
    }
    
    public void setResettable(boolean resettable) {
        this.resettable = resettable;
    }
    
    @Override
    public void reset() {
        if (resettable) {
            // Selecting the default runs through setSelectedItem, so listeners are notified as for
            // a user change.
            setSelectedItem(defaultSelectedItem);
        }
    }
    
    public boolean isModified() {
        // A null default counts as modified as soon as any non-null item is selected; otherwise
        // equals decides.
        return (defaultSelectedItem == null) 
                ? (getSelectedItem() != null)
                : !defaultSelectedItem.equals(getSelectedItem());
    }
    
    // Items
    
    public void addItems(Object[] items) {
        addItems(Arrays.asList(items));
    }
    
    public void addItems(Collection items) {
        for (Object item : items) {
            addItem(item);
        }
    }
    
    public Collection getAllItems() {
        // Returns a new list in model order, so callers can change it without touching the model.
        Collection items = new ArrayList();
        for (int i = 0; i < getItemCount(); i++) {
            items.add(getItemAt(i));
        }
        return items;
    }
    
    // GuiField
    
    @Override
    public JComponent getFieldComponent() {
        return this;
    }
    
    @Override
    public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();
        if (TouchScreenUtils.isDecorated(this)) {
            // When touch decoration is active, the height is raised to at least the minimum
            // touchable size, and the width grows by 8 plus that size minus 20. Example: with a
            // minimum size of 40 and a preferred 120x24, the result is 148x40.
            return new Dimension(
                    preferredSize.width + 8 + TouchableSizeProvider.getInstance().getMinTouchableSize() - 20, 
                    Math.max(TouchableSizeProvider.getInstance().getMinTouchableSize(), preferredSize.height));
        }
        
        return preferredSize;
    }
    
    @Override
    public void setData(Object data) {
        // The UNDEFINED marker is mapped to a null selection.
        setSelectedItem((data == UNDEFINED ? null : data));
    }
    
    @Override
    public Object getData() {
        return getSelectedItem();
    }
    
    @Override
    public void addStateChangedListener(GuiFieldListener l) {
        // GuiFieldListeners share the component's Swing listenerList and are told apart by their
        // class key.
        listenerList.add(GuiFieldListener.class, l);
    }
    
    @Override
    public void removeStateChangedListener(GuiFieldListener l) {
        listenerList.remove(GuiFieldListener.class, l);
    }
    
    @Override
    public EventListenerList getGuiFieldListeners() {
        return listenerList;
    }
    
    // Event firing
    
    public void fireGuiFieldStateChange() {
        Object[] listeners = listenerList.getListenerList();
        // The array holds class/listener pairs, hence the step of 2. Walking backwards notifies
        // the most recently added listener first.
        for (int i = (listeners.length - 2); i >= 0; i -= 2) {
            if (listeners[i] == GuiFieldListener.class) {
                GuiFieldListener guiFieldListener = (GuiFieldListener) listeners[i + 1];
                guiFieldListener.stateChanged(this);
            }
        }
    }
    
    public Component getArrowButton() {
        // Assumes the UI places the arrow button as the first child; null is returned when that
        // child is not a button.
        if (getComponent(0) instanceof AbstractButton) {
            return this.getComponent(0);
        }
        return null;
    }
    
    @Override
    public void setVisible(boolean b) {
        boolean oldValue = isVisible();
        super.setVisible(b);
        // Fires a "visible" property change so observers can react, for example to hide a label
        // along with the box.
        firePropertyChange("visible", oldValue, b);
    }
    
    @Override
    public void setEnabled(boolean b) {
        // The box is enabled only when requested and the current user holds the privilege; the
        // attached labels are then enabled or disabled to match.
        super.setEnabled(b && User.currentUser().hasPrivilege(privilege));
        MgWidgetUtils.enableOrDisableLabels(this);
    }    
    
    public void setSelectedItem(Object anObject, boolean addItemIfNecessary) {
        // contains uses equals, and a missing item is appended at the end before being selected.
        if (addItemIfNecessary && !getAllItems().contains(anObject)) {
            addItem(anObject);
        }
        setSelectedItem(anObject);
    }
    
    public JLabel getLabel() {
        return MgWidgetUtils.getLabel(this);
    }
    
    /**
     * Set a privilege for editing this ComboBox.
     * Note that setEnabled(true) will only enable the component if the user has this privilege!
     */
    public Privilege getPrivilege() {
        return privilege;
    }

    public void setPrivilege(Privilege privilege) {
        this.privilege = privilege;
        // isEnabled() already reflects the combined state, so a box disabled for a missing
        // privilege stays disabled here until setEnabled(true) is called again.
        setEnabled(isEnabled()); // update state (be able to use setEnabled(true) after setting the privilege)
    }   
    
    /**
     * Resets the private firingActionEvent flag of JComboBox via reflection.
     */
    public void resetBuggyFlag() {
        try {
            Field field = JComboBox.class.getDeclaredField("firingActionEvent"); // NOI18N
            field.setAccessible(true);
            // Any exception, such as the field not existing or access being refused, is swallowed,
            // so this call may have no effect.
            field.set(this, false);
        } catch (Exception e) {
            // ignore
        }
    }
    
    private static final String PREVIOUS_SELECTED_ITEM = "PreviousSelectedItem"; // NOI18N
    
    @Override
    protected void fireActionEvent() {
        // filter out firing action events that are triggered from setSelectedItem
        // during focusLost while the combobox is hidden
        if (isFiringBecauseFocusLost() && !isShowing()) {
            return;
        }
        
        super.fireActionEvent();
        // Recorded after listeners run, so during the event getPreviousSelectedItem still returns
        // the item from the last fired action.
        putClientProperty(PREVIOUS_SELECTED_ITEM, getSelectedItem());
    }
    
    private boolean isFiringBecauseFocusLost() {
        // Matches a method named focusLost in any class anywhere on the current call stack.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getMethodName().equals("focusLost")) {
                return true;
            }
        }
        return false;
    }
    
    public Object getPreviousSelectedItem() {
        return getClientProperty(PREVIOUS_SELECTED_ITEM);
    }
    
    @Override
    public void saveState(InternalUserProperties internalProperties) {
        // Unnamed boxes have no storage key and are neither saved nor loaded.
        if (getName() == null) {
            return;
        }
        
        Object item = getSelectedItem();
        String encodedItem = FormStateSaver.getStorageValue(item);
   
        internalProperties.setProperty(getStorageKey(), encodedItem);
        // The marker lets loadState tell a stored null selection apart from nothing ever stored.
        // Example: the name "vatRate" uses the keys "vatRate" and "vatRate.stored".
        internalProperties.setProperty(getMarkerStorageKey(), Boolean.TRUE);
    }
    
    @Override
    public void loadState(InternalUserProperties internalProperties) {
        if (getName() == null) {
            return;
        }
        
        boolean hasPropertyBeenStored = internalProperties.getBooleanProperty(getMarkerStorageKey(), false);
        if (hasPropertyBeenStored) {
            String encodedItem = internalProperties.getProperty(getStorageKey());
            // Options are matched by their encoded form, because only the encoding is stored; the
            // first match wins, and with no match the current selection is kept.
            for (Object option : getAllItems()) {
                String encodedOption = FormStateSaver.getStorageValue(option);
                if (ObjectUtils.equalOrBothNull(encodedItem, encodedOption)) {
                    // must call setSelected to fire set listeners
                    setSelectedItem(option);
                    return;
                }
            }
        }
    }
    
    private String getMarkerStorageKey() {
        return getName() + ".stored";
    }
    
    private String getStorageKey() {
        return getName();
    }
    
    public void setEditable2(boolean editable) {
        // also toggles the editor component and the arrow button
        if (getEditor().getEditorComponent() instanceof JTextComponent) {
            JTextComponent editorComponent = (JTextComponent) getEditor().getEditorComponent();
            editorComponent.setEditable(editable);
        }
        Component arrowButton = getArrowButton();
        if (arrowButton != null) {
            arrowButton.setEnabled(editable);
        }
    }
    
    public boolean isEditable2() {
        if (getEditor().getEditorComponent() instanceof JTextComponent) {
            JTextComponent editorComponent = (JTextComponent) getEditor().getEditorComponent();
            return editorComponent.isEditable();
        }
        // A non-text editor component counts as not editable, which also blocks the popup.
        return false;
    }
    
    @Override
    public void setPopupVisible(boolean v) {
        // Only opening is blocked; hiding the popup is always allowed.
        if (v && !isEditable2()) {
            return;
        }
        
        super.setPopupVisible(v);
    }
    
    @Override
    public void firePopupMenuWillBecomeVisible() {
        if (!isEditable2()) {
            // Aborts popups opened by routes other than setPopupVisible when the editor is not
            // editable.
            throw new AbortActionException();
        }
        
        super.firePopupMenuWillBecomeVisible();
    }
}
