/*
 * Tracks one line of a document being edited by pairing the values it was loaded with (product
 * type, quantity, tax rate, gross unit price, line discount) with edited copies that start out
 * equal to them. Setters change only the edited copies, and isModified and hasChanged compare the
 * two sets. The gross total methods price each set through OrderLine.getGrossTotal, using the
 * order discount of the owning summary. The stored OrderLine is loaded lazily by id, and a second
 * OrderLine built from it holds comment and description edits.
 */
package si.quasara.blagajna.order.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.ConditionallyUpdatable;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.workstation.DataLockingUtils;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

public class DocumentLineSummary implements Comparable<DocumentLineSummary>, ConditionallyUpdatable {
    private ExtendedDocumentSummary extendedDocumentSummary;

    private long orderLineId;
    private OrderLine orderLine;
    private OrderLine newOrderLine;

    private ProductTypeIdAndNameAndMetric oldProductType;
    private ProductTypeIdAndNameAndMetric newProductType;
    private Inventory inventory;

    private Quantity oldQuantity;
    private Quantity newQuantity;

    private BigDecimal oldDecimalTaxRate;
    private BigDecimal newDecimalTaxRate;

    // tax-inclusive
    private Money oldGrossUnitPrice;
    private Money newGrossUnitPrice;

    private Discount oldLineDiscount;
    private Discount newLineDiscount;

    private boolean deleted;

    private List<Long> invoices = new ArrayList<>();

    private String productTypeGroupName;

    public DocumentLineSummary(ExtendedDocumentSummary extendedDocumentSummary) {
        // Builds a line not yet stored: id 0 makes isNew true, product type 0 leaves it null, and
        // every original value is null.
        this(extendedDocumentSummary, 0L, 0L, null, null, null,
                null, null, null, null, null);
    }

    public DocumentLineSummary(ExtendedDocumentSummary extendedDocumentSummary, long orderLineId,
                               long productTypeId, String productName, Inventory inventory, Quantity originalQuantity,
                               BigDecimal decimalTaxRate, Money grossUnitPrice, Discount lineDiscount,
                               List<Long> invoices, String productTypeGroupName) {
        this.extendedDocumentSummary = extendedDocumentSummary;
        this.orderLineId = orderLineId;
        // A product type id of 0 means no product, so the original type stays null and any product
        // chosen later makes isModified true.
        this.oldProductType = productTypeId == 0L ? null : new ProductTypeIdAndNameAndMetric(productTypeId, productName);
        this.inventory = inventory;
        this.oldQuantity = originalQuantity;
        this.oldDecimalTaxRate = decimalTaxRate;
        this.oldGrossUnitPrice = grossUnitPrice;
        this.oldLineDiscount = lineDiscount;
        this.invoices = invoices;
        this.productTypeGroupName = productTypeGroupName;
        // Starting the edited values equal to the originals keeps isModified false until a setter
        // changes one of them.
        updateNewFromOld();
    }

