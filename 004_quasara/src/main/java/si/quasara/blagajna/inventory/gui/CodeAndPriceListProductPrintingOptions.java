/*
 * Carries the choices for printing a product list: which codes to show, which price list to use,
 * and three display flags. Code visibility is derived from a single CodeOption and is not stored
 * separately, so changing codeOption switches both code checks at once.
 */
package si.quasara.blagajna.inventory.gui;

import si.quasara.blagajna.product.catalog.data.PriceList;

public class CodeAndPriceListProductPrintingOptions {
    private CodeOption codeOption;
    private PriceList priceList;
    private boolean showSellingPrice;
    private boolean showQuantitySummary;
    private boolean showMetrics;

    /**
     * Leaves the selling price, the quantity summary and the metrics turned off.
     */
    public CodeAndPriceListProductPrintingOptions(CodeOption codeOption, PriceList priceList) {
        this(codeOption, priceList, false, false, false);
    }

    public CodeAndPriceListProductPrintingOptions(CodeOption codeOption, PriceList priceList, boolean showSellingPrice,
                                                  boolean showQuantitySummary, boolean showMetrics) {
        this.codeOption = codeOption;
        this.priceList = priceList;
        this.showSellingPrice = showSellingPrice;
        this.showQuantitySummary = showQuantitySummary;
        this.showMetrics = showMetrics;
    }

    /**
     * Gives the same answer as isShowCodes: true for CODE or BOTH.
     */
    public boolean isCodeVisible() {
        return isShowCodes();
    }

    /**
     * Gives the same answer as isShowBarcodes: true for BARCODE or BOTH; NONE hides both kinds of
     * code.
     */
    public boolean isEanCodeVisible() {
        return codeOption == CodeOption.BARCODE || codeOption == CodeOption.BOTH;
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

    public boolean isShowCodes() {
        return codeOption == CodeOption.BOTH || codeOption == CodeOption.CODE;
    }

    public boolean isShowBarcodes() {
        return codeOption == CodeOption.BOTH || codeOption == CodeOption.BARCODE;
    }

    /**
     * BOTH is the only value that makes isShowCodes and isShowBarcodes both true.
     */
    public enum CodeOption {
        NONE, CODE, BARCODE, BOTH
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
