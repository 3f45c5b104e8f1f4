/*
 * Builds the per-line article record that is marshalled by JAXB into XML elements such as
 * articlecode, qty, price and vat for the external invoicing export. The static from method maps
 * one order line to a new Article. Lines with a discount, or any line on a document with a
 * discount, collapse into quantity 1, with line totals in the unit price fields. The two add
 * methods then accumulate further order lines or articles into such a record. Before summing, they
 * check that the product or tax type matches.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.ObjectUtils;

/**
 * Field access makes JAXB bind the private fields directly under the given element names, so
 * getters and setters do not shape the XML; fields left null, such as group codes when a product
 * has no group, are not written as elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Article {

    @XmlElement(name = "article_desc")
    private String productName;

    @XmlElement(name = "articlecode")
    private String productCode;

    @XmlElement(name = "group_a_id")
    private String productGroup1Code;
    @XmlElement(name = "group_a_desc")
    private String productGroup1Description;

    @XmlElement(name = "group_b_id")
    private String productGroup2Code;
    @XmlElement(name = "group_b_desc")
    private String productGroup2Description;

    @XmlElement(name = "qty")
    private BigDecimal quantityAmount;
    @XmlElement(name = "price")
    private BigDecimal grossUnitPriceAmount;
    @XmlElement(name = "price_net")
    private BigDecimal netUnitPriceAmount;
    @XmlElement(name = "discount")
    private BigDecimal discountAmount;
    @XmlElement(name = "vat")
    private BigDecimal vatAmount;
    @XmlElement(name = "vat_pct")
    private BigDecimal vatPercentage;
    @XmlElement(name = "vat_code")
    private String vatCode;

    public Article() {
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductGroup1Code() {
        return productGroup1Code;
    }

    public void setProductGroup1Code(String productGroup1Code) {
        this.productGroup1Code = productGroup1Code;
    }

    public String getProductGroup1Description() {
        return productGroup1Description;
    }

    public void setProductGroup1Description(String productGroup1Description) {
        this.productGroup1Description = productGroup1Description;
    }

    public String getProductGroup2Code() {
        return productGroup2Code;
    }

    public void setProductGroup2Code(String productGroup2Code) {
        this.productGroup2Code = productGroup2Code;
    }

    public String getProductGroup2Description() {
        return productGroup2Description;
    }

    public void setProductGroup2Description(String productGroup2Description) {
        this.productGroup2Description = productGroup2Description;
    }

    public BigDecimal getQuantityAmount() {
        return quantityAmount;
    }

    public void setQuantityAmount(BigDecimal quantityAmount) {
        this.quantityAmount = quantityAmount;
    }

    public BigDecimal getGrossUnitPriceAmount() {
        return grossUnitPriceAmount;
    }

    public void setGrossUnitPriceAmount(BigDecimal grossUnitPriceAmount) {
        this.grossUnitPriceAmount = grossUnitPriceAmount;
    }

    public BigDecimal getNetUnitPriceAmount() {
        return netUnitPriceAmount;
    }

    public void setNetUnitPriceAmount(BigDecimal netUnitPriceAmount) {
        this.netUnitPriceAmount = netUnitPriceAmount;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public BigDecimal getVatAmount() {
        return vatAmount;
    }

    public void setVatAmount(BigDecimal vatAmount) {
        this.vatAmount = vatAmount;
    }

    public BigDecimal getVatPercentage() {
        return vatPercentage;
    }

    public void setVatPercentage(BigDecimal vatPercentage) {
        this.vatPercentage = vatPercentage;
    }

    public String getVatCode() {
        return vatCode;
    }

    public void setVatCode(String vatCode) {
        this.vatCode = vatCode;
    }

    /**
     * Without any discount, the unit prices are copied as is and vat is the per-unit difference
     * gross minus net. With a discount on the line or on the document, the article turns into a
     * single item whose name carries the original quantity. That item's prices hold the
     * undiscounted line totals, and its vat and discount are line amounts. Tax code and percentage
     * stay null when the line has no tax type.
     */
    public static Article from(OrderLine line, boolean documentHasDiscount) {
        Article article = new Article();

        ProductType product = line.getProductType();
        article.setProductCode(String.valueOf(product.getId()));
        article.setProductName(product.getName());
        ProductTypeGroup productGroup = product.getProductTypeGroup();
        if (productGroup != null) {
            article.setProductGroup1Code(String.valueOf(productGroup.getId()));
            article.setProductGroup1Description(productGroup.getName());
        }
        CatalogProduct catalogProduct = line.getCatalogProduct();
        if (catalogProduct != null) {
            // The parent category is read without a null check, so any catalog product on a line
            // is expected to have one.
            article.setProductGroup2Code(String.valueOf(catalogProduct.getParentCategory().getId()));
            article.setProductGroup2Description(catalogProduct.getParentCategory().getName());
        }
        BigDecimal quantityAmount = line.getQuantity().getAmount();
        BigDecimal grossUnitPrice = line.getGrossUnitPrice().getAmount();
        BigDecimal netUnitPrice = line.getNetUnitPrice().getAmount();
        // Per-unit VAT here is the unrounded gross minus net unit price, e.g. gross 12.20 and net
        // 10.00 give 2.20.
        BigDecimal vatAmount = line.getGrossUnitPrice().subtract(line.getNetUnitPrice()).getAmount();

        BigDecimal discountAmount = BigDecimal.ZERO;
        boolean lineHasDiscount = line.getDiscount() != null && line.getDiscount().isNotZero();
        if (documentHasDiscount || lineHasDiscount) {
            // Discounted lines are exported as a single item carrying the line totals
            article.setProductName(String.format("%sx %s", quantityAmount, product.getName()));
            quantityAmount = BigDecimal.ONE;
            grossUnitPrice = line.getGrossTotalWithoutDiscounts().getAmount();
            netUnitPrice = line.getNetTotalWithoutDiscounts().getAmount();
            // Unlike the non-discounted path, this VAT is the line's tax after both discounts,
            // rounded.
            vatAmount = line.getTaxTotalWithBothDiscounts().round().getAmount();
            // The discount is the gross difference for the whole line, e.g. 12.00 without
            // discounts and 10.80 with both discounts gives 1.20.
            discountAmount = line.getGrossTotalWithoutDiscounts().subtract(line.getGrossTotalWithBothDiscounts()).getAmount();
        }
        article.setQuantityAmount(quantityAmount);
        article.setGrossUnitPriceAmount(grossUnitPrice);
        article.setNetUnitPriceAmount(netUnitPrice);
        article.setVatAmount(vatAmount);
        article.setDiscountAmount(discountAmount);
        TaxType taxType = line.getTaxType();
        if (taxType != null) {
            article.setVatCode(taxType.getCode());
            article.setVatPercentage(taxType.getPercentage());
        }

        return article;
    }

    /**
     * Sums another order line into this record: its undiscounted gross and net totals go into the
     * unit price fields, and its discount and tax after both discounts go into the matching
     * fields; quantity is left unchanged. The line must carry the same product id as productCode
     * and the same tax code and percentage, otherwise an AssertionError is thrown before anything
     * is changed. The added tax total is not rounded here.
     */
    public void add(OrderLine line) {
        ProductType productType = line.getProductType();
        if (!String.valueOf(productType.getId()).equals(productCode)) {
            throw new AssertionError("Product code/id mismatch");
        }
        TaxType taxType = line.getTaxType();
        // A missing tax type is compared as null code and null percentage, so it matches only an
        // article that also has no VAT code or percentage.
        String taxTypeCode = taxType != null ? taxType.getCode() : null;
        BigDecimal taxTypePercentage = taxType != null ? taxType.getPercentage() : null;
        validateTaxTypeMatches(taxTypeCode, taxTypePercentage);
        setGrossUnitPriceAmount(getGrossUnitPriceAmount().add(line.getGrossTotalWithoutDiscounts().getAmount()));
        setNetUnitPriceAmount(getNetUnitPriceAmount().add(line.getNetTotalWithoutDiscounts().getAmount()));
        BigDecimal discountAmount = line.getGrossTotalWithoutDiscounts().subtract(line.getGrossTotalWithBothDiscounts()).getAmount();
        setDiscountAmount(getDiscountAmount().add(discountAmount));
        setVatAmount(getVatAmount().add(line.getTaxTotalWithBothDiscounts().getAmount()));
    }

    /**
     * Both checks compare against this article's own vatCode and vatPercentage, and the product
     * name is passed as the message's group argument.
     */
    private void validateTaxTypeMatches(String taxTypeCode, BigDecimal taxTypePercentage) {
        if (!ObjectUtils.equalOrBothNull(taxTypeCode, vatCode)) {
            throw new AssertionError(I18n.i18n(
                    "Article.Error.TaxTypeCodeMismatch",
                    "Product tax type code mismatch {0} in group {1}",
                    taxTypeCode, getProductName()));
        }
        if (ObjectUtils.isDifferent(taxTypePercentage, vatPercentage)) {
            throw new AssertionError(I18n.i18n(
                    "Article.Error.TaxTypePercentageMismatch",
                    "Product tax type percentage mismatch {0} in group {1}",
                    taxTypePercentage, getProductName()));
        }
    }

    /**
     * Merges a whole article into this one, which must have quantity 1 so that its unit price
     * fields act as running totals. The merged article's gross and net totals are quantity times
     * unit price. Its VAT is multiplied by its quantity, since a non-discounted article holds
     * per-unit VAT. For example, quantity 2 with vat 2.20 adds 4.40.
     */
    public void add(Article article) {
        validateTaxTypeMatches(article.getVatCode(), article.getVatPercentage());

        // Articles can only be merged into one with quantity 1
        if (quantityAmount.compareTo(BigDecimal.ONE) != 0) {
            throw new AssertionError("Product tax type percentage mismatch");
        }

        grossUnitPriceAmount = grossUnitPriceAmount.add(article.getGrossTotal());
        netUnitPriceAmount = netUnitPriceAmount.add(article.getNetTotal());
        discountAmount = discountAmount.add(article.getDiscountAmount());
        vatAmount = vatAmount.add(article.getVatAmount().multiply(article.getQuantityAmount()));
    }

    /**
     * For a quantity 1 article built up through the add methods, this equals the accumulated gross
     * amount.
     */
    public BigDecimal getGrossTotal() {
        return quantityAmount.multiply(grossUnitPriceAmount);
    }

    public BigDecimal getNetTotal() {
        return quantityAmount.multiply(netUnitPriceAmount);
    }
}
