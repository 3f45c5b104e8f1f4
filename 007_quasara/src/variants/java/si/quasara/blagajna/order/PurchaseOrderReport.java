/*
 * Builds the data for a Jasper purchase document report from a receipt document. The constructor
 * reloads the document in the report's session and fills a parameter map with header fields, tax
 * sub-report inputs and totals. It then creates a MyDataSource over the order lines, and
 * getParameters and getDataSource hand both to the report engine. When the organization unit
 * setting for printing sales prices and margin is on, a different template is used and extra sums
 * are computed against a price list. In that case the data source also looks up catalog prices
 * line by line to fill the per-line sales price and margin fields.
 */
package si.quasara.blagajna.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.order.invoice.ReceiptTaxSubReport;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;

public class PurchaseOrderReport extends AbstractReportData {
	/**
	 * Report parameters, keyed by the names the template reads. The constructor fills them once
	 * and getParameters returns the map as is.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();
	private MyDataSource dataSource;
	
	public PurchaseOrderReport(ReceiptDocument receiptDocument) {
		// The template is chosen by the same organization unit setting as the branch further down,
		// so the template with sales price and margin columns is picked exactly when those
		// parameters get filled.
		super(OrganizationUnitSettings.getInstance().isPrintSalesPriceAndMarginOnPurchaseOrders() ? "/si/quasara/blagajna/sale/report/PurchaseOrderWithSalesPricesReport.jasper" : "/si/quasara/blagajna/sale/report/PurchaseOrderReport.jasper", I18n.i18n("PurchaseOrderReport.Title", "Purchase document"));
		
		try {
			// The passed document is reloaded in the report's own session, so the order, lines and
			// parties read below come through that session.
			ReceiptDocument document = (ReceiptDocument) HibernateUtils.loadInSession(getSession(), receiptDocument);
			
			Order order = document.getOrder();
			ReceivedInvoice invoice = document.getOrder().getValidReceivedInvoice();
			parameters.put("number", document.getNumber().getFullNumber());
			parameters.put("date", I18n.i18n(document.getDocumentTimestamp(), DateFormatKey.SHORT_DATE));
			PartySummary vendor = order.getVendor();
			parameters.put("vendor", vendor == null ? "" : vendor.getName());
			PartySummary purchaser = order.getPurchaser();
			parameters.put("purchaser", purchaser == null ? "" : purchaser.getName());
			PartySummary deliveryReceiver = order.getDeliveryReceiver();
			// The delivery receiver is printed only when the default party has more than one sub
			// unit; otherwise the parameter is null.
			boolean moreThanOneOrgUnit = PartyUtils.findSubUnits(Party.defaultParty(), true).size() > 1;
			parameters.put("deliveryReceiver", deliveryReceiver == null || !moreThanOneOrgUnit ? null : deliveryReceiver.getName());
			parameters.put("documentNumber", document.getDispatchDocumentNumber());
			parameters.put("documentDate", I18n.i18n(document.getDispatchDocumentDate(), DateFormatKey.SHORT_DATE));
			// Without a valid received invoice, the invoice fields become empty strings rather
			// than null.
			parameters.put("invoiceNumber", invoice == null ? "" : invoice.getInvoiceNumber());
			parameters.put("invoiceDate", invoice == null ? "" : I18n.i18n(invoice.getDocumentTimestamp(), DateFormatKey.SHORT_DATE));
			parameters.put("paymentDueDate", invoice == null ? "" : I18n.i18n(invoice.getPaymentDueDate(), DateFormatKey.SHORT_DATE));
			parameters.put("bookingDate", I18n.i18n(order.getCreatedTimestamp(), DateFormatKey.SHORT_DATE));
			parameters.put("receivedDate", I18n.i18n(document.getDocumentTimestamp(), DateFormatKey.SHORT_DATE));
			parameters.put("comment", order.getDescription());
			
			// Labels:
			parameters.put("A4NameLabel", "\nNaziv");
			parameters.put("A4QuantityLabel", "\nKoli\u010dina");
			parameters.put("A4PricePerUnitLabel", "Cena\nbrez DDV");
			parameters.put("A4DiscountLabel", "\nPopust");
			parameters.put("A4TaxNameLabel", "\nDDV");
			parameters.put("AmountLabel", "Znesek\nbrez DDV");
					
			Currency currency = order.getCurrency();
			parameters.put("currency", currency == null ? null : currency.getCode());
			parameters.put("showBarcodeAndCode", OrganizationUnitSettings.getInstance().isPrintBarcodesAndCodesOnA4Receipt());
			
			// The tax breakdown is built from the order's tax lines and order lines, with an empty
			// second list. Its data source, parameters and report object are passed to the
			// template as sub-report inputs.
			ReceiptTaxSubReport receiptTaxSubReport = new ReceiptTaxSubReport(order.getTaxLines(), new ArrayList<>(), order.getOrderLines(), order.getLanguage(), false);
			parameters.put("TaxDataSource", receiptTaxSubReport.getDataSource());
			parameters.put("TaxParameters", receiptTaxSubReport.getParameters(true));
			parameters.put("TaxSubReport", ReceiptTaxSubReport.getReport());
			
			// The header net total adds each line's net total with only its own line discount,
			// rounded to calculation precision before adding; lines of 10.00 and 5.50 give 15.50.
			// It stays null when the order has no lines.
			Money totalNet = null;
			for (OrderLine orderLine : order.getOrderLines()) {
				totalNet = totalNet == null ? orderLine.getNetTotalWithOnlyOrderLineDiscount().roundToCalculation() : totalNet.add(orderLine.getNetTotalWithOnlyOrderLineDiscount().roundToCalculation());
			}
			Money totalGross = OrderLine.calculateGrossTotal(order.getOrderLines());
			parameters.put("totalLabel", "Skupaj brez DDV:");
			parameters.put("grandTotal", totalNet == null ? null : I18n.i18n(totalNet.roundToCalculation(), true));
			parameters.put("totalAmountWithVAT", I18n.i18n(totalGross, true));
			// The VAT shown is the gross total minus that net total; for example, gross 18.91 and
			// net 15.50 give VAT 3.41.
			Money vatAmount = totalGross.subtract(totalNet);
			parameters.put("VATamount", I18n.i18n(vatAmount.roundToCalculation(), true));
			
			Money sumTotalSalesPrice = null;
			Money sumTotalPrice = null;
			Money sumTotalSalesPriceWithVAT = null;
			// These sums are computed only with the setting on. All three start null, and each
			// line's value is added with the running sum as the argument.
			if (OrganizationUnitSettings.getInstance().isPrintSalesPriceAndMarginOnPurchaseOrders()) {
				// Catalog prices are looked up at the order's creation time, not at the receipt
				// document's date.
				Date dateReceived = document.getOrder().getCreatedTimestamp();
				PriceList priceList = OrganizationUnitSettings.getInstance().getReceiptDocumentPriceList();
				// Without a configured receipt-document price list, the first price list of the
				// organization unit's catalog is used.
				if (priceList == null) {
					priceList = (PriceList) OrganizationUnitSettings.getInstance().getCatalog().getPriceLists().get(0);
				}
				for (OrderLine orderLine : order.getOrderLines()) {
					// Purchase cost here uses the line net total after both discounts and
					// additional charges, unlike the header net total above, which applies only
					// the line discount.
					Money orderLineNetTotal = orderLine.getNetTotalWithBothDiscountsAndAdditionalCharges().roundToCalculation();
					sumTotalPrice = orderLineNetTotal.add(sumTotalPrice);

					// A line with no catalog price adds to the purchase sum but not to either
					// sales sum.
					CatalogProductPrice catalogProductPrice = getCatalogProductPrice(orderLine, priceList, dateReceived);
					if (catalogProductPrice != null) {
						BigDecimal orderLineQuantityAmount = orderLine.getQuantity().getAmount();
	
						// Each sales sum adds the catalog unit price times the ordered quantity,
						// rounded per line; a unit net price of 2.50 times quantity 4 adds 10.00.
						sumTotalSalesPrice = catalogProductPrice.getNetPrice().multiply(orderLineQuantityAmount).round().add(sumTotalSalesPrice);
						sumTotalSalesPriceWithVAT = catalogProductPrice.getGrossPrice().multiply(orderLineQuantityAmount).round().add(sumTotalSalesPriceWithVAT);
					}
				}
				
				// The margin is total net sales minus total purchase cost, for example sales 10.00
				// and cost 7.00 give 3.00. It is left empty when no sales sum exists or the two
				// currencies differ.
				Money sumMarginAmount = sumTotalSalesPrice != null && sumTotalSalesPrice.getCurrency().equals(sumTotalPrice.getCurrency()) ? sumTotalSalesPrice.subtract(sumTotalPrice) : null;
				parameters.put("sumTotalSalesPrice", sumTotalSalesPrice == null ? "" : I18n.i18n(sumTotalSalesPrice, true));
				parameters.put("sumTotalPrice", I18n.i18n(sumTotalPrice, true));
				// Sales VAT is derived as the gross sales sum minus the net sales sum rather than
				// summed per line.
				parameters.put("sumTotalSalesVAT", sumTotalSalesPriceWithVAT == null ? "" : I18n.i18n(sumTotalSalesPriceWithVAT.subtract(sumTotalSalesPrice), true));
				parameters.put("sumTotalSalesPriceWithVAT", sumTotalSalesPriceWithVAT == null ? "" : I18n.i18n(sumTotalSalesPriceWithVAT, true));
				parameters.put("sumMarginAmount", sumMarginAmount == null ? "" : I18n.i18n(sumMarginAmount, true));

				// Passing the price list and date makes the data source look up catalog prices for
				// each line. The one-argument constructor leaves both null, so next skips that
				// lookup.
				dataSource = new MyDataSource(order.getOrderLines(), priceList, dateReceived);
			} else {
				dataSource = new MyDataSource(order.getOrderLines());
			}
		} catch (JRException e) {
			// A JRException raised inside the block is rethrown unchecked, since the constructor
			// declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}

	@Override
	public Map<String, Object> getParameters() {
		return parameters;
	}
	
	@Override
	public JRDataSource getDataSource() {
		return dataSource;
	}
	
	/**
	 * Picks the price with the lowest net amount among the prices returned for the given price
	 * list and date by the product type's not deleted catalog products. Prices without a net
	 * amount are skipped, and null is returned when none qualifies. For example, net prices of
	 * 3.20 and 2.90 yield the 2.90 one.
	 */
	private static CatalogProductPrice getCatalogProductPrice(OrderLine orderLine, PriceList priceList, Date dateReceived) {
		CatalogProductPrice catalogProductPrice = null;
		for (CatalogProduct catalogProduct : orderLine.getProductType().getNotDeletedCatalogProducts()) {
			CatalogProductPrice productPrice = catalogProduct.getPrice(priceList, dateReceived);
			if (productPrice != null && productPrice.getNetPrice() != null && (catalogProductPrice == null || catalogProductPrice.getNetPrice().compareTo(productPrice.getNetPrice()) > 0)) {
				catalogProductPrice = productPrice;
			}
		}
		
		return catalogProductPrice;
	}

