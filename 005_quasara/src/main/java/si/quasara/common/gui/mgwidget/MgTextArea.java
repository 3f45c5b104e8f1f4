/*
 * A word-wrapping multi-line text field for the form framework. It exposes its text as the
 * bound-property value and as generic data, reports every document edit to registered state
 * listeners, and hands the required and error flags to a shared support object. While the
 * application runs, it is opaque only when both editable and enabled. The translation setting is
 * stored as a client property and applied again whenever the component joins a displayable
 * hierarchy.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.common.gui.widget.MgInputField;
import si.quasara.common.gui.widget.MgInputFieldSupport;
import si.quasara.common.gui.widget.NewBoundComponent;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class MgTextArea extends JTextArea implements MgInputField, Resettable, NewBoundComponent<String>, GuiField, TextSource {

    /**
     * Holds the required and error-display state for this component; the four related accessors
     * below only delegate to it.
     */
    private MgInputFieldSupport inputFieldSupport = new MgInputFieldSupport(this);

    private String boundProperty;
    private Color editableBackgroundColor;
    /**
     * The listener attached to the current document, kept so that the next setDocument call can
     * detach it from the document being replaced.
     */
    private DocumentListener documentListener;

    public MgTextArea() {
        this(null);
    }

    public MgTextArea(String text) {
        this(text, 0, 0);
    }

    public MgTextArea(String text, int rows, int columns) {
        // Rows or columns of 0 let JTextArea size itself from its content; negative values make
        // the superclass constructor throw IllegalArgumentException.
        super(text, rows, columns);
        MgWidgetUtils.decorateWithSelectAllOnFocusGained(this);
        MgWidgetUtils.setTabFocusTraversalKeys(this);
        // The opacity listeners are added only when the application is running. Otherwise opacity
        // stays as the look and feel set it.
        if (Application.isRunning()) {
            addPropertyChangeListener(EditableBackgroundColorChanger.EDITABLE, EditableBackgroundColorChanger.INSTANCE);
            addPropertyChangeListener(EditableBackgroundColorChanger.ENABLED, EditableBackgroundColorChanger.INSTANCE);
        }
        // Together with the next line, long lines wrap at word boundaries instead of scrolling
        // sideways.
        setLineWrap(true);
        setWrapStyleWord(true);
        MgWidgetUtils.decorateTextComponentWithEditorActionsPopupMenu(this);
    }

    @Override
    public void setDocument(Document doc) {
        // Captured before the superclass replaces the model, because afterwards getDocument
        // already returns the new document.
        Document oldDoc = getDocument();
        super.setDocument(doc);
        // On the first call, made from the superclass constructor, both the old document and the
        // listener are still null, so nothing is removed.
        if (oldDoc != null && documentListener != null) {
            oldDoc.removeDocumentListener(documentListener);
        }
        // The listener goes on every document passed in, including the one the superclass
        // constructor installs, and is taken off the previous one. So any insert, remove or
        // attribute change fires a state change.
        documentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                fireGuiFieldStateChange();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                fireGuiFieldStateChange();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                fireGuiFieldStateChange();
            }
        };
        // Passing null fails here with a NullPointerException, after the superclass has already
        // accepted it.
        doc.addDocumentListener(documentListener);
    }

    public String getBoundProperty() {
        return boundProperty;
    }

    public void setBoundProperty(String boundProperty) {
        this.boundProperty = boundProperty;
    }

    @Override
    public void setBoundPropertyValue(String value) {
        setText(value);
    }

    @Override
    public String getBoundPropertyValue() {
        return getText();
    }

    @Override
    public boolean isModified(String value) {
        return ObjectUtils.isDifferent(value, getBoundPropertyValue());
    }

    @Override
    public void reset() {
        // setText(null) empties the document, so the removal event also fires a state change.
        setText(null);
    }

    /**
     * Whitespace-only text counts as entered here, while getDataSafeText trims it away.
     */
    public boolean isEntered() {
        return getText() != null && getText().length() != 0;
    }

    @Override
    public JComponent getFieldComponent() {
        return this;
    }

    @Override
    public void setData(Object data) {
        // UNDEFINED is compared by identity and maps to empty text. Any other value must be a
        // String or null, otherwise the cast throws ClassCastException.
        if (data == UNDEFINED) {
            setText(null);
        } else {
            setText((String) data);
        }
    }

    @Override
    public Object getData() {
        return getText();
    }

    public String getDataSafeText() {
        // The text is trimmed first, so whitespace-only text reaches nullIfEmpty as an empty
        // string.
        return StringUtils.nullIfEmpty(getText().trim());
    }

    public JLabel getLabel() {
        return MgWidgetUtils.getLabel(this);
    }

    /**
     * Stateless and shared by every text area. Each event names its own component as the source.
     */
    private static class EditableBackgroundColorChanger implements PropertyChangeListener {

        public static final String EDITABLE = "editable";
        public static final String ENABLED = "enabled";
        public static EditableBackgroundColorChanger INSTANCE = new EditableBackgroundColorChanger();

        public EditableBackgroundColorChanger() {
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            JTextComponent textComponent = (JTextComponent) evt.getSource();
            // For example, a component that is editable but disabled becomes non-opaque, so its
            // parent's background shows through.
            textComponent.setOpaque(textComponent.isEditable() && textComponent.isEnabled());
        }
    }

    /////////////////////////////////////////////////////////////////
    // RECICLABLE PROPERTY (BEGIN) //////////////////////////////////
    /////////////////////////////////////////////////////////////////
    public String getZz_i18n() {
        // Returns null when no translation setting has been stored; otherwise returns its
        // serialised form.
        WidgetI18n widgetI18n = getWidgetI18n();
        return widgetI18n == null ? null : widgetI18n.toZZI18n();
    }

    public void setZz_i18n(String zz_i18n) {
        setWidgetI18n(MgWidgetUtils.getWidgetI18n(zz_i18n));
    }

    public void setWidgetI18n(WidgetI18n widgetI18n) {
        // Stored under the "i18n" key, which getWidgetI18n reads back. The setting is then applied
        // to the component straight away.
        putClientProperty("i18n", widgetI18n);
        MgWidgetUtils.i18nComponent(this);
    }

    public WidgetI18n getWidgetI18n() {
        return (WidgetI18n) getClientProperty("i18n");
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Runs after the superclass has made the component displayable, so the translation is
        // applied again each time the area is added to a hierarchy.
        MgWidgetUtils.i18nComponent(this);
    }
    /////////////////////////////////////////////////////////////////
    // RECICLABLE PROPERTY (END) ////////////////////////////////////
    /////////////////////////////////////////////////////////////////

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
    public void setShowingError(boolean showingError) {
        inputFieldSupport.setShowingError(showingError);
    }

    @Override
    public void addStateChangedListener(GuiFieldListener listener) {
        // listenerList is the inherited JComponent list, so these entries sit beside other
        // listener types and are told apart by their GuiFieldListener class key.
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
        // The array holds pairs of class and listener. Stepping down by 2 from length-2 visits
        // each pair once, newest first. With two listeners the length is 4, so i takes the values
        // 2 and then 0.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == GuiFieldListener.class) {
                GuiFieldListener guiFieldListener = (GuiFieldListener) listeners[i + 1];
                guiFieldListener.stateChanged(this);
            }
        }
    }
    
    
    @Override
    public void setVisible(boolean visible) {
        final boolean oldValue = isVisible();
        super.setVisible(visible);
        // Publishes visibility as a bean property so that PropertyChangeListeners can follow it;
        // firePropertyChange does nothing when the old and new values are equal.
        firePropertyChange("visible", oldValue, visible);
    }

}
