/*
 * A toggle button whose selection can require a privilege. Its model asks for that privilege
 * before switching from unselected to selected, and painting adds a lock icon when the current
 * user lacks it. The button can also scale its font by a factor, show a busy cursor while action
 * listeners run, and turn multi-line text into HTML. It saves and restores its selected state in
 * user properties, keyed by its name or, failing that, its translation string.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;

import javax.swing.Icon;
import javax.swing.JToggleButton;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.SaveableComponent;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.PrivilegeUtils;
import si.quasara.common.gui.ActionCommandLog;
import si.quasara.common.gui.BusyCursorUtils;
import si.quasara.common.gui.LockIcon;
import si.quasara.common.i18n.WidgetI18n;

public class MgToggleButton extends JToggleButton implements SaveableComponent {

    /**
     * The privilege needed to select the button; both paintComponent and the model's setSelected
     * check it.
     */
    private Privilege privilege;
    private boolean lineWrap;
    private boolean wrapStyleWord = true;
	
    /**
     * A value of 0 or below means no scaling; only positive factors change the font size.
     */
    private float fontSizeFactor;
    /**
     * The font as the caller last gave it, before scaling, so that changing the factor always
     * starts from the original size.
     */
    private Font unresizedFont;

    public MgToggleButton() {
        this((WidgetI18n) null);
    }

    public MgToggleButton(String text) {
        super(text);
        init();
    }

    public MgToggleButton(WidgetI18n i18n) {
        // This literal text stays on the button when no translation setting is given.
        super("MgToggleButton");
        if (i18n != null) {
            MgWidgetUtils.setWidgetI18n(this, i18n);
            MgWidgetUtils.i18nComponent(this, true);
        }
        init();
    }

    private void init() {
        // Replaced here, after the superclass constructor, so that every constructor path ends
        // with the privilege-checking model.
        setModel(new MgToggleButtonModel());
        MgWidgetUtils.addEnterKeystroke(this);
        addActionListener(ActionCommandLog.ACTION_LISTENER);
    }
	
    @Override
    public void setFont(Font font) {
        unresizedFont = font;
        if (fontSizeFactor > 0) {
            // The size is rounded to a whole point: 12 pt with factor 1.5 gives 18, and with
            // factor 1.1 gives 13.2, which becomes 13.
            font = font.deriveFont((float) Math.round(font.getSize2D() * fontSizeFactor));
        }
        super.setFont(font);
    }

    public float getFontSizeFactor() {
        return fontSizeFactor;
    }
	
    public void setFontSizeFactor(float fontSizeFactor) {
        this.fontSizeFactor = fontSizeFactor;
        // Reapplies the unscaled font, so factors do not compound: setting 1.5 twice on a 12 pt
        // font gives 18 both times.
        setFont(unresizedFont);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The lock is drawn only while the application runs and the current user lacks the
        // privilege. Its bottom-right corner sits 5 pixels inside the button's bottom-right
        // corner.
        if (Application.isRunning() && !User.currentUser().hasPrivilege(privilege)) {
            Icon icon = LockIcon.TRANSPARENT;
            icon.paintIcon(this, g, getWidth() - icon.getIconWidth() - 5, getHeight() - icon.getIconHeight() - 5);
        }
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
        MgWidgetUtils.setWidgetI18n(this, widgetI18n);
        MgWidgetUtils.i18nComponent(this);
    }

    public WidgetI18n getWidgetI18n() {
        return MgWidgetUtils.getWidgetI18n(this);
    }
    /////////////////////////////////////////////////////////////////
    // RECICLABLE PROPERTY (END) ////////////////////////////////////
    /////////////////////////////////////////////////////////////////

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
    protected void fireActionPerformed(ActionEvent event) {
        // The finally block clears the busy cursor even when an action listener throws.
        BusyCursorUtils.setBusy(this, true);
        try {
            super.fireActionPerformed(event);
        } finally {
            BusyCursorUtils.setBusy(this, false);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        return MgWidgetUtils.max(this.getMinimumSize(), super.getPreferredSize());
    }
    
    public class MgToggleButtonModel extends ImmediateActionToggleButtonModel {

        @Override
        public void setSelected(boolean selected) {
            // When the button belongs to a ButtonGroup, the group's selection decides whether the
            // button counts as already selected.
            boolean currentlySelected = getGroup() == null ? isSelected() : getGroup().isSelected(this);
            // selecting requires the button's privilege
            if (currentlySelected || !selected || PrivilegeUtils.obtainPrivilege(MgToggleButton.this, privilege)) {
                // Deselecting and re-selecting an already selected button skip the privilege
                // request. When obtainPrivilege returns false, the change is dropped.
                super.setSelected(selected);
            }
        }
    }

    public Privilege getPrivilege() {
        return privilege;
    }

    public void setPrivilege(Privilege privilege) {
        this.privilege = privilege;
        // Repaints so that the lock icon appears or disappears for the new privilege.
        repaint();
    }
    
    @Override
    public void addNotify() {
        super.addNotify();
        MgWidgetUtils.i18nComponent(this);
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
    
    @Override
    public void setText(String text) {
        // if rows in text prepare parser for multiline text
        text = MgWidgetUtils.convertMultiLineTextToHtml(this, text);
        super.setText(text);
    }

    public boolean isSelectedAndEnabled() {
        return isSelected() && isEnabled();
    }

    @Override
    public void saveState(InternalUserProperties properties) {
        // Nothing is stored when the button has neither a name nor a translation setting.
        if (getStorageKey() != null) properties.setProperty(getStorageKey(), isSelected());
    }

    private String getStorageKey() {
        // The component name takes precedence; the translation string is used only for unnamed
        // buttons.
        return getName() == null ? getZz_i18n() : getName();
    }

    @Override
    public void loadState(InternalUserProperties properties) {
        if (getStorageKey() == null) return;
        Boolean selected = properties.getBooleanProperty(getStorageKey());
        // A missing property leaves the state unchanged. Restoring goes through the model, so
        // selecting still requires the privilege.
        if (selected != null) this.setSelected(selected);
    } 

    @Override
    protected void processFocusEvent(FocusEvent e) {
        // Disarms the model when focus is lost, so a press that began before focus moved away does
        // not fire an action on release.
        if (e.getID() == FocusEvent.FOCUS_LOST) getModel().setArmed(false);
        super.processFocusEvent(e);
    }

}
