/*
 * Exports catalog products to a spreadsheet sheet, one row per product, with the price taken from
 * the price list given to the constructor.
 */
package si.quasara.blagajna.product;

import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.importexport.excel.AbstractExporter;
import si.quasara.importexport.excel.ExcelExporter;
import si.quasara.importexport.excel.Row;

public class CatalogProductWoltExporter extends AbstractExporter<CatalogProduct> {

	private final PriceList priceList;

	public CatalogProductWoltExporter(PriceList priceList) {
		this.priceList = priceList;
	}

	protected String getSheetTitle() {
		return "Prodajni artikli";
	}

	@Override
	protected Row convertToRow(CatalogProduct catalogProduct) {
		Row row = new Row();

		row.addCell(catalogProduct.getWoltPosId());
		row.addCell(catalogProduct.getName());
		
		// A product with no price in this list gets an empty price cell, so the later cells don't
		// shift.
		CatalogProductPrice price = catalogProduct.getPrice(priceList);
		row.addCell(price != null ? price.getGrossPrice() : null);
		
		row.addCell(catalogProduct.getLastModifiedBy());
		row.addCell(catalogProduct.getLastModifiedTimestamp());

		return row;
	}

	/**
	 * Column order here must match the order of cells added in convertToRow.
	 */
	protected void addHeaderRow(ExcelExporter exporter) {
		exporter.addRow();

		exporter.addColumn("Pos ID");
		exporter.addColumn("Naziv artikla");
		exporter.addColumn("Cena");
		exporter.addColumn("Zadnji spremenil");
		exporter.addColumn("Datum zadnje spremembe");
	}

}
