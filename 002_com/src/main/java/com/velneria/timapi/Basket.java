/*
 * Mutable basket made of item lines plus a loyalty authorization result. getItems returns the live
 * list, so callers add or remove items on it directly.
 */
package com.velneria.timapi;

import java.util.ArrayList;
import java.util.List;

public class Basket {
    public Basket() {
    }

    /**
     * Builds a new BasketItem for every source item, so a copied item's setters don't touch the
     * source. The Amount objects inside the items are still shared. A null basket throws
     * NullPointerException.
     */
    public Basket(Basket basket) {
        for (BasketItem item :
                basket.items) {
            items.add(new BasketItem(item));
        }
        loyaltyAuthResult = basket.loyaltyAuthResult;
    }

    public List<BasketItem> getItems() {
        return items;
    }

    public Long getLoyaltyAuthResult() {
        return loyaltyAuthResult;
    }

    public void setLoyaltyAuthResult(Long loyaltyAuthResult) {
        this.loyaltyAuthResult = loyaltyAuthResult;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getCanonicalName()).append('(');
        sb.append("itemsResult='").append(items).append('\'');
        sb.append(" loyaltyAuthResult='").append(loyaltyAuthResult).append('\'');
        sb.append(')');
        return sb.toString();
    }

    /**
     * Initialized at declaration, so the list already exists and is empty before the copy loop
     * runs.
     */
    private List<BasketItem> items = new ArrayList<>();
    private Long loyaltyAuthResult = null;
}
