package si.quasara.blagajna.common.util;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.data.Language;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class EditProductTypeNames extends JPanel implements ActionComponent {

    private JPanel mainPanel;
    private MgTextField searchStringField;
    private MgTextField replaceStringField;
    private MgRadioButton anyWordRadioButton;
    private MgRadioButton firstWordRadioButton;
    private MgCheckBox productTypesCheckBox;
    private MgCheckBox catalogProductTypesCheckBox;
    private JOkCancel okCancelButton;

    private Map<Long, ProductType> productTypeMap = new HashMap<Long, ProductType>();

    public EditProductTypeNames() {
        $$$setupUI$$$();
        add(mainPanel);
        firstWordRadioButton.setSelected(true);

        okCancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    handleEdit();
                } else {
                    fireActionPerformed("Close");
                }
            }
        });
    }

    private void handleEdit() {
        Session session = HibernateUtils.createSession();
        try {
            if (productTypesCheckBox.isSelected()) {
                List<ProductType> productTypes = ProductTypeDAO.getInstance(session).findAll();
                for (ProductType productType : productTypes) {
                    String editedProductTypeName = editName(productType.getName());
                    if (editedProductTypeName != null) {
                        productType.setName(editedProductTypeName);
                        Transaction tx = session.beginTransaction();
                        productType.save(session);
                        tx.commit();
                    }
                }
            }
            if (catalogProductTypesCheckBox.isSelected()) {
                List<CatalogProduct> catalogProducts = CatalogProductDAO.getInstance(session).findAll();
                for (CatalogProduct catalogProduct : catalogProducts) {
                    String editedCatalogProductString = editName(catalogProduct.getName());
                    if (editedCatalogProductString != null) {
                        catalogProduct.setName(editedCatalogProductString);

                        // also change the name stored for the default language
                        Map<Language, String> names = catalogProduct.getNames();
                        names.put(GlobalSettings.getInstance().getDefaultLanguage(), editedCatalogProductString);

                        Transaction tx = session.beginTransaction();
                        catalogProduct.save(session);
                        tx.commit();
                    }
                }
            }
        } finally {
            session.close();
        }
    }

    private String editName(String productTypeName) {
        String name = productTypeName;
        String originalName = name;
        String searchString = searchStringField.getText();
        String replaceString = replaceStringField.getText();
        if (firstWordRadioButton.isSelected()) {
            if (name.startsWith(searchString)) {
                name = name.replaceFirst(Pattern.quote(searchString), Matcher.quoteReplacement(replaceString));
            }
            if (name.equals(originalName)) {
                return null;
            }
        } else {
            if (!name.contains(searchString)) {
                return null;
            } else {
                name = name.replace(searchString, replaceString);
                if (name.equals(originalName)) {
                    return null;
                }
            }
        }
        return StringUtils.toTitleCase(name);
    }

    private void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_FIRST, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1));
        MgLabel searchStringLabel;
        searchStringLabel = new MgLabel();
        searchStringLabel.setText("Search string in name:");
        searchStringLabel.setZz_i18n("EditProductTypesForm.SearchStringLabel");
        mainPanel.add(searchStringLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        searchStringField = new MgTextField();
        mainPanel.add(searchStringField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        MgLabel replaceStringLabel;
        replaceStringLabel = new MgLabel();
        replaceStringLabel.setText("Replace string with:");
        replaceStringLabel.setZz_i18n("EditProductTypesForm.ReplaceStringLabel");
        mainPanel.add(replaceStringLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        replaceStringField = new MgTextField();
        mainPanel.add(replaceStringField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        anyWordRadioButton = new MgRadioButton();
        anyWordRadioButton.setText("any word");
        anyWordRadioButton.setZz_i18n("EditProductTypesForm.AnyWordRadioButtonLabel");
        panel1.add(anyWordRadioButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        firstWordRadioButton = new MgRadioButton();
        firstWordRadioButton.setText("first word");
        firstWordRadioButton.setZz_i18n("EditProductTypesForm.FirstWordRadioButtonLabel");
        panel1.add(firstWordRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        MgLabel replaceOptionLabel;
        replaceOptionLabel = new MgLabel();
        replaceOptionLabel.setText("Replace:");
        replaceOptionLabel.setZz_i18n("EditProductTypesForm.ReplaceOption");
        mainPanel.add(replaceOptionLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        productTypesCheckBox = new MgCheckBox();
        productTypesCheckBox.setText("Produc types");
        productTypesCheckBox.setZz_i18n("EditProductTypesForm.ProductTypesCheckBoxLabel");
        mainPanel.add(productTypesCheckBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        catalogProductTypesCheckBox = new MgCheckBox();
        catalogProductTypesCheckBox.setText("Catalog product types");
        catalogProductTypesCheckBox.setZz_i18n("EditProductTypesForm.CatalogProductTypesCheckBoxLabel");
        mainPanel.add(catalogProductTypesCheckBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        mainPanel.add(spacer2, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        okCancelButton = new JOkCancel();
        mainPanel.add(okCancelButton, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(anyWordRadioButton);
        buttonGroup.add(firstWordRadioButton);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
