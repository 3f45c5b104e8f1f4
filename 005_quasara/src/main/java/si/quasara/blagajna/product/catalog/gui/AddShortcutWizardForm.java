package si.quasara.blagajna.product.catalog.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import si.quasara.blagajna.product.selector.gui.ProductSelectorPagesForm;

/**
 * Adds shortcuts of catalog entries to the POS product selector pages, which it shows for editing.
 */
public class AddShortcutWizardForm extends JPanel {

    public AddShortcutWizardForm() {
        super(new BorderLayout());
        add(new ProductSelectorPagesForm(), BorderLayout.CENTER);
    }
}