    private void updateNewFromOld() {
        newProductType = oldProductType;
        newQuantity = oldQuantity;
        newDecimalTaxRate = oldDecimalTaxRate;
        newGrossUnitPrice = oldGrossUnitPrice;
        newLineDiscount = oldLineDiscount;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public OrderLine getOrderLine(Session session) {
        // A new line (id 0) returns null without touching the session; a stored line is loaded
        // once and cached, so later calls reuse the same object.
        if (orderLineId != 0 && orderLine == null)
            orderLine = (OrderLine)session.load(OrderLine.class, orderLineId);
        return orderLine;
    }

    public OrderLine getNewOrderLine(Session session) {
        // Created once and cached, so the session is needed only on the first call; later edits to
        // comment or description go to this copy.
        if (newOrderLine == null)
            newOrderLine = OrderLine.createFrom(getOrderLine(session));

        return newOrderLine;
    }

    public void setNewOrderLine(OrderLine newOrderLine) {
        this.newOrderLine = newOrderLine;
    }

    public OrderLine getNewOrderLine() {
        return newOrderLine;
    }

    public Quantity getOldQuantity() {
        return oldQuantity;
    }

    public Quantity getNewQuantity() {
        return newQuantity;
    }

    public void setNewQuantity(Quantity quantity) {
        newQuantity = quantity;
        // A zero quantity marks the line deleted and a non-zero one clears the mark. For a stored
        // line, setDeleted(true) then restores all edited values, so going 1 to 0 leaves
        // newQuantity at the original 1 while deleted stays true.
        setDeleted(newQuantity.isZero());
    }

    public Discount getLineDiscount() {
        return newLineDiscount;
    }

    public void setNewProductType(ProductTypeIdAndNameAndMetric productType) {
        newProductType = productType;
    }

    public void setNewDecimalTaxRate(BigDecimal decimalTaxRate) {
        newDecimalTaxRate = decimalTaxRate;
    }

    public void setNewGrossUnitPrice(Money grossUnitPrice) {
        newGrossUnitPrice = grossUnitPrice;
    }

    public void setNewLineDiscount(Discount lineDiscount) {
        newLineDiscount = lineDiscount;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
        // A stored line that is deleted drops its pending edits, so isModified turns false and the
        // deletion is reported by hasChanged instead; a new line keeps its edits.
        if (deleted && !isNew()) updateNewFromOld();
    }

    public boolean isModified() {
        // Quantities are compared by amount alone, and both must be non-null because getAmount is
        // called on each.
        if (ObjectUtils.isDifferent(oldDecimalTaxRate, newDecimalTaxRate)
                || ObjectUtils.isDifferent(oldLineDiscount, newLineDiscount)
                || ObjectUtils.isDifferent(oldGrossUnitPrice, newGrossUnitPrice)
                || ObjectUtils.isDifferent(oldProductType, newProductType)
                || ObjectUtils.isDifferent(oldQuantity.getAmount(), newQuantity.getAmount()))
            return true;

        // Without a new OrderLine, comment and description were never edited.
        if (newOrderLine == null) return false;
        // When no stored line has been loaded into orderLine, any new OrderLine counts as a
        // change.
        if (orderLine == null) return true;

        return ObjectUtils.isDifferent(orderLine.getComment(), newOrderLine.getComment())
                || ObjectUtils.isDifferent(orderLine.getDescription(), newOrderLine.getDescription());
    }

    public Money getGrossTotalDifference() {
        Money oldPrice = getOldTotalGrossPrice();
        Money newPrice = getNewTotalGrossPrice();
        // A line without an original price reports its whole new total. Otherwise it reports new
        // minus old: 10.00 to 12.50 gives 2.50, and deleting a 10.00 line gives -10.00.
        return oldPrice == null ? newPrice : newPrice.subtract(oldPrice);
    }

    public Money getOldTotalGrossPrice() {
        return oldGrossUnitPrice == null ? null :
                OrderLine.getGrossTotal(oldGrossUnitPrice, oldQuantity.getAmount(), oldLineDiscount,
                        extendedDocumentSummary.getOrderDiscount());
    }

    public Money getNewTotalGrossPrice() {
        // A deleted line totals zero in the currency of its unit price; the original total above
        // also uses the summary's current order discount.
        return isDeleted() ? newGrossUnitPrice.newAmount(BigDecimal.ZERO) :
                OrderLine.getGrossTotal(newGrossUnitPrice, newQuantity.getAmount(), newLineDiscount,
                        extendedDocumentSummary.getOrderDiscount());
    }

    public String getProductName() {
        return getNewProductType().getName();
    }

    public long getOrderLineId() {
        return orderLineId;
    }

    public ProductTypeIdAndNameAndMetric getOldProductType() {
        return oldProductType;
    }

    public ProductTypeIdAndNameAndMetric getNewProductType() {
        return newProductType;
    }

    public ExtendedDocumentSummary getExtendedDocumentSummary() {
        return extendedDocumentSummary;
    }

    public void decreaseQuantity() {
        // Goes through setNewQuantity so that stepping down to zero marks the line deleted.
        setNewQuantity(getNewQuantity().subtract(BigDecimal.ONE));
    }

    public void increaseQuantity() {
        setNewQuantity(getNewQuantity().add(BigDecimal.ONE));
    }

    public List<Long> getInvoices() {
        return invoices;
    }

    public String getProductTypeGroupName() {
        return productTypeGroupName;
    }

    public void setProductTypeGroupName(String productTypeGroupName) {
        this.productTypeGroupName = productTypeGroupName;
    }

    @Override
    public int compareTo(DocumentLineSummary o) {
        // Lines sort first by their owning summary, then by position in that summary's line list.
        int firstCompare = getExtendedDocumentSummary().compareTo(o.getExtendedDocumentSummary());
        if (firstCompare == 0) {
            int secondCompare = getExtendedDocumentSummary().getLines().indexOf(this) - getExtendedDocumentSummary().getLines().indexOf(o);
            if (secondCompare == 0) {
                if (this == o) return 0;        // same object = same order

                // Distinct lines at the same position fall back to hashCode, so a sorted set keeps
                // both instead of treating them as equal.
                return hashCode() < o.hashCode() ? -1 : 1;
            }
            else {
                return secondCompare;
            }
        }
        else
            return firstCompare;
    }

    public boolean isNew() {
        return orderLineId == 0L;
    }

    @Override
    public void checkIfEditable() {
        // Opens its own session, which the finally block closes even when the lock check throws.
        Session session = HibernateUtils.createSession();
        try {
            // Documents without a vendor skip the lock check.
            if (getExtendedDocumentSummary().getVendorId() != null) {
                PartySummary vendorPartySummary = (PartySummary)session.get(PartySummary.class, getExtendedDocumentSummary().getVendorId());
                Party organizationUnit = vendorPartySummary.getParty();

                // The lock decision is left to DataLockingUtils, using the vendor's party and the
                // document's timestamp.
                DataLockingUtils.assertNotLocked(organizationUnit, getExtendedDocumentSummary().getDocumentTimestamp());
            }
        }
        finally {
            session.close();
        }
    }

    public boolean hasChanged() {
        // Deleting a stored line counts as a change even though setDeleted reset its edited values
        // to the originals.
        return (isDeleted() && !isNew()) || isModified();
    }
}
