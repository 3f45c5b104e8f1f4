/*
 * Composite value key for statistics rows: equals and hashCode cover the same nine fields,
 * treating two nulls as equal, so keys with matching values count as one in hash-based
 * collections. Callers reach only the public constructor, which runs through both private ones.
 * Workstation group and interval date can be set later through setters.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Date;

import si.quasara.blagajna.common.data.Currency;

public class ProductTypeStatisticsRowKey {
    
    private Long orgUnitId;
    private Long productTypeId;
    private String currencyCode;
    private String workstationGroup;
    private Long salesAgentId;
    private Long orderInitiatorId;
    private Long productTypeGroup;
    private Long purchaserId;
    private Date dateForInterval;

    public ProductTypeStatisticsRowKey(
            Long productTypeId, 
            String currencyCode, 
            Long productTypeGroup,
            Long purchaserId) {

        this(null, productTypeId, currencyCode, productTypeGroup, purchaserId);
    }

    private ProductTypeStatisticsRowKey(
            Long orgUnitId, 
            Long productTypeId, 
            String currencyCode, 
            Long productTypeGroup,
            Long purchaserId) {
        
        // The public constructor passes null for org unit, and this step passes null for
        // workstation group, sales agent and order initiator; those last two have no setter, so
        // they stay null on every key built here.
        this(orgUnitId, productTypeId, currencyCode, null, productTypeGroup, null, null, purchaserId);
    }

    private ProductTypeStatisticsRowKey(
            Long orgUnitId, 
            Long productTypeId, 
            String currencyCode, 
            String workstationGroup, 
            Long productTypeGroup,
            Long salesAgentId, 
            Long orderInitiatorId, 
            Long purchaserId) {
        
        this.orgUnitId = orgUnitId; // may be null
        this.productTypeId = productTypeId;
        this.currencyCode = currencyCode;
        this.workstationGroup = workstationGroup;
        this.productTypeGroup = productTypeGroup;
        this.salesAgentId = salesAgentId;
        this.orderInitiatorId = orderInitiatorId;
        this.purchaserId = purchaserId;
    }

    /**
     * GETTERS AND SETTERS.
     */ 
    public void setDateForInterval(Date dateForInterval) {
        // The date is part of equals and hashCode, so set it before the key is stored in a hash
        // map. java.util.Date compares exact milliseconds, so two times on the same day give
        // different keys.
        this.dateForInterval = dateForInterval;
    }

    public Date getDateForInterval() {
        return dateForInterval;
    }

    public Long getOrgUnitId() {
        return orgUnitId;
    }

    public Long getProductTypeId() {
        return productTypeId;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getWorkstationGroup() {
        return workstationGroup;
    }

    public void setWorkstationGroup(String workstationGroup) {
        // The workstation group is also part of equality and hashing, so the same ordering rule
        // applies as for the interval date.
        this.workstationGroup = workstationGroup;
    }

    public Long getProductTypeGroup() {
        return productTypeGroup;
    }

    public Long getSalesAgentId() {
        return salesAgentId;
    }

    public Long getOrderInitiatorId() {
        return orderInitiatorId;
    }

    public Long getPurchaserId() {
        return purchaserId;
    }

    /**
     * Methods overriden from java.lang.Object.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProductTypeStatisticsRowKey that = (ProductTypeStatisticsRowKey) o;

        if (currencyCode != null ? !currencyCode.equals(that.currencyCode) : that.currencyCode != null) return false;
        if (orderInitiatorId != null ? !orderInitiatorId.equals(that.orderInitiatorId) : that.orderInitiatorId != null) return false;
        if (orgUnitId != null ? !orgUnitId.equals(that.orgUnitId) : that.orgUnitId != null) return false;
        if (productTypeGroup != null ? !productTypeGroup.equals(that.productTypeGroup) : that.productTypeGroup != null) return false;
        // productTypeId has no null guard here or in hashCode, so it must be non-null for
        // comparing or hashing.
        if (!productTypeId.equals(that.productTypeId)) return false;
        if (purchaserId != null ? !purchaserId.equals(that.purchaserId) : that.purchaserId != null) return false;
        if (salesAgentId != null ? !salesAgentId.equals(that.salesAgentId) : that.salesAgentId != null) return false;
        if (workstationGroup != null ? !workstationGroup.equals(that.workstationGroup) : that.workstationGroup != null)
            return false;
        if (dateForInterval != null ? !dateForInterval.equals(that.dateForInterval) : that.dateForInterval != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as 31 * result + hash, with 0 for null. A key with only
        // productTypeId 7 goes from 0 to 7, then is multiplied by 31 once for each of the seven
        // later fields, wrapping on int overflow.
        int result = orgUnitId != null ? orgUnitId.hashCode() : 0;
        result = 31 * result + productTypeId.hashCode();
        result = 31 * result + (currencyCode != null ? currencyCode.hashCode() : 0);
        result = 31 * result + (workstationGroup != null ? workstationGroup.hashCode() : 0);
        result = 31 * result + (dateForInterval != null ? dateForInterval.hashCode() : 0);
        result = 31 * result + (salesAgentId != null ? salesAgentId.hashCode() : 0);
        result = 31 * result + (orderInitiatorId != null ? orderInitiatorId.hashCode() : 0);
        result = 31 * result + (productTypeGroup != null ? productTypeGroup.hashCode() : 0);
        result = 31 * result + (purchaserId != null ? purchaserId.hashCode() : 0);
        return result;
    }
    
    public Currency getCurrency() {
        // The Currency is looked up from the stored code on each call rather than kept as a field.
        return Currency.getCurrencyByCode(currencyCode);
    }

}
