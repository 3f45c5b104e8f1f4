/*
 * Defines a fixed set of built-in service products and indexes them by their prefixed barcode in a
 * shared map. The map is filled once in the static initializer, after every constant is built.
 * isHardcoded and get recognise a ProductType by matching its stored barcode against these
 * products. load looks the product up by barcode in the given Hibernate session and, when no row
 * exists, builds one from the constant's fields and saves it in a transaction.
 */
package si.quasara.blagajna.product.data;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.common.hibernate.SessionSafeOperation;
import si.quasara.common.hibernate.TransactionSafeOperation;
import si.quasara.common.util.StringUtils;

public class HardcodedProductsManager {

	public static final HardcodedProduct TIP_PRODUCT = new HardcodedProduct(
			ProductTypeType.SERVICE,
			"Napitnina na POS terminalu",
			"",
			"000000000",
			"[MGHP-TIP]",
			"/MGHP-TIP/",
			false);

	public static final HardcodedProduct WOLT_UNKNOWN_PRODUCT = new HardcodedProduct(
			ProductTypeType.SERVICE,
			"Neznan Wolt artikel",
			"",
			"000000001",
			"[WOLT-UNKNOWN]",
			"/WOLT-UNKNOWN/",
			true);

	public static final HardcodedProduct WOLT_DELIVERY_AND_FEE_PRODUCT_LO_VAT = new HardcodedProduct(
			ProductTypeType.SERVICE,
			"Dostava in cena storitve 9.5%",
			"",
			"000000002",
			"[WOLT-DELIVERY-FEE]",
			"/WOLT-DELIVERY-FEE/",
			true);

	public static final HardcodedProduct WOLT_DELIVERY_AND_FEE_PRODUCT_HI_VAT = new HardcodedProduct(
			ProductTypeType.SERVICE,
			"Dostava in cena storitve 22%",
			"",
			"000000004",
			"[WOLT-DELIVERY-FEE-HI-VAT]",
			"/WOLT-DELIVERY-FEE-HI-VAT/",
			true);

	public static final HardcodedProduct WOLT_DISCOUNT_PRODUCT = new HardcodedProduct(
			ProductTypeType.SERVICE,
			"Wolt popust",
			"",
			"000000003",
			"[WOLT-DISCOUNT]",
			"/WOLT-DISCOUNT/",
			true);

	public static final HardcodedProduct SLORDER_UNKNOWN_PRODUCT = new HardcodedProduct(
			ProductTypeType.SERVICE,
			"Neznan Slorder artikel",
			"",
			"000000010",
			"[SLORDER-UNKNOWN]",
			"/SLORDER-UNKNOWN/",
			true);

	/**
	 * Keyed by getBarcode(), which includes the prefix, so lookups must use a stored ProductType
	 * barcode rather than the raw suffix passed to the constructor. Two constants with the same
	 * barcode would leave only the later one in the map.
	 */
	public static Map<String, HardcodedProduct> products = new HashMap<String, HardcodedProduct>();

	static {
		products.put(TIP_PRODUCT.getBarcode(), TIP_PRODUCT);
		products.put(WOLT_UNKNOWN_PRODUCT.getBarcode(), WOLT_UNKNOWN_PRODUCT);
		products.put(WOLT_DELIVERY_AND_FEE_PRODUCT_LO_VAT.getBarcode(), WOLT_DELIVERY_AND_FEE_PRODUCT_LO_VAT);
		products.put(WOLT_DELIVERY_AND_FEE_PRODUCT_HI_VAT.getBarcode(), WOLT_DELIVERY_AND_FEE_PRODUCT_HI_VAT);
		products.put(WOLT_DISCOUNT_PRODUCT.getBarcode(), WOLT_DISCOUNT_PRODUCT);
		products.put(SLORDER_UNKNOWN_PRODUCT.getBarcode(), SLORDER_UNKNOWN_PRODUCT);
	}

	public static boolean isHardcoded(ProductType productType, HardcodedProduct hardcodedProduct) {
		if (productType == null) {
			return false;
		}
		// A null barcode is turned into a value before equals is called, so the result is false
		// rather than an exception, because a hardcoded barcode is never empty.
		return StringUtils.emptyIfNull(productType.getBarcode()).equals(hardcodedProduct.getBarcode());
	}

	public static boolean isHardcoded(ProductType productType) {
		if (productType == null) {
			return false;
		}
		// A null barcode gives false, because none of the map's keys is null.
		return products.containsKey(productType.getBarcode());
	}

	public static HardcodedProduct get(ProductType productType) {
		// Unlike isHardcoded, a null productType throws here, and a product that is not hardcoded
		// yields null.
		return products.get(productType.getBarcode());
	}

	public static ProductType load(final HardcodedProduct hardcodedProduct, Session session) {
		return new SessionSafeOperation<ProductType>() {
			@Override
			protected ProductType performOperation(Session session) {
				// The prefixed barcode serves as the product's identity in the database, so a row
				// created earlier is reused instead of being created again.
				ProductType product = ProductTypeDAO.getInstance(session).findByBarcode(hardcodedProduct.getBarcode());
				if (product == null) {
					return createHardcodedInDatabase(hardcodedProduct, session);
				} else {
					return product;
				}
			}
		}.execute(session);
	}

	private static ProductType createHardcodedInDatabase(final HardcodedProduct hardcodedProduct, Session session) {
		// The row is built with the code rather than the export code, and with the metric that
		// MetricDAO findX returns.
		final ProductType newProductType =
			new ProductType(
				hardcodedProduct.getType(),
				false,
				hardcodedProduct.getCode(),
				hardcodedProduct.getName(),
				hardcodedProduct.getDescription(),
				MetricDAO.getInstance(session).findX(),
				hardcodedProduct.getBarcode());
		// Selling is set before the save, so the saved row carries the constant's flag.
		newProductType.setSelling(hardcodedProduct.isSelling());
		// The save runs inside its own TransactionSafeOperation, nested within the
		// SessionSafeOperation that load opened on the same session.
		return new TransactionSafeOperation<ProductType>() {

			@Override
			protected ProductType performOperation(Session session) {
				newProductType.save(session);
				return newProductType;
			}
		}.execute(session);
	}
}
