package si.quasara.blagajna.product.catalog.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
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
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SpringLayout;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.accounting.BookKeepingGuiUtils;
import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.accounting.gui.ChangeBookKeepingAccountOnOrderLinesForm;
import si.quasara.blagajna.accounting.gui.selectors.JMultiBookKeepingAccountField;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.ExternalInvoicingValidator;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.gui.OrganizationUnitMultiComboBox;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.barcode.BarcodeGenerator;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerAdapter;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.Measurement;
import si.quasara.blagajna.product.data.MeasurementType;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.gui.MeasurementHistoryForm;
import si.quasara.blagajna.product.gui.ProductTypeGroupComboBox;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.BusinessException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgDocument;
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
 * Produktna forma (enotna za izdelek in storitev).
 */
public class CommonProductForm {

	private boolean forProductTypes;

	private Map<DocumentType, JMultiBookKeepingAccountField> bookKeepingAccountsFields = new HashMap<>();
	private BarcodeScannerListener barcodeScannerListener = new BarcodeScannerAdapter() {
		@Override
		public void barcodeScanned(BarcodeScannedEvent event) {
			if(barcodeTextField.isShowing() && barcodeTextField.isEnabled()) {
				barcodeTextField.setText(event.getBarcode());
			}
		}
	};

	private ProductTypeGroupComboBox productTypeGroupComboBox;
      private JSelectField typeSelectField;
      private MgComboBox inputTaxRateComboBox;
      private MgComboBox metricComboBox;
      private JPanel densityPanel;
      private MgQuantityField densityField;
      private MgTextField barcodeTextField;
      private MgButton generateBarcodeButton;
      private MgCheckBox decimalQuantityCheckBox;
      private JPanel barcodePanel;
      private JPanel metricPanel;
      private MgButton measurementHistoryButton;
      private MgLabel densityLabel;
      private MgTextArea commentTextArea;
      private JScrollPane commentScrollPane;
      private JPanel bookKeepingPlansPanel;
      private MgCheckBox visibleInPOSStatisticsCheckBox;
      private MgTextField productTypeNameTextField;
      private MgCheckBox representationAllowedCheckBox;
      private JPanel densityFieldPanel;
      private MgQuantityField minimumQuantityField;
      private MgQuantityField optimumQuantityField;
      private MgQuantityField maximumQuantityField;
      private OrganizationUnitMultiComboBox multiOrganizationUnitComboBox;
      private MgCheckBox quantitySetAtSaleCheckBox;


	private ProductTypeGroup lastSelectedProductTypeGroup;
	private Metric lastSelectedServiceMetric;
	private Metric lastSelectedProductMetric;
	private TaxType lastSelectedInputTaxType;

	private Set<Measurement> densityMeasurements;
	private JComponent owner;
	private boolean commonFieldsVisible;

