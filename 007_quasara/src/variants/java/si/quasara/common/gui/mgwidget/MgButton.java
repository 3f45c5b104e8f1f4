/*
 * Extends the Swing button with privilege checks, translation, font scaling, icon hiding and
 * multi-line labels. Every constructor except the Action one funnels into the Privilege
 * constructor. That constructor installs ImmediateActionButtonModel and the Enter keystroke and
 * registers a listener on GlobalEvents. The Action constructor instead binds the action's
 * accelerator and registers the same listener. A click reaches the action listeners only after
 * PrivilegeUtils grants the privilege, and the button draws a padlock while the current user lacks
 * it. Icon visibility is decided on read in getIcon, from a per-button flag and the user's
 * ShowButtonIcons property. A ButtonIconVisibilityChangedEvent makes the button lay itself out
 * again.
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

public class MgButton extends JButton {
    private Privilege privilege;
    /**
     * Holds the constant name only while the application is not running. While it runs, the name
     * is taken from privilege instead.
     */
    private String privilegeConstant;
    /**
     * Only stored here and exposed through the getters.
     */
    private boolean lineWrap;
    private boolean wrapStyleWord = true;
    /**
     * Per-button choice. isIconVisible treats null as visible and can override the flag from the
     * user setting.
     */
    private Boolean iconVisible = true;
    /**
     * Icon last given to setIcon, kept so that setIconVisible(true) can restore it after hiding.
     */
    private Icon myIcon;

    /**
     * Passed to MgWidgetUtils.resizeFont on each setFont. It starts at 0.
     */
    private float fontSizeFactor;
    /**
     * Font as given before scaling, so a change of factor rescales from the original instead of
     * compounding.
     */
    private Font unresizedFont;

    /**
     * One listener per button, registered with GlobalEvents by the constructors.
     */
    private GlobalEventListener globalEventListener = new MyGlobalEventListener();

    public MgButton() {
        this((Privilege) null);
    }

    public MgButton(Action action) {
        super(action);

        // Besides what super(action) sets up, this binds the action's accelerator. This
        // constructor installs neither ImmediateActionButtonModel nor the Enter keystroke.
        KeyStroke acceleratorKeyStroke = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
        if (acceleratorKeyStroke != null) {
            setAccelerator(acceleratorKeyStroke);
        }
        GlobalEvents.addListener(globalEventListener);
    }

    public MgButton(String text) {
        this(text, (String) null);
    }

    public MgButton(String text, String actionCommand) {
        this((WidgetI18n) null, (Privilege) null, actionCommand);
        // The text is set after construction, so it passes through the multi-line conversion in
        // setText.
        setText(text);
    }

    public MgButton(WidgetI18n i18n) {
        this(i18n, (Privilege) null);
    }

    public MgButton(WidgetI18n i18n, Privilege privilege) {
        this(i18n, privilege, (String) null);
    }

    public MgButton(WidgetI18n i18n, String actionCommand) {
        this(i18n, (Privilege) null, actionCommand);
    }

    public MgButton(WidgetI18n i18n, Privilege privilege, String actionCommand) {
        this(privilege);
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
        unresizedFont = font;

        font = MgWidgetUtils.resizeFont(font, fontSizeFactor);
        super.setFont(font);
    }

    public float getFontSizeFactor() {
        return fontSizeFactor;
    }

    public void setFontSizeFactor(float fontSizeFactor) {
        this.fontSizeFactor = fontSizeFactor;
        // Reapplies the unscaled font so that the new factor takes effect. A 12-point original is
        // resized from 12 again each time, not from an earlier scaled size.
        setFont(unresizedFont);
    }

    @Override
    public void setAction(Action action) {
        super.setAction(action);
        MgWidgetUtils.decorateWidget(this, action);
    }

    @Override
    protected void paintComponent(Graphics g) {
        final String foregroundField = "foreground";
        Color foreground = getForeground();
        // Disabled buttons paint in gray 0x999999. The foreground field is written directly
        // through ReflectionUtils around the superclass paint, which avoids the property change
        // and repaint of setForeground. The old colour is put back afterwards.
        if (!isEnabled())
            ReflectionUtils.setFieldValue(this, foregroundField, new Color(0x999999));
        super.paintComponent(g);
        if (!isEnabled())
            ReflectionUtils.setFieldValue(this, foregroundField, foreground);

        //paints a padlock icon when the current user lacks the privilege
        if (!User.currentUser().hasPrivilege(privilege)) {
            Icon icon = LockIcon.TRANSPARENT;
            // Places the padlock 5 pixels in from the bottom-right corner. On a 100x40 button with
            // a 16x16 icon, it is drawn at (79, 19).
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
        if (b == isEnabled())
            return;

        super.setEnabled(b);
    }

    public Privilege getPrivilege() {
        return privilege;
    }

    public void setPrivilege(Privilege privilege) {
        // Repaints because whether the padlock shows depends on the privilege.
        this.privilege = privilege;
        repaint();
    }

    public String getPrivilegeConstant() {
        // While the application runs, the name is read from the privilege object, so a privilege
        // must be set. Otherwise the stored string is returned.
        return Application.isRunning() ? privilege.getConstantName() : privilegeConstant;
    }

    public void setPrivilegeConstant(String privilegeConstant) {
        if (Application.isRunning()) {
            // An empty name leaves the current privilege unchanged.
            if (privilegeConstant.length() != 0) {
                try {
                    // Resolves a public static field of Privilege with that name. Any lookup or
                    // cast failure becomes IllegalArgumentException.
                    Field field = Privilege.class.getField(privilegeConstant);
                    setPrivilege((Privilege) field.get(null));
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
        // Merges the minimum size with the superclass preferred size through MgWidgetUtils.max.
        return MgWidgetUtils.max(getMinimumSize(), super.getPreferredSize());
    }

    @Override
    @Deprecated
    public void setLabel(String label) {
        // Intentionally ignored
    }

    /**
     * String form of the translation, read and written as a bean property through toZZI18n and
     * MgWidgetUtils.getWidgetI18n.
     */
    public String getZz_i18n() {
        WidgetI18n widgetI18n = getWidgetI18n();
        return widgetI18n == null ? null : widgetI18n.toZZI18n();
    }

    public void setZz_i18n(String zz_i18n) {
        setWidgetI18n(MgWidgetUtils.getWidgetI18n(zz_i18n));
    }

    public void setWidgetI18n(WidgetI18n widgetI18n) {
        // Stored as the client property i18n and applied straight away.
        putClientProperty("i18n", widgetI18n);
        MgWidgetUtils.i18nComponent(this);
    }

    public WidgetI18n getWidgetI18n() {
        return MgWidgetUtils.getWidgetI18n(this);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Reapplies the translation each time the button becomes displayable.
        MgWidgetUtils.i18nComponent(this);
    }

    @Override
    protected void fireActionPerformed(ActionEvent event) {
        // When the privilege is not obtained, the click is dropped: nothing is logged and no
        // listener runs.
        if (PrivilegeUtils.obtainPrivilege(this, privilege)) {
            ActionCommandLog.add(this, event, getActionCommand());

            BusyCursorUtils.setBusy(this, true);
            try {
                super.fireActionPerformed(event);
            } finally {
                // Cleared in finally, so a throwing listener does not leave the busy cursor set.
                BusyCursorUtils.setBusy(this, false);
            }
        }
    }

    @Override
    protected void processFocusEvent(FocusEvent e) {
        // Disarms the button when it loses focus.
        if (e.getID() == FocusEvent.FOCUS_LOST) {
            getModel().setArmed(false);
        }
        super.processFocusEvent(e);
    }

    /**
     * Manual demo with five multi-line buttons in a BorderLayout and one in a 300x300 FlowLayout
     * panel, for comparing how labels wrap and size.
     */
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
        button.setText("Testni\ngumb\nzelodolgavrstica\nzelozelozelodolgavrstica");
        // The tooltip shows the preferred size computed before the strikethrough font is set.
        button.setToolTipText("Preferred size: " + button.getPreferredSize());
        Map attribs = button.getFont().getAttributes();
        attribs.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        button.setFont(new Font(attribs));
        return button;
    }

    /**
     * Adds rather than replaces, so earlier accelerators stay bound.
     */
    public void setAccelerator(KeyStroke keyStroke) {
        addAccelerator(keyStroke);
    }

    public void addAccelerator(KeyStroke keyStroke) {
        // WHEN_IN_FOCUSED_WINDOW triggers while the window has focus, even when the button does
        // not. All keystrokes share the action key "click", whose DoClickAction is replaced on
        // each call.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "click");
        getActionMap().put("click", new DoClickAction(this));
    }

    public void doInvisibleClick() {
        // Runs the model through arm, press, release and disarm at once, unlike doClick, which
        // keeps the pressed look for a while. In a standard ButtonModel, the release while armed
        // is what fires the action.
        model.setArmed(true);
        model.setPressed(true);
        model.setPressed(false);
        model.setArmed(false);
    }


    public void setIconVisible(boolean visible) {
        iconVisible = visible;
        // Calls the superclass directly, so myIcon keeps the chosen icon while it is hidden.
        super.setIcon(iconVisible ? myIcon : null);
    }

    public boolean isIconVisible() {
        //ce /je/ nastavljeno v aplikaciji, je nastavitev s strani uporabnika brez pomena
        if (!areIconsEnabled() && getText() != null && !getText().trim().isEmpty()) {
            return false;
        }
        return iconVisible == null || iconVisible;
    }

    private boolean areIconsEnabled() {
        // Reads the current user's ShowButtonIcons property, passing true as the default.
        return User.currentUser().getInternalProperties().getBooleanProperty("ShowButtonIcons", true);
    }

    @Override
    public void setIcon(Icon icon) {
        // Stored in the superclass even when hidden, because getIcon does the hiding.
        myIcon = icon;
        super.setIcon(icon);
    }

    @Override
    public Icon getIcon() {
        // Hiding happens here on read, so a change of the user setting applies on the next layout
        // and paint.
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
                // Revalidates because removing or restoring the icon changes the button's size.
                revalidate();
                repaint();
            }
        }
    }
}
