/*
 * Holds one article line as it is written into the guest service XML, with JAXB mapping each field
 * directly to an element. Article.from builds an article from an order line. It uses per-unit
 * amounts, or, when the line or its document carries a discount, one line total with quantity 1.
 * The add methods fold further order lines or articles into an article whose quantity is 1, after
 * checking that tax code and percentage agree. FidelityApi uses add(Article) to merge articles per
 * product group, and getGrossTotal and getNetTotal multiply quantity by unit price.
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
import si.quasara.common.ValidationException;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.ObjectUtils;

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

    /**
     * Filled from the catalog product's parent category, or with the group-A values when articles
     * are merged.
     */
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

    /**
     * Discount in currency for the whole line, zero when no discount applies. It is never scaled
     * by quantity.
     */
    @XmlElement(name = "discount")
    private BigDecimal discountAmount;

    @XmlElement(name = "vat")
    private BigDecimal vatAmount;//DAV

    @XmlElement(name = "vat_pct")
    private BigDecimal vatPercentage;

    @XmlElement(name = "vat_code")
    private String vatCode;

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
     * The product code is the product type's id as text. The two groups come from the product type
     * group and the catalog product's parent category, and each is left null when its source is
     * missing.
     */
    public static Article from(OrderLine line, boolean documentHasDiscount) {
        Article article = new Article();

        ProductType product = line.getProductType();
        article.setProductCode(String.valueOf(product.getId()));
        article.setProductName(product.getName());

        ProductTypeGroup productGroup = product.getProductTypeGroup();
        if(productGroup != null) {
            article.setProductGroup1Code(String.valueOf(productGroup.getId()));
            article.setProductGroup1Description(productGroup.getName());
        }

        CatalogProduct catalogProduct = line.getCatalogProduct();
        if(catalogProduct != null) {
            article.setProductGroup2Code(String.valueOf(catalogProduct.getParentCategory().getId()));
            article.setProductGroup2Description(catalogProduct.getParentCategory().getName());
        }

        BigDecimal quantityAmount = line.getQuantity().getAmount();
        BigDecimal grossUnitPrice = line.getGrossUnitPrice().getAmount();
        BigDecimal netUnitPrice = line.getNetUnitPrice().getAmount();
        // In the plain form VAT is per unit: a gross unit price of 12.20 and a net unit price of
        // 10.00 give 2.20.
        BigDecimal vatAmount = line.getGrossUnitPrice().subtract(line.getNetUnitPrice()).getAmount();
        BigDecimal discountAmount = BigDecimal.ZERO;

        boolean lineHasDiscount = line.getDiscount() != null && line.getDiscount().isNotZero();
        // With any discount the line becomes one unit holding its totals. For example, 3 units at
        // 2.00 with 10% off are named "3x Name" and priced 6.00 gross before discounts, with
        // discount 0.60 (6.00 minus 5.40). VAT is the rounded tax after both discounts.
        if (documentHasDiscount || lineHasDiscount) {
            // Ugly caluclations to handle discounts
            article.setProductName(String.format("%sx %s", quantityAmount, product.getName()));
            quantityAmount = BigDecimal.ONE;
            grossUnitPrice = line.getGrossTotalWithoutDiscounts().getAmount();
            netUnitPrice = line.getNetTotalWithoutDiscounts().getAmount();
            vatAmount = line.getTaxTotalWithBothDiscounts().round().getAmount();
            discountAmount = line.getGrossTotalWithoutDiscounts().subtract(line.getGrossTotalWithBothDiscounts()).getAmount();
        }

        article.setQuantityAmount(quantityAmount);
        article.setGrossUnitPriceAmount(grossUnitPrice);
        article.setNetUnitPriceAmount(netUnitPrice);
        article.setVatAmount(vatAmount);
        article.setDiscountAmount(discountAmount);

        // Without a tax type, code and percentage stay null, and the code check in
        // validateTaxTypeMatches then accepts only another null code.
        TaxType taxType = line.getTaxType();
        if(taxType != null) {
            article.setVatCode(taxType.getCode());
            article.setVatPercentage(taxType.getPercentage());
        }
        return article;
    }

    /**
     * Folds another order line of the same product into this quantity-1 article. A different
     * product id throws AssertionError and a differing tax type throws ValidationException, both
     * before any amount changes.
     */
    public void add(OrderLine line) {
        ProductType productType = line.getProductType();
        if(!String.valueOf(productType.getId()).equals(this.productCode)) {
            throw new AssertionError("Product code/id mismatch");
        }

        TaxType taxType = line.getTaxType();
        String taxTypeCode = taxType != null ? taxType.getCode() : null;
        BigDecimal taxTypePercentage = taxType != null ? taxType.getPercentage() : null;
        validateTaxTypeMatches(taxTypeCode, taxTypePercentage);

        // quantity is 1, so just add prices
        setGrossUnitPriceAmount(getGrossUnitPriceAmount().add(line.getGrossTotalWithoutDiscounts().getAmount()));
        setNetUnitPriceAmount(getNetUnitPriceAmount().add(line.getNetTotalWithoutDiscounts().getAmount()));
        BigDecimal discountAmount = line.getGrossTotalWithoutDiscounts().subtract(line.getGrossTotalWithBothDiscounts())
                .getAmount();
        setDiscountAmount(getDiscountAmount().add(discountAmount));
        // The line's tax is added as is, without the rounding that from applies.
        setVatAmount(getVatAmount().add(line.getTaxTotalWithBothDiscounts().getAmount()));
    }

    /**
     * The code must match exactly or both be null, and the percentage comparison is left to
     * ObjectUtils.isDifferent. The messages name this article's product name, which after merging
     * is the group description.
     */
    private void validateTaxTypeMatches(String taxTypeCode, BigDecimal taxTypePercentage) {
        if(!ObjectUtils.equalOrBothNull(taxTypeCode, vatCode)) {
            throw new ValidationException(I18n.i18n("Article.Error.TaxTypeCodeMismatch",
                    "Product tax type code mismatch {0} in group {1}",
                    new Object[]{taxTypeCode, getProductName()}));
        }

        if(ObjectUtils.isDifferent(taxTypePercentage, vatPercentage)) {
            throw new ValidationException(I18n.i18n("Article.Error.TaxTypePercentageMismatch",
                    "Product tax type percentage mismatch {0} in group {1}",
                    new Object[]{taxTypePercentage, getProductName()}));
        }
    }

    /**
     * The tax check runs first, then this article must hold exactly quantity 1 (compareTo, so 1.00
     * also passes). The other article's amounts are added as totals: unit prices and VAT times its
     * quantity, discount as is.
     */
    public void add(Article article) {
        validateTaxTypeMatches(article.getVatCode(), article.getVatPercentage());
        if(quantityAmount.compareTo(BigDecimal.ONE) != 0) {
            throw new AssertionError("Product tax type percentage mismatch");
        }

        this.grossUnitPriceAmount = this.grossUnitPriceAmount.add(article.getGrossTotal());
        this.netUnitPriceAmount = this.netUnitPriceAmount.add(article.getNetTotal());
        this.discountAmount = this.discountAmount.add(article.getDiscountAmount());
        this.vatAmount = this.vatAmount.add(article.getVatAmount().multiply(article.getQuantityAmount()));
    }

    /**
     * Quantity times unit price; for a quantity-1 article this is the unit price itself.
     */
    public BigDecimal getGrossTotal() {
        return quantityAmount.multiply(grossUnitPriceAmount);
    }

    public BigDecimal getNetTotal() {
        return quantityAmount.multiply(netUnitPriceAmount);
    }
}
