/*
 * Extends a Swing button with privilege checks, translation, font scaling and an icon that can be
 * hidden, and refreshes the button when global events say icon visibility changed. All
 * constructors except MgButton(Action) end in MgButton(Privilege). That constructor installs the
 * ImmediateActionButtonModel, stores the privilege, adds the Enter keystroke and registers the
 * global listener. A click reaches fireActionPerformed, which asks PrivilegeUtils for the
 * privilege before it logs the command and runs listeners under a busy cursor. While the current
 * user lacks the privilege, paintComponent draws a lock icon. The icon shown is filtered through
 * isIconVisible, which combines a per-user setting, the button text and the iconVisible flag.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.font.TextAttribute;
import java.lang.reflect.Field;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.GlobalEvent;
import si.quasara.blagajna.common.GlobalEventListener;
import si.quasara.blagajna.common.GlobalEvents;
import si.quasara.blagajna.common.event.ButtonIconVisibilityChangedEvent;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.PrivilegeUtils;
import si.quasara.common.gui.ActionCommandLog;
import si.quasara.common.gui.BusyCursorUtils;
import si.quasara.common.gui.DoClickAction;
import si.quasara.common.gui.LockIcon;
import si.quasara.common.gui.MultiLineButtonUI;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.ReflectionUtils;

/**
 * <p>
 * Custom button widget for blagajna.
 * </p>
 * <p>
 * Provides the following functionality:
 * </p>
 * <ul>
 * <li>Automatic translation (if i18n enabled)</li>
 * <li>Privileged usage - if user does not have the required privilege, a lock
 * icon is painted and the privilege is requested on click</li>
 * </ul>
 */
public class MgButton extends JButton {
    private Privilege privilege;
    /**
     * Holds the constant name only while the application is not running; while it runs, the name
     * is derived from privilege instead.
     */
    private String privilegeConstant;
    private boolean lineWrap;
    private boolean wrapStyleWord = true;
    /**
     * A null value counts as visible in isIconVisible.
     */
    private Boolean iconVisible = true;
    /**
     * The last icon given to setIcon, kept so that setIconVisible(true) can restore it after the
     * icon was cleared.
     */
    private Icon myIcon;
    private float fontSizeFactor;
    /**
     * The font as last passed to setFont, before scaling, so a new factor is applied to the
     * original and not to an already scaled font.
     */
    private Font unresizedFont;
    private GlobalEventListener globalEventListener = new MyGlobalEventListener();
    
    public MgButton() {
        this((Privilege)null);
    }
    
    /**
     * Unlike the other constructors, this one keeps the default button model and adds no Enter
     * keystroke; a null action fails on the getValue call.
     */
    public MgButton(Action action) {
        super(action);
        // Binds the action's accelerator in the window-wide input map, so the key clicks this
        // button even when it lacks focus.
        KeyStroke acceleratorKeyStroke = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
        if (acceleratorKeyStroke != null) {
            setAccelerator(acceleratorKeyStroke);
        }
        GlobalEvents.addListener(globalEventListener);
    }
    
    public MgButton(String text) {
        this(text, null);
    }
    
    public MgButton(String text, String actionCommand) {
        this(null, null, actionCommand);
        // The text is set after the chained constructor, so it still passes through the overridden
        // setText and its multi-line conversion.
        setText(text);
    }
    
    public MgButton(WidgetI18n i18n) {
        this(i18n, (Privilege)null);
    }
    
    public MgButton(WidgetI18n i18n, Privilege privilege) {
        this(i18n, privilege, null);
    }
    
    public MgButton(WidgetI18n i18n, String actionCommand) {
        this(i18n, null, actionCommand);
    }
    
    public MgButton(WidgetI18n i18n, Privilege privilege, String actionCommand) {
        this(privilege);
        // Translation is applied only after the privilege constructor has installed the model and
        // listeners.
        if (i18n != null) {
            MgWidgetUtils.setWidgetI18n(this, i18n);
            MgWidgetUtils.i18nComponent(this, true);
        }
        if (actionCommand != null) {
            setActionCommand(actionCommand);
        }
    }
    
    public MgButton(Privilege privilege) {
        setModel(new ImmediateActionButtonModel());
        setPrivilege(privilege);
        MgWidgetUtils.addEnterKeystroke(this);
        GlobalEvents.addListener(globalEventListener);
    }
    
    @Override
    public void setFont(Font font) {
        this.unresizedFont = font;
        font = MgWidgetUtils.resizeFont(font, fontSizeFactor);
        super.setFont(font);
    }
    
    public float getFontSizeFactor() {
        return fontSizeFactor;
    }
    
