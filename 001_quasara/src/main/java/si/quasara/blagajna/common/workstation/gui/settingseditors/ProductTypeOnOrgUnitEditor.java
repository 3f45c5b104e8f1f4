/*
 * Edits product type, catalog and discount settings for an organisational unit as a five-position
 * partial field made of two check boxes, a catalog combo box and two discount fields. The
 * constructor first builds the grid in $$$setupUI$$$. It then opens a Hibernate session only to
 * fill the combo box with every Catalog, closes the session, and finally lists the widgets in
 * position order. Per-position reads and writes index that list directly, while whole-value access
 * goes through PartialGuiFieldHelper with a count of five.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.gui.JDiscountField;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Product type, catalog and discount settings. The positions follow the property names that the settings form
 * passes:
 * 0 transferProductTypeNameToComment, 1 catalog, 2 defaultDiscount, 3 suggestedDiscount,
 * 4 inactiveProductsVisibleInPosCatalog.
 */
public class ProductTypeOnOrgUnitEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    private JPanel mainPanel;
    private MgCheckBox transferProductTypeNameToCommentCheckBox;
    private MgComboBox catalogComboBox;
    private JDiscountField defaultDiscountField;
    private JDiscountField suggestedDiscountField;
    private MgCheckBox inactiveProductsVisibleInPosCatalogCheckBox;

    /**
     * The order matches the class comment: the combo box sits at position 1 and the two discount
     * fields at 2 and 3. So getPartialData(1) asks the combo box, and getPartialData(3) asks the
     * suggested discount field.
     */
    private List<? extends GuiField> components;

    public ProductTypeOnOrgUnitEditor() {
        $$$setupUI$$$();
        setLayout(new BorderLayout());
        add(mainPanel);
        // The session lives only for loading the catalog list. It is closed in finally, so it is
        // released even when findAll throws, and the exception then leaves the constructor.
        Session session = HibernateUtils.createSession();
        try {
            // A null entry goes in first, at index 0, so the combo box offers a no-catalog choice
            // ahead of the loaded catalogs.
            catalogComboBox.addItem(null);
            // Loads all Catalog rows through a GenericDAO bound to the session just opened and
            // adds them after the null entry.
            catalogComboBox.addItems(new GenericDAO<Catalog, Long>(Catalog.class, session).findAll());
            // Items are drawn by name, and the null entry at index 0 also passes through this
            // renderer.
            catalogComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        } finally {
            session.close();
        }
        // Created after $$$setupUI$$$ has assigned every field and after the combo box is filled,
        // so none of the five entries is null.
        components = Arrays.asList(transferProductTypeNameToCommentCheckBox, catalogComboBox, defaultDiscountField, suggestedDiscountField, inactiveProductsVisibleInPosCatalogCheckBox);
        addForwardingListeners(components);
    }

    @Override
    public Object getPartialData(int position) {
        // Delegates to the widget at that index. Valid positions are 0 to 4, and anything else
        // throws IndexOutOfBoundsException.
        return components.get(position).getData();
    }

    @Override
    public void setPartialData(Object data, int position) {
        components.get(position).setData(data);
    }

    @Override
    public void setData(Object data) {
        // Hands the whole value to PartialGuiFieldHelper along with this panel and the position
        // count of five.
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    @Override
    public Object getData() {
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Five rows by two columns. Check boxes span both columns in rows 0 and 4, while rows 1 to
        // 3 pair a fixed-size label in column 0 with its input in column 1.
        mainPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1));
        transferProductTypeNameToCommentCheckBox = new MgCheckBox();
        transferProductTypeNameToCommentCheckBox.setText("Transfer product type name to comment");
        transferProductTypeNameToCommentCheckBox.setZz_i18n("ProductTypeOnOrgUnitEditor.TransferProductTypeNameToCommentCheckBox");
        mainPanel.add(transferProductTypeNameToCommentCheckBox, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label1 = new MgLabel();
        label1.setText("Catalog:");
        label1.setZz_i18n("ProductTypeOnOrgUnitEditor.CatalogLabel");
        mainPanel.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        catalogComboBox = new MgComboBox();
        mainPanel.add(catalogComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label2 = new MgLabel();
        label2.setText("Default discount:");
        label2.setZz_i18n("ProductTypeOnOrgUnitEditor.DefaultDiscountLabel");
        mainPanel.add(label2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        defaultDiscountField = new JDiscountField();
        // FILL_HORIZONTAL with a preferred width of 60 lets the discount field stretch across
        // column 1, unlike the combo box above, which keeps FILL_NONE.
        mainPanel.add(defaultDiscountField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        final MgLabel label3 = new MgLabel();
        label3.setText("Suggested discount:");
        label3.setZz_i18n("ProductTypeOnOrgUnitEditor.SuggestedDiscountLabel");
        mainPanel.add(label3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        suggestedDiscountField = new JDiscountField();
        mainPanel.add(suggestedDiscountField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        inactiveProductsVisibleInPosCatalogCheckBox = new MgCheckBox();
        inactiveProductsVisibleInPosCatalogCheckBox.setText("Inactive products visible in pos catalog");
        inactiveProductsVisibleInPosCatalogCheckBox.setZz_i18n("ProductTypeOnOrgUnitEditor.InactiveProductsVisibleInPosCatalogCheckBox");
        mainPanel.add(inactiveProductsVisibleInPosCatalogCheckBox, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
