/*
 * A single-line text input for forms that builds on JTextField and installs its own MgDocument,
 * through which the maximum length and the upper-case setting are read and changed. Every insert,
 * remove or change in the current document is passed on to the GuiFieldListeners kept in the
 * component's listenerList. When the field is empty and unfocused it paints a grey hint over
 * itself without changing its text. It also serves as a bound, resettable and saveable form
 * component, mapping bound values, form data and stored user settings to and from its text.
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

public class MgTextField extends JTextField implements MgInputField, 
        NewBoundComponent, Resettable, GuiField, TextComponent, SaveableComponent {	
    public static final boolean DEFAULT_UPPERCASE_SETTING = false;

    //for MgInputField:
    private MgInputFieldSupport inputFieldSupport = new MgInputFieldSupport(this);
    
    /**
     * Holds null instead of an empty or blank command; setActionCommand turns such input into
     * null.
     */
    private String actionCommand;
    
    /**
     * Name of the model property this field is bound to; it is only stored here and returned to
     * callers.
     */
    private String boundProperty;
    
    /**
     * Starts false, so the constructor's setSelectAllOnFocus(true) counts as a change and installs
     * the focus decoration.
     */
    private boolean selectAllOnFocus;
    
    /**
     * If an MgTextField is empty and has no focus it will display
     * hint - but the hint isn't actually part of displayed text: text remains empty.
     */
    private String hint;
    
    /**
     * When false, reset() leaves the text unchanged.
     */
    private boolean resettable = true;
    
    /**
     * Kept so that the next setDocument call can remove it from the document being replaced.
     */
    private DocumentListener documentListener;
    
    public MgTextField() {
        this("");
    }

    public MgTextField(String text) {
        this(text, 20);
    }

    public MgTextField(String text, int columns) {
    		this(text, columns, Integer.MAX_VALUE);
    }

    public MgTextField(String text, int columns, int maxLength) {
    		this(text, columns, maxLength, DEFAULT_UPPERCASE_SETTING);
    }
    
    public MgTextField(String text, int columns, int maxLength, boolean upperCase) {
    		// The document has to be installed before setMaxLength, which casts getDocument() to
    		// MgDocument. The text is set after the limit so that setText checks the initial text
    		// against it.
    		setDocument(new MgDocument(maxLength, upperCase));
    		if (columns > 0) setColumns(columns);
    		setMaxLength(maxLength);
    		setText(text);
    		setSelectAllOnFocus(true);
    		MgWidgetUtils.decorateTextComponentWithEditorActionsPopupMenu(this);
    }
    
    @Override
    public void setDocument(Document doc) {
        Document oldDoc = getDocument();
        super.setDocument(doc);
        if (oldDoc != null && documentListener != null) {
            oldDoc.removeDocumentListener(documentListener);
        }
        // This override also runs from JTextField's own constructor for its default document,
        // before this class's fields exist. The listener therefore uses only listenerList, and is
        // taken off the previous document.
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
            } };
        doc.addDocumentListener(documentListener);
    }
    
    public void setSelectAllOnFocus(boolean selectAllOnFocus) {
    		// Without this guard, a repeated call would add the select-all decoration a second
    		// time.
    		if (selectAllOnFocus == this.selectAllOnFocus) return;
    		this.selectAllOnFocus = selectAllOnFocus;
    		if (selectAllOnFocus) MgWidgetUtils.decorateWithSelectAllOnFocusGained(this);
    		else MgWidgetUtils.removeSelectAllOnFocusGained(this);
    }

    @Override
    public void reset() {
    		// setText turns null into an empty string.
    		if (resettable) setText(null);
    }

    public boolean isEntered() {
        // Text made only of spaces still counts as entered; getDataSafeText is the version that
        // trims.
        return getText() != null && getText().length() != 0;
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension minimumSize = super.getMinimumSize();
        // Under the Metal look and feel the minimum height gets 4 extra pixels; other look and
        // feels keep the inherited size.
        if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
        		return new Dimension(minimumSize.width, minimumSize.height + 4);
        }
        return minimumSize;
    }
    
    @Override
    public Dimension getPreferredSize() {
        // The preferred size is combined with the minimum size, so the extra Metal height also
        // shows up in the preferred size.
        return MgWidgetUtils.max((Dimension) getMinimumSize().clone(), super.getPreferredSize());
    }
    
    public String getActionCommand() {
        return actionCommand;
    }
    
    @Override
    public void setActionCommand(String actionCommand) {
        // For example, "  " or "" is stored as null, and null is also what is passed to
        // JTextField.
        this.actionCommand = 
                actionCommand == null || actionCommand.trim().length() == 0 ?
                null :
                actionCommand;
        super.setActionCommand(this.actionCommand);
    }

    
    /* (non-Javadoc)
     * @see javax.swing.text.JTextComponent#setText(java.lang.String)
     */
    @Override
    public void setText(String t) {
        if (t == null) t = ""; //allow null so that it can represent empty string.
        // A result of 0 from getMaxLength means no document limit, so the check is skipped. With a
        // limit of 5, "123456" throws.
        if (getMaxLength() > 0 && t.length() > getMaxLength()) {
            throw new IllegalArgumentException(
                    "the string " + t +
                    "is too long (max Length is: " + getMaxLength());
        } 
        // Setting the same text again returns early, so no document events are fired and state
        // listeners are not notified.
        if (getText().equals(t)) return;
        super.setText(t);
    }
    
    public int getMaxLength() {
        Document doc = getDocument();
        if (doc instanceof MgDocument) {
            MgDocument mgDocument = (MgDocument) doc;
            return mgDocument.getMaxLength();
        } else {
            // A non-MgDocument has no length limit, and 0 tells setText to skip its check.
            return 0;
        }
    }
    
    public void setMaxLength(int len) {
        getMgDocument().setMaxLength(len);
    }
    
    /**
     * Whether text is written as upper case.
     * <p>
     * By default, this feature is not turned on.
     */
    public boolean isUpperCase() {
        return getMgDocument().isUpperCase();
    }
    
    private MgDocument getMgDocument() {
        // This cast throws ClassCastException if a document of another type has been installed
        // through setDocument.
        return (MgDocument) getDocument();
    }
    
    /**
     * Sets whether text is written as upper case.
     * <p>
     * By default, this feature is not turned on.
     */
    public void setUpperCase(boolean upperCase) {
        getMgDocument().setUpperCase(upperCase);
    }

    public String getZz_i18n() {
        WidgetI18n widgetI18n = getWidgetI18n();
        return widgetI18n == null ? null : widgetI18n.toZZI18n();
    }

    public void setZz_i18n(String zz_i18n) {
        setWidgetI18n(MgWidgetUtils.getWidgetI18n(zz_i18n));
    }
    
    public void setWidgetI18n(WidgetI18n widgetI18n) {
        // The WidgetI18n is kept as the "i18n" client property, and getWidgetI18n reads it back
        // from there.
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
        // Registering with ToolTipManager makes Swing call getToolTipText(MouseEvent), so the text
        // fallback there works even when no tooltip was set.
        ToolTipManager.sharedInstance().registerComponent(this);
    }
    
    @Override
    public void removeNotify() {
        super.removeNotify();
        ToolTipManager.sharedInstance().unregisterComponent(this);
    }
    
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
        // A null value counts as modified only when any text is entered. Otherwise the value is
        // cast to String and compared with the current text.
        return value == null ? isEntered() : ObjectUtils.isDifferent((String) value, getText());
    }

    public void setBoundProperty(String boundProperty) {
        this.boundProperty = boundProperty;
    }
    
    //for MgInputField - reusing composition
    
    public boolean isRequired() {
        return inputFieldSupport.isRequired();
    }
    
    public void setRequired(boolean isRequired) {
        inputFieldSupport.setRequired(isRequired);
    }
    
    @Override
    public boolean isShowingError() {
        return inputFieldSupport.isShowingError();
    }
    
    @Override
    public void setShowingError(boolean isShowingError) {
        inputFieldSupport.setShowingError(isShowingError);
    }

    public String getDataSafeText() {
        // The text is trimmed first, so "  " gives the same result as "" when passed to
        // StringUtils.nullIfEmpty.
        return StringUtils.nullIfEmpty(getText().trim());
    }

    @Override
    public JComponent getFieldComponent() {
        return this;
    }

    @Override
    public void setData(Object data) {
        // The UNDEFINED marker is compared by identity and clears the text. Any other value must
        // be a String or null.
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
        // The hint in paintComponent depends on focus, so the field is repainted whenever focus is
        // gained or lost.
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!hasFocus() && "".equals(getText()) && hint != null) {
            g.setColor(Color.LIGHT_GRAY);
            
            //Clip further paintings to this component only, because hint
            //has a tendency to spill out.
            Shape previousClip = g.getClip();
            g.clipRect(0, 0, getWidth(), getHeight());
            int fontHeight = g.getFontMetrics().getAscent();
            // The hint starts 2 pixels from the left edge. Its baseline is about the vertical
            // center plus half the ascent, minus 1. For example, a height of 20 and an ascent of
            // 12 give (20 + 12) / 2 - 1 = 15.
            g.drawString(hint, 2, (getHeight() + fontHeight) / 2 - 1);
            g.setClip(previousClip);
        }
    }
    
    /**
     * If an MgTextField is empty and has no focus it will display
     * hint - but the hint isn't actually part of displayed text: text remains empty.
     */
    public String getHint() {
        return hint;
    }
    
    /**
     * If an MgTextField is empty and has no focus it will display
     * hint - but the hint isn't actually part of displayed text: text remains empty.
     */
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
        return listenerList;
    }

    public void fireGuiFieldStateChange() {
        Object[] listeners = listenerList.getListenerList();
        // listenerList stores pairs of class and listener, so the loop steps by two from the end.
        // Listeners added last are notified first, and only entries registered under
        // GuiFieldListener.class are called.
        for (int i = listeners.length - 2; i>=0; i-=2) {
            if (listeners[i] == GuiFieldListener.class) {
                GuiFieldListener guiFieldListener = (GuiFieldListener) listeners[i+1];
                guiFieldListener.stateChanged(this);
            }
        }
    }
    
    @Override
    public void setVisible(boolean aFlag) {
        boolean oldValue = isVisible();
        super.setVisible(aFlag);
        // Fires "visible" with the old and new states. Because firePropertyChange skips equal
        // values, a call that changes nothing notifies no one.
        firePropertyChange("visible", oldValue, aFlag);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        MgWidgetUtils.enableOrDisableLabels(this);
    }
    
    public boolean isResettable() {
        return resettable;
    }
    
    public void setResettable(boolean resettable) {
        this.resettable = resettable;
    }
    
    @Override
    public String getToolTipText(MouseEvent event) {
        String toolTipText = super.getToolTipText(event);
        if (toolTipText == null) {
            // With no explicit tooltip, hovering shows the field's own text, which helps when the
            // text is wider than the field.
            toolTipText = getText();
        }
        return toolTipText;
    }
    
    public static void main(String[] args) {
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
        if (enabled) {
            TouchScreenUtils.enableOnScreenKeyboardFor(this);
        } else {
            throw new IllegalArgumentException("disabling onscreen keyboard is not implemented yet");
        }
    }
    
    @Override
    public void saveState(InternalUserProperties settings) {
        // Settings are stored under the component name, so an unnamed field is neither saved nor
        // restored.
        if (getName() == null) return;
        settings.setProperty(getName(), getText());
    }

    @Override
    public void loadState(InternalUserProperties settings) {
        if (getName() == null) return;
        String storedValue = settings.getProperty(getName());
        // If no value is stored, the current text stays as it is. A stored value longer than the
        // maximum length makes setText throw IllegalArgumentException.
        if (storedValue != null) {
            setText(storedValue);
        }
    }
}
