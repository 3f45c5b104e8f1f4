/*
 * A styled-text pane that adds a translation setting. The setting is kept as the "i18n" client
 * property, applied as soon as it is set, and applied again each time the pane is added to a
 * displayable hierarchy.
 */
package si.quasara.common.gui.mgwidget;

import javax.swing.JTextPane;

import si.quasara.common.i18n.WidgetI18n;

/**
 * JTextPane extension with added support for i18n.
 */
public class MgTextPane extends JTextPane {

    public MgTextPane() {
        this(null);
    }

    public MgTextPane(String text) {
        // The no-argument constructor passes null here, which leaves the pane empty.
        setText(text);
    }
    
    ///////////////////////////////////////////////////////////////////
    // RECICLABLE PROPERTY (BEGIN) ////////////////////////////////////
    ///////////////////////////////////////////////////////////////////
    public String getZz_i18n() {
        WidgetI18n widgetI18n = getWidgetI18n();
        // Returns null when no setting is stored.
        return widgetI18n == null ? null : widgetI18n.toZZI18n();
    }

    public void setZz_i18n(String zz_i18n) {
        setWidgetI18n(MgWidgetUtils.getWidgetI18n(zz_i18n));
    }

    public void setWidgetI18n(WidgetI18n widgetI18n) {
        // The stored setting is applied at once, even before the pane is shown.
        putClientProperty("i18n", widgetI18n);
        MgWidgetUtils.i18nComponent(this);
    }

    public WidgetI18n getWidgetI18n() {
        return (WidgetI18n) getClientProperty("i18n");
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Runs after super.addNotify so the pane is already displayable when the translation is
        // applied.
        MgWidgetUtils.i18nComponent(this);
    }
    ///////////////////////////////////////////////////////////////////
    // RECICLABLE PROPERTY (END) //////////////////////////////////////
    ///////////////////////////////////////////////////////////////////
    
    
}
