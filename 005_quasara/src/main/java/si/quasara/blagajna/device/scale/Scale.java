package si.quasara.blagajna.device.scale;

import si.quasara.blagajna.common.data.Money;

/**
 * Vmesnik weight scale.
 * 
 *
 */
public interface Scale {

    /** Inicializacija. */
    void init();

    /**
     * Dobi bruto težo v gramih.
     * 
     * @param barcode
     *            barkoda
     * @param unitPrice
     *            cena za enoto
     * @param precomputedGrossWeightInGrams
     *            predizračunana teža v gramih
     * @return bruto teža
     */
    Result getGrossWeightInGrams(String barcode, Money unitPrice, int precomputedGrossWeightInGrams);

    /**
     *
     * Wrapper for result type.
     */
    class Result {

        /**
         * Whole grams. ScaleAxis_BD_TW returns null instead of a Result when a response cannot be
         * parsed.
         */
        private int grossWeightInGrams;

        public Result(final int grossWeightInGrams) {
            this.grossWeightInGrams = grossWeightInGrams;
        }

        /**
         * Get gross weight in grams.
         * @return grossWeightInGrams
         */
        public int getGrossWeightInGrams() {
            return grossWeightInGrams;
        }

        @Override
        public String toString() {
            return "WeightScale.Result grossWeightInGrams: " + grossWeightInGrams;
        }
    }
}
