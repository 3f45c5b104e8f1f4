/*
 * A password field that serves both as an MgInputField and as a GuiField in settings editors. It
 * selects all text on focus gain and reports a minimum height four pixels larger than the
 * superclass. Its label data is a WidgetI18n kept in the "i18n" client property and reapplied when
 * the field is added to a hierarchy. The required and error flags are delegated to an
 * MgInputFieldSupport. GuiField data travels as a String, and GuiFieldListeners live in the
 * component's inherited listenerList, keyed by GuiFieldListener.class.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.event.EventListenerList;

import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.common.gui.widget.MgInputField;
import si.quasara.common.gui.widget.MgInputFieldSupport;
import si.quasara.common.i18n.WidgetI18n;

public class MgPasswordField extends JPasswordField implements MgInputField, GuiField {
    /**
     * The support object is created with this field before any constructor body runs.
     */
    private MgInputFieldSupport inputFieldSupport = new MgInputFieldSupport(this);

    public MgPasswordField() {
        this("");
    }

    public MgPasswordField(String text) {
        this(text, 0);
    }

    public MgPasswordField(String text, int columns) {
        super(text);
        // A column count of 0 keeps the superclass default. Any other value is applied.
        if (columns != 0) {
            setColumns(columns);
        }
        MgWidgetUtils.decorateWithSelectAllOnFocusGained(this);
        enableInputMethods(true);
    }

    public Dimension getMinimumSize() {
        Dimension minimumSize = super.getMinimumSize();
        // For example, a superclass minimum height of 20 is reported as 24, with the width
        // unchanged.
        return new Dimension(minimumSize.width, minimumSize.height + 4);
    }


    public Dimension getPreferredSize() {
        // The preferred size combines the enlarged minimum with the superclass preference through
        // MgWidgetUtils.max. It works on a clone, so the Dimension returned by getMinimumSize is
        // not handed over.
        return MgWidgetUtils.max((Dimension) getMinimumSize().clone(), super.getPreferredSize());
    }


    public String getZz_i18n() {
        WidgetI18n widgetI18n = getWidgetI18n();
        return widgetI18n == null ? null : widgetI18n.toZZI18n();
    }

    public void setZz_i18n(String zz_i18n) {
        setWidgetI18n(MgWidgetUtils.getWidgetI18n(zz_i18n));
    }

    public void setWidgetI18n(WidgetI18n widgetI18n) {
        // Uses the same "i18n" key that getWidgetI18n reads.
        putClientProperty("i18n", widgetI18n);
        MgWidgetUtils.i18nComponent(this);
    }

    public WidgetI18n getWidgetI18n() {
        return (WidgetI18n) getClientProperty("i18n");
    }

    @Override
    public void addNotify() {
        super.addNotify();
        MgWidgetUtils.i18nComponent(this);
    }

    public boolean isRequired() {
        return inputFieldSupport.isRequired();
    }

    public void setRequired(boolean required) {
        inputFieldSupport.setRequired(required);
    }

    public boolean isShowingError() {
        return inputFieldSupport.isShowingError();
    }

    public void setShowingError(boolean showingError) {
        inputFieldSupport.setShowingError(showingError);
    }


    @Override
    public JComponent getFieldComponent() {
        return this;
    }


    @Override
    public void setData(Object data) {
        // UNDEFINED clears the text. Any other value must be a String, or the cast fails.
        if (data == UNDEFINED) {
            setText(null);
        } else {
            setText((String) data);
        }
    }


    @Override
    public Object getData() {
        // Each call builds a new String from the field's characters.
        return new String(getPassword());
    }


    @Override
    public void addStateChangedListener(GuiFieldListener listener) {
        // The inherited listenerList is shared with other listener types. Entries are told apart
        // by the GuiFieldListener.class key.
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


}
