/*
 * Derives serving volumes, bill-of-material quantities and prices for drink catalog products from
 * their serving size and bottle volume. Only bottles of exactly 0.75 or 1.50 get the fixed
 * quantities, divisors and markups below. Other volumes fall back to a computed ratio or to the
 * product's own price fields. All methods are static and stateless, and each one reads the
 * product's getters independently.
 */
package si.quasara.blagajna.externalservices.opal;

import java.math.BigDecimal;

import si.quasara.opal.dto.CatalogIdent;
import si.quasara.opal.dto.ServingSize;

/**
 * Opis vrednosti in izračuna za različne scenarije prodaje in poslovanja s pijačami
 */
class OpalVolumeBaseCalculations {

    private static final BigDecimal VOLUME_075 = new BigDecimal("0.75");
    private static final BigDecimal VOLUME_075_DIVISOR = new BigDecimal(6);
    private static final BigDecimal VOLUME_075_BILL_OF_MATERIAL_QUANTITY = new BigDecimal("0.14286");

    private static final BigDecimal VOLUME_150 = new BigDecimal("1.50");
    private static final BigDecimal VOLUME_150_DIVISOR = new BigDecimal(14);
    private static final BigDecimal VOLUME_150_BILL_OF_MATERIAL_QUANTITY = new BigDecimal("0.07143");

	private static final BigDecimal SERVING_VOLUME_VINO = new BigDecimal("0.10");
	private static final BigDecimal SERVING_VOLUME_ZGANE_PIJACE = new BigDecimal("0.03");

    /**
     * Serving size code "1" gives 0.10 and code "2" gives 0.03. Any other code uses the product's
     * full volume as one serving.
     */
    static BigDecimal getServingVolume(final CatalogIdent product) {
        switch(product.getServingSize().getCode()) {
            case "1":
                return SERVING_VOLUME_VINO;
            case "2":
                return SERVING_VOLUME_ZGANE_PIJACE;
            default:
                return product.getVolume();
        }
    }

    /**
     * Volumes are matched with compareTo, so a scale difference such as 0.750 still hits the fixed
     * branch. For those two volumes servingVolume is ignored.
     */
    static BigDecimal getBillOfMaterialQuantity(final BigDecimal volume, final BigDecimal servingVolume) {
        if(volume.compareTo(VOLUME_075)==0) {
            return VOLUME_075_BILL_OF_MATERIAL_QUANTITY;
        }
        else if(volume.compareTo(VOLUME_150)==0) {
            return VOLUME_150_BILL_OF_MATERIAL_QUANTITY;
        }
        else if(volume.compareTo(BigDecimal.ZERO)!=0) {
		    // This gives the serving's share of the bottle to five decimals, rounded half-up. For
		    // example, 0.10 / 0.50 gives 0.20000.
		    return servingVolume.divide(volume, 5, BigDecimal.ROUND_HALF_UP);
		}

		// A zero volume returns ONE instead of dividing by zero.
		return BigDecimal.ONE;
	}

	static BigDecimal getSellingPrice(final CatalogIdent product) {
        if(product.getServingSize().equals(ServingSize.MERICA_ZA_VINO)) {
            if(product.getVolume().compareTo(VOLUME_075)==0) {
                // The markup depends on the price. A price of 12 is below 15, so it becomes 12 +
                // 13 = 25. A price of exactly 15 or more gets +18, so 20 becomes 38.
                return product.getPrice().add(product.getPrice().compareTo(new BigDecimal(15)) < 0 ? new BigDecimal(13): new BigDecimal(18));
            }
            else if(product.getVolume().compareTo(VOLUME_150)==0) {
                return product.getPrice().add(new BigDecimal(35));
            }
        }

        return product.getPrice();
    }

    static BigDecimal getBasePrice(final CatalogIdent product) {
        if(product.getServingSize().equals(ServingSize.MERICA_ZA_VINO)) {
            if(product.getVolume().compareTo(VOLUME_075)==0) {
                // Rounding is to one decimal, half-up. For example, a price of 20 / 6 gives 3.3.
                return product.getPrice().divide(VOLUME_075_DIVISOR, 1, BigDecimal.ROUND_HALF_UP);
            }
            else if(product.getVolume().compareTo(VOLUME_150)==0) {
                return product.getPrice().divide(VOLUME_150_DIVISOR, 1, BigDecimal.ROUND_HALF_UP);
            }
        }

        // Any other serving size or volume returns getCenaBar rather than getPrice.
        return product.getCenaBar();
    }
}
