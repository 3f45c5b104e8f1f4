/*
 * Carries one exported line, built by the export queries' constructor expressions, and derives two
 * values from it. Most fields are stored as passed; only the document type is converted.
 * getProductTypeGroupPath walks parent links from the product's group up to the root, reverses
 * them and joins the names with dashes. getProductNetPrice turns the line's gross total into a
 * per-unit net price.
 */
package si.quasara.blagajna.common.util.export.gstock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.util.PriceUtils;

public class GStockRow {

    private Long orderLineId;
    private Date documentTimestamp;
    /**
     * Distinct payment method names joined together for invoice rows; order rows pass an empty
     * string.
     */
    private String paymentMethods;
    private Integer numberOfGuests;
    private long productTypeId;
    private String productTypeCode;
    private String productTypeName;
    private Quantity quantity;
    private ProductTypeGroup productTypeGroup;
    private BigDecimal taxPercentage;
    private BigDecimal grossTotal;
    private String serviceAreas;
    private long workstationId;
    /**
     * INVOICE for invoice rows; otherwise the order type the row was selected for, such as
     * WRITE_OFF.
     */
    private DocumentType salesType;

    public GStockRow(Long orderLineId,
                     Date documentTimestamp,
                     String paymentMethods,
                     Integer numberOfGuests,
                     long productTypeId,
                     String productTypeCode,
                     String productTypeName,
                     Quantity quantity,
                     ProductTypeGroup productTypeGroup,
                     BigDecimal taxPercentage,
                     BigDecimal grossTotal,
                     String serviceAreas,
                     long workstationId,
                     String salesType) {
        this.orderLineId = orderLineId;
        this.documentTimestamp = documentTimestamp;
        this.paymentMethods = paymentMethods;
        this.numberOfGuests = numberOfGuests;
        this.productTypeId = productTypeId;
        this.productTypeCode = productTypeCode;
        this.productTypeName = productTypeName;
        this.quantity = quantity;
        this.productTypeGroup = productTypeGroup;
        this.taxPercentage = taxPercentage;
        this.grossTotal = grossTotal;
        this.serviceAreas = serviceAreas;
        this.workstationId = workstationId;
        // The string must equal a constant name exactly; valueOf throws IllegalArgumentException
        // for any other text and NullPointerException for null.
        this.salesType = DocumentType.valueOf(salesType);
    }

    public Long getOrderLineId() {
        return orderLineId;
    }

    public Date getDocumentTimestamp() {
        return documentTimestamp;
    }

    public String getPaymentMethods() {
        return paymentMethods;
    }

    public Integer getNumberOfGuests() {
        return numberOfGuests;
    }

    public long getProductTypeId() {
        return productTypeId;
    }

    public String getProductTypeCode() {
        return productTypeCode;
    }

    public String getProductTypeName() {
        return productTypeName;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public ProductTypeGroup getProductTypeGroup() {
        return productTypeGroup;
    }

    public BigDecimal getTaxPercentage() {
        return taxPercentage;
    }

    public BigDecimal getGrossTotal() {
        return grossTotal;
    }

    public String getServiceAreas() {
        return serviceAreas;
    }

    public long getWorkstationId() {
        return workstationId;
    }

    public DocumentType getSalesType() {
        return salesType;
    }

    /**
     * Returns an empty string when the line has no group.
     */
    public String getProductTypeGroupPath() {
        if (productTypeGroup == null) return "";
        List<ProductTypeGroup> productTypePath = new ArrayList<>();
        // ancestors only; the group itself is appended after the loop
        addGroupToPath(productTypeGroup.getParentProductTypeGroup(), productTypePath);
        // Ancestors are collected nearest first, so reversing puts the root first: for a group
        // Merlot under Red under Drinks, the list [Red, Drinks] becomes [Drinks, Red] and the
        // result is Drinks-Red-Merlot.
        Collections.reverse(productTypePath);
        StringBuilder sb = new StringBuilder();
        for (ProductTypeGroup group : productTypePath) {
            sb.append(group.getName() + "-");
        }
        sb.append(productTypeGroup.getName());
        return sb.toString();
    }

    /**
     * Appends currentGroup and then each further parent, recursing until a group has no parent.
     */
    private void addGroupToPath(ProductTypeGroup currentGroup, List<ProductTypeGroup> productTypeGroups) {
        if (currentGroup != null) {
            productTypeGroups.add(currentGroup);
            addGroupToPath(currentGroup.getParentProductTypeGroup(), productTypeGroups);
        }
    }

    public BigDecimal getProductNetPrice() {
        // The int overload of divide takes a rounding mode, so 4 means half-up and the quotient
        // keeps the scale of the net value; for example a net of 10.00 over a quantity of 3 gives
        // 3.33. A zero quantity throws ArithmeticException.
        return PriceUtils.calculateNet(grossTotal, taxPercentage).divide(quantity.getAmount(), 4);
    }
}
