package com.amazon.inapp.purchasing;

/** Stand-in for Amazon's in-app purchasing SDK (see PurchasingManager): the receipt of a bought sku. */
public class Receipt {
    private final String sku;
    private final Item.ItemType itemType;

    Receipt(String sku, Item.ItemType itemType) {
        this.sku = sku;
        this.itemType = itemType;
    }

    public String getSku() { return sku; }
    public Item.ItemType getItemType() { return itemType; }
    /**
     * Always null, whereas the SDK gives the period of a subscription receipt.
     */
    public String getSubscriptionPeriod() { return null; }
}
