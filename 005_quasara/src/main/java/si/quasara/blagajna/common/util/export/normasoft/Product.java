/*
 * Holds one product row read from an import file and compares it with a stored ProductType; the
 * import form sets and saves the ProductType's fields only when equals returns false.
 */
package si.quasara.blagajna.common.util.export.normasoft;

import java.math.BigDecimal;

import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.util.StringUtils;

public class Product {

    /**
     * quantityMetric and group hold names, which are matched against the stored metric's and
     * group's names.
     */
    private String productCode;
    private String productName;
    private String quantityMetric;
    private BigDecimal inputTaxTypePercentage;
    private String group;
    private String description;

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getQuantityMetric() {
        return quantityMetric;
    }

    public void setQuantityMetric(String quantityMetric) {
        this.quantityMetric = quantityMetric;
    }

    public BigDecimal getInputTaxTypePercentage() {
        return inputTaxTypePercentage;
    }

    public void setInputTaxTypePercentage(BigDecimal inputTaxTypePercentage) {
        this.inputTaxTypePercentage = inputTaxTypePercentage;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * This overloads Object.equals(Object) rather than overriding it, so collections and
     * equals(Object) calls never use it. Name, code and description must match after
     * StringUtils.emptyIfNull; a metric or group matches when this side is empty after emptyIfNull
     * and the ProductType has none, or when the names are equal; tax is checked last.
     */
    public boolean equals(ProductType productType) {
        return (StringUtils.emptyIfNull(productName).equals(StringUtils.emptyIfNull(productType.getName())))
                && (StringUtils.emptyIfNull(productCode).equals(StringUtils.emptyIfNull(productType.getCode())))
                && ((StringUtils.emptyIfNull(quantityMetric).isEmpty() && productType.getMetric() == null)
                        || (productType.getMetric() != null
                        && StringUtils.emptyIfNull(quantityMetric).equals(productType.getMetric().getName())))
                && ((StringUtils.emptyIfNull(group).isEmpty() && productType.getProductTypeGroup() == null)
                        || (productType.getProductTypeGroup() != null
                        && StringUtils.emptyIfNull(group).equals(productType.getProductTypeGroup().getName())))
                && (StringUtils.emptyIfNull(description).equals(StringUtils.emptyIfNull(productType.getDescription())))
                && compareTaxType(productType);
    }


    /**
     * A missing input tax type matches a null or zero percentage; otherwise compareTo ignores
     * scale, so 20 and 20.00 match, while a null percentage against an existing tax type does not.
     */
    private boolean compareTaxType(ProductType productType) {
        if (productType.getInputTaxType() == null) {
            return inputTaxTypePercentage == null
                    || inputTaxTypePercentage.compareTo(new BigDecimal(0)) == 0;
        } else {
            return inputTaxTypePercentage != null
                    && inputTaxTypePercentage.compareTo(productType.getInputTaxType().getPercentage()) == 0;
        }
    }
}
