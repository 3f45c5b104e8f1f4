/*
 * Edit dialog for one inventory revision quick fix, a product type with a nonzero quantity.
 * setInventoryRevisionSummary must be called before a product is chosen or the form is saved,
 * because both paths check the product against the revision loaded there. updateForm fills the
 * product picker from a database query. Choosing a product sets the quantity field's metric and
 * allowed decimals, and updateData validates both fields before writing them into the quick fix.
 */
package si.quasara.blagajna.inventory.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionSummary;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.gui.JProductTypeField;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgQuantityField;
import si.quasara.common.util.ObjectUtils;

public class InventoryRevisionQuickFixForm extends ObjectAbstractEditForm<InventoryRevisionQuickFixesForm.InventoryRevisionQuickFix> {

	private JProductTypeField productTypeField;
	private MgQuantityField quantityField;
	private JPanel mainPanel;

	private InventoryRevision inventoryRevision;

	public InventoryRevisionQuickFixForm() {
		super(I18n.i18n("InventoryRevisionQuickFixForm.Title", "Enter product"));
		$$$setupUI$$$();
		add(mainPanel);

		// Runs only for the "ProductTypeSelected" command, and rejects a product that is not in
		// the revision by throwing from inside the listener.
		productTypeField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("ProductTypeSelected".equals(e.getActionCommand())) {
					ProductType productType = productTypeField.getProductType(session);

					if (productType == null) return;

					assertProductTypeIsPartOfInventoryRevision(productType);

					quantityField.setMetric(productType.getMetric());
					// Six fraction digits for decimal-quantity products and none otherwise,
					// matching the integer check in updateData.
					quantityField.setMaxNumberOfFractionDigits(productType.isCatalogProductQuantityDecimal() ? 6 : 0);
				}
			}
		});

	}

	@Override
	protected void updateForm(boolean clone) {
		if (data != null) {
			productTypeField.setProductType(data.getProductType());
			quantityField.setValue(data.getAmount());
		}

		// Offers product types that are neither sold, purchased nor manufactured, or that are a
		// bill-of-materials parent kept by product type and included in revisions. Deleted types
		// are excluded either way.
		List<ProductType> list = session.createQuery("FROM ProductType pt WHERE ((selling = false AND purchasing = false AND manufactured = false) OR (pt IN (SELECT bom.parentProductType FROM BillOfMaterial bom WHERE bom.inventoryKeepingMethod = :ikm) AND includedInInventoryRevision = true)) AND deleted = false")
				.setParameter("ikm", InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE)
				.list();

		productTypeField.setCustomList(list);
	}

	@Override
	protected void updateData() {
		ProductType productType = productTypeField.getProductType(session);
		if (productType == null) {
			throw new FieldValidationException(I18n.i18n("InventoryRevisionQuickFixForm.ProductNotSelectedException", "Please select a product!"), productTypeField);
		}
		BigDecimal amount = quantityField.getValue();
		// An empty field and an entered zero are both rejected.
		if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
			throw new FieldValidationException(I18n.i18n("InventoryRevisionQuickFixForm.QuantityEmptyException", "Please enter a value!"), quantityField);
		} else if (!productType.isCatalogProductQuantityDecimal() && amount.setScale(0, BigDecimal.ROUND_DOWN).compareTo(amount) != 0) {
			throw new FieldValidationException(I18n.i18n("InventoryRevisionQuickFixForm.QuantityIsDecimalException", "Quantity should be an integer!"), quantityField);
		}

		assertProductTypeIsPartOfInventoryRevision(productType);

		// A new quick fix is created only when the form was opened without one, and all checks
		// above have passed before anything is written.
		if (data == null) {
			data = new InventoryRevisionQuickFixesForm.InventoryRevisionQuickFix();
		}
		data.setProductType(productType);
		data.setAmount(amount);
	}

	private void assertProductTypeIsPartOfInventoryRevision(ProductType productType) {
		if (!InventoryRevisionQuickFixesForm.containsEntriesForProductType(inventoryRevision, productType)) {
			throw new FieldValidationException(I18n.i18n("InventoryRevisionQuickFixForm.ProductTypeNotPartOfRevisionException", "This product was not part of the selected inventory revision!"), productTypeField);
		}
	}

	/**
	 * With no existing data, entering either field counts as a change; otherwise both fields are
	 * compared with the stored quick fix.
	 */
	@Override
	public boolean isModified() {
		return data == null ? quantityField.isEntered() || productTypeField.getProductType(session) != null :
				ObjectUtils.isDifferent(quantityField.getValue(), data.getAmount()) || ObjectUtils.isDifferent(productTypeField.getProductType(session), data.getProductType());
	}

	/**
	 * Loads the revision through the form's session, so the session must already be available.
	 */
	public void setInventoryRevisionSummary(InventoryRevisionSummary inventoryRevisionSummary) {
		this.inventoryRevision = inventoryRevisionSummary.getDataObject(session);
	}

	// Builds the product and quantity fields with their labels in a two-row grid.
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		// Two rows by two columns: labels on the left and their fields on the right.
		mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
		productTypeField = new JProductTypeField();
		mainPanel.add(productTypeField, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 3, null, null, null, 0, false));
		MgLabel productLabel = new MgLabel();
		productLabel.setText("Product:");
		productLabel.setZz_i18n("InventoryRevisionQuickFixForm.ProductLabel");
		mainPanel.add(productLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		MgLabel quantityLabel = new MgLabel();
		quantityLabel.setText("Quantity:");
		quantityLabel.setZz_i18n("InventoryRevisionQuickFixForm.QuantityLabel");
		mainPanel.add(quantityLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		quantityField = new MgQuantityField();
		quantityField.setColumns(10);
		quantityField.setMaxLength(20);
		// Allows six decimals until a product selection narrows it.
		quantityField.setMaxNumberOfFractionDigits(6);
		mainPanel.add(quantityField, new GridConstraints(1, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
	}

	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
