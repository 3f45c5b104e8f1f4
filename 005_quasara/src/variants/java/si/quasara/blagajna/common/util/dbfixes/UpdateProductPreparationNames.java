/*
 * Lets the user choose which name is copied into every catalog product's preparation name: the
 * product type's name or the catalog product's internal name. showForm shows a dialog with two
 * radio buttons and reports whether to go on. run then reads the product-name button and issues
 * one bulk update in a single transaction, so showForm must be called before run.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.DbFixWithGUI;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Popravi imena za tiskanje naročil na tista od artiklov ali tista za račune.
 *
 */
public class UpdateProductPreparationNames implements DbFixWithGUI {

    /**
     * Stays null unless Cancel is pressed; null counts as proceed.
     */
    private Boolean returnValue;
    private MgRadioButton productNameCheckBox;

    @Override
    public boolean showForm() {
        JPanel form = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        form.add(new MgLabel(I18n.i18n("UpdateProductPreparationNames.NameSelectionLabel", "Use:")));
        productNameCheckBox = new MgRadioButton(I18n.widgetI18n("UpdateProductPreparationNames.ProductNameLabel", "product name"));
        MgRadioButton receiptNameCheckBox = new MgRadioButton(I18n.widgetI18n("UpdateProductPreparationNames.ReceiptNameLabel", "receipt name"));
        ButtonGroup group = new ButtonGroup();
        group.add(productNameCheckBox);
        group.add(receiptNameCheckBox);
        form.add(productNameCheckBox);
        form.add(receiptNameCheckBox);
        OkCancelPanel okCancelPanel = new OkCancelPanel(form);
        MgDialog dialog = new MgDialog(null, "", true, okCancelPanel);
        okCancelPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the Cancel action command sets false; any other action, such as OK, just
                // closes the dialog.
                if ("Cancel".equals(e.getActionCommand())) {
                    returnValue = false;
                }
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
        // Read after setVisible returns; closing the dialog without pressing any button also
        // yields true.
        return returnValue == null ? true : returnValue;
    }

    @Override
    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();

            // If neither button was selected, the else branch runs, so the internal name is used
            // by default.
            if (productNameCheckBox.isSelected()) {
                // Native SQL with an UPDATE ... FROM join; catalog products whose product_type_id
                // matches no product type keep their old name.
                session.createSQLQuery("UPDATE catalog_products cp SET preparation_name = pt.name FROM product_types pt WHERE pt.id = cp.product_type_id").executeUpdate();
            } else {
                // HQL bulk update with no WHERE clause, so it touches every catalog product row.
                session.createQuery("UPDATE CatalogProduct cp SET cp.preparationName = cp.internalName").executeUpdate();
            }
            tx.commit();
        } finally {
            session.close();
        }
    }

    @Override
    public void performAfterCompletion() {
    }

    @Override
    public String getDescription() {
        return "Popravi imena za tiskanje naročil na tista od artiklov ali tista za račune";
    }

    @Override
    public String getProgressText() {
        return null;
    }

    @Override
    public boolean isProgressTextVisible() {
        return false;
    }
}
