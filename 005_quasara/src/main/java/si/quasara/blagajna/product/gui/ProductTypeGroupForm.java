/*
 * Edits one ProductTypeGroup through two tabs: the group's fields and a statistics view.
 * updateForm fills the widgets from the inherited data and session. updateData writes them back
 * inside one transaction, creating the group and, when needed, its custom property target.
 * isModified compares widgets with data to detect unsaved edits. $$$setupUI$$$ builds mainPanel
 * and its fields and must run in the constructor before the tabs are added.
 */
package si.quasara.blagajna.product.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelValidator;
import si.quasara.blagajna.common.dao.CustomPropertyTypeDAO;
import si.quasara.blagajna.common.data.CustomPropertyTarget;
import si.quasara.blagajna.common.data.CustomPropertyTargetType;
import si.quasara.blagajna.common.data.CustomPropertyType;
import si.quasara.blagajna.common.data.CustomPropertyTypeGroup;
import si.quasara.blagajna.common.gui.JSelectListField;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.util.ObjectUtils;

public class ProductTypeGroupForm extends ObjectAbstractEditForm<ProductTypeGroup> {
    private JPanel mainPanel;
    private MgTextField nameTextField;
    private MgTextArea descriptionTextArea;
    /**
     * Offers the custom property types that target product types in a group; the selection is
     * stored in the first CustomPropertyTypeGroup of the data's CustomPropertyTarget.
     */
    private JSelectListField customPropertyTypesList;
    private ProductTypeGroupComboBox parentProductTypeGroupComboBox;
    private MgTextField codeTextField;
    /**
     * Tab 0 holds mainPanel and tab 1 the statistics form; updateForm enables tab 1 by that index.
     */
    private JSuperTabbedPane tabbedPane;
    private ProductTypeGroupStatisticsForm productTypeGroupStatisticsForm;

    public ProductTypeGroupForm() {
        super(I18n.i18n("ProductTypeGroupForm.Title", "Product group"));

        // Must come first: mainPanel and every field stay null until this runs, and the tab
        // insertion below needs mainPanel.
        $$$setupUI$$$();
        
        tabbedPane = new JSuperTabbedPane();
        
        // define tabs
        tabbedPane.insertTab(I18n.i18n("ProductTypeGroupForm.GroupData", "Group data"), null, mainPanel, "", 0);
        // Created once and reused; updateForm hands it each existing group.
        productTypeGroupStatisticsForm = new ProductTypeGroupStatisticsForm();
        tabbedPane.insertTab(productTypeGroupStatisticsForm.getTitle(), null, productTypeGroupStatisticsForm, "", 1);
        
        add(tabbedPane);
    }

    @Override
    protected void updateForm(boolean forClone) {
        // Reloaded on every update so groups saved since the last refresh appear; it runs before
        // the selection is set because refresh replaces the model.
        parentProductTypeGroupComboBox.refresh();
        // The statistics tab is usable only for an existing group that is not being cloned.
        tabbedPane.setEnabledAt(1, !forClone && data!=null);
        
        // Options are reread through the form's session on every update, so newly added property
        // types show up.
        customPropertyTypesList.setOptions(CustomPropertyTypeDAO.getInstance(session).find(CustomPropertyTargetType.PRODUCT_TYPE_IN_GROUP));
        customPropertyTypesList.setRenderer(new TextRenderer() {
            @Override
            public String render(Object obj) {
                return ((CustomPropertyType)obj).getName();                
            }
        });
        
        // A new group starts with no parent and no selected property types.
        if (data == null) {
            parentProductTypeGroupComboBox.setProductTypeGroup(null);
            customPropertyTypesList.setSelectedOption(null);            
        } else {
            productTypeGroupStatisticsForm.setData(data);
            
            nameTextField.setText(data.getName());
            descriptionTextArea.setText(data.getDescription());
            parentProductTypeGroupComboBox.setProductTypeGroup(data.getParentProductTypeGroup());
            codeTextField.setText(data.getCode());
            customPropertyTypesList.setSelectedOptions(data.getCustomPropertyTypes());
        }
    }