    public void setFontSizeFactor(float fontSizeFactor) {
        this.fontSizeFactor = fontSizeFactor;
        setFont(unresizedFont);
    }
    
    @Override
    public void setAction(Action action) {
        super.setAction(action);
        MgWidgetUtils.decorateWidget(this, action);
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        Color foreground = getForeground();
        // Disabled text is painted gray by writing the private foreground field through
        // reflection; setForeground would fire a property change and schedule another repaint on
        // every paint.
        if (!isEnabled()) {
            ReflectionUtils.setFieldValue(this, "foreground", new Color(0x999999));
        }
        super.paintComponent(g);
        if (!isEnabled()) {
            // Puts back the saved colour so that getForeground outside painting still returns the
            // configured value.
            ReflectionUtils.setFieldValue(this, "foreground", foreground);
        }
        if (!User.currentUser().hasPrivilege(privilege)) {
            Icon icon = LockIcon.TRANSPARENT;
            // The lock sits 5 px from the bottom-right corner: for a 100x40 button and a 16x16
            // icon it is drawn at (79, 19).
            icon.paintIcon(this, g, getWidth() - icon.getIconWidth() - 5, getHeight() - icon.getIconHeight() - 5);
        }
    }
    
    public boolean isLineWrap() {
        return lineWrap;
    }
    
    public void setLineWrap(boolean lineWrap) {
        this.lineWrap = lineWrap;
    }
    
    public boolean isWrapStyleWord() {
        return wrapStyleWord;
    }
    
    public void setWrapStyleWord(boolean wrapStyleWord) {
        this.wrapStyleWord = wrapStyleWord;
    }
    
    @Override
    public void setEnabled(boolean b) {
        // Skips redundant calls, so no property change or repaint happens when the state is
        // already the requested one.
        if (b == isEnabled())
            return;
        super.setEnabled(b);
    }
    
    public Privilege getPrivilege() {
        return privilege;
    }
    
    public void setPrivilege(Privilege privilege) {
        this.privilege = privilege;
        // Repaints so that the lock icon appears or disappears at once for the new privilege.
        repaint();
    }
    
    public String getPrivilegeConstant() {
        if (Application.isRunning()) {
            return privilege == null ? null : privilege.getConstantName();
        }
        return privilegeConstant;
    }
    
    /**
     * Sets the privilege by the name of a Privilege constant; while the
     * application is not running only the name is stored.
     */
    public void setPrivilegeConstant(String privilegeConstant) {
        if (Application.isRunning()) {
            // An empty name leaves the current privilege unchanged; a null name throws
            // NullPointerException here.
            if (!privilegeConstant.isEmpty()) {
                try {
                    // Looks the name up as a public static field of Privilege; an unknown name, an
                    // inaccessible field or a value that is not a Privilege all end in
                    // IllegalArgumentException.
                    Field field = Privilege.class.getField(privilegeConstant);
                    setPrivilege((Privilege)field.get(null));
                } catch (Exception ex) {
                    throw new IllegalArgumentException("Unknown privilege constant " + privilegeConstant);
                }
            }
        } else {
            this.privilegeConstant = privilegeConstant;
        }
    }
    
    @Override
    public Dimension getPreferredSize() {
        return MgWidgetUtils.max(getMinimumSize(), super.getPreferredSize());
    }
    
    /**
     * Prevent usage.
     */
    @Override
    @Deprecated public void setLabel(String label) {}
    
    /**
     * The widget i18n as a string property.
     */
    public String getZz_i18n() {
        WidgetI18n widgetI18n = getWidgetI18n();
        return widgetI18n == null ? null : widgetI18n.toZZI18n();
    }
    
    /**
     * The widget i18n as a string property.
     */
    public void setZz_i18n(String zz_i18n) {
        setWidgetI18n(MgWidgetUtils.getWidgetI18n(zz_i18n));
    }
    
    public void setWidgetI18n(WidgetI18n widgetI18n) {
        // Stores the i18n under the client property key "i18n" and re-translates immediately.
        putClientProperty("i18n", widgetI18n);
        MgWidgetUtils.i18nComponent(this);
    }
    
    public WidgetI18n getWidgetI18n() {
        return MgWidgetUtils.getWidgetI18n(this);
    }
    
    @Override
    public void addNotify() {
        super.addNotify();
        // Translates again each time the button joins a component hierarchy.
        MgWidgetUtils.i18nComponent(this);
    }
    
