/*
 * Builds and drives the shared part of a product-type editor: a designer-built grid with type,
 * group, barcode, metric with density, stock quantities, input tax, bookkeeping accounts, comment,
 * organization units and a representation flag. The constructor lays out the widgets, links them
 * to labels supplied by the enclosing form, loads metrics through a short-lived Hibernate session
 * and attaches listeners. updateForm copies a ProductType into the widgets, or fills defaults when
 * it is null. isModified compares the widgets with the product or with those defaults, and
 * updateData validates the input and writes it back, creating a product when none is given. The
 * lastSelected fields carry choices from one new product to the next, and commonFieldsVisible, set
 * by setVisible, gates the density and weighing checks.
 */
package si.quasara.blagajna.product.catalog.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SpringLayout;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.accounting.BookKeepingGuiUtils;
import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.accounting.gui.ChangeBookKeepingAccountOnOrderLinesForm;
import si.quasara.blagajna.accounting.gui.selectors.JMultiBookKeepingAccountField;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractExternalInvoicingPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.gui.OrganizationUnitMultiComboBox;
import si.quasara.blagajna.common.workstation.data.CustomerSellsOption;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerAdapter;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.Measurement;
import si.quasara.blagajna.product.data.MeasurementType;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.gui.AdditionalBarcodesForm;
import si.quasara.blagajna.product.gui.MeasurementHistoryForm;
import si.quasara.blagajna.product.gui.ProductTypeGroupComboBox;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.BusinessException;
import si.quasara.common.collection.SetList;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.BarcodeDocument;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgQuantityField;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.gui.widget.MgPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.SpringUtils;

/**
 * The grid panel built in $$$setupUI$$$ is held only in a local variable, so the enclosing form
 * reaches the widgets through the getters below rather than through a single root panel.
 */
public class CommonProductForm {
    /**
     * Created once in the constructor and reused by every barcodes dialog, so its codes persist
     * between openings until updateForm hands it a new list.
     */
    private final AdditionalBarcodesForm additionalBarcodesForm;
    private ProductTypeGroupComboBox productTypeGroupComboBox;
    private JSelectField typeSelectField;
    private MgComboBox inputTaxRateComboBox;
    private MgComboBox metricComboBox;
    private JPanel densityPanel;
    private MgQuantityField densityField;
    private MgTextField barcodeTextField;
    private JPanel barcodePanel;
    private JPanel metricPanel;
    private MgButton measurementHistoryButton;
    private MgLabel densityLabel;
    private MgTextArea commentTextArea;
    private JScrollPane commentScrollPane;
    private JPanel bookKeepingPlansPanel;
    private MgCheckBox representationAllowedCheckBox;
    private JPanel densityFieldPanel;
    private MgQuantityField minimumQuantityField;
    private MgQuantityField optimumQuantityField;
    private MgQuantityField maximumQuantityField;
    private OrganizationUnitMultiComboBox multiOrganizationUnitComboBox;
    private MgButton barcodesButton;

    /**
     * Tax type to reselect after the tax combo is refilled or re-enabled. updateForm captures it
     * from the current selection or takes it from the product. setTaxType also sets it, and the
     * combo's setEnabled override reads it.
     */
    private TaxType lastSelectedInputTaxType;
    /**
     * Metric preselected for the next blank form, kept separately for products and services. It is
     * set by setDefaultMetrics, by loading a product whose metric is a product metric, and by
     * saving a new product of that type.
     */
    private Metric lastSelectedProductMetric;
    private Metric lastSelectedServiceMetric;
    /**
     * Group of the last new product saved, reused as the preselected group when the form is
     * cleared.
     */
    private ProductTypeGroup lastSelectedProductTypeGroup;
    /**
     * Density measurements edited through the history dialog. updateData reconciles the product's
     * DENSITY measurements against this set, deleting the ones no longer present.
     */
    private Set<Measurement> densityMeasurements;
    /**
     * Replaced with a fresh list on every updateForm and handed to additionalBarcodesForm, so
     * edits made for one product do not leak into the next.
     */
    private List<String> additionalBarcodes;
    /**
     * Filled only by the constructor and only when bookkeeping is enabled; otherwise it stays
     * empty, and lookups such as the RECEIPT_DOCUMENT one in updateForm and updateData return
     * null.
     */
    private Map<DocumentType, JMultiBookKeepingAccountField> bookKeepingAccountsFields = new HashMap<>();
    /**
     * Scans are written only while the barcode field is both showing and enabled, so a scan made
     * while the form is hidden or the field is locked is ignored. The listener is registered in
     * addNotify and removed in removeNotify.
     */
    private BarcodeScannerListener barcodeScannerListener = new BarcodeScannerAdapter() {
        public void barcodeScanned(BarcodeScannedEvent event) {
            if (barcodeTextField.isShowing() && barcodeTextField.isEnabled()) {
                barcodeTextField.setText(event.getBarcode());
            }
        }
    };
    private JComponent owner;
    /**
     * False until setVisible(true) is called, so isDensityVisible and isWeighingMetricSelected
     * both return false before that.
     */
    private boolean commonFieldsVisible;

