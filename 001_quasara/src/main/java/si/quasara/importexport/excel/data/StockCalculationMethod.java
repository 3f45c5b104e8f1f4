package si.quasara.importexport.excel.data;

/**
 * How the stock of a product is kept: not at all, by the product itself, by one other product, or
 * by its components.
 */
public enum StockCalculationMethod {
    NOT_CALCULATED, CALCULATED_ON_PRODUCT, CALCULATED_ON_OTHER_PRODUCT, CALCULATED_ON_COMPONENTS
}
