/*
 * Holds four check boxes for catalog display and product type library options and maps them to
 * positions 0 to 3 of a partial field. $$$setupUI$$$ creates each box in its own grid row. The
 * constructor then lists the boxes in the order the class comment gives, and the per-position
 * accessors read or write one box by that index. Whole-value reads and writes go through
 * PartialGuiFieldHelper, which receives this panel and the count of four.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.common.gui.mgwidget.MgCheckBox;

/**
 * How a workstation shows the catalog and the product library. The positions follow the property names that the settings form
 * passes:
 * 0 showProductPriceInCatalog, 1 showCatalogInSmallFonts, 2 generateProductTypeLibrary,
 * 3 useProductTypeLibrary.
 */
public class ProductTypeAndCatalogOnWorkstationsEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    private JPanel mainPanel;
    private MgCheckBox showProductPriceInCatalogCheckBox;
    private MgCheckBox showCatalogInSmallFontsCheckBox;
    private MgCheckBox generateProductTypeLibraryCheckBox;
    private MgCheckBox useProductTypeLibraryCheckBox;

    /**
     * The list order is the position contract, and swapping two entries makes each property read
     * and write the other box. For example, swapping entries 1 and 2 sends the
     * generateProductTypeLibrary value at position 2 to showCatalogInSmallFontsCheckBox.
     */
    private List<? extends GuiField> components;

    public ProductTypeAndCatalogOnWorkstationsEditor() {
        $$$setupUI$$$();
        setLayout(new BorderLayout());
        add(mainPanel);
        // Built after $$$setupUI$$$ so that every entry is a created widget rather than null.
        // Arrays.asList gives a fixed-size list, so the positions stay 0 to 3.
        components = Arrays.asList(showProductPriceInCatalogCheckBox, showCatalogInSmallFontsCheckBox, generateProductTypeLibraryCheckBox, useProductTypeLibraryCheckBox);
        addForwardingListeners(components);
    }

    @Override
    public Object getPartialData(int position) {
        // Returns the current value of the one widget at that index; position 4, or a negative
        // position, throws IndexOutOfBoundsException.
        return components.get(position).getData();
    }

    @Override
    public void setPartialData(Object data, int position) {
        // Writes only the widget at that index and leaves the other three boxes untouched.
        components.get(position).setData(data);
    }

    @Override
    public void setData(Object data) {
        // Passes the list size, four, so the position count the helper receives stays in step with
        // the list when a box is added or removed.
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    @Override
    public Object getData() {
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Four rows and two columns, with one row per box in position order. Each box spans both
        // columns and keeps its natural width through FILL_NONE.
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        showProductPriceInCatalogCheckBox = new MgCheckBox();
        showProductPriceInCatalogCheckBox.setText("Show product price in catalog");
        showProductPriceInCatalogCheckBox.setZz_i18n("ProductTypeAndCatalogOnWorkstationsEditor.ShowProductPriceInCatalogCheckBox");
        mainPanel.add(showProductPriceInCatalogCheckBox, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showCatalogInSmallFontsCheckBox = new MgCheckBox();
        showCatalogInSmallFontsCheckBox.setText("Show catalog in small fonts");
        showCatalogInSmallFontsCheckBox.setZz_i18n("ProductTypeAndCatalogOnWorkstationsEditor.ShowCatalogInSmallFontsCheckBox");
        mainPanel.add(showCatalogInSmallFontsCheckBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        generateProductTypeLibraryCheckBox = new MgCheckBox();
        generateProductTypeLibraryCheckBox.setText("Generate product type library");
        generateProductTypeLibraryCheckBox.setZz_i18n("ProductTypeAndCatalogOnWorkstationsEditor.GenerateProductTypeLibraryCheckBox");
        mainPanel.add(generateProductTypeLibraryCheckBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        useProductTypeLibraryCheckBox = new MgCheckBox();
        useProductTypeLibraryCheckBox.setText("Use product type library");
        useProductTypeLibraryCheckBox.setZz_i18n("ProductTypeAndCatalogOnWorkstationsEditor.UseProductTypeLibraryCheckBox");
        mainPanel.add(useProductTypeLibraryCheckBox, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
