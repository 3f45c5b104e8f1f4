/*
 * Shows a modal yes/no/cancel prompt asking whether modified data should be saved, and returns the
 * answer the user picked. An anonymous option type gives the yes and no buttons save-specific
 * localized labels and leaves cancel on its default text. In development mode the title also
 * carries the owner's class simple name, so the calling form can be identified.
 */
package si.quasara.blagajna.common.gui;

import javax.swing.JComponent;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.i18n.WidgetI18n;

public class SaveChangesDialog {

    /**
     * owner must be non-null in development mode, because its class is read to build the title.
     */
    public static MgOptionPaneAnswer showSaveChangesDialog(JComponent owner) {
        MgOptionPane.OptionType options =
                new MgOptionPane.OptionType(MgOptionPaneAnswer.YES, MgOptionPaneAnswer.NO, MgOptionPaneAnswer.CANCEL) {
                    @Override public WidgetI18n getText(MgOptionPaneAnswer answer) {
                        switch (answer) {
                            case YES:
                                return I18n.widgetI18n("SaveChangesDialog.Yes", "&Yes, save changes");
                            case NO:
                                return I18n.widgetI18n("SaveChangesDialog.No", "&No, don't save");
                            default:
                                return super.getText(answer);
                        }
                    }
                };
        return MgOptionPane.showConfirmDialog(owner,
                I18n.i18n("AbstractStandaloneEditForm.SaveMessage", "Save changes?"),
                I18n.i18n("AbstractStandaloneEditForm.SaveTitle", "Data modified") +
                        (Application.isDevelopmentMode() ? " [" + owner.getClass().getSimpleName() + "]" : ""),
                options);
    }

}
