/*
 * Builds a Swing panel of 22 inputs for selling in the cash register and presents them as one
 * value split into numbered positions. The constructor lays out the grid, sets the enum class of
 * the button size combo, and fills the default catalog product combo from the database through a
 * short-lived Hibernate session. It then gathers the inputs into a list whose index is the
 * position and hands that list to addForwardingListeners. getPartialData and setPartialData index
 * into that list, while getData and setData pass the whole value to PartialGuiFieldHelper with a
 * count of 22. Building the list must wait until $$$setupUI$$$ has created the fields.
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

import si.quasara.blagajna.common.workstation.data.PriceOnButtonSize;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Selling in the cash register. The positions follow the property names that the settings form
 * passes:
 * 0 numberOfServicePointLines, 1 numberOfServicePointColumns, 2 numberOfGuestsButtonVisible,
 * 3 salesCodeVisible, 4 useBarcode, 5 usePayerPartyRelationship,
 * 6 representationAuthoriserSetAsPurchaser, 7 printInternalDocument,
 * 8 showRootCategoryOnEnteringCatalogInPos, 9 useCourses, 10 productReturnAllowed,
 * 11 defaultCatalogProduct, 12 orderHighlightMinutes, 13 DoNotAllowDispatchDocumentByDefault,
 * 14 mealRegistrationsAutoOrderCreation, 15 mealRegistrationsExposeButtonOnPosform,
 * 16 mealRegistrationsSeparatePrints, 17 showRegistrationsOnMealDispatchingForm,
 * 18 salesOrderTransferWithoutConfirmation, 19 priceOnProductButtonVisible,
 * 20 priceOnProductButtonSize, 21 foreignGuestsSelectionVisible.
 */
public class SellingInCashRegisterOnOrgUnitsEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    /**
     * Root panel built by $$$setupUI$$$ and added by the constructor to this component's
     * BorderLayout centre.
     */
    private JPanel mainPanel;
    /**
     * Position 0. It shares the 60-pixel integer field style with position 1 and position 12.
     */
    private MgIntegerField numberOfServicePointLinesField;
    private MgIntegerField numberOfServicePointColumnsField;
    private MgCheckBox numberOfGuestsButtonVisibleCheckBox;
    private MgCheckBox salesCodeVisibleCheckBox;
    private MgCheckBox useBarcodeCheckBox;
    private MgCheckBox usePayerPartyRelationshipCheckBox;
    private MgCheckBox representationAuthoriserSetAsPurchaserCheckBox;
    private MgCheckBox printInternalDocumentCheckBox;
    private MgCheckBox showRootCategoryOnEnteringCatalogInPosCheckBox;
    private MgCheckBox useCoursesCheckBox;
    private MgCheckBox productReturnAllowedCheckBox;
    /**
     * Untyped combo that holds a null entry followed by the CatalogProduct entities loaded in the
     * constructor. It is filled only there.
     */
    private MgComboBox defaultCatalogProductComboBox;
    private MgIntegerField orderHighlightMinutesField;
    private MgCheckBox doNotAllowDispatchDocumentByDefaultCheckBox;
    private MgCheckBox mealRegistrationsAutoOrderCreationCheckBox;
    private MgCheckBox mealRegistrationsExposeButtonOnPosformCheckBox;
    private MgCheckBox mealRegistrationsSeparatePrintsCheckBox;
    private MgCheckBox showRegistrationsOnMealDispatchingFormCheckBox;
    private MgCheckBox salesOrderTransferWithoutConfirmationCheckBox;
    private MgCheckBox priceOnProductButtonVisibleCheckBox;
    /**
     * Position 20. It is typed to PriceOnButtonSize, and the constructor passes that enum class to
     * it separately.
     */
    private MgEnumComboBox<PriceOnButtonSize> priceOnProductButtonSizeComboBox;
    private MgCheckBox foreignGuestsSelectionVisibleCheckBox;

    /**
     * Inputs in position order, 22 of them: index i is position i. Grid row i shows the same
     * input, so the list, the rows and the class comment must all change together.
     */
    private List<? extends GuiField> components;

    public SellingInCashRegisterOnOrgUnitsEditor() {
        // Must run first, because this call creates every field that the rest of the constructor
        // reads.
        $$$setupUI$$$();
        setLayout(new BorderLayout());
        add(mainPanel);
        // Only valid after $$$setupUI$$$ has created the combo.
        priceOnProductButtonSizeComboBox.setEnumClass(PriceOnButtonSize.class);
        // Opens a session used only to load catalog products. The finally block closes it even if
        // the query or the renderer setup throws, so no session is left open on failure.
        Session session = HibernateUtils.createSession();
        try {
            // Null goes in first, ahead of every product, so the list starts with an entry that
            // stands for no default product.
            defaultCatalogProductComboBox.addItem(null);
            // Loads every CatalogProduct through a GenericDAO bound to this session. The query
            // runs once per editor instance, at construction, and the list does not change
            // afterwards even if products are later added or removed.
            defaultCatalogProductComboBox.addItems(new GenericDAO<CatalogProduct, Long>(CatalogProduct.class, session).findAll());
            // The renderer is set after the items are added, and it applies to the null entry as
            // well as to every product.
            defaultCatalogProductComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        } finally {
            // Closes the session. The loaded products remain in the combo as detached objects
            // after this call.
            session.close();
        }
        // Fixed-size list of 22 inputs in position order. For example,
        // defaultCatalogProductComboBox sits at index 11, orderHighlightMinutesField at 12 and
        // priceOnProductButtonSizeComboBox at 20, matching their grid rows.
        components = Arrays.asList(numberOfServicePointLinesField, numberOfServicePointColumnsField, numberOfGuestsButtonVisibleCheckBox, salesCodeVisibleCheckBox, useBarcodeCheckBox, usePayerPartyRelationshipCheckBox, representationAuthoriserSetAsPurchaserCheckBox, printInternalDocumentCheckBox, showRootCategoryOnEnteringCatalogInPosCheckBox, useCoursesCheckBox, productReturnAllowedCheckBox, defaultCatalogProductComboBox, orderHighlightMinutesField, doNotAllowDispatchDocumentByDefaultCheckBox, mealRegistrationsAutoOrderCreationCheckBox, mealRegistrationsExposeButtonOnPosformCheckBox, mealRegistrationsSeparatePrintsCheckBox, showRegistrationsOnMealDispatchingFormCheckBox, salesOrderTransferWithoutConfirmationCheckBox, priceOnProductButtonVisibleCheckBox, priceOnProductButtonSizeComboBox, foreignGuestsSelectionVisibleCheckBox);
        // Receives the complete list, so every one of the 22 inputs is passed to the inherited
        // method.
        addForwardingListeners(components);
    }

    @Override
    public Object getPartialData(int position) {
        // Reads one input by index. A position outside 0..21 makes the list throw an
        // IndexOutOfBoundsException. At position 11 the result may be null when the empty entry is
        // chosen.
        return components.get(position).getData();
    }

    @Override
    public void setPartialData(Object data, int position) {
        // Writes one input by index, with the same 0..21 range as getPartialData. The value must
        // suit that input, for example a product object for position 11 or a PriceOnButtonSize for
        // position 20.
        components.get(position).setData(data);
    }

    @Override
    public void setData(Object data) {
        // Passes a count of 22, read from the list, so adding an input to the list also raises the
        // count the helper receives.
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    @Override
    public Object getData() {
        // Same count as setData. Both directions therefore cover the same 22 positions.
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    /**
     * Lays out a 22-row, 2-column grid with zero insets and default gaps, where row i holds
     * position i. Checkboxes carry their own text and span both columns. The integer fields and
     * combos get a fixed-size label in column 0 and the input in column 1.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(22, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel label0 = new MgLabel();
        label0.setText("Number of service point lines:");
        label0.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.NumberOfServicePointLinesLabel");
        mainPanel.add(label0, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        numberOfServicePointLinesField = new MgIntegerField();
        // Preferred width 60 with -1 height. FILL_HORIZONTAL and a size policy that can grow let
        // the field widen with the column.
        mainPanel.add(numberOfServicePointLinesField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        final MgLabel label1 = new MgLabel();
        label1.setText("Number of service point columns:");
        label1.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.NumberOfServicePointColumnsLabel");
        mainPanel.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        numberOfServicePointColumnsField = new MgIntegerField();
        mainPanel.add(numberOfServicePointColumnsField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        numberOfGuestsButtonVisibleCheckBox = new MgCheckBox();
        numberOfGuestsButtonVisibleCheckBox.setText("Number of guests button visible");
        numberOfGuestsButtonVisibleCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.NumberOfGuestsButtonVisibleCheckBox");
        // colSpan 2 gives this checkbox the full row, because it has no separate label. Every
        // other checkbox in this grid follows the same pattern.
        mainPanel.add(numberOfGuestsButtonVisibleCheckBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        salesCodeVisibleCheckBox = new MgCheckBox();
        salesCodeVisibleCheckBox.setText("Sales code visible");
        salesCodeVisibleCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.SalesCodeVisibleCheckBox");
        mainPanel.add(salesCodeVisibleCheckBox, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        useBarcodeCheckBox = new MgCheckBox();
        useBarcodeCheckBox.setText("Use barcode");
        useBarcodeCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.UseBarcodeCheckBox");
        mainPanel.add(useBarcodeCheckBox, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        usePayerPartyRelationshipCheckBox = new MgCheckBox();
        usePayerPartyRelationshipCheckBox.setText("Use payer party relationship");
        usePayerPartyRelationshipCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.UsePayerPartyRelationshipCheckBox");
        mainPanel.add(usePayerPartyRelationshipCheckBox, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        representationAuthoriserSetAsPurchaserCheckBox = new MgCheckBox();
        representationAuthoriserSetAsPurchaserCheckBox.setText("Representation authoriser set as purchaser");
        representationAuthoriserSetAsPurchaserCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.RepresentationAuthoriserSetAsPurchaserCheckBox");
        mainPanel.add(representationAuthoriserSetAsPurchaserCheckBox, new GridConstraints(6, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printInternalDocumentCheckBox = new MgCheckBox();
        printInternalDocumentCheckBox.setText("Print internal document");
        printInternalDocumentCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.PrintInternalDocumentCheckBox");
        mainPanel.add(printInternalDocumentCheckBox, new GridConstraints(7, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showRootCategoryOnEnteringCatalogInPosCheckBox = new MgCheckBox();
        showRootCategoryOnEnteringCatalogInPosCheckBox.setText("Show root category on entering catalog in pos");
        showRootCategoryOnEnteringCatalogInPosCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.ShowRootCategoryOnEnteringCatalogInPosCheckBox");
        mainPanel.add(showRootCategoryOnEnteringCatalogInPosCheckBox, new GridConstraints(8, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        useCoursesCheckBox = new MgCheckBox();
        useCoursesCheckBox.setText("Use courses");
        useCoursesCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.UseCoursesCheckBox");
        mainPanel.add(useCoursesCheckBox, new GridConstraints(9, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        productReturnAllowedCheckBox = new MgCheckBox();
        productReturnAllowedCheckBox.setText("Product return allowed");
        productReturnAllowedCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.ProductReturnAllowedCheckBox");
        mainPanel.add(productReturnAllowedCheckBox, new GridConstraints(10, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label11 = new MgLabel();
        label11.setText("Default catalog product:");
        label11.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.DefaultCatalogProductLabel");
        // Row 11 switches to the label-and-input pattern for the default catalog product combo.
        mainPanel.add(label11, new GridConstraints(11, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        defaultCatalogProductComboBox = new MgComboBox();
        // The combo is created empty here. Its items and renderer are added later in the
        // constructor, inside the session block.
        mainPanel.add(defaultCatalogProductComboBox, new GridConstraints(11, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label12 = new MgLabel();
        label12.setText("Order highlight minutes:");
        label12.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.OrderHighlightMinutesLabel");
        mainPanel.add(label12, new GridConstraints(12, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        orderHighlightMinutesField = new MgIntegerField();
        // Row 12 has the same 60-pixel integer field layout as rows 0 and 1.
        mainPanel.add(orderHighlightMinutesField, new GridConstraints(12, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        doNotAllowDispatchDocumentByDefaultCheckBox = new MgCheckBox();
        doNotAllowDispatchDocumentByDefaultCheckBox.setText("Do not allow dispatch document by default");
        doNotAllowDispatchDocumentByDefaultCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.DoNotAllowDispatchDocumentByDefaultCheckBox");
        mainPanel.add(doNotAllowDispatchDocumentByDefaultCheckBox, new GridConstraints(13, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mealRegistrationsAutoOrderCreationCheckBox = new MgCheckBox();
        mealRegistrationsAutoOrderCreationCheckBox.setText("Meal registrations auto order creation");
        mealRegistrationsAutoOrderCreationCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.MealRegistrationsAutoOrderCreationCheckBox");
        mainPanel.add(mealRegistrationsAutoOrderCreationCheckBox, new GridConstraints(14, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mealRegistrationsExposeButtonOnPosformCheckBox = new MgCheckBox();
        mealRegistrationsExposeButtonOnPosformCheckBox.setText("Meal registrations expose button on posform");
        mealRegistrationsExposeButtonOnPosformCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.MealRegistrationsExposeButtonOnPosformCheckBox");
        mainPanel.add(mealRegistrationsExposeButtonOnPosformCheckBox, new GridConstraints(15, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mealRegistrationsSeparatePrintsCheckBox = new MgCheckBox();
        mealRegistrationsSeparatePrintsCheckBox.setText("Meal registrations separate prints");
        mealRegistrationsSeparatePrintsCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.MealRegistrationsSeparatePrintsCheckBox");
        mainPanel.add(mealRegistrationsSeparatePrintsCheckBox, new GridConstraints(16, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showRegistrationsOnMealDispatchingFormCheckBox = new MgCheckBox();
        showRegistrationsOnMealDispatchingFormCheckBox.setText("Show registrations on meal dispatching form");
        showRegistrationsOnMealDispatchingFormCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.ShowRegistrationsOnMealDispatchingFormCheckBox");
        mainPanel.add(showRegistrationsOnMealDispatchingFormCheckBox, new GridConstraints(17, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        salesOrderTransferWithoutConfirmationCheckBox = new MgCheckBox();
        salesOrderTransferWithoutConfirmationCheckBox.setText("Sales order transfer without confirmation");
        salesOrderTransferWithoutConfirmationCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.SalesOrderTransferWithoutConfirmationCheckBox");
        mainPanel.add(salesOrderTransferWithoutConfirmationCheckBox, new GridConstraints(18, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        priceOnProductButtonVisibleCheckBox = new MgCheckBox();
        priceOnProductButtonVisibleCheckBox.setText("Price on product button visible");
        priceOnProductButtonVisibleCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.PriceOnProductButtonVisibleCheckBox");
        mainPanel.add(priceOnProductButtonVisibleCheckBox, new GridConstraints(19, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label20 = new MgLabel();
        label20.setText("Price on product button size:");
        label20.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.PriceOnProductButtonSizeLabel");
        mainPanel.add(label20, new GridConstraints(20, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        priceOnProductButtonSizeComboBox = new MgEnumComboBox<PriceOnButtonSize>();
        // Preferred width 150, the same as the catalog product combo. The enum class is set by the
        // constructor once this method returns.
        mainPanel.add(priceOnProductButtonSizeComboBox, new GridConstraints(20, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        foreignGuestsSelectionVisibleCheckBox = new MgCheckBox();
        foreignGuestsSelectionVisibleCheckBox.setText("Foreign guests selection visible");
        foreignGuestsSelectionVisibleCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitsEditor.ForeignGuestsSelectionVisibleCheckBox");
        // Row 21 is the last of the 22 grid rows and matches the last list index, 21.
        mainPanel.add(foreignGuestsSelectionVisibleCheckBox, new GridConstraints(21, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * Returns the same mainPanel instance that the constructor adds to this component.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
