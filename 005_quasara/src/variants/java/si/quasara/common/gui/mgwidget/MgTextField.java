/*
 * A single-line text field for the form framework, backed by an MgDocument built with a maximum
 * length and an uppercase flag. Like the text area, it exposes its text as bound and generic data
 * and turns document edits into state-change events for GuiFieldListeners. setText rejects text
 * longer than the maximum. When the field is empty and unfocused, a light-grey hint is painted
 * over it. Tooltips fall back to the field's text, and the text is saved and restored in user
 * properties under the component name.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.text.Document;

import si.quasara.blagajna.common.SaveableComponent;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.common.gui.widget.MgInputField;
import si.quasara.common.gui.widget.MgInputFieldSupport;
import si.quasara.common.gui.widget.NewBoundComponent;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TouchScreenUtils;

public class MgTextField extends JTextField implements
        MgInputField, 
        NewBoundComponent,
        Resettable,
        GuiField,
        TextComponent,
        SaveableComponent
{

    public static final boolean DEFAULT_UPPERCASE_SETTING = false;

    /**
     * Holds the required and error-display state; the related accessors below only delegate to it.
     */
    private MgInputFieldSupport inputFieldSupport = new MgInputFieldSupport(this);

    /**
     * Kept apart from JTextField's own command because super.setActionCommand is never called;
     * getActionCommand returns only this value.
     */
    private String actionCommand;

    private String boundProperty;

    private boolean selectAllOnFocus;
    private String hint;
    /**
     * Defaults to true, so reset clears the field unless setResettable(false) is called.
     */
    private boolean resettable = true;

    public MgTextField() {
        this("");
    }

    public MgTextField(String text) {
        // Defaults to 20 columns.
        this(text, 20);
    }

    public MgTextField(String text, int columns) {
        // Integer.MAX_VALUE serves as the length limit when the caller gives none.
        this(text, columns, Integer.MAX_VALUE);
    }

    public MgTextField(String text, int columns, int maxLength) {
        this(text, columns, maxLength, DEFAULT_UPPERCASE_SETTING);
    }

    public MgTextField(String text, int columns, int maxLength, boolean upperCase) {
        // Replaces the document created by the implicit superclass constructor. It must come
        // first, because setMaxLength, setUpperCase and getMgDocument cast the document to
        // MgDocument.
        setDocument(new MgDocument(maxLength, upperCase));
        // A value of 0 or below keeps the superclass default of 0 columns, in which case the width
        // comes from the text; this also avoids the exception setColumns throws for negative
        // values.
        if (columns > 0) {
            setColumns(columns);
        }
        setMaxLength(maxLength);
        setText(text);
        // selectAllOnFocus starts out false, so this call differs from the current value and
        // installs the decorator once.
        setSelectAllOnFocus(true);
        MgWidgetUtils.decorateTextComponentWithEditorActionsPopupMenu(this);
    }

    @Override
    public void setDocument(Document doc) {
        super.setDocument(doc);
        // A new listener is added on each call, so every insert, removal or attribute change on
        // the attached document fires a state change.
        doc.addDocumentListener(new DocumentListener() {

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
        });
    }

    public void setSelectAllOnFocus(boolean selectAllOnFocus) {
        // Returns early when nothing changes, so the decorator is never added or removed twice.
        if (selectAllOnFocus == this.selectAllOnFocus) {
            return;
        }
        this.selectAllOnFocus = selectAllOnFocus;
        if (selectAllOnFocus) {
            MgWidgetUtils.decorateWithSelectAllOnFocusGained(this);
        } else {
            MgWidgetUtils.removeSelectAllOnFocusGained(this);
        }
    }
    
    @Override
    public void reset() {
        // When resettable is false, reset leaves the text as it is.
        if (resettable) setText(null);
    }

    public boolean isEntered() {
        return getText() != null && getText().length() != 0;
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension minimumSize = super.getMinimumSize();
        if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
            // WORKAROUND
            return new Dimension(minimumSize.width, minimumSize.height + 4);
        } else {
            return minimumSize;
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // select max width
        return MgWidgetUtils.max((Dimension) getMinimumSize().clone(), super.getPreferredSize());
    }

    public String getActionCommand() {
        return actionCommand;
    }

    @Override
    public void setActionCommand(String actionCommand) {
        // Null, empty or whitespace-only commands become null; any other value is kept untrimmed,
        // so " ok " stays " ok ".
        this.actionCommand = (actionCommand == null || actionCommand.trim().length() == 0) ? null : actionCommand;
    }

    @Override
    public void setText(String t) {
        // Null is treated as empty text.
        if (t == null) t = "";
        // A maximum of 0, which getMaxLength returns for a document that is not an MgDocument,
        // turns the check off. With a maximum of 5, "123456" throws IllegalArgumentException.
        if (getMaxLength() > 0 && t.length() > getMaxLength()) {
            throw new IllegalArgumentException("the string is too long (max Length is: " + getMaxLength());
        }
        // Setting the same text again is skipped, so it fires no document events and no state
        // change.
        if (!getText().equals(t)) {
            super.setText(t);
        }
    }

    public int getMaxLength() {
        Document doc = getDocument();
        if (doc instanceof MgDocument) {
            MgDocument mgDocument = (MgDocument) doc;
            return mgDocument.getMaxLength();
        } else {
            // 0 means no limit to setText.
            return 0;
        }
    }

    public void setMaxLength(int maxLength) {
        // Throws ClassCastException if the document has been replaced with one that is not an
        // MgDocument; setUpperCase and isUpperCase behave the same way.
        getMgDocument().setMaxLength(maxLength);
    }

    public boolean isUpperCase() {
        return getMgDocument().isUpperCase();
    }

    private MgDocument getMgDocument() {
        return (MgDocument) getDocument();
    }

    public void setUpperCase(boolean upperCase) {
        getMgDocument().setUpperCase(upperCase);
    }

    /////////////////////////////////////////////////////////////////
    // RECICLABLE PROPERTY (BEGIN) //////////////////////////////////
    /////////////////////////////////////////////////////////////////
    public String getZz_i18n() {
        WidgetI18n widgetI18n = getWidgetI18n();
        return widgetI18n == null ? null : widgetI18n.toZZI18n();
    }

    public void setZz_i18n(String zz_i18n) {
        setWidgetI18n(MgWidgetUtils.getWidgetI18n(zz_i18n));
    }

    public void setWidgetI18n(WidgetI18n widgetI18n) {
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
        // Registering lets the tooltip manager call getToolTipText(MouseEvent) even when no
        // tooltip text is set; removeNotify undoes this.
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        ToolTipManager.sharedInstance().unregisterComponent(this);
    }
    /////////////////////////////////////////////////////////////////
    // RECICLABLE PROPERTY (END) ////////////////////////////////////
    /////////////////////////////////////////////////////////////////

    public String getBoundProperty() {
        return boundProperty;
    }

    public void setBoundPropertyValue(Object value) {
        setText((String) value);
    }

    @Override
    public Object getBoundPropertyValue() {
        return getText();
    }

    public boolean isModified(Object value) {
        // With a null value, the field counts as modified as soon as any text is entered;
        // otherwise it compares the value with the current text.
        return value==null? isEntered() : ObjectUtils.isDifferent((String) value, getText());
    }

    public void setBoundProperty(String boundProperty) {
        this.boundProperty = boundProperty;
    }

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
    
    public String getDataSafeText() {
        return StringUtils.nullIfEmpty(getText().trim());
    }

    @Override
    public JComponent getFieldComponent() {
        return this;
    }

    @Override
    public void setData(Object data) {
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

    @Override
    protected void processFocusEvent(FocusEvent e) {
        super.processFocusEvent(e);
        // Repaints after every focus change so the hint appears or disappears.
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The hint shows only when the field is unfocused and its text is empty. The baseline is
        // roughly centred: with a height of 24 and an ascent of 12, y = (24 + 12) / 2 - 1 = 17,
        // and x is 2.
        if (!hasFocus() && "".equals(getText()) && hint != null) {
            g.setColor(Color.LIGHT_GRAY);
            // The previous clip is restored so later painting on this Graphics is not limited by
            // the clip set here.
            Shape previousClip = g.getClip();
            g.clipRect(0, 0, getWidth(), getHeight());
            int fontHeight = g.getFontMetrics().getAscent();
            g.drawString(hint, 2, (getHeight() + fontHeight) / 2 - 1);
            g.setClip(previousClip);
        }
    }

    public String getHint() {
        return hint;
    }
    
    public void setHint(String hint) {
        this.hint = hint;
        repaint();
    }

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
        return this.listenerList;
    }

    public void fireGuiFieldStateChange() {
        Object[] listeners = listenerList.getListenerList();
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
        firePropertyChange("visible", oldValue, visible);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        MgWidgetUtils.enableOrDisableLabels(this);
    }

    public boolean isResettable() {
        return this.resettable;
    }

    /**
     * Determines if reset method has any effect.
     * @param resettable 
     */
    public void setResettable(boolean resettable) {
        this.resettable = resettable;
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        String toolTipText = super.getToolTipText(event); 
        if (toolTipText == null) {
            // With no explicit tooltip, the field's own text is shown, which reveals content that
            // does not fit the width.
            toolTipText = getText();
        }
        return toolTipText;
    }

    public static void main(String[] args) {
        // A small demo window holding two plain JTextFields with 10 and 5 columns.
        JFrame frame = new JFrame();
        JPanel panel = new JPanel(new FlowLayout());
        panel.add(new JTextField("1234567890", 10));
        panel.add(new JTextField("1234567890", 5));
        frame.setContentPane(panel);
        frame.pack();
        frame.setVisible(true);
    }

    public JLabel getLabel() {
       return MgWidgetUtils.getLabel(this);
    }

    public void setOnScreenKeyboardEnabled(boolean enabled) {
        // Only enabling is supported; passing false throws IllegalArgumentException.
        if (enabled) TouchScreenUtils.enableOnScreenKeyboardFor(this);
        else throw new IllegalArgumentException("disabling onscreen keyboard is not implemented yet");
    }

    @Override
    public void saveState(InternalUserProperties properties) {
        // Unnamed fields are neither saved nor loaded; unlike the toggle button, there is no
        // fallback to the translation string.
        if (this.getName() == null) return;
        properties.setProperty(this.getName(), this.getText());
    }

    @Override
    public void loadState(InternalUserProperties properties) {
        if (this.getName() == null) return;
        String storedValue = properties.getProperty(this.getName());
        // The restored text goes through setText, so a stored value longer than the current
        // maximum throws IllegalArgumentException.
        if (storedValue != null) this.setText(storedValue);
    } 
}
