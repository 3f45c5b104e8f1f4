package si.quasara.blagajna.product.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.gui.CatalogComboBox;
import si.quasara.blagajna.product.catalog.gui.CatalogProductForm;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.selector.gui.CatalogCategoryTreeSelectorDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;

public class PlaceProductInCatalogForm extends JPanel {
    private CatalogComboBox catalogComboBox;
    private JPanel mainPanel;
    private MgLabel catalogLabel;
    private MgTextField categoryTextField;
    private MgButton selectCategoryButton;
    private JPanel productTypePanel;
    private CatalogProductForm catalogProductForm;
    private CatalogCategoryTreeSelectorDialog treeSelectorDialog;
    private Session session;

    public PlaceProductInCatalogForm() {
        super(new BorderLayout(5, 5));
        $$$setupUI$$$();

        selectCategoryButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Catalog catalog = catalogComboBox.getCatalog();
                treeSelectorDialog = new CatalogCategoryTreeSelectorDialog(catalog, PlaceProductInCatalogForm.this);
                treeSelectorDialog.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if ("OK".equals(e.getActionCommand())) {
                            CatalogCategory newCategory = treeSelectorDialog.getSelectedCatalogCategory();
                            if (newCategory != null) {
                                catalogProductForm.setCatalogCategory(newCategory, true);
                                StringBuilder sbuf = new StringBuilder();

                                ProductType catalogProduct = catalogProductForm.getSelectedProductType();

                                // category path from the root down to the selected category
                                StringBuilder pathBuffer = new StringBuilder();

                                for (CatalogCategory category = newCategory; category != null; category = category.getParentCategory()) {
                                    pathBuffer.insert(0, category.getName() + " / ");
                                }

                                sbuf.append(pathBuffer).append(catalogProduct.getName()).append("\n");

                                categoryTextField.setText(sbuf.toString());
                            }
                        }

                        treeSelectorDialog.setVisible(false);
                        treeSelectorDialog.dispose();
                    }
                });
                treeSelectorDialog.setVisible(true);
            }
        });
        catalogComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Catalog catalog = (Catalog) catalogComboBox.getSelectedItem();
                catalogProductForm.setCatalog(catalog);
            }
        });

        catalogProductForm = new CatalogProductForm();
        catalogProductForm.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        productTypePanel.add(catalogProductForm);
        add(mainPanel);

        session = HibernateUtils.createSession();
    }

    public void setProductType(ProductType productType) {
        catalogProductForm.setDataAndUpdateForm(null);
        catalogProductForm.setProductType(productType);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (session == null) {
            session = HibernateUtils.createSession();
        }
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        if (session != null) {
            session.close();
            session = null;
        }
    }

    public void createCatalogProduct() {
        if (treeSelectorDialog == null) {
            return;
        }
        CatalogProduct catalogProduct = catalogProductForm.getUpdatedData();
        Transaction tx = session.beginTransaction();
        treeSelectorDialog.getSelectedCatalogCategory().getProducts().add(catalogProduct);
        tx.commit();
    }

    private void createUIComponents() {
        catalogComboBox = new CatalogComboBox(true);
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 2, new Insets(2, 2, 2, 2), -1, -1));
        panel1.setMinimumSize(new Dimension(200, 56));
        mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel1.add(catalogComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        catalogLabel = new MgLabel();
        catalogLabel.setText("Catalog:");
        catalogLabel.setZz_i18n("PlaceProductInCatalogForm.CatalogLabel");
        panel1.add(catalogLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Category:");
        mgLabel1.setZz_i18n("PlaceProductInCatalogForm.CategoryLabel");
        panel1.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel2, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        categoryTextField = new MgTextField();
        panel2.add(categoryTextField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        selectCategoryButton = new MgButton();
        selectCategoryButton.setText("Select Category...");
        panel2.add(selectCategoryButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        productTypePanel = new JPanel();
        productTypePanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(productTypePanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
