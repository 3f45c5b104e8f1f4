/*
 * A menu item that carries the class of the form it opens. Each shorter constructor fills in
 * defaults and delegates until the five-argument one does the work.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import javax.swing.KeyStroke;

import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.gui.mgwidget.MgMenuItem;
import si.quasara.common.i18n.WidgetI18n;

public class OpenInternalFrameMenuItem extends MgMenuItem {

    /**
     * With only a label and a form class, the item gets no privilege, is hideable and has no
     * accelerator.
     */
    public OpenInternalFrameMenuItem(WidgetI18n widgetI18n, Class formClass) {
        this(widgetI18n, formClass, null);
    }

    public OpenInternalFrameMenuItem(WidgetI18n widgetI18n, Class formClass, Privilege privilege) {
        this(widgetI18n, formClass, privilege, true);
    }

    public OpenInternalFrameMenuItem(WidgetI18n widgetI18n, Class formClass, Privilege privilege, KeyStroke accelerator) {
        this(widgetI18n, formClass, privilege, true, accelerator);
    }

    /**
     * The hideable flag is the only default not taken from the callers' arguments here; the
     * accelerator stays null.
     */
    public OpenInternalFrameMenuItem(WidgetI18n widgetI18n, Class formClass, Privilege privilege, boolean isHideable) {
        this(widgetI18n, formClass, privilege, isHideable, null);
    }

    /**
     * Every item uses the same action command, openInternalFrame. The form class stored as the
     * formClass client property is therefore what distinguishes one item from another.
     */
    public OpenInternalFrameMenuItem(WidgetI18n widgetI18n, Class formClass, Privilege privilege, boolean isHideable, KeyStroke accelerator) {
        super(widgetI18n, "openInternalFrame", privilege, accelerator);
        setHideable(isHideable);
        putClientProperty("formClass", formClass);
    }

}