    /**
     * The barcode, optimum-quantity and maximum-quantity labels may be null and are skipped. Every
     * other label is dereferenced and must be non-null. owner is the parent of the barcode and
     * measurement-history dialogs.
     */
    public CommonProductForm(MgLabel typeLabel,
                             MgLabel productTypeGroupLabel,
                             MgLabel barcodeLabel,
                             MgLabel metricsLabel,
                             MgLabel minimumQuantityLabel,
                             MgLabel optimumQuantityLabel,
                             MgLabel maximumQuantityLabel,
                             MgLabel inputTaxRateLabel,
                             MgLabel bookKeepingPlansLabel,
                             MgLabel commentLabel,
                             MgLabel commentFinePrintLabel,
                             MgLabel organizationUnitsLabel,
                             JComponent owner) {
        // Must run before anything else in the constructor, because every widget field is null
        // until the layout is built.
        $$$setupUI$$$();

        typeLabel.setLabelFor(typeSelectField);
        productTypeGroupLabel.setLabelFor(productTypeGroupComboBox);
        if (barcodeLabel != null) {
            barcodeLabel.setLabelFor(barcodeTextField);
        }
        metricsLabel.setLabelFor(metricComboBox);
        minimumQuantityLabel.setLabelFor(minimumQuantityField);
        if (optimumQuantityLabel != null) {
            optimumQuantityLabel.setLabelFor(optimumQuantityField);
        }
        if (maximumQuantityLabel != null) {
            maximumQuantityLabel.setLabelFor(maximumQuantityField);
        }
        inputTaxRateLabel.setLabelFor(inputTaxRateComboBox);
        bookKeepingPlansLabel.setLabelFor(bookKeepingPlansPanel);
        commentLabel.setLabelFor(commentTextArea);
        commentFinePrintLabel.setLabelFor(commentTextArea);
        organizationUnitsLabel.setLabelFor(multiOrganizationUnitComboBox);

        this.owner = owner;

        // The label created here is not added to any container. It only links the check box's own
        // text to the check box through setLabelFor, as the passed-in labels do for the other
        // fields.
        new MgLabel(representationAllowedCheckBox.getText()).setLabelFor(representationAllowedCheckBox);

        typeSelectField.setOptions(ProductTypeType.values());

        // The history button is hidden unless the global settings keep measurement history; the
        // density field itself stays editable either way.
        measurementHistoryButton.setVisible(GlobalSettings.getInstance().isKeepMeasurementHistory());

        // Metrics are loaded before the listener is attached, so filling the combo does not
        // trigger updateMetricRelatedFields for each added item.
        initMetrics();
        metricComboBox.setRenderer(MgListCellRenderer.createCodeRenderer());
        metricComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED events are handled, so a change of selection, which also fires
                // DESELECTED for the old item, updates the related fields once.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    updateMetricRelatedFields();
                }
            }
        });
        // Synchronises the density label, the unit and the quantity-field metrics with whatever is
        // selected after loading, since no SELECTED event has fired yet.
        updateMetricRelatedFields();

        // The null entry that updateForm puts at the top of the tax list is rendered with this
        // localized "Without VAT" text.
        inputTaxRateComboBox.setRenderer(MgListCellRenderer.createNameRenderer(I18n.i18n("TaxType.NoVAT",
                "Without VAT")));

        barcodeTextField.setDocument(new BarcodeDocument(barcodeTextField));

        additionalBarcodesForm = new AdditionalBarcodesForm();
        // The one-element array lets the two lambdas share the dialog that is currently open. The
        // form's action listener disposes it, and the button handler clears the reference after
        // setVisible returns, so a later action event does not dispose a dialog that is already
        // gone.
        final MgDialog[] barcodesDialog = new MgDialog[1];
        additionalBarcodesForm.addActionListener(e1 -> {
            if (barcodesDialog[0] != null) {
                barcodesDialog[0].dispose();
            }
        });
        // Each click builds a new dialog around the same additionalBarcodesForm instance, so the
        // codes shown are those last set by updateForm or edited in an earlier opening.
        barcodesButton.addActionListener(e -> {
            MgDialog dialog = new MgDialog(this.owner,
                    I18n.i18n("BarcodesForm.Title", "Additional barcodes"),
                    true,
                    additionalBarcodesForm);
            barcodesDialog[0] = dialog;
            dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
            dialog.pack();
            dialog.setVisible(true);
            barcodesDialog[0] = null;
        });

        // Opens the history editor on the current densityMeasurements set. On "OK", a non-zero
        // average replaces the density value, while a zero average leaves the field unchanged, and
        // the edited measurements replace the set. Any other command only closes the dialog.
        measurementHistoryButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final MeasurementHistoryForm measurementHistoryForm =
                        new MeasurementHistoryForm(densityMeasurements, MeasurementType.DENSITY);
                final MgDialog dialog = new MgDialog(CommonProductForm.this.owner,
                        I18n.i18n("MeasurementHistoryForm.Title", "Measurement history"), true,
                        measurementHistoryForm);
                measurementHistoryForm.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if ("OK".equals(e.getActionCommand())) {
                            BigDecimal value = measurementHistoryForm.getAverageMeasurement();
                            if (value.compareTo(BigDecimal.ZERO) != 0) {
                                CommonProductForm.this.densityField.setValue(value);
                            }
                            densityMeasurements = measurementHistoryForm.getMeasurements();
                        }
                        dialog.dispose();
                    }
                });
                dialog.pack();
                dialog.setVisible(true);
            }
        });

        // When bookkeeping is enabled, one labelled account field is created per document type and
        // laid out with SpringLayout. With RECEIPT_DOCUMENT as the only entry, makeCompactGrid
        // gets documentTypes.size() = 1 row and two columns, label then field.
        if (GlobalSettings.getInstance().isBookKeepingEnabled()) {
            Set<DocumentType> documentTypes = new HashSet<>();
            documentTypes.add(DocumentType.RECEIPT_DOCUMENT);
            if (!documentTypes.isEmpty()) {
                bookKeepingPlansPanel.setLayout(new SpringLayout());
                for (DocumentType documentType : documentTypes) {
                    MgLabel label = new MgLabel(documentType.toLocalizedString() + ":");
                    JMultiBookKeepingAccountField bookKeepingAccountsField = new JMultiBookKeepingAccountField();
                    bookKeepingAccountsField.setPrivilege(Privilege.EDIT_PRODUCT_BOOKKEEPING_ACCOUNTS);
                    label.setLabelFor(bookKeepingAccountsField);
                    bookKeepingPlansPanel.add(label);
                    bookKeepingPlansPanel.add(bookKeepingAccountsField);
                    // The map entry is what updateForm, updateData, isModified and
                    // updateBookKeepingPlansPanel use to find this field.
                    bookKeepingAccountsFields.put(documentType, bookKeepingAccountsField);
                }
                SpringUtils.makeCompactGrid(bookKeepingPlansPanel, documentTypes.size(), 2, 0, 0, 5, 0);
            }
        }

        // The organization-unit selector is shown only when catalog visibility per unit is
        // enabled. Toggling a group selects or clears all units in it.
        multiOrganizationUnitComboBox.setVisible(GlobalSettings.getInstance().isProductTypeCatalogVisibilityEnabled());
        multiOrganizationUnitComboBox.setToggleAllOrganizationUnitsInGroup(true);
    }

    /**
     * For a selected metric with code "l", the density unit becomes "g/l". The label reads
     * "Density:" for volume metrics and "Weight:" for all others. With no selection, the unit and
     * label keep their previous values, but null is still passed to the three quantity fields.
     */
    private void updateMetricRelatedFields() {
        Metric selectedMetric = (Metric) metricComboBox.getSelectedItem();

        setDensityPanelVisible(isDensityVisible());
        if (selectedMetric != null) {
            densityField.setUnit("g/" + selectedMetric.getCode());
            if (AdvantikModelConstants.isVolume(selectedMetric)) {
                densityLabel.setText(I18n.i18n("CommonProductForm.DensityLabel", "Density:"));
            } else {
                densityLabel.setText(I18n.i18n("CommonProductForm.WeightLabel", "Weight:"));
            }
        }

        minimumQuantityField.setMetric(selectedMetric);
        optimumQuantityField.setMetric(selectedMetric);
        maximumQuantityField.setMetric(selectedMetric);
    }

    /**
     * All five conditions must hold. For example, a selected weight metric gives false even with
     * weighing inventory enabled, and a volume metric gives true only when inventory keeping and
     * weighing inventory are both enabled and the common fields are visible.
     */
    public boolean isDensityVisible() {
        Metric selectedMetric = (Metric) metricComboBox.getSelectedItem();
        return commonFieldsVisible &&
                selectedMetric != null &&
                (!AdvantikModelConstants.isWeight(selectedMetric)) &&
                GlobalSettings.getInstance().isInventoryKeepingEnabled() &&
                GlobalSettings.getInstance().isWeighingInventoryEnabled();
    }

    /**
     * Unlike isDensityVisible, this ignores the global inventory settings. It is true for any
     * weight or volume metric once the common fields are visible and a metric is selected.
     */
    public boolean isWeighingMetricSelected() {
        Metric selectedMetric = (Metric) metricComboBox.getSelectedItem();
        return commonFieldsVisible &&
                selectedMetric != null &&
                (AdvantikModelConstants.isWeight(selectedMetric) || AdvantikModelConstants.isVolume(selectedMetric));
    }

    /**
     * Toggles only the label and the field panel inside densityPanel. densityPanel itself keeps
     * its visibility, so the measurement history button hides along with the field.
     */
    public void setDensityPanelVisible(boolean enable) {
        densityLabel.setVisible(enable);
        densityFieldPanel.setVisible(enable);
    }

    /**
     * Used to set all data from the given product type or clears the form if null.
     */
    public void updateForm(ProductType data, Session session, boolean isClone) {
        // The type options are reset on every load, restoring the full ProductTypeType list before
        // a selection is made below.
        typeSelectField.setOptions(ProductTypeType.values());

        // The selection is captured before removeAllItems clears it. On the blank-form path this
        // keeps the user's last tax choice, and on the product path it is overwritten from the
        // product.
        lastSelectedInputTaxType = (TaxType) inputTaxRateComboBox.getSelectedItem();
        inputTaxRateComboBox.removeAllItems();
        // A null first item lets a product have no input tax type; the renderer shows it as
        // "Without VAT".
        inputTaxRateComboBox.addItem(null);
        inputTaxRateComboBox.addItems(TaxTypeDAO.getInstance(session).findPurchasing());

        additionalBarcodes = new SetList<>();

        if (data == null) {
            // The type defaults to SERVICE only when the organization unit sells services, and to
            // PRODUCT for any other option. The metric below is then taken from the remembered
            // default for that type.
            typeSelectField.setSelectedOption(OrganizationUnitSettings.getInstance().getCustomerSellsOption()
                    .equals(CustomerSellsOption.SERVICE) ? ProductTypeType.SERVICE : ProductTypeType.PRODUCT);
            productTypeGroupComboBox.setSelectedItem(lastSelectedProductTypeGroup);
            barcodeTextField.setText(null);
            additionalBarcodesForm.setAdditionalCodes(additionalBarcodes);
            densityField.setValue(null);
            metricComboBox.setSelectedItem(typeSelectField.getSelectedOption() == ProductTypeType.SERVICE ?
                    lastSelectedServiceMetric : lastSelectedProductMetric);
            densityMeasurements = new HashSet<>();
            commentTextArea.setText(null);
            minimumQuantityField.setValue(null);
            optimumQuantityField.setValue(null);
            maximumQuantityField.setValue(null);
            multiOrganizationUnitComboBox.setSelectedOrganizationUnits(Collections.emptySet());
            // Keeps the check box's current state and records that state as its default through
            // setSelectedDefault.
            representationAllowedCheckBox.setSelectedDefault(representationAllowedCheckBox.isSelected());
        } else {
            typeSelectField.setSelectedOption(data.getType());
            productTypeGroupComboBox.setSelectedItem(data.getProductTypeGroup());
            // A clone starts without the source's barcode. Its additional barcodes, however, are
            // still copied below.
            barcodeTextField.setText(isClone ? null : data.getBarcode());
            additionalBarcodes.addAll(data.getAdditionalBarcodes());
            additionalBarcodesForm.setAdditionalCodes(additionalBarcodes);
            // Adds the product's metric to the combo if it is not among the loaded ones, then
            // selects it, which fires the item listener and updates the density and quantity
            // fields.
            setMetric(data.getMetric());
            densityField.setValue(data.getDensity());
            // Each quantity field also receives the product's metric directly, independent of the
            // item listener.
            minimumQuantityField.setValue(data.getCriticalQuantityAmount());
            minimumQuantityField.setMetric(data.getMetric());
            optimumQuantityField.setValue(data.getOptimalQuantityAmount());
            optimumQuantityField.setMetric(data.getMetric());
            maximumQuantityField.setValue(data.getMaximumQuantityAmount());
            maximumQuantityField.setMetric(data.getMetric());
            representationAllowedCheckBox.setSelected(data.isRepresentationAllowed());

            // Overrides the selection captured above; it is applied to the combo after both
            // branches.
            lastSelectedInputTaxType = data.getInputTaxType();

            // Requires the product to have a metric. A metric that is both a service and a product
            // metric updates both remembered defaults.
            if (data.getMetric().isServiceMetric()) {
                lastSelectedServiceMetric = data.getMetric();
            }
            if (data.getMetric().isProductMetric()) {
                lastSelectedProductMetric = data.getMetric();
            }

            // A clone starts with an empty measurement set, so saving it creates no DENSITY
            // measurements. An existing product gets a copy of its DENSITY measurements, so
            // editing the set does not touch the product's collection until updateData.
            if (isClone) {
                densityMeasurements = new HashSet<>();
            } else {
                densityMeasurements = new HashSet<>(data.getMeasurements(MeasurementType.DENSITY));
            }

            // Bookkeeping accounts are not copied for a clone, and the field is skipped when
            // bookkeeping is disabled, since the map then has no entry.
            if (!isClone) {
                JMultiBookKeepingAccountField field = bookKeepingAccountsFields.get(DocumentType.RECEIPT_DOCUMENT);
                if (field != null) {
                    field.setBookKeepingAccounts(data.getBookKeepingAccounts());
                }
            }
            commentTextArea.setText(data.getComment());
            multiOrganizationUnitComboBox.setSelectedOrganizationUnits(data.getOrganizationUnits());
        }
        // Runs after both branches, so the refilled tax combo always ends on either the captured
        // selection or the product's tax type.
        inputTaxRateComboBox.setSelectedItem(lastSelectedInputTaxType);
    }

    /**
     * Opens its own session and closes it in the finally block even if the query throws. It does
     * not clear the combo first, so callers that reload must remove items before calling it, as
     * resetMetrics does.
     */
    private void initMetrics() {
        Session session = HibernateUtils.createSession();
        try {
            //noinspection unchecked
            metricComboBox.addItems(MetricDAO.getInstance(session).findAll(false));
        } finally {
            session.close();
        }
    }

    /**
     * Updates the product data with data from this form.
     *
     * @param parent     The parent component that will be used to get the owning frame of an option pane.
     * @param data       The product type to update.
     * @param session    Session to update book keeping accounts.
     * @return The updated product type.
     */
    public ProductType updateData(JComponent parent, ProductType data, Session session) {
        // Validation runs before any field is read, so a BusinessException leaves both the form
        // and the product unchanged.
        validateInput(data);

        // Assumes getText returns non-null, since isEmpty is called on it below.
        final String barcode = barcodeTextField.getText();

        final ProductTypeGroup group = (ProductTypeGroup) productTypeGroupComboBox.getSelectedItem();
        final boolean isNew = (data == null);
        // Only a new product updates the remembered metric, chosen by the selected type, and the
        // remembered group. The next blank form from updateForm therefore starts with these
        // values.
        if (isNew) {
            if (typeSelectField.getSelectedOption() == ProductTypeType.SERVICE) {
                lastSelectedServiceMetric = (Metric) metricComboBox.getSelectedItem();
            } else {
                lastSelectedProductMetric = (Metric) metricComboBox.getSelectedItem();
            }
            data = new ProductType();
            lastSelectedProductTypeGroup = group;
        } else if (GlobalSettings.getInstance().isUseProductTypesGroups()) {
            data.setProductTypeGroup((ProductTypeGroup) productTypeGroupComboBox.getSelectedItem());
        }

        data.setType((ProductTypeType) typeSelectField.getSelectedOption());
        data.setProductTypeGroup(group);
        data.setAdditionalBarcodes(additionalBarcodesForm.getAdditionalCodes());
        // An empty barcode is stored as null rather than as an empty string.
        if (!barcode.isEmpty()) {
            data.setBarcode(barcode);
        } else {
            data.setBarcode(null);
        }
        data.setMetric((Metric) metricComboBox.getSelectedItem());
        data.setDensity((BigDecimal) densityField.getValue());
        data.setCriticalQuantityAmount((BigDecimal) minimumQuantityField.getValue());
        data.setOptimalQuantityAmount((BigDecimal) optimumQuantityField.getValue());
        data.setMaximumQuantityAmount((BigDecimal) maximumQuantityField.getValue());
        // A hidden tax combo leaves the product's existing input tax type untouched instead of
        // overwriting it.
        if (inputTaxRateComboBox.isVisible()) {
            data.setInputTaxType((TaxType) inputTaxRateComboBox.getSelectedItem());
        }
        data.setComment(commentTextArea.getText());
        data.setRepresentationAllowed(representationAllowedCheckBox.isSelected());

        // The explicit iterator allows removal while iterating. Only DENSITY measurements missing
        // from densityMeasurements are removed, and each is deleted through the session;
        // measurements of other types are kept.
        for (Iterator<Measurement> it = data.getMeasurements().iterator(); it.hasNext(); ) {
            Measurement measurement = it.next();
            if (measurement.getType() == MeasurementType.DENSITY && !densityMeasurements.contains(measurement)) {
                it.remove();
                measurement.delete(session);
            }
        }
        // Every unit the selector knows is either added or removed, so for those units the product
        // matches the selection exactly. Units not offered by the selector are left as they are.
        for (Party organizationUnit : multiOrganizationUnitComboBox.getAllOrganizationUnits()) {
            if (multiOrganizationUnitComboBox.isOrganizationUnitSelected(organizationUnit)) {
                data.addOrganizationUnit(organizationUnit);
            } else {
                data.removeOrganizationUnit(organizationUnit);
            }
        }
        // Each remaining measurement is put into the product's collection and linked back to the
        // product, including ones newly recorded in the history dialog.
        for (Measurement measurement : densityMeasurements) {
            data.getMeasurements().add(measurement);
            measurement.setProductType(data);
        }

        // Accounts are replaced only when the field exists and differs from the product. clear and
        // addAll keep the same collection instance, and order lines are offered the change only
        // after the new accounts are in place.
        final JMultiBookKeepingAccountField field = bookKeepingAccountsFields.get(DocumentType.RECEIPT_DOCUMENT);
        if (field != null && !data.getBookKeepingAccounts().equals(field.getBookKeepingAccounts())) {
            data.getBookKeepingAccounts().clear();
            data.getBookKeepingAccounts().addAll(field.getBookKeepingAccounts());
            askAndApplyBookKeepingAccountChangeOnOrderLines(parent, data, session, data.getBookKeepingAccounts());
        }

        return data;
    }

    /**
     * The external invoicing plugin is optional. When present, it checks the selected group
     * against the product name, or against an empty string for a new product. A missing metric
     * then fails with the "metrics" key, matching the combo's bound property.
     */
    private void validateInput(ProductType productType) {
        final AbstractExternalInvoicingPlugin externalInvoicingPlugin =
                ExternalInvoicingPluginFactory.getProductTypeGroupValidationPlugin();
        if (externalInvoicingPlugin != null) {
            externalInvoicingPlugin.validateProductTypeGroup((ProductTypeGroup)
                    getProductTypeGroupComboBox().getSelectedItem(), productType == null ? "" : productType.getName());
        }

        if (metricComboBox.getSelectedItem() == null) {
            throw new BusinessException(I18n.i18n("ProductTypeForm.MetricException",
                    "Please select a valid metric"), getClass(), "metrics");
        }
    }

    /**
     * Does nothing unless order lines already use this product type. Otherwise a dialog opens; on
     * "OK" the account and date interval chosen in it are applied to those lines, and any other
     * command only closes the dialog.
     */
    private void askAndApplyBookKeepingAccountChangeOnOrderLines(final JComponent parent,
                                                                 final ProductType data,
                                                                 final Session session,
                                                                 Set<BookKeepingAccount> bookKeepingAccounts) {
        if (BookKeepingGuiUtils.orderLinesWithProductTypeExist(data)) {
            final ChangeBookKeepingAccountOnOrderLinesForm form =
                    new ChangeBookKeepingAccountOnOrderLinesForm(bookKeepingAccounts);
            final MgDialog dialog = new MgDialog(parent, form.getTitle(), true, form);
            form.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if ("OK".equals(e.getActionCommand())) {
                        BookKeepingGuiUtils.applyProductTypeBookKeepingPlanChange(parent, session, data,
                                form.getSelectedBookKeepingAccount(), form.getDateInterval());
                    }
                    dialog.dispose();
                }
            });
            dialog.setVisible(true);
        }
    }

    /**
     * With no product, the form counts as modified if any bookkeeping field has accounts, or if
     * any field differs from the blank-form defaults. For example, choosing a metric other than
     * the remembered one for the selected type returns true. With a product, each document type's
     * accounts and each field are compared with the stored values.
     */
    public boolean isModified(ProductType data, String productName) {
        if (data == null) {
            for (JMultiBookKeepingAccountField field : bookKeepingAccountsFields.values()) {
                if (!field.getBookKeepingAccounts().isEmpty()) {
                    return true;
                }
            }
            return ObjectUtils.isDifferent(inputTaxRateComboBox.getData(), lastSelectedInputTaxType) ||
                    ObjectUtils.isDifferent(metricComboBox.getSelectedItem(),
                            typeSelectField.getSelectedOption() == ProductTypeType.SERVICE ? lastSelectedServiceMetric : lastSelectedProductMetric) ||
                    (GlobalSettings.getInstance().isUseProductTypesGroups() && productTypeGroupComboBox.getSelectedItem() != null) ||
                    barcodeTextField.isEntered() ||
                    additionalBarcodesForm.isModified() ||
                    commentTextArea.isEntered() ||
                    minimumQuantityField.isEntered() ||
                    optimumQuantityField.isEntered() ||
                    maximumQuantityField.isEntered() ||
                    representationAllowedCheckBox.isEntered()
                    ;
        } else {
            for (Map.Entry<DocumentType, JMultiBookKeepingAccountField> entry : bookKeepingAccountsFields.entrySet()) {
                if (ObjectUtils.isDifferent(data.getBookKeepingAccounts(entry.getKey()),
                        entry.getValue().getBookKeepingAccounts())) {
                    return true;
                }
            }
            // The tax combo is compared through getData, while updateData reads getSelectedItem.
            // Barcode text is compared as is, so an empty field against a null barcode is left to
            // ObjectUtils.isDifferent.
            return ObjectUtils.isDifferent(inputTaxRateComboBox.getData(), data.getInputTaxType()) ||
                    ObjectUtils.isDifferent(metricComboBox.getSelectedItem(), data.getMetric()) ||
                    ObjectUtils.isDifferent(minimumQuantityField.getValue(), data.getCriticalQuantityAmount()) ||
                    ObjectUtils.isDifferent(optimumQuantityField.getValue(), data.getOptimalQuantityAmount()) ||
                    ObjectUtils.isDifferent(maximumQuantityField.getValue(), data.getMaximumQuantityAmount()) ||
                    (GlobalSettings.getInstance().isUseProductTypesGroups() &&
                            ObjectUtils.isDifferent(productTypeGroupComboBox.getSelectedItem(), data.getProductTypeGroup())) ||
                    ObjectUtils.isDifferent(barcodeTextField.getText(), data.getBarcode()) ||
                    additionalBarcodesForm.isModified() ||
                    ObjectUtils.isDifferent(commentTextArea.getText(), data.getComment()) ||
                    ObjectUtils.isDifferent(representationAllowedCheckBox.isSelected(), data.isRepresentationAllowed());
        }
    }

    public JSelectField getTypeSelectField() {
        return typeSelectField;
    }

    public JPanel getBarcodePanel() {
        return barcodePanel;
    }

    public MgTextField getBarcodeTextFiled() {
        return barcodeTextField;
    }

    public String getBarcode() {
        return barcodeTextField.getText();
    }

    public ProductTypeGroupComboBox getProductTypeGroupComboBox() {
        return productTypeGroupComboBox;
    }

    public JPanel getMetricPanel() {
        return metricPanel;
    }

    public JPanel getDensityPanel() {
        return densityPanel;
    }

    public MgLabel getDensityLabel() {
        return densityLabel;
    }

    public JPanel getDensityFieldPanel() {
        return densityFieldPanel;
    }

    public MgQuantityField getDensityField() {
        return densityField;
    }

    public MgComboBox getMetricComboBox() {
        return metricComboBox;
    }

    public MgComboBox getInputTaxRateComboBox() {
        return inputTaxRateComboBox;
    }

    public JPanel getBookKeepingPlansPanel() {
        return bookKeepingPlansPanel;
    }

    public JScrollPane getCommentScrollPane() {
        return commentScrollPane;
    }

    public MgTextArea getCommentTextArea() {
        return commentTextArea;
    }

    public MgCheckBox getRepresentationAllowedCheckBox() {
        return representationAllowedCheckBox;
    }

    /**
     * Registers with the shared scanner. Each call should be matched by removeNotify; otherwise
     * the listener stays registered with the scanner singleton.
     */
    public void addNotify() {
        BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
    }

    public void removeNotify() {
        BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
    }

    /**
     * Order matters: the loop sets the common widgets first, and the later lines override some of
     * them. The comment, group, check box and minimum-quantity visibility depend on settings, and
     * optimum and maximum are always hidden. The check box ends up following only the
     * cash-register setting, regardless of aFlag.
     */
    public void setVisible(boolean aFlag) {
        commonFieldsVisible = aFlag;
        for (JComponent component : new JComponent[] {typeSelectField, metricComboBox, metricPanel, barcodeTextField,
                barcodePanel, minimumQuantityField, inputTaxRateComboBox, commentTextArea, representationAllowedCheckBox}) {
            component.setVisible(aFlag);
        }
        GlobalSettings globalSettings = GlobalSettings.getInstance();
        // The scroll pane and the text area are toggled together because the area sits inside the
        // pane.
        if (globalSettings.isInternalCommentOnProductTypeOptionVisible()) {
            commentScrollPane.setVisible(aFlag);
            commentTextArea.setVisible(aFlag);
        } else {
            commentScrollPane.setVisible(false);
            commentTextArea.setVisible(false);
        }
        final boolean isUseProductTypesGroups = globalSettings.isUseProductTypesGroups();
        productTypeGroupComboBox.setVisible(isUseProductTypesGroups && aFlag);
        boolean isUseCashRegister = Workstation.currentWorkstation().isUseCashRegister();
        representationAllowedCheckBox.setVisible(isUseCashRegister);
        minimumQuantityField.setVisible(globalSettings.isBookKeepingEnabled() &&
                GlobalSettings.getInstance().isUseCriticalStock());
        optimumQuantityField.setVisible(false);
        maximumQuantityField.setVisible(false);
    }

    /**
     * Runs first in $$$setupUI$$$, so these custom instances exist before the layout code
     * configures and adds them.
     */
    private void createUIComponents() {
        densityLabel = new MgLabel() {
            public void setVisible(boolean aFlag) {
                super.setVisible(aFlag);
            }
        };
        // Enabling the tax combo restores lastSelectedInputTaxType. Disabling it clears the
        // selection without touching that field, so the choice survives a disable and enable
        // cycle.
        inputTaxRateComboBox = new MgComboBox() {
            public void setEnabled(boolean b) {
                if (b) {
                    inputTaxRateComboBox.setData(lastSelectedInputTaxType);
                } else {
                    inputTaxRateComboBox.setSelectedItem(null);
                }
                super.setEnabled(b);
            }
        };
        bookKeepingPlansPanel = new MgPanel();
    }

    /**
     * The receipt field is enabled when purchasing, or when neither flag is set. For example,
     * selling=true and purchasing=false disables it. An INVOICE entry, if the map has one, follows
     * the selling flag.
     */
    public void updateBookKeepingPlansPanel(boolean selling, boolean purchasing) {
        for (Map.Entry<DocumentType, JMultiBookKeepingAccountField> entry : bookKeepingAccountsFields.entrySet()) {
            entry.getValue()
                    .setEnabled((selling && entry.getKey() == DocumentType.INVOICE) ||
                            (purchasing && entry.getKey() == DocumentType.RECEIPT_DOCUMENT) ||
                            (entry.getKey() == DocumentType.RECEIPT_DOCUMENT && !selling && !purchasing));
        }
    }

    public MgQuantityField getMinimumQuantityField() {
        return minimumQuantityField;
    }

    public MgQuantityField getOptimumQuantityField() {
        return optimumQuantityField;
    }

    public MgQuantityField getMaximumQuantityField() {
        return maximumQuantityField;
    }

    public OrganizationUnitMultiComboBox getMultiOrganizationUnitComboBox() {
        return multiOrganizationUnitComboBox;
    }

    public void setEanCode(String eanCode) {
        barcodeTextField.setText(eanCode);
    }

    /**
     * A metric missing from the combo, for example one not returned by findAll(false), is added
     * before selection so setSelectedItem can take effect. Selecting it fires the item listener.
     */
    public void setMetric(Metric metric) {
        if (!metricComboBox.getAllItems().contains(metric)) {
            metricComboBox.addItem(metric);
        }
        metricComboBox.setSelectedItem(metric);
    }

    /**
     * Also stores the tax type as the last selection, so later refills in updateForm and
     * re-enabling the combo restore it.
     */
    public void setTaxType(TaxType taxType) {
        lastSelectedInputTaxType = taxType;
        inputTaxRateComboBox.setSelectedItem(taxType);
    }

    public boolean isCommonFieldsVisible() {
        return commonFieldsVisible;
    }

    /**
     * Both remembered defaults are replaced. The combo's default item is the product metric only
     * when the unit sells products, and the service metric for any other option.
     */
    public void setDefaultMetrics(Metric serviceMetric, Metric productMetric) {
        lastSelectedServiceMetric = serviceMetric;
        lastSelectedProductMetric = productMetric;

        if (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.PRODUCT)) {
            getMetricComboBox().setDefaultSelectedItem(productMetric);
        } else {
            getMetricComboBox().setDefaultSelectedItem(serviceMetric);
        }
    }

    /**
     * Clears the combo before reloading so metrics are not listed twice; clearing also drops the
     * current selection.
     */
    public void resetMetrics() {
        metricComboBox.removeAllItems();
        initMetrics();
    }

    /**
     * Builds the component layout; generated by the GUI designer.
     */
    private void $$$setupUI$$$() {
        // Must come first, because the code below configures and adds densityLabel,
        // inputTaxRateComboBox and bookKeepingPlansPanel without creating them.
        createUIComponents();
        final JPanel panel1 = new JPanel();
        // Twelve rows and two columns, with labels in column 0 and fields in column 1. Rows 0 to
        // 11 hold type, group, barcode, metric, the minimum, optimum and maximum quantities, input
        // tax, bookkeeping, comment, organization units and representation.
        panel1.setLayout(new GridLayoutManager(12, 2, new Insets(0, 0, 0, 0), -1, -1));
        productTypeGroupComboBox = new ProductTypeGroupComboBox();
        panel1.add(productTypeGroupComboBox, new GridConstraints(1, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Group:");
        panel1.add(mgLabel1, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        typeSelectField = new JSelectField();
        panel1.add(typeSelectField, new GridConstraints(0, 1, 1, 1, 9, 0, 5, 0, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Type:");
        panel1.add(mgLabel2, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Input Tax Rate:");
        panel1.add(mgLabel3, new GridConstraints(7, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        inputTaxRateComboBox.setBoundProperty("");
        panel1.add(inputTaxRateComboBox, new GridConstraints(7, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Metric:");
        panel1.add(mgLabel4, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        metricPanel = new JPanel();
        metricPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(metricPanel, new GridConstraints(3, 1, 1, 1, 8, 2, 3, 0, null, null, null, 0, false));
        metricComboBox = new MgComboBox();
        // The "metrics" bound property matches the key used by the metric BusinessException in
        // validateInput.
        metricComboBox.setBoundProperty("metrics");
        metricComboBox.setRequired(true);
        metricPanel.add(metricComboBox, new GridConstraints(0, 0, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        densityPanel = new JPanel();
        densityPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 3, -1));
        // The density panel sits in the second column of the metric panel, so density appears on
        // the same row as the metric.
        metricPanel.add(densityPanel, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        densityLabel.setText("Density:");
        densityPanel.add(densityLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        densityFieldPanel = new JPanel();
        densityFieldPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        densityPanel.add(densityFieldPanel, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        densityField = new MgQuantityField();
        densityField.setColumns(6);
        densityFieldPanel.add(densityField, new GridConstraints(0, 0, 1, 1, 8, 0, 4, 3, null, null, null, 0, false));
        measurementHistoryButton = new MgButton();
        measurementHistoryButton.setText("Measurement history");
        measurementHistoryButton.setZz_i18n("ProductTypesForm.MeasurementHistoryButton");
        densityFieldPanel.add(measurementHistoryButton,
                new GridConstraints(0, 1, 1, 1, 0, 0, 3, 0, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Barcode:");
        panel1.add(mgLabel5, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        barcodePanel = new JPanel();
        barcodePanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        // The barcode field and the Barcodes button share one panel, which the enclosing form can
        // reach through getBarcodePanel.
        panel1.add(barcodePanel, new GridConstraints(2, 1, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        barcodeTextField = new MgTextField();
        barcodeTextField.setColumns(10);
        barcodePanel.add(barcodeTextField, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        barcodesButton = new MgButton();
        barcodesButton.setText("Barcodes");
        barcodesButton.setZz_i18n("ProductTypesForm.AdditionalBarcodesButton");
        barcodePanel.add(barcodesButton, new GridConstraints(0, 1, 1, 1, 0, 0, 3, 0, null, null, null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("Bookkeeping plans:");
        panel1.add(mgLabel6, new GridConstraints(8, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        panel1.add(bookKeepingPlansPanel, new GridConstraints(8, 1, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        final MgLabel mgLabel7 = new MgLabel();
        mgLabel7.setText("Comment:");
        panel1.add(mgLabel7, new GridConstraints(9, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        commentScrollPane = new JScrollPane();
        panel1.add(commentScrollPane, new GridConstraints(9, 1, 1, 1, 0, 3, 5, 4, null, null, null, 0, false));
        commentTextArea = new MgTextArea();
        commentTextArea.setLineWrap(true);
        commentTextArea.setRequired(false);
        commentTextArea.setRows(2);
        commentTextArea.setWrapStyleWord(true);
        // The text area is placed in the scroll pane rather than in the grid, which is why
        // setVisible toggles both.
        commentScrollPane.setViewportView(commentTextArea);
        final MgLabel mgLabel8 = new MgLabel();
        mgLabel8.setText("Representation:");
        panel1.add(mgLabel8, new GridConstraints(11, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        representationAllowedCheckBox = new MgCheckBox();
        representationAllowedCheckBox.setText("Representation allowed");
        representationAllowedCheckBox.setZz_i18n("CommonProductForm.RepresentationAllowedCheckBox");
        panel1.add(representationAllowedCheckBox,
                new GridConstraints(11, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        final MgLabel mgLabel9 = new MgLabel();
        mgLabel9.setText("Minimum quantity:");
        panel1.add(mgLabel9, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        minimumQuantityField = new MgQuantityField();
        minimumQuantityField.setColumns(6);
        panel1.add(minimumQuantityField, new GridConstraints(4, 1, 1, 1, 8, 0, 4, 3, null, null, null, 0, false));
        multiOrganizationUnitComboBox = new OrganizationUnitMultiComboBox();
        panel1.add(multiOrganizationUnitComboBox,
                new GridConstraints(10, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        final MgLabel mgLabel10 = new MgLabel();
        mgLabel10.setText("Org. units:");
        panel1.add(mgLabel10, new GridConstraints(10, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        optimumQuantityField = new MgQuantityField();
        optimumQuantityField.setColumns(6);
        panel1.add(optimumQuantityField, new GridConstraints(5, 1, 1, 1, 8, 0, 4, 3, null, null, null, 0, false));
        final MgLabel mgLabel11 = new MgLabel();
        mgLabel11.setText("Optimum quantity:");
        panel1.add(mgLabel11, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        final MgLabel mgLabel12 = new MgLabel();
        mgLabel12.setText("Maximum quantity:");
        panel1.add(mgLabel12, new GridConstraints(6, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        maximumQuantityField = new MgQuantityField();
        maximumQuantityField.setColumns(6);
        panel1.add(maximumQuantityField, new GridConstraints(6, 1, 1, 1, 8, 0, 4, 3, null, null, null, 0, false));
    }
}