	/**
	 * Rewindable Jasper data source over order lines. next advances the iterator and caches the
	 * current line. When a price list was given, it also caches that line's cheapest catalog net
	 * and gross prices, which getFieldValue reads.
	 */
	public static class MyDataSource implements JRRewindableDataSource {
		private Iterator<OrderLine> iterator;
		private OrderLine orderLine;
		CatalogProduct catalogProduct;
		private Money catalogProductNetPrice;
		private Money catalogProductGrossPrice;
		private PriceList priceList;
		private Date dateReceived;
		private List<OrderLine> lines;
		
		public MyDataSource(List<OrderLine> lines) {
			this.lines = lines;
			this.iterator = lines.iterator();
		}
		
		public MyDataSource(List<OrderLine> lines, PriceList priceList, Date dateReceived) {
			this.lines = lines;
			this.iterator = lines.iterator();
			this.priceList = priceList;
			this.dateReceived = dateReceived;
		}

		@Override
		public void moveFirst() throws JRException {
			// Rewinding creates a fresh iterator over the same list. The cached line and prices
			// are replaced on the next call to next.
			this.iterator = lines.iterator();
		}

		@Override
		public boolean next() throws JRException {
			if (iterator.hasNext()) {
				this.orderLine = iterator.next();
				// The prices are reset to null when no catalog price is found, so values from a
				// previous line are not carried over.
				if (priceList != null) {
					CatalogProductPrice productPrice = getCatalogProductPrice(orderLine, priceList, dateReceived);
					catalogProductNetPrice = productPrice == null ? null : productPrice.getNetPrice();
					catalogProductGrossPrice = productPrice == null ? null : productPrice.getGrossPrice();
				}
				
				return true;
			}
			
			return false;
		}