    @Override
    protected void fireActionPerformed(ActionEvent event) {
        // If the privilege is not obtained, nothing is logged, the cursor is untouched and no
        // listener runs.
        if (PrivilegeUtils.obtainPrivilege(this, privilege)) {
            ActionCommandLog.add(this, event, getActionCommand());
            BusyCursorUtils.setBusy(this, true);
            try {
                super.fireActionPerformed(event);
            } finally {
                // Clearing the busy cursor in finally keeps it from staying on when a listener
                // throws.
                BusyCursorUtils.setBusy(this, false);
            }
        }
    }
    
    @Override
    protected void processFocusEvent(FocusEvent e) {
        /**
         * Disallow ARMED state if FOCUS_LOST occurs.
         */
        if (e.getID() == FocusEvent.FOCUS_LOST) {
            // Disarming on focus loss keeps a later mouse release from being taken as a click
            // after focus has moved away.
            getModel().setArmed(false);
        }
        super.processFocusEvent(e);
    }
    
    public static void main(String[] args) {
        MultiLineButtonUI.registerAsDefault();
        JFrame frame = new JFrame("MgButton test");
        JPanel borderPanel = new JPanel(new BorderLayout());
        borderPanel.add(createButton(), BorderLayout.CENTER);
        borderPanel.add(createButton(), BorderLayout.NORTH);
        borderPanel.add(createButton(), BorderLayout.EAST);
        borderPanel.add(createButton(), BorderLayout.SOUTH);
        borderPanel.add(createButton(), BorderLayout.WEST);
        JPanel rightPanel = new JPanel(new FlowLayout());
        rightPanel.setPreferredSize(new Dimension(300, 300));
        rightPanel.add(createButton());
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(borderPanel, BorderLayout.CENTER);
        mainPanel.add(rightPanel, BorderLayout.EAST);
        frame.setContentPane(mainPanel);
        frame.pack();
        frame.setVisible(true);
    }
    
    private static MgButton createButton() {
        MgButton button = new MgButton();
        button.setMargin(new Insets(20, 20, 20, 20));
        // The newlines are turned into HTML by the overridden setText, so the demo shows
        // multi-line rendering.
        button.setText("Testni\ngumb\nzelodolgavrstica\nzelozelozelodolgavrstica");
        button.setToolTipText("Preferred size: " + button.getPreferredSize());
        Map attribs = button.getFont().getAttributes();
        attribs.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        button.setFont(new Font(attribs));
        return button;
    }
    
    public void setAccelerator(KeyStroke keyStroke) {
        // Adds to earlier accelerators rather than replacing them.
        addAccelerator(keyStroke);
    }
    
    public void addAccelerator(KeyStroke keyStroke) {
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "click");
        // Every accelerator maps to the same "click" key, so a second call only replaces the
        // action entry with an equal DoClickAction.
        getActionMap().put("click", new DoClickAction(this));
    }
    
    /**
     * Clicks through the model only, without visual feedback.
     */
    public void doInvisibleClick() {
        // Arm, press, release and then disarm is the sequence a button model treats as a click, so
        // listeners run without the pressed look being painted by a doClick.
        model.setArmed(true);
        model.setPressed(true);
        model.setPressed(false);
        model.setArmed(false);
    }
    
    public void setIconVisible(boolean visible) {
        iconVisible = visible;
        // Calls super.setIcon directly so myIcon is kept; false clears the displayed icon and true
        // restores myIcon.
        super.setIcon(iconVisible ? myIcon : null);
    }
    
    public boolean isIconVisible() {
        // The icon shows when the user setting allows icons or the text is null or blank, and
        // iconVisible is not false. With the setting off, text "OK" hides the icon but text "  "
        // keeps it.
        return (areIconsEnabled() || (getText() == null || getText().trim().isEmpty())) &&
                (iconVisible == null || iconVisible);
    }
    
    private boolean areIconsEnabled() {
        // Read on each call, and true when the user has no "ShowButtonIcons" property.
        return User.currentUser().getInternalProperties().getBooleanProperty("ShowButtonIcons", true);
    }
    
    @Override
    public void setIcon(Icon icon) {
        myIcon = icon;
        super.setIcon(icon);
    }
    
    @Override
    public Icon getIcon() {
        // Painting and layout read the icon through getIcon, so a hidden icon also takes no space.
        return isIconVisible() ? super.getIcon() : null;
    }
    
    @Override
    public void setText(String text) {
        text = MgWidgetUtils.convertMultiLineTextToHtml(this, text);
        super.setText(text);
    }
    
    private class MyGlobalEventListener implements GlobalEventListener {
        @Override
        public void eventFired(GlobalEvent event) {
            if (event instanceof ButtonIconVisibilityChangedEvent) {
                // Revalidates as well as repainting, because showing or hiding the icon changes
                // the preferred size.
                revalidate();
                repaint();
            }
        }
    }
}
