/*
 * Holds the choices for printing a product list: which codes to show, which price list to use, and
 * on/off flags for selling price, quantity summary and metrics. Code visibility is derived from
 * the single CodeOption rather than stored as separate booleans. Changing the option therefore
 * changes code and barcode visibility at once.
 */
package si.quasara.blagajna.inventory.gui;

import si.quasara.blagajna.inventory.gui.reservation.search.CodeOption;
import si.quasara.blagajna.product.catalog.data.PriceList;

public class CodeAndPriceListProductPrintingOptions {

    private CodeOption codeOption;
    private PriceList priceList;
    private boolean showSellingPrice;
    private boolean showQuantitySummary;
    private boolean showMetrics;

    /**
     * The short form turns all three display flags off.
     */
    public CodeAndPriceListProductPrintingOptions(CodeOption codeOption, PriceList priceList) {
        this(codeOption, priceList, false, false, false);
    }

    public CodeAndPriceListProductPrintingOptions(CodeOption codeOption, PriceList priceList, boolean showSellingPrice, boolean showQuantitySummary, boolean showMetrics) {
        this.codeOption = codeOption;
        this.priceList = priceList;
        this.showSellingPrice = showSellingPrice;
        this.showQuantitySummary = showQuantitySummary;
        this.showMetrics = showMetrics;
    }

    /**
     * Gives the same result as isShowCodes: true for CODE or BOTH.
     */
    public boolean isCodeVisible() {
        return isShowCodes();
    }

    /**
     * Gives the same result as isShowBarcodes: true for BARCODE or BOTH.
     */
    public boolean isEanCodeVisible() {
        return this.codeOption == CodeOption.BARCODE || this.codeOption == CodeOption.BOTH;
    }

    public CodeOption getCodeOption() {
        return codeOption;
    }

    public void setCodeOption(CodeOption codeOption) {
        this.codeOption = codeOption;
    }

    public PriceList getPriceList() {
        return priceList;
    }

    public void setPriceList(PriceList priceList) {
        this.priceList = priceList;
    }

    /**
     * NONE or a null option gives false here and in isShowBarcodes.
     */
    public boolean isShowCodes() {
        return this.codeOption == CodeOption.BOTH || this.codeOption == CodeOption.CODE;
    }

    public boolean isShowBarcodes() {
        return this.codeOption == CodeOption.BOTH || this.codeOption == CodeOption.BARCODE;
    }

    public boolean isShowSellingPrice() {
        return showSellingPrice;
    }

    public void setShowSellingPrice(boolean showSellingPrice) {
        this.showSellingPrice = showSellingPrice;
    }

    public boolean isShowQuantitySummary() {
        return showQuantitySummary;
    }

    public void setShowQuantitySummary(boolean showQuantitySummary) {
        this.showQuantitySummary = showQuantitySummary;
    }

    public boolean isShowMetrics() {
        return showMetrics;
    }

    public void setShowMetrics(boolean showMetrics) {
        this.showMetrics = showMetrics;
    }
}