		@Override
		public Object getFieldValue(JRField jrField) throws JRException {
			// Each branch answers one template field name from the current cached line; an unknown
			// name returns null.
			if ("productName".equals(jrField.getName())) {
				return orderLine.getProductName();
			}
			if ("productDescription".equals(jrField.getName())) {
				return orderLine.getDescription();
			}
			if ("productCode".equals(jrField.getName())) {
				return orderLine.getProductType().getCode();
			}
			if ("quantity".equals(jrField.getName())) {
				return I18n.i18n(orderLine.getQuantity().getAmount());
			}
			if ("pricePerUnit".equals(jrField.getName())) {
				return I18n.i18n(orderLine.getNetUnitPrice().roundToCalculation(), true);
			}
			if ("totalPrice".equals(jrField.getName())) {
				return I18n.i18n(orderLine.getNetTotalWithBothDiscountsAndAdditionalCharges().roundToCalculation(), true);
			}
			if ("discountPercent".equals(jrField.getName())) {
				return orderLine.getDiscount() == null ? null : orderLine.getDiscount().toString();
			}
			if ("taxType".equals(jrField.getName())) {
				// A line without tax shows a fixed 0% label instead of a tax type name.
				if (orderLine.getTaxOnLine() == null) {
					return "0%";
				}
				return orderLine.getTaxOnLine().getTaxType().getName();
			}
			if ("metric".equals(jrField.getName())) {
				return orderLine.getQuantity().getMetric().getCode();
			}
			if ("salesPricePerUnit".equals(jrField.getName())) {
				// The sales price columns use the gross catalog price. They are empty strings when
				// no catalog price was found or no price list was given.
				return catalogProductGrossPrice == null ? "" : I18n.i18n(catalogProductGrossPrice.round(), true);
			}
			if ("totalSalesPrice".equals(jrField.getName())) {
				return catalogProductGrossPrice == null ? "" : I18n.i18n(catalogProductGrossPrice.multiply(orderLine.getQuantity().getAmount()).round(), true);
			}
			if ("marginPercent".equals(jrField.getName())) {
				// Margin percent is the per-unit margin over the purchase unit price after
				// discounts and charges, rounded half up to one decimal. A sales net price of
				// 12.00 against a purchase price of 10.00 gives 20.0.
				Money orderLineNetUnitPrice = orderLine.getNetUnitPriceWithBothDiscountsAndAdditionalCharges();
				BigDecimal orderLineNetUnitPriceAmount = orderLineNetUnitPrice.getAmount();

				// A margin is computed only when the catalog price and the line price share a
				// currency; otherwise the field is an empty string.
				if (catalogProductNetPrice != null && catalogProductNetPrice.getCurrency().equals(orderLineNetUnitPrice.getCurrency())) {
					BigDecimal netSalesPrice = catalogProductNetPrice.getAmount();
					BigDecimal marginAmountPerUnit = netSalesPrice.subtract(orderLineNetUnitPriceAmount);
					
					BigDecimal marginPercent = null;
					// A zero purchase price leaves marginPercent null instead of dividing by zero,
					// and that null is what gets formatted.
					if (orderLineNetUnitPriceAmount.compareTo(BigDecimal.ZERO) != 0) {
						marginPercent = marginAmountPerUnit.multiply(new BigDecimal(100)).divide(orderLineNetUnitPriceAmount, 1, RoundingMode.HALF_UP);
					}
					return I18n.i18n(marginPercent);
				}
				
				return "";
			}
			if ("marginAmount".equals(jrField.getName())) {
				Money orderLineNetUnitPrice = orderLine.getNetUnitPriceWithBothDiscountsAndAdditionalCharges();

				if (catalogProductNetPrice != null && catalogProductNetPrice.getCurrency().equals(orderLineNetUnitPrice.getCurrency())) {
					// The total margin is the unit margin times the quantity, rounded after
					// multiplying; (12.00 − 10.00) × 3 gives 6.00.
					return I18n.i18n(catalogProductNetPrice.subtract(orderLineNetUnitPrice).multiply(orderLine.getQuantity().getAmount()).round(), true);
				}
				
				return "";
			}
			if ("productBarcode".equals(jrField.getName())) {
				return orderLine.getProductType().getBarcode();
			}

			return null;
		}
	}
}
