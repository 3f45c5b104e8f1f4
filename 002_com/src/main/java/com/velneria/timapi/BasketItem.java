/*
 * Mutable record of one basket line. It holds identifiers, a quantity, a description, an
 * authorization result and several Amount values: base, total, discount, tax, gross, unit discount
 * and unit gross. Every field starts null and is filled through setters. The copy constructor lets
 * Basket duplicate its lines.
 */
package com.velneria.timapi;

public class BasketItem {
    public BasketItem() {
    }

    /**
     * Shallow copy: every field is copied by reference. The new item therefore shares its Amount,
     * AmountDiscount and ItemQuantity objects with the source, so a call such as
     * getAmount().setAmount(5) shows in both. Reassigning a field with a setter affects only one
     * of them. Passing null throws NullPointerException.
     */
    public BasketItem(BasketItem item) {
        authResult = item.authResult;
        itemId = item.itemId;
        loyaltyId = item.loyaltyId;
        amount = item.amount;
        amountTotal = item.amountTotal;
        amountDiscount = item.amountDiscount;
        amountTax = item.amountTax;
        itemQuantity = item.itemQuantity;
        prodDescription = item.prodDescription;
        amountGross = item.amountGross;
        unitAmountDiscount = item.unitAmountDiscount;
        unitAmountGross = item.unitAmountGross;
    }

    public Long getAuthResult() {
        return authResult;
    }

    /**
     * Boxed Long, so null ("not set") stays distinct from an explicit 0.
     */
    public void setAuthResult(Long authResult) {
        this.authResult = authResult;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getLoyaltyId() {
        return loyaltyId;
    }

    public void setLoyaltyId(String loyaltyId) {
        this.loyaltyId = loyaltyId;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public Amount getAmountTotal() {
        return amountTotal;
    }

    public void setAmountTotal(Amount amountTotal) {
        this.amountTotal = amountTotal;
    }

    /**
     * This is the only amount typed as AmountDiscount, so it carries a discount id alongside its
     * value.
     */
    public AmountDiscount getAmountDiscount() {
        return amountDiscount;
    }

    public void setAmountDiscount(AmountDiscount amountDiscount) {
        this.amountDiscount = amountDiscount;
    }

    public Amount getAmountTax() {
        return amountTax;
    }

    public void setAmountTax(Amount amountTax) {
        this.amountTax = amountTax;
    }

    public Amount getAmountGross() {
        return amountGross;
    }

    public void setAmountGross(Amount amountGross) {
        this.amountGross = amountGross;
    }

    public Amount getUnitAmountDiscount() {
        return unitAmountDiscount;
    }

    public void setUnitAmountDiscount(Amount unitAmountDiscount) {
        this.unitAmountDiscount = unitAmountDiscount;
    }

    public Amount getUnitAmountGross() {
        return unitAmountGross;
    }

    public void setUnitAmountGross(Amount unitAmountGross) {
        this.unitAmountGross = unitAmountGross;
    }

    public ItemQuantity getItemQuantity() {
        return itemQuantity;
    }

    public void setItemQuantity(ItemQuantity itemQuantity) {
        this.itemQuantity = itemQuantity;
    }

    public String getProdDescription() {
        return prodDescription;
    }

    /**
     * No validation is done, so null or empty descriptions are stored as given.
     */
    public void setProdDescription(String prodDescription) {
        this.prodDescription = prodDescription;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Each value is wrapped in single quotes. Nested amounts print through their own toString,
        // so one line can hold several full Amount descriptions.
        sb.append(this.getClass().getCanonicalName()).append('(');
        sb.append("authResult='").append(authResult).append('\'');
        sb.append(" itemId='").append(itemId).append('\'');
        sb.append(" loyaltyId='").append(loyaltyId).append('\'');
        sb.append(" amount='").append(amount).append('\'');
        sb.append(" amountTotal='").append(amountTotal).append('\'');
        sb.append(" amountDiscount='").append(amountDiscount).append('\'');
        sb.append(" amountTax='").append(amountTax).append('\'');
        sb.append(" itemQuantity='").append(itemQuantity).append('\'');
        sb.append(" prodDescription='").append(prodDescription).append('\'');
        sb.append(')');
        return sb.toString();
    }

    /**
     * All fields default to null, so a line built with the no-argument constructor reports null
     * for each getter until its setter is called.
     */
    private Long authResult = null;
    private String itemId = null;
    private String loyaltyId = null;
    private Amount amount = null;
    private Amount amountTotal = null;
    private AmountDiscount amountDiscount = null;
    private Amount amountTax = null;
    private Amount amountGross = null;
    private Amount unitAmountDiscount = null;
    private Amount unitAmountGross = null;
    private ItemQuantity itemQuantity = null;
    private String prodDescription = null;
}