    @Override
    protected void updateData() {
        String name = nameTextField.getText();
        String description = descriptionTextArea.getText();
        
        String code = codeTextField.getText();
        // Protel validation of code and name runs before the transaction begins, so if it throws,
        // no transaction is open and data is untouched.
        if(ExternalInvoicingPluginFactory.isProtelPluginEnabled()) ProtelValidator.getAndValidateProductGroupCode(code, name);

        
        // Every change below, including the new CustomPropertyTarget, is committed together at the
        // end; an exception before commit leaves it uncommitted.
        Transaction tx = session.beginTransaction();

        if (data == null) {
            // A new group is built from the widgets and assigned to data so the following steps
            // treat both cases alike.
            data = new ProductTypeGroup(code, name, description);
        } else {
            data.setCode(code);
            data.setName(name);
            data.setDescription(description);
        }
        // Set in both branches, unless the group itself is selected. null leaves the group without
        // a parent.
        ProductTypeGroup parent = parentProductTypeGroupComboBox.getProductTypeGroup();
        if (ObjectUtils.isDifferent(parent, data)) data.setParentProductTypeGroup(parent);

        // A target is created only when at least one property type is selected, so a group with no
        // target and no selection stays without one.
        if(data.getCustomPropertyTarget() == null) {
            if(!customPropertyTypesList.getSelectedOptions().isEmpty()) {
                // The target takes the group's name and gets exactly one CustomPropertyTypeGroup,
                // which is the group at index 0 that both branches use.
                CustomPropertyTarget target = new CustomPropertyTarget();
                target.setName(data.getName());
                CustomPropertyTypeGroup group = new CustomPropertyTypeGroup();
                target.getGroups().add(group);
                // Saved before being attached to data, so the group points to a target already
                // saved in this session.
                target.save(session);
                
                data.setCustomPropertyTarget(target);
                // Passes the selected options and the types of the target's first group to
                // CollectionUtils.updateCollection.
                CollectionUtils.updateCollection(customPropertyTypesList.getSelectedOptions(), data.getCustomPropertyTarget().getGroups().get(0).getCustomPropertyTypes());
            }
        } else {
            // An existing target uses only its group at index 0, so it needs at least one group.
            CollectionUtils.updateCollection(customPropertyTypesList.getSelectedOptions(), data.getCustomPropertyTarget().getGroups().get(0).getCustomPropertyTypes());         
        }
        // Saved after parent and target are set, so one save stores all of them.
        data.save(session);
        
        tx.commit();
    }

    @Override
    public boolean isModified() {
        // A new group counts as modified once a name or description is entered or a parent is
        // chosen; the code and the property selection are not checked.
        if (data == null) {
            return nameTextField.isEntered() ||
                    descriptionTextArea.isEntered() ||
                    parentProductTypeGroupComboBox.getProductTypeGroup() != null;
        } else {
            // An existing group is compared on name, description, code and parent; the property
            // type selection is not compared.
            return ObjectUtils.isDifferent(nameTextField.getText(), data.getName()) ||
                    ObjectUtils.isDifferent(descriptionTextArea.getText(), data.getDescription()) ||
                    ObjectUtils.isDifferent(codeTextField.getText(), data.getCode()) ||
                    ObjectUtils.isDifferent(parentProductTypeGroupComboBox.getProductTypeGroup(), data.getParentProductTypeGroup());
        }
    }

    /**
     * Lays out a 4x4 grid: row 0 parent, row 1 name with code on its right, row 2 description, row
     * 3 property types. Description and properties span columns 1 to 3 and grow with the form.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(4, 4, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Name:");
        mgLabel1.setZz_i18n("ProductTypeGroupForm.NameLabel");
        mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Description:");
        mgLabel2.setZz_i18n("ProductTypeGroupForm.DescriptionLabel");
        mainPanel.add(mgLabel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameTextField = new MgTextField();
        nameTextField.setBoundProperty("name");
        // The name field is marked required.
        nameTextField.setRequired(true);
        mainPanel.add(nameTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(2, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(300, -1), null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setColumns(50);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setRows(3);
        descriptionTextArea.setWrapStyleWord(true);
        scrollPane1.setViewportView(descriptionTextArea);
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Properties:");
        mgLabel3.setZz_i18n("ProductTypeGroupForm.PropertiesLabel");
        mainPanel.add(mgLabel3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane2 = new JScrollPane();
        mainPanel.add(scrollPane2, new GridConstraints(3, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        customPropertyTypesList = new JSelectListField();
        scrollPane2.setViewportView(customPropertyTypesList);
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Parent:");
        mgLabel4.setZz_i18n("ProductTypeGroupForm.ParentLabel");
        mainPanel.add(mgLabel4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        parentProductTypeGroupComboBox = new ProductTypeGroupComboBox();
        mainPanel.add(parentProductTypeGroupComboBox, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Code:");
        mgLabel5.setZz_i18n("ProductTypeGroupForm.CodeLabel");
        mainPanel.add(mgLabel5, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        codeTextField = new MgTextField();
        codeTextField.setColumns(6);
        codeTextField.setText("");
        mainPanel.add(codeTextField, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Ties each label to the field it describes.
        mgLabel1.setLabelFor(nameTextField);
        mgLabel2.setLabelFor(descriptionTextArea);
        mgLabel3.setLabelFor(customPropertyTypesList);
        mgLabel4.setLabelFor(parentProductTypeGroupComboBox);
        mgLabel5.setLabelFor(codeTextField);
    }

    /**
     * Returns mainPanel only, not the tabbed pane the constructor adds.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
