/*
 * Inline-editable table with one row per catalog product, used to enter new prices for a price
 * list. updateForm builds a Row for each product from its current unit value, its supplier gross
 * price and an old gross price taken from the given map. Edits to new net price, margin or margin
 * percent are all turned into a new gross price stored on the row. updateData then adds a
 * CatalogProductPrice to a product's history only where that new gross price differs from the
 * product's current price in the given list. While the table is displayed, a scanned barcode
 * starts editing the new gross price of the matching row.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelSetImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.PriceInputOption;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerAdapter;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.gui.table.DecimalTableCellEditor;
import si.quasara.common.gui.table.MoneyTableCellEditor;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.PriceUtils;

public class PriceListPricesTable extends JSuperTable {

	private Catalog catalog;
	/**
	 * A single instance is kept so that removeNotify unregisters the same listener that addNotify
	 * registered.
	 */
	private BarcodeScannerListener barcodeScannerListener = new MyBarcodeScannerListener();

	public PriceListPricesTable() {
		setTableColumnProviders(createTableColumnProviders());
		setInlineEditable(true);
		setName("PriceListPricesTable.Table");
		addRowAction(new BulkPriceChangeAction(this) {
			@Override
			protected List<BulkPriceChangeEntry> getEntries() {
				// The cast holds because every list element is a Row, and Row implements
				// BulkPriceChangeEntry.
				return (List<BulkPriceChangeEntry>) getSelectedObjects();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private List<? extends TableColumnProvider> createTableColumnProviders() {
		// The setting is read once, at construction, so a later change to it affects only tables
		// created after that.
		final PriceInputOption priceInputOption = GlobalSettings.getInstance().getPriceInputOption();
		// Columns turned off by a setting appear as null entries in this list.
		return Arrays.asList(
				new PropertyPathTableColumnProvider("categoryPath", I18n.i18n("PriceChangeForm.CatalogProductCategoryColumn", "Category"), String.class, "categoryPath"),
				new PropertyPathTableColumnProvider("catalogProductName", I18n.i18n("PriceChangeForm.CatalogProductNameColumn", "Catalog product"), String.class, "catalogProduct.name"),
				GlobalSettings.getInstance().isProductTypesVisible() ?
				new PropertyPathTableColumnProvider("productTypeName", I18n.i18n("PriceChangeForm.ProductNameColumn", "Product"), String.class, "catalogProduct.productType.name", false) : null,
				new PropertyPathTableColumnProvider("productTypeGroup", I18n.i18n("PriceChangeForm.ProductTypeGroupColumn", "Group"), String.class, "catalogProduct.productType.productTypeGroup.name", false),
				priceInputOption.containsNet() ?
				new PropertyPathTableColumnProvider("netUnitValue", I18n.i18n("PriceChangeForm.PurchasePriceColumn", "Purchase price"), Money.class, "netUnitValue") : null,
				priceInputOption.containsGross() ?
				new PropertyPathTableColumnProvider("grossUnitValue", I18n.i18n("PriceChangeForm.PurchasePriceWithVATColumn", "Purchase price with input VAT"), Money.class, "grossUnitValue") : null,
				priceInputOption.containsNet() ?
						new PropertyPathTableColumnProvider("netUnitSupplierPrice",
								I18n.i18n("PriceChangeForm.SupplierPriceColumn", "Supplier price"), Money.class, "netUnitSupplierPrice")
				: null,
				priceInputOption.containsGross() ?
						new PropertyPathTableColumnProvider("grossUnitSupplierPrice",
								I18n.i18n("PriceChangeForm.SupplierPriceWithVATColumn", "Supplier price with input VAT"), Money.class, "grossUnitSupplierPrice")
				: null,
				priceInputOption.containsNet() ?
						new PropertyPathTableColumnProvider("oldNetPrice",
								I18n.i18n("PriceChangeForm.OldNetPriceColumn", "Old net price"), Money.class, "oldNetPrice")
				: null,
				priceInputOption.containsGross() ?
						new PropertyPathTableColumnProvider("oldGrossPrice",
								I18n.i18n("PriceChangeForm.OldGrossPriceColumn", "Old gross price"), Money.class, "oldGrossPrice")
				: null,
				priceInputOption.containsNet() ?
						new PropertyPathTableColumnProvider("newNetPrice", I18n.i18n("PriceChangeForm.NewNetColumn", "New net price"), Money.class, "newNetPrice", new MoneyTableCellEditor()) {
							@Override
							public void setData(int rowIndex, Object object, Object data) {
								// A net edit is converted to gross by the row. Only the gross
								// value is stored, and the net column is derived from it again.
								Row entry = (Row) object;
								Money newNetPrice = (Money) data;
								entry.setNewNetPrice(newNetPrice);
							}
						}
				: null,
				priceInputOption.containsGross() ?
						new PropertyPathTableColumnProvider("newGrossPrice", I18n.i18n("PriceChangeForm.NewGrossColumn", "New gross price"), Money.class, "newGrossPrice", new MoneyTableCellEditor()) {
							@Override
							public void setData(int rowIndex, Object object, Object data) {
								Money newGrossPrice = (Money) data;
								Row entry = (Row) object;
								// Clearing the cell stores null. updateData then skips the row, so
								// no new price is written for it.
								entry.setNewGrossPrice(data == null ? null :
									newGrossPrice);
							}
						}
				: null,
				priceInputOption.containsGross() ?
						new PropertyPathTableColumnProvider("salesMargin",
								I18n.i18n("PriceChangeForm.SalesMarginColumn", "Sales Margin"), Money.class, "salesMargin", new MoneyTableCellEditor())
				: null,
				priceInputOption.containsGross() ?
						new PropertyPathTableColumnProvider("salesMarginPercentage",
								I18n.i18n("PriceChangeForm.SalesMarginPercentColumn", "Sales Margin %"), BigDecimal.class, "salesMarginPercent", new DecimalTableCellEditor())
				: null
		);
	}

	public void updateForm(Catalog catalog, Map<CatalogProduct, Money> catalogProductToGrossPriceMap) {
		this.catalog = catalog;
		// Row does not override equals, so the set holds one row per product and its order is not
		// fixed.
		Set<Row> rows = new HashSet<Row>();
		for (CatalogProduct catalogProduct : this.catalog.getProducts()) {
			ProductType productType = catalogProduct.getProductType();
			// The unit value is taken as of now, for the catalog's inventory group used in unit
			// value calculation.
			Money unitValue = productType.getUnitValue(this.catalog.getInventoryGroupForCalculatingUnitValue(), new Date());
			// A product missing from the map gets a null old gross price.
			Money grossPrice = catalogProductToGrossPriceMap.get(catalogProduct);
			rows.add(new Row(catalogProduct, unitValue, productType.getSupplierGrossPrice(), grossPrice));
		}
		setListModel(new MutableListModelSetImpl(rows));
	}

	@SuppressWarnings("unchecked")
	public void updateData(PriceList priceList) {
		// Only rows with a new gross price are checked. Example: current price 10.00 and new 10.00
		// adds nothing, while new 12.00 adds a history entry with 12.00.
		for (Row row : (List<Row>) getSuperTableModel().getList()) {
			Money newGrossPrice = row.getNewGrossPrice();
			if (newGrossPrice == null) {
				continue;
			}
			// A product with no price in this list yields null, so any new price it has counts as
			// different.
			CatalogProductPrice catalogProductPrice = row.getCatalogProduct().getPrice(priceList);
			Money oldGrossPrice = catalogProductPrice == null ? null : catalogProductPrice.getGrossPrice();
			if (ObjectUtils.isDifferent(newGrossPrice, oldGrossPrice)) {
				CatalogProductPrice newCatalogProductPrice = new CatalogProductPrice(row.getCatalogProduct(), newGrossPrice, priceList);
				row.getCatalogProduct().getPriceHistory().add(newCatalogProductPrice);
			}
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// The listener is registered only while the table is attached to a displayed hierarchy and
		// removed when the table is detached.
		BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
	}

	public String getTitle() {
		return I18n.i18n("PriceListPricesTable.Title", "Prices");
	}

	/**
	 * Only the new gross price can change after construction. Every net value, margin and
	 * percentage is computed from it and the fixed base values on each call.
	 */
	public static class Row implements BulkPriceChangeAction.BulkPriceChangeEntry {
		private CatalogProduct catalogProduct;
		private Money netUnitValue;
		private Money grossUnitSupplierPrice;
		private Money oldGrossPrice;
		private Money newGrossPrice;

		/**
		 * The constructor is private, so rows are only built by updateForm.
		 */
		private Row(CatalogProduct catalogProduct, Money netUnitValue, Money grossUnitSupplierPrice,
					Money oldGrossPrice) {
			this.catalogProduct = catalogProduct;
			this.netUnitValue = netUnitValue;
			this.oldGrossPrice = oldGrossPrice;
			this.grossUnitSupplierPrice = grossUnitSupplierPrice;
		}

		public String getCategoryPath() {
			return catalogProduct.getParentCategory().getPath();
		}

		@Override
		public CatalogProduct getCatalogProduct() {
			return catalogProduct;
		}

		@Override
		public Money getNetUnitValue() {
			return roundToCalculation(netUnitValue);
		}

		@Override
		public Money getGrossUnitValue() {
			// Gross unit value applies the product type's input tax type, while the sale price
			// conversions below use the catalog product's tax type.
			return round(PriceUtils.convertToGross(getNetUnitValue(), getCatalogProduct().getProductType().getInputTaxType()));
		}

		@Override
		public Money getNetUnitSupplierPrice() {
			// The supplier net price is derived from the stored supplier gross price with the
			// input tax type.
			return PriceUtils.convertToNet(getGrossUnitSupplierPrice(), getCatalogProduct().getProductType().getInputTaxType());
		}

		@Override
		public Money getGrossUnitSupplierPrice() {
			return grossUnitSupplierPrice;
		}

		@Override
		public Money getOldGrossPrice() {
			return oldGrossPrice;
		}

		@Override
		public Money getOldNetPrice() {
			return getOldNetPrice(true);
		}

		public Money getOldNetPrice(boolean roundToCalculation) {
			Money unroundedPrice = PriceUtils.convertToNet(getOldGrossPrice(), getCatalogProduct().getTaxType());
			// Passing false skips calculation rounding; getUnroundedNetPrice uses that path.
			return roundToCalculation ? roundToCalculation(unroundedPrice) : unroundedPrice;
		}

		public Money getNewGrossPrice() {
			return newGrossPrice;
		}

		@Override
		public void setNewGrossPrice(Money newPrice) {
			this.newGrossPrice = newPrice;
		}

		public Money getNewNetPrice() {
			return getNewNetPrice(true);
		}

		public Money getNewNetPrice(boolean roundToCalculation) {
			Money unroundedPrice = PriceUtils.convertToNet(getNewGrossPrice(), getCatalogProduct().getTaxType());
			return roundToCalculation ? roundToCalculation(unroundedPrice) : unroundedPrice;
		}

		@Override
		public void setNewNetPrice(Money newNetPrice) {
			// Net input is converted to gross with the catalog product's tax type, and only the
			// gross result is kept.
			setNewGrossPrice(PriceUtils.convertToGross(newNetPrice, getCatalogProduct().getTaxType()));
		}

		public Money getNewSalesMargin() {
			return PriceUtils.getSalesMargin(getNewNetPrice(), getNetUnitValue());
		}

		public void setNewSalesMargin(Money money) {
			// Sets an absolute margin over unit value: unit 8.00 with margin 2.00 gives a new net
			// price of 10.00. Nothing changes when the unit value is null.
			if (getNetUnitValue() != null)
				setNewNetPrice(getNetUnitValue().add(money));
		}

		public Money getOldSalesMargin() {
			return PriceUtils.getSalesMargin(getOldNetPrice(), getNetUnitValue());
		}

		public BigDecimal getNewSalesMarginPercent() {
			return PriceUtils.getSalesMarginPercent(getNewNetPrice(), getNetUnitValue());
		}

		public void setNewSalesMarginPercent(BigDecimal percent) {
			if (getNetUnitValue() != null)
				setNewNetPrice(getNetUnitValue().multiply(new BigDecimal(100).add(percent)).divide(new BigDecimal(100)));
		}

		public BigDecimal getOldSalesMarginPercent() {
			return PriceUtils.getSalesMarginPercent(getOldNetPrice(), getNetUnitValue());
		}

		public Money getUnroundedNetPrice() {
			// Picks the new net price if one is set, otherwise the old one. Both are unrounded by
			// calculation and cut to 8 decimal places.
			return (Money) ObjectUtils.coalesce(
					roundToDatabasePrecision(getNewNetPrice(false)),
					roundToDatabasePrecision(getOldNetPrice(false)));
		}

		public void setNetPrice(Money money) {
			setNewNetPrice(money);
		}

		public Money getGrossPrice() {
			// Shows the new gross price once one is entered, otherwise the old gross price.
			return (Money) ObjectUtils.coalesce(getNewGrossPrice(), getOldGrossPrice());
		}

		public void setGrossPrice(Money money) {
			setNewGrossPrice(money);
		}

		@Override
		public Money getSalesMargin() {
			// The new margin replaces the old one as soon as a new net price exists.
			return getNewNetPrice() == null ? getOldSalesMargin() : getNewSalesMargin();
		}

		public void setSalesMargin(Money money) {
			setNewSalesMargin(money);
		}

		@Override
		public BigDecimal getSalesMarginPercent() {
			return getNewNetPrice() == null ? getOldSalesMarginPercent() : getNewSalesMarginPercent();
		}

		public void setSalesMarginPercent(BigDecimal percent) {
			setNewSalesMarginPercent(percent);
		}

		private Money round(Money money) {
			return money == null ? null : money.round();
		}

		private Money roundToCalculation(Money money) {
			return money == null ? null : money.roundToCalculation();
		}

		private Money roundToDatabasePrecision(Money money) {
			return money == null ? null : money.round(8);
		}

	}

	private class MyBarcodeScannerListener extends BarcodeScannerAdapter {
		@Override
		public void barcodeScanned(BarcodeScannedEvent event) {
			// Checks rows in model order and stops at the first product type barcode that matches;
			// later matches are ignored.
			for(int i = 0; i < getSuperTableModel().getRowCount(); i++) {
				final Row entry = (Row) getSuperTableModel().getObjectAt(i);
				if(event.getBarcode().equals(entry.getCatalogProduct().getProductType().getBarcode())) {
					editCellAt(i, "newGrossPrice");
					break;
				}
			}
		}
	}

}