	public CommonProductForm(MgLabel typeLabel, MgLabel productTypeGroupLabel, MgLabel barcodeLabel,
									 MgLabel metricsLabel, MgLabel minimumQuantityLabel, MgLabel optimumQuantityLabel,
									 MgLabel maximumQuantityLabel, MgLabel inputTaxRateLabel,
									 MgLabel bookKeepingPlansLabel, MgLabel commentLabel, MgLabel commentFinePrintLabel,
			MgLabel productTypeNameLabel, MgLabel organizationUnitsLabel,
									 boolean forProductTypes, JComponent owner) {
		this.forProductTypes = forProductTypes;
		$$$setupUI$$$();
		typeLabel.setLabelFor(typeSelectField);
		productTypeGroupLabel.setLabelFor(productTypeGroupComboBox);
		barcodeLabel.setLabelFor(barcodeTextField);
		metricsLabel.setLabelFor(metricComboBox);
		minimumQuantityLabel.setLabelFor(minimumQuantityField);
		optimumQuantityLabel.setLabelFor(optimumQuantityField);
		maximumQuantityLabel.setLabelFor(maximumQuantityField);
		inputTaxRateLabel.setLabelFor(inputTaxRateComboBox);

		bookKeepingPlansLabel.setLabelFor(bookKeepingPlansPanel);
		commentLabel.setLabelFor(commentTextArea);
		commentFinePrintLabel.setLabelFor(commentTextArea);
		productTypeNameLabel.setLabelFor(productTypeNameTextField);
		organizationUnitsLabel.setLabelFor(multiOrganizationUnitComboBox);

		this.owner = owner;

		//*** HELP LABELS **************************************************************************************************************************************************
		new MgLabel(visibleInPOSStatisticsCheckBox.getText()).setLabelFor(visibleInPOSStatisticsCheckBox);
		new MgLabel(representationAllowedCheckBox.getText()).setLabelFor(representationAllowedCheckBox);
		new MgLabel(quantitySetAtSaleCheckBox.getText()).setLabelFor(quantitySetAtSaleCheckBox);
		//*** END OF HELP LABELS *******************************************************************************************************************************************

		quantitySetAtSaleCheckBox.setVisible(GlobalSettings.getInstance().isQuantitySetAtSale());

		typeSelectField.setOptions(ProductTypeType.values());

		//*** MEASUREMENT FIELDS *******************************************************************************************************************************************
		measurementHistoryButton.setVisible(GlobalSettings.getInstance().isKeepMeasurementHistory());
		//*** END OF MEASUREMENT FIELDS ************************************************************************************************************************************

		//*** BARCODE GENERATION *******************************************************************************************************************************************
		if (GlobalSettings.getInstance().isGenerateBarcodes()) {
			generateBarcodeButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Session session = HibernateUtils.createSession();
					try {
						barcodeTextField.setText(BarcodeGenerator.generateBarcode(session));
					} finally {
						session.close();
					}
				}
			});
		} else {
			generateBarcodeButton.setVisible(false);
		}
		//*** END OF BARCODE GENERATION ************************************************************************************************************************************

		initMetrics();

		metricComboBox.setRenderer(MgListCellRenderer.createCodeRenderer());
		metricComboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					Metric selectedMetric = (Metric)e.getItem();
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
			}
		});

		inputTaxRateComboBox.setRenderer(MgListCellRenderer.createNameRenderer(I18n.i18n("TaxType.NoVAT", "Without VAT")));

		barcodeTextField.setDocument(new MgDocument(30) {
			@Override
			public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
				String text = barcodeTextField.getText();
				String prediction = predictBarcode(text, offset, str);
				super.insertString(offset, str + prediction, attr);
				if (!prediction.isEmpty()) {
					int typedLength = text.length() + str.length();
					barcodeTextField.getCaret().setDot(typedLength + prediction.length());
					barcodeTextField.getCaret().moveDot(typedLength);
				}
			}
		});

		measurementHistoryButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final MeasurementHistoryForm measurementHistoryForm = new MeasurementHistoryForm(densityMeasurements, MeasurementType.DENSITY);
				final MgDialog dialog = new MgDialog(CommonProductForm.this.owner,
			            I18n.i18n("MeasurementHistoryForm.Title", "Measurement history"), true, measurementHistoryForm);
				measurementHistoryForm.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if ("OK".equals(e.getActionCommand())) {
							BigDecimal value = measurementHistoryForm.getAverageMeasurement();
							if (value.compareTo(BigDecimal.ZERO) != 0) {
								densityField.setValue(value);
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

		if (GlobalSettings.getInstance().isBookKeepingEnabled()) {
			Set<DocumentType> documentTypes = new HashSet<DocumentType>();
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
					bookKeepingAccountsFields.put(documentType, bookKeepingAccountsField);
				}

				SpringUtils.makeCompactGrid(bookKeepingPlansPanel, documentTypes.size(), 2, 0, 0, 5, 0);
			}
		}

		multiOrganizationUnitComboBox.setVisible(GlobalSettings.getInstance().isProductTypeCatalogVisibilityEnabled());
		multiOrganizationUnitComboBox.setToggleAllOrganizationUnitsInGroup(true);
	}

	private String predictBarcode(String text, int offset, String diff) {
		if ((offset != text.length()) || (diff.length() != 1)) {
			return "";
		}
		if ((offset == 11) && !barcodeTextField.getText().matches(".*\\D.*")) {
			return BarcodeGenerator.generateEAN13Checksum(text + diff).substring(12);
		}
		if (diff.matches("^[qQxX]$") && text.matches("^\\d+" + diff + "*$")) {
			int length = 11 - text.length();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < length; i++) {
				sb.append(diff);
			}
			sb.append("#");
			return sb.toString();
		}
		return "";
	}

	public boolean isDensityVisible() {
		Metric selectedMetric = (Metric)metricComboBox.getSelectedItem();
		return commonFieldsVisible &&
				(selectedMetric != null)
				&& !selectedMetric.isServiceMetric()
				&& !AdvantikModelConstants.isWeight(selectedMetric)
				&& GlobalSettings.getInstance().isInventoryKeepingEnabled()
				&& GlobalSettings.getInstance().isWeighingInventoryEnabled();
	}

	public void setDensityPanelVisible(boolean enable) {
		densityLabel.setVisible(enable);
		densityFieldPanel.setVisible(enable);
	}

	public void updateForm(ProductType data, Session session, boolean isClone) {
		typeSelectField.setOptions(ProductTypeType.values());

		lastSelectedInputTaxType = (TaxType)inputTaxRateComboBox.getSelectedItem();
		inputTaxRateComboBox.removeAllItems();
		inputTaxRateComboBox.addItem(null);
		inputTaxRateComboBox.addItems(TaxTypeDAO.getInstance(session).findPurchasing());

		if (data == null) {
			typeSelectField.setSelectedOption(ProductTypeType.PRODUCT);
			productTypeGroupComboBox.setSelectedItem(lastSelectedProductTypeGroup);
			barcodeTextField.setText(null);
			densityField.setValue(null);
			metricComboBox.setSelectedItem(typeSelectField.getSelectedOption() == ProductTypeType.SERVICE ? lastSelectedServiceMetric : lastSelectedProductMetric);
			densityMeasurements = new HashSet<Measurement>();
			commentTextArea.setText(null);
			minimumQuantityField.setValue(null);
			optimumQuantityField.setValue(null);
			maximumQuantityField.setValue(null);
			multiOrganizationUnitComboBox.setSelectedOrganizationUnits(Collections.emptySet());
			decimalQuantityCheckBox.setSelectedDefault(decimalQuantityCheckBox.isSelected());
			visibleInPOSStatisticsCheckBox.setSelectedDefault(visibleInPOSStatisticsCheckBox.isSelected());
			representationAllowedCheckBox.setSelectedDefault(representationAllowedCheckBox.isSelected());
			quantitySetAtSaleCheckBox.setSelectedDefault(quantitySetAtSaleCheckBox.isSelected());
		} else {
			typeSelectField.setSelectedOption(data.getType());
			productTypeGroupComboBox.setSelectedItem(data.getProductTypeGroup());
			barcodeTextField.setText(isClone ? null : data.getBarcode());
			metricComboBox.setSelectedItem(data.getMetric());
			densityField.setValue(data.getDensity());
			minimumQuantityField.setValue(data.getCriticalQuantityAmount());
			minimumQuantityField.setMetric(data.getMetric());
			optimumQuantityField.setValue(data.getOptimalQuantityAmount());
			optimumQuantityField.setMetric(data.getMetric());
			maximumQuantityField.setValue(data.getMaximumQuantityAmount());
			maximumQuantityField.setMetric(data.getMetric());
			CatalogProduct catalogProduct = data.getFirstCatalogProduct();
			decimalQuantityCheckBox.setSelected(catalogProduct != null && catalogProduct.isQuantityDecimal());
			visibleInPOSStatisticsCheckBox.setSelected(catalogProduct != null && catalogProduct.isVisibleInPOSStatistics());
			productTypeNameTextField.setText(data.getName());
			representationAllowedCheckBox.setSelected(data.isRepresentationAllowed());
			lastSelectedInputTaxType = data.getInputTaxType();
			quantitySetAtSaleCheckBox.setSelected(catalogProduct != null && catalogProduct.isQuantitySetAtSale());
			if (isClone) {
				densityMeasurements = new HashSet<Measurement>();
			} else {
				densityMeasurements = new HashSet<Measurement>(data.getMeasurements(MeasurementType.DENSITY));
			}
			if (!isClone) {
				JMultiBookKeepingAccountField field = bookKeepingAccountsFields.get(DocumentType.RECEIPT_DOCUMENT);
				if (field != null) {
					field.setBookKeepingAccounts(data.getBookKeepingAccounts());
				}
			}
			commentTextArea.setText(data.getComment());
			multiOrganizationUnitComboBox.setSelectedOrganizationUnits(data.getOrganizationUnits());
		}
		inputTaxRateComboBox.setSelectedItem(lastSelectedInputTaxType);
	}

	private void initMetrics() {
		Session session = HibernateUtils.createSession();
		try {
			metricComboBox.addItems(MetricDAO.getInstance(session).findAll(false));
		} finally {
			session.close();
		}
	}

	public ProductType updateData(JComponent parent, ProductType data, Session session) {
		validateInput();
		String barcode = barcodeTextField.getText();
		ProductTypeGroup group = (ProductTypeGroup)productTypeGroupComboBox.getSelectedItem();
		String productTypeName = productTypeNameTextField.getText();
		boolean isNew = false;
		if (data == null) {
			if (typeSelectField.getSelectedOption() == ProductTypeType.SERVICE) {
				lastSelectedServiceMetric = (Metric)metricComboBox.getSelectedItem();
			} else {
				lastSelectedProductMetric = (Metric)metricComboBox.getSelectedItem();
			}
			data = new ProductType();
			lastSelectedProductTypeGroup = group;
			isNew = true;
		} else {
			if (GlobalSettings.getInstance().isUseProductTypesGroups()) {
				data.setProductTypeGroup((ProductTypeGroup)productTypeGroupComboBox.getSelectedItem());
			}
		}

		data.setType((ProductTypeType)typeSelectField.getSelectedOption());
		data.setProductTypeGroup(group);

		if (barcode.length() > 0) {
			data.setBarcode(barcode);
		} else {
			data.setBarcode(null);
		}
		data.setMetric((Metric)metricComboBox.getSelectedItem());
		data.setDensity(densityField.getValue());
		data.setCriticalQuantityAmount(minimumQuantityField.getValue());
		data.setOptimalQuantityAmount(optimumQuantityField.getValue());
		data.setMaximumQuantityAmount(maximumQuantityField.getValue());
		for (CatalogProduct catalogProduct : data.getCatalogProducts()) {
			catalogProduct.setQuantityDecimal(decimalQuantityCheckBox.isSelected());
			catalogProduct.setQuantitySetAtSale(quantitySetAtSaleCheckBox.isSelected());
			catalogProduct.setVisibleInPOSStatistics(visibleInPOSStatisticsCheckBox.isSelected());
		}
		data.setInputTaxType((TaxType)inputTaxRateComboBox.getSelectedItem());
		data.setComment(commentTextArea.getText());
		data.setName(productTypeName);
		data.setRepresentationAllowed(representationAllowedCheckBox.isSelected());

		Iterator<Measurement> it = data.getMeasurements().iterator();
		while (it.hasNext()) {
			Measurement measurement = it.next();
			if (measurement.getType() == MeasurementType.DENSITY) {
				if (!densityMeasurements.contains(measurement)) {
					it.remove();
				}
			}
		}

		for (Party organizationUnit : multiOrganizationUnitComboBox.getAllOrganizationUnits()) {
			if (multiOrganizationUnitComboBox.isOrganizationUnitSelected(organizationUnit)) {
				data.addOrganizationUnit(organizationUnit);
			} else {
				data.removeOrganizationUnit(organizationUnit);
			}
		}

		for (Measurement measurement : densityMeasurements) {
			data.getMeasurements().add(measurement);
			measurement.setProductType(data);
		}

		JMultiBookKeepingAccountField field = bookKeepingAccountsFields.get(DocumentType.RECEIPT_DOCUMENT);
		if (field != null) {
			if (!data.getBookKeepingAccounts().equals(field.getBookKeepingAccounts())) {
				data.getBookKeepingAccounts().clear();
				data.getBookKeepingAccounts().addAll(field.getBookKeepingAccounts());
				askAndApplyBookKeepingAccountChangeOnOrderLines(parent, data, session, data.getBookKeepingAccounts());
			}
		}
		return data;
	}

	private void validateInput() {
		if (ExternalInvoicingPluginFactory.isProtelPluginEnabled() || ExternalInvoicingPluginFactory.isFidelityPluginEnabled()) {
			ExternalInvoicingValidator.validateProductTypeGroup((ProductTypeGroup)getProductTypeGroupComboBox().getSelectedItem(), getProductTypeName());
		}
		if (metricComboBox.getSelectedItem() == null) {
			throw new BusinessException(I18n.i18n("ProductTypeForm.MetricException", "Please select a valid metric"), this.getClass(), "metrics");
		}
	}

	private void askAndApplyBookKeepingAccountChangeOnOrderLines(final JComponent parent, final ProductType data, final Session session, Set<BookKeepingAccount> bookKeepingAccounts) {
		if (BookKeepingGuiUtils.orderLinesWithProductTypeExist(data)) {
			final ChangeBookKeepingAccountOnOrderLinesForm form = new ChangeBookKeepingAccountOnOrderLinesForm(bookKeepingAccounts);
			final MgDialog dialog = new MgDialog(parent, form.getTitle(), true, form);
			form.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if ("OK".equals(e.getActionCommand())) {
						BookKeepingGuiUtils.applyProductTypeBookKeepingPlanChange(parent, session, data, form.getSelectedBookKeepingAccount(), form.getDateInterval());
					}
		            dialog.dispose();
				}
			});
			dialog.setVisible(true);
		}
	}

	public boolean isModified(ProductType data, String productName) {
		if (data == null) {
			for (JMultiBookKeepingAccountField field : bookKeepingAccountsFields.values()) {
				if (!field.getBookKeepingAccounts().isEmpty()) {
					return true;
				}
			}

			return ObjectUtils.isDifferent(inputTaxRateComboBox.getData(), lastSelectedInputTaxType) ||
					ObjectUtils.isDifferent(metricComboBox.getSelectedItem(), typeSelectField.getSelectedOption() == ProductTypeType.SERVICE ? lastSelectedServiceMetric : lastSelectedProductMetric) ||
					decimalQuantityCheckBox.isSelected() ||
					(GlobalSettings.getInstance().isUseProductTypesGroups() && (productTypeGroupComboBox.getSelectedItem() != null)) ||
					barcodeTextField.isEntered() || commentTextArea.isEntered() ||
					minimumQuantityField.isEntered() || optimumQuantityField.isEntered() || maximumQuantityField.isEntered() ||
					visibleInPOSStatisticsCheckBox.isEntered() || quantitySetAtSaleCheckBox.isEntered() ||
					productTypeNameTextField.isEntered() || representationAllowedCheckBox.isEntered();
		}

		for (Map.Entry<DocumentType, JMultiBookKeepingAccountField> entry : bookKeepingAccountsFields.entrySet()) {
			if (ObjectUtils.isDifferent(data.getBookKeepingAccounts(entry.getKey()), entry.getValue().getBookKeepingAccounts())) {
				return true;
			}
		}

		CatalogProduct catalogProduct = data.getFirstCatalogProduct();
		return ObjectUtils.isDifferent(inputTaxRateComboBox.getData(), data.getInputTaxType()) ||
				 ObjectUtils.isDifferent(metricComboBox.getSelectedItem(), data.getMetric()) ||
				 ObjectUtils.isDifferent(minimumQuantityField.getValue(), data.getCriticalQuantityAmount()) ||
				 ObjectUtils.isDifferent(optimumQuantityField.getValue(), data.getOptimalQuantityAmount()) ||
				 ObjectUtils.isDifferent(maximumQuantityField.getValue(), data.getMaximumQuantityAmount()) ||
				 ObjectUtils.isDifferent(decimalQuantityCheckBox.isSelected(), catalogProduct != null && catalogProduct.isQuantityDecimal()) ||
				 (GlobalSettings.getInstance().isUseProductTypesGroups() && ObjectUtils.isDifferent(productTypeGroupComboBox.getSelectedItem(), data.getProductTypeGroup()))
				 || ObjectUtils.isDifferent(barcodeTextField.getText(), data.getBarcode())
				 || ObjectUtils.isDifferent(commentTextArea.getText(), data.getComment())
				 || ObjectUtils.isDifferent(visibleInPOSStatisticsCheckBox.isSelected(), catalogProduct != null && catalogProduct.isVisibleInPOSStatistics())
				 || ObjectUtils.isDifferent(quantitySetAtSaleCheckBox.isSelected(), catalogProduct != null && catalogProduct.isQuantitySetAtSale())
				 || ObjectUtils.isDifferent(productTypeNameTextField.getText(), productName)
			      || ObjectUtils.isDifferent(representationAllowedCheckBox.isSelected(), data.isRepresentationAllowed());
	}

	public JSelectField getTypeSelectField() {
		return typeSelectField;
	}

	public JPanel getBarcodePanel() {
		return barcodePanel;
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

	public MgCheckBox getQuantitySetAtSaleCheckBox() {
		return quantitySetAtSaleCheckBox;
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

	public MgCheckBox getVisibleInPOSStatisticsCheckBox() {
		return visibleInPOSStatisticsCheckBox;
	}

	public MgTextField getProductTypeNameTextField() {
		return productTypeNameTextField;
	}

	public MgCheckBox getRepresentationAllowedCheckBox() {
		return representationAllowedCheckBox;
	}

	public String getProductTypeName() {
		return productTypeNameTextField.getText();
	}

	public void setProductTypeName(String name) {
		productTypeNameTextField.setText(name);
	}

	public void addNotify() {
		BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
	}

	public void removeNotify() {
		BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
	}

	public void setVisible(boolean visible) {
		this.commonFieldsVisible = visible;

		JComponent[] components = new JComponent[] {typeSelectField, metricComboBox, metricPanel, densityLabel, densityFieldPanel,
				              barcodeTextField, barcodePanel, minimumQuantityField, inputTaxRateComboBox, commentScrollPane,
				              commentTextArea, visibleInPOSStatisticsCheckBox, productTypeNameTextField, representationAllowedCheckBox};
		for (JComponent component : components) {
			component.setVisible(visible);
		}

		boolean useProductTypesGroups = GlobalSettings.getInstance().isUseProductTypesGroups();
		productTypeGroupComboBox.setVisible(useProductTypesGroups && visible);

		boolean useCashRegister = Workstation.currentWorkstation().isUseCashRegister();
		visibleInPOSStatisticsCheckBox.setVisible(useCashRegister);
		representationAllowedCheckBox.setVisible(useCashRegister);

		minimumQuantityField.setVisible(GlobalSettings.getInstance().isBookKeepingEnabled() && GlobalSettings.getInstance().isUseCriticalStock());
		optimumQuantityField.setVisible(false);
		maximumQuantityField.setVisible(false);
	}

	private void createUIComponents() {
		densityLabel = new MgLabel() {
			@Override
			public void setVisible(boolean aFlag) {
				super.setVisible(aFlag);
			}
		};

		inputTaxRateComboBox = new MgComboBox() {
			@Override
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

	public void updateBookKeepingPlansPanel(boolean selling, boolean purchasing) {
		for (Map.Entry<DocumentType, JMultiBookKeepingAccountField> entry : bookKeepingAccountsFields.entrySet()) {
			entry.getValue().setEnabled((selling && (entry.getKey() == DocumentType.INVOICE)) || (purchasing && (entry.getKey() == DocumentType.RECEIPT_DOCUMENT)));
		}
	}


   /**
    * Getter for decimalQuantityCheckBox.
    *
    * @return the decimalQuantityCheckBox
    */
   public MgCheckBox getDecimalQuantityCheckBox() {
   	return decimalQuantityCheckBox;
   }

   /**
    * Getter for minimumQuantityField.
    *
    * @return the minimumQuantityField
    */
   public MgQuantityField getMinimumQuantityField() {
   	return minimumQuantityField;
   }

   /**
    * Getter for optimumQuantityField.
    *
    * @return the optimumQuantityField
    */
   public MgQuantityField getOptimumQuantityField() {
   	return optimumQuantityField;
   }

   /**
    * Getter for maximumQuantityField.
    *
    * @return the maximumQuantityField
    */
   public MgQuantityField getMaximumQuantityField() {
   	return maximumQuantityField;
   }

	/**
	 * Getter for multiOrganizationUnitComboBox.
	 *
	 * @return the multiOrganizationUnitComboBox
	 */
	public OrganizationUnitMultiComboBox getMultiOrganizationUnitComboBox() {
		return multiOrganizationUnitComboBox;
	}

	public void setEanCode(String eanCode) {
		barcodeTextField.setText(eanCode);
	}

	public void setMetric(Metric metric) {
		metricComboBox.setSelectedItem(metric);
	}

	public void setTaxType(TaxType taxType) {
		lastSelectedInputTaxType = taxType;
		inputTaxRateComboBox.setSelectedItem(taxType);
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
		JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(15, 2, new Insets(0, 0, 0, 0), -1, -1));
		productTypeGroupComboBox = new ProductTypeGroupComboBox();
		panel1.add(productTypeGroupComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Group:");
		panel1.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		typeSelectField = new JSelectField();
		panel1.add(typeSelectField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("Type:");
		panel1.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel3 = new MgLabel();
		mgLabel3.setText("Input Tax Rate:");
		panel1.add(mgLabel3, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		inputTaxRateComboBox.setBoundProperty("");
		panel1.add(inputTaxRateComboBox, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel4 = new MgLabel();
		mgLabel4.setText("Metric:");
		panel1.add(mgLabel4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		metricPanel = new JPanel();
		metricPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
		panel1.add(metricPanel, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		metricComboBox = new MgComboBox();
		metricComboBox.setBoundProperty("metrics");
		metricComboBox.setRequired(true);
		metricPanel.add(metricComboBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		densityPanel = new JPanel();
		densityPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 3, -1));
		metricPanel.add(densityPanel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		densityLabel.setText("Density:");
		densityPanel.add(densityLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		densityFieldPanel = new JPanel();
		densityFieldPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		densityPanel.add(densityFieldPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		densityField = new MgQuantityField();
		densityField.setColumns(6);
		densityFieldPanel.add(densityField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		measurementHistoryButton = new MgButton();
		measurementHistoryButton.setText("Measurement history");
		measurementHistoryButton.setZz_i18n("ProductTypesForm.MeasurementHistoryButton");
		densityFieldPanel.add(measurementHistoryButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		decimalQuantityCheckBox = new MgCheckBox();
		decimalQuantityCheckBox.setText("Quantity can be decimal");
		decimalQuantityCheckBox.setZz_i18n("CommonProductForm.QuantityCanBeDecimalCheckBox");
		metricPanel.add(decimalQuantityCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel5 = new MgLabel();
		mgLabel5.setText("Barcode:");
		panel1.add(mgLabel5, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		barcodePanel = new JPanel();
		barcodePanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		panel1.add(barcodePanel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		barcodeTextField = new MgTextField();
		barcodeTextField.setColumns(10);
		barcodePanel.add(barcodeTextField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		generateBarcodeButton = new MgButton();
		generateBarcodeButton.setText("Generate barcode");
		generateBarcodeButton.setMnemonic('G');
		generateBarcodeButton.setDisplayedMnemonicIndex(0);
		generateBarcodeButton.setZz_i18n("CommonProductForm.GenerateBarcodeButton");
		barcodePanel.add(generateBarcodeButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel6 = new MgLabel();
		mgLabel6.setText("Bookkeeping plans:");
		panel1.add(mgLabel6, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		panel1.add(bookKeepingPlansPanel, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel7 = new MgLabel();
		mgLabel7.setText("Comment:");
		panel1.add(mgLabel7, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		commentScrollPane = new JScrollPane();
		panel1.add(commentScrollPane, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		commentTextArea = new MgTextArea();
		commentTextArea.setLineWrap(true);
		commentTextArea.setRequired(false);
		commentTextArea.setRows(2);
		commentTextArea.setWrapStyleWord(true);
		commentScrollPane.setViewportView(commentTextArea);
		visibleInPOSStatisticsCheckBox = new MgCheckBox();
		visibleInPOSStatisticsCheckBox.setText("Visible in POS statistics");
		visibleInPOSStatisticsCheckBox.setToolTipText("This product will be omitted from statistics in POS for all users without privilege Show statistics for all product types in POS.");
		visibleInPOSStatisticsCheckBox.setZz_i18n("CommonProductForm.VisibleInPOSStatisticsCheckBox");
		panel1.add(visibleInPOSStatisticsCheckBox, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel8 = new MgLabel();
		mgLabel8.setText("Visibility:");
		panel1.add(mgLabel8, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel9 = new MgLabel();
		mgLabel9.setText("Product Type name:");
		panel1.add(mgLabel9, new GridConstraints(11, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		productTypeNameTextField = new MgTextField();
		panel1.add(productTypeNameTextField, new GridConstraints(11, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		final MgLabel mgLabel10 = new MgLabel();
		mgLabel10.setText("Representation:");
		panel1.add(mgLabel10, new GridConstraints(13, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		representationAllowedCheckBox = new MgCheckBox();
		representationAllowedCheckBox.setText("Representation allowed");
		representationAllowedCheckBox.setZz_i18n("CommonProductForm.RepresentationAllowedCheckBox");
		panel1.add(representationAllowedCheckBox, new GridConstraints(13, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel11 = new MgLabel();
		mgLabel11.setText("Minimum quantity:");
		panel1.add(mgLabel11, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		minimumQuantityField = new MgQuantityField();
		minimumQuantityField.setColumns(6);
		panel1.add(minimumQuantityField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		multiOrganizationUnitComboBox = new OrganizationUnitMultiComboBox();
		panel1.add(multiOrganizationUnitComboBox, new GridConstraints(12, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel12 = new MgLabel();
		mgLabel12.setText("Org. units:");
		panel1.add(mgLabel12, new GridConstraints(12, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		optimumQuantityField = new MgQuantityField();
		optimumQuantityField.setColumns(6);
		panel1.add(optimumQuantityField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel13 = new MgLabel();
		mgLabel13.setText("Optimum quantity:");
		panel1.add(mgLabel13, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel14 = new MgLabel();
		mgLabel14.setText("Maximum quantity:");
		panel1.add(mgLabel14, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		maximumQuantityField = new MgQuantityField();
		maximumQuantityField.setColumns(6);
		panel1.add(maximumQuantityField, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel15 = new MgLabel();
		mgLabel15.setText("Initial quantity:");
		panel1.add(mgLabel15, new GridConstraints(14, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		quantitySetAtSaleCheckBox = new MgCheckBox();
		quantitySetAtSaleCheckBox.setText("Quantity set at sale");
		quantitySetAtSaleCheckBox.setZz_i18n("CommonProductForm.QuantitySetAtSaleCheckBox");
		panel1.add(quantitySetAtSaleCheckBox, new GridConstraints(14, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	}
}
