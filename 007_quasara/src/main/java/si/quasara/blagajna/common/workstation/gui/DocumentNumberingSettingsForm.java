/*
 * Settings page that holds no settings of its own and shows only a multi-line notice pointing to
 * the workstation edit form for document numberings. Its updateData does nothing and isModified
 * always returns false, so the page never contributes changes to the settings data.
 */
package si.quasara.blagajna.common.workstation.gui;

import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.MultiLineJLabelPanel;

public class DocumentNumberingSettingsForm extends SettingsPanel {
    public static final Logger LOG = Logger.getLogger(DocumentNumberingSettingsForm.class);

    public DocumentNumberingSettingsForm() {
        super(I18n.i18n("DocumentNumberingSettingsForm.Title", "Document numbering"));
        $$$setupUI$$$();
    }

    @Override
    protected void updateForm() {
        add("", new MultiLineJLabelPanel(I18n.i18n("DocumentNumberingSettingsForm.FunctionalityMovedInstructions",
                "This functionality has been moved to workstation edit form.\n" +
                        "Please navigate there and use \"Edit documents numberings\" button " +
                        "to access document numberings form.")), true);
    }

    @Override
    public void updateData() {
    }

    @Override
    public boolean isModified() {
        // A constant false means this page never reports pending changes, whatever the user does
        // on it.
        return false;
    }

    private void $$$setupUI$$$() {
        JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    }

}
