package si.quasara.blagajna.common.util.export.normasoft;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.util.ImportHelper;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ValidationException;
import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.hibernate.HibernateUtils;

public class NormasoftProductsImportForm extends JPanel implements ActionComponent {

    private MgFileBrowseField inputFileBrowseField;
    private JOkCancel okCancel;

    private JPanel mainPanel;

    private static final Logger LOG = Logger.getLogger(NormasoftProductsImportForm.class);

    public NormasoftProductsImportForm() {
        super(new BorderLayout(5, 5));

        $$$setupUI$$$();

        this.inputFileBrowseField.setFileFilter(new FileExtensionFilter("json", "JSON file"));

        okCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    handleImport();
                }
                fireActionPerformed("Close");
            }
        });

        add(mainPanel);
    }


    private void handleImport() {
        if (!inputFileBrowseField.isEntered()) {
            throw new ValidationException(I18n.i18n("NormasoftProductsImportForm.PleaseSelectInputFile",
                    "Please select input file."));
        }

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            Products importedProducts = objectMapper.readValue(inputFileBrowseField.getFile(), Products.class);

            Session session = HibernateUtils.createSession();
            try {
                session.beginTransaction();

                ImportHelper helper = new ImportHelper(session);
                Map<String, ProductType> productTypes = getProductTypes(session);

                for (Product product : importedProducts.getProducts()) {
                    ProductType productType = productTypes.get(product.getProductCode());
                    if (productType == null) {
                        productType = new ProductType();
                        productType.setType(ProductTypeType.PRODUCT);
                        productType.createAndAddMainBillOfMaterial(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);
                        productType.setIncludedInInventoryRevision(true);
                    } else {
                        productTypes.remove(product.getProductCode());
                    }

                    if (!product.equals(productType)) {
                        productType.setCode(product.getProductCode());
                        productType.setName(product.getProductName());
                        productType.setDescription(product.getDescription());
                        productType.setMetric(helper.getOrCreateMetric(product.getQuantityMetric()));
                        productType.setInputTaxType(product.getInputTaxTypePercentage() == null ? null
                                : helper.getOrCreateTaxType(product.getInputTaxTypePercentage()));
                        productType.setProductTypeGroup(helper.getOrCreateProductTypeGroup(product.getGroup()));

                        productType.save(session);
                        LOG.info("Product imported by user " + User.currentUser().getUsername() + ": code - "
                                + product.getProductCode() + ", name - " + product.getProductName()
                                + ", taxPercentage - " + product.getInputTaxTypePercentage());
                    }
                }

                for (ProductType productType : productTypes.values()) {
                    productType.setDeleted(true);

                    LOG.info("Product type set as deleted " + User.currentUser().getUsername() + ": id - "
                            + productType.getId() + ", code - " + productType.getCode()
                            + ", name - " + productType.getName());
                }

                session.getTransaction().commit();
            } finally {
                session.close();
            }
        } catch (IOException e) {
            LOG.error("Failed to read input file", e);
            throw new ValidationException(I18n.i18n("NormasoftProductsImportForm.CannotReadInputFile",
                    "Cannot read input file.") + " " + e.getMessage());
        }
    }


    private Map<String, ProductType> getProductTypes(Session session) {
        ProductTypeDAO dao = ProductTypeDAO.getInstance(session);

        Map<String, ProductType> productTypes = new HashMap<>();

        for (ProductType productType : dao.findAllByInventoryKeepingMethod(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE)) {
            if (productType.isDeleted()) {
                continue;
            }
            String code = productType.getCode();
            if (code == null || code.isEmpty()) {
                continue;
            }
            productTypes.put(code, productType);
        }
        return productTypes;
    }



    /* ACTION COMPONENT IMPLEMENTATION */

    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }


    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }


    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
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
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        inputFileBrowseField = new MgFileBrowseField();
        mainPanel.add(inputFileBrowseField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Input JSON file:");
        mgLabel1.setZz_i18n("NormasoftProductsImportForm.InoutFileLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        okCancel = new JOkCancel();
        mainPanel.add(okCancel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mgLabel1.setLabelFor(inputFileBrowseField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
