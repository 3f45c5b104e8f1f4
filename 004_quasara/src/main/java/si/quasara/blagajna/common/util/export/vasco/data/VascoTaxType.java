/*
 * Maps a tax percentage to a Vasco tax-type string using one static table for input and one for
 * output. Because BigDecimal keys match by equals, which also compares scale, the percentage is
 * rescaled to two decimals before lookup. A rate with no entry yields null.
 */
package si.quasara.blagajna.common.util.export.vasco.data;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class VascoTaxType {
	
	/**
	 * HashMap accepts a null key; input lookups with a null percentage find the entry stored under
	 * it.
	 */
	private static final Map<BigDecimal, String> inputTypes = new HashMap<>();
	private static final Map<BigDecimal, String> outputTypes;
	
	static {
		inputTypes.put(new BigDecimal("8.50"), "ddv_nizja_vstopni");
		inputTypes.put(new BigDecimal("9.50"), "ddv_nizja_vstopni");
		inputTypes.put(new BigDecimal("20.00"), "ddv_visja_vstopni");
		inputTypes.put(new BigDecimal("22.00"), "ddv_visja_vstopni");
		inputTypes.put(new BigDecimal("8.00"), "pavsal_8");
		inputTypes.put(new BigDecimal("4.00"), "pavsal_4");
		inputTypes.put(new BigDecimal("0.00"), "oproscene_nabave");
		inputTypes.put(null, "ne_gre_v_knjigo");
		
		// BigDecimal.ZERO and 0.00 differ in equals, so both are mapped
		inputTypes.put(BigDecimal.ZERO, "oproscene_nabave");
		inputTypes.put(new BigDecimal("98.00"), "pridobitve_vstopni_visja_storitve");
		inputTypes.put(new BigDecimal("99.00"), "pridobitve_obracunani_visja_storitve");
		
		// The output table has no null key, so a null percentage on the output side yields null.
		outputTypes = new HashMap<>();
		outputTypes.put(BigDecimal.ZERO, "oproscen_promet_brez_pravice_do_odbitka");
		outputTypes.put(new BigDecimal("0.00"), "oproscen_promet_brez_pravice_do_odbitka");
		outputTypes.put(new BigDecimal("8.50"), "ddv_nizja_promet_znotraj_SLO");
		outputTypes.put(new BigDecimal("9.50"), "ddv_nizja_promet_znotraj_SLO");
		outputTypes.put(new BigDecimal("20.00"), "ddv_visja_promet_znotraj_SLO");
		outputTypes.put(new BigDecimal("22.00"), "ddv_visja_promet_znotraj_SLO");
	}
	
	/**
	 * Uses the output table.
	 */
	public static String getVascoTaxType(BigDecimal taxPercentage) {
		return getVascoTaxType(taxPercentage, false);
	}

	/**
	 * For example, 22 (scale 0) becomes 22.00 and matches; 22.5 becomes 22.50, present in neither
	 * table, so the result is null; 9.505 cannot reach two places without rounding, so setScale
	 * throws ArithmeticException.
	 */
	public static String getVascoTaxType(BigDecimal taxPercentage, boolean isInput) {
		if (taxPercentage != null) {
			taxPercentage = taxPercentage.setScale(2);
		}
		return isInput ? inputTypes.get(taxPercentage) : outputTypes.get(taxPercentage);
	}
}
