/*
 * Holds one article line of a Fidelity transaction, mapped field by field to XML elements by JAXB.
 * The from method builds an article from a single order line, and the two add methods merge
 * further order lines or articles into it, throwing AssertionError when the product or tax type
 * does not match. Amounts are BigDecimal, and the add methods assume that quantity, discount and
 * VAT are already set, as from sets them.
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
    @XmlElement(name = "group_b_id")
    private String productGroup2Code;
    @XmlElement(name = "group_b_desc")
    private String productGroup2Description;
    /**
     * The count that getGrossTotal and getNetTotal multiply the unit prices by.
     */
    @XmlElement(name = "qty")
    private BigDecimal quantityAmount;
    /**
     * Gross unit price; from fills it with the whole line's gross total before discounts and sets
     * the quantity to one.
     */
    @XmlElement(name = "price")
    private BigDecimal grossUnitPriceAmount;
    @XmlElement(name = "price_net")
    private BigDecimal netUnitPriceAmount;
    /**
     * The gross total before discounts minus the gross total after both discounts, e.g. 12.00 -
     * 10.80 = 1.20.
     */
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
     * Treats the whole order line as one unit: the quantity is set to 1 and the unit prices are
     * the line's totals before discounts. A line whose gross total before discounts is 12.00
     * therefore yields quantity 1 and price 12.00, whatever its item count.
     */
    public static Article from(OrderLine line) {
        Article article = new Article();
        ProductType product = line.getProductType();
        // The product id, as a string, becomes the product code that add(OrderLine) later checks
        // against.
        article.setProductCode(String.valueOf(product.getId()));
        article.setProductName(product.getName());
        ProductTypeGroup productGroup = product.getProductTypeGroup();
        // The first group fields stay null when the product has no group.
        if (productGroup != null) {
            article.setProductGroup1Code(String.valueOf(productGroup.getId()));
            article.setProductGroup1Description(productGroup.getName());
        }
        CatalogProduct catalogProduct = line.getCatalogProduct();
        // The second group is the catalog product's parent category, which is read without a null
        // check; without a catalog product both second-group fields stay null.
        if (catalogProduct != null) {
            article.setProductGroup2Code(String.valueOf(catalogProduct.getParentCategory().getId()));
            article.setProductGroup2Description(catalogProduct.getParentCategory().getName());
        }
        article.setQuantityAmount(BigDecimal.ONE);
        BigDecimal grossUnitPrice = line.getGrossTotalWithoutDiscounts().getAmount();
        BigDecimal netUnitPrice = line.getNetTotalWithoutDiscounts().getAmount();
        // VAT is rounded here but not in add(OrderLine), so a merged total can carry more decimals
        // than this first value.
        BigDecimal vatAmount = line.getTaxTotalWithBothDiscounts().round().getAmount();
        article.setGrossUnitPriceAmount(grossUnitPrice);
        article.setNetUnitPriceAmount(netUnitPrice);
        article.setVatAmount(vatAmount);
        BigDecimal discountAmount = line.getGrossTotalWithoutDiscounts().subtract(line.getGrossTotalWithBothDiscounts()).getAmount();
        article.setDiscountAmount(discountAmount);
        // Without a tax type the VAT code and percentage stay null, and the code of any line
        // merged later must then also be null.
        TaxType taxType = line.getTaxType();
        if (taxType != null) {
            article.setVatCode(taxType.getCode());
            article.setVatPercentage(taxType.getPercentage());
        }
        return article;
    }

    /**
     * Merges another order line of the same product: the line's quantity, discount and unrounded
     * VAT are added, while the gross and net unit prices are left unchanged. Starting from
     * quantity 1 after from, adding a line of quantity 2 gives 3. A different product id or tax
     * type throws AssertionError.
     */
    public void add(OrderLine line) {
        ProductType productType = line.getProductType();
        if (!String.valueOf(productType.getId()).equals(productCode)) {
            throw new AssertionError("Product code/id mismatch");
        }
        TaxType taxType = line.getTaxType();
        String taxTypeCode = taxType != null ? taxType.getCode() : null;
        BigDecimal taxTypePercentage = taxType != null ? taxType.getPercentage() : null;
        validateTaxTypeMatches(taxTypeCode, taxTypePercentage);
        setQuantityAmount(getQuantityAmount().add(line.getQuantity().getAmount()));
        BigDecimal discountAmount = line.getGrossTotalWithoutDiscounts().subtract(line.getGrossTotalWithBothDiscounts()).getAmount();
        setDiscountAmount(getDiscountAmount().add(discountAmount));
        setVatAmount(getVatAmount().add(line.getTaxTotalWithBothDiscounts().getAmount()));
    }

    /**
     * The tax code must be equal or both null, and the percentage must not differ according to
     * ObjectUtils.isDifferent; either mismatch throws AssertionError.
     */
    private void validateTaxTypeMatches(String taxTypeCode, BigDecimal taxTypePercentage) {
        if (!ObjectUtils.equalOrBothNull(taxTypeCode, vatCode)) {
            throw new AssertionError("Product tax type code mismatch");
        }
        if (ObjectUtils.isDifferent(taxTypePercentage, vatPercentage)) {
            throw new AssertionError("Product tax type percentage mismatch");
        }
    }

    /**
     * Folds another article into this one by adding its gross and net totals (quantity times unit
     * price) to this article's unit prices, plus its discount and VAT. This quantity must equal 1
     * by compareTo, so 1.00 also passes. Adding an article of quantity 2 at 3.00 gross to one at
     * 5.00 gives a gross price of 11.00.
     */
    public void add(Article article) {
        validateTaxTypeMatches(article.getVatCode(), article.getVatPercentage());
        if (quantityAmount.compareTo(BigDecimal.ONE) != 0) {
            throw new AssertionError("Product tax type percentage mismatch");
        }
        grossUnitPriceAmount = grossUnitPriceAmount.add(article.getGrossTotal());
        netUnitPriceAmount = netUnitPriceAmount.add(article.getNetTotal());
        discountAmount = discountAmount.add(article.getDiscountAmount());
        vatAmount = vatAmount.add(article.getVatAmount());
    }

    /**
     * Quantity times gross unit price, e.g. 3 × 2.50 = 7.50; both fields must be set.
     */
    public BigDecimal getGrossTotal() {
        return quantityAmount.multiply(grossUnitPriceAmount);
    }

    public BigDecimal getNetTotal() {
        return quantityAmount.multiply(netUnitPriceAmount);
    }
}
