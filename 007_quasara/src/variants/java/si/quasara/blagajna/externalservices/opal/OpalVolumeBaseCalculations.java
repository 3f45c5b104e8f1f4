/*
 * Static pricing and volume rules the Opal importer uses to derive serving volumes,
 * bill-of-material quantities, selling prices and base prices from a catalog ident. Volumes of
 * 0.75 and 1.50 get fixed quantities, markups and divisors; other volumes fall back to division or
 * to the ident's own values.
 */
package si.quasara.blagajna.externalservices.opal;

import java.math.BigDecimal;

import si.quasara.opal.dto.CatalogIdent;
import si.quasara.opal.dto.ServingSize;

class OpalVolumeBaseCalculations {

	private static final BigDecimal VOLUME_075 = new BigDecimal("0.75");
	private static final BigDecimal VOLUME_075_DIVISOR = new BigDecimal(6);
	private static final BigDecimal VOLUME_075_BILL_OF_MATERIAL_QUANTITY = new BigDecimal("0.15385");
	private static final BigDecimal VOLUME_150 = new BigDecimal("1.50");
	private static final BigDecimal VOLUME_150_DIVISOR = new BigDecimal(14);
	private static final BigDecimal VOLUME_150_BILL_OF_MATERIAL_QUANTITY = new BigDecimal("0.10714");
	private static final BigDecimal SERVING_VOLUME_VINO = new BigDecimal("0.10");
	private static final BigDecimal SERVING_VOLUME_ZGANE_PIJACE = new BigDecimal("0.03");

	/**
	 * Codes 1 and 2 give fixed serving volumes of 0.10 and 0.03; any other serving size keeps the
	 * ident's volume.
	 */
	static BigDecimal getServingVolume(CatalogIdent product) {
		switch (product.getServingSize().getCode()) {
		case "1": return SERVING_VOLUME_VINO;
		case "2": return SERVING_VOLUME_ZGANE_PIJACE;
		default: return product.getVolume();
		}
	}

	/**
	 * Volumes compare by value, so 0.750 matches 0.75. Other non-zero volumes give servingVolume /
	 * volume at five decimals, e.g. 0.03 / 0.70 = 0.04286; a zero volume gives 1 instead of
	 * dividing.
	 */
	static BigDecimal getBillOfMaterialQuantity(BigDecimal volume, BigDecimal servingVolume) {
		if (volume.compareTo(VOLUME_075) == 0) {
			return VOLUME_075_BILL_OF_MATERIAL_QUANTITY;
		} else if (volume.compareTo(VOLUME_150) == 0) {
			return VOLUME_150_BILL_OF_MATERIAL_QUANTITY;
		} else if (volume.compareTo(BigDecimal.ZERO) != 0) {
			return servingVolume.divide(volume, 5,  BigDecimal.ROUND_HALF_UP);
		}
		return BigDecimal.ONE;
	}

	/**
	 * Only MERICA_ZA_VINO idents of 0.75 or 1.50 are marked up: 0.75 adds 10 below a price of 15
	 * and 15 from 15 up (12 becomes 22, 15 becomes 30), and 1.50 adds 30.
	 */
	static BigDecimal getSellingPrice(CatalogIdent product) {
		if (product.getServingSize().equals(ServingSize.MERICA_ZA_VINO)) {
			if (product.getVolume().compareTo(VOLUME_075) == 0) {
				return product.getPrice().add(
						product.getPrice().compareTo(new BigDecimal(15)) < 0 ?
								new BigDecimal(10) : new BigDecimal(15));
			} else if (product.getVolume().compareTo(VOLUME_150) == 0) {
				return product.getPrice().add(new BigDecimal(30));
			}
		}
		return product.getPrice();
	}

	/**
	 * For MERICA_ZA_VINO idents of 0.75 or 1.50 the current price is divided by 6 or 14 to one
	 * decimal, e.g. 30 / 14 = 2.1; all others return the bar price.
	 */
	static BigDecimal getBasePrice(CatalogIdent product) {
		if (product.getServingSize().equals(ServingSize.MERICA_ZA_VINO)) {
			if (product.getVolume().compareTo(VOLUME_075) == 0) {
				return product.getPrice().divide(VOLUME_075_DIVISOR, 1, BigDecimal.ROUND_HALF_UP);
			} else if (product.getVolume().compareTo(VOLUME_150) == 0) {
				return product.getPrice().divide(VOLUME_150_DIVISOR, 1, BigDecimal.ROUND_HALF_UP);
			}
		}
		return product.getCenaBar();
	}
}
