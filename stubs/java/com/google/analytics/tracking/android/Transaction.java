// Stand-in for Google Analytics v2's e-commerce transaction (com.google.analytics.tracking.android.Transaction)
// and its items, with their builders; amounts are in micros.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the id, amounts and items; unlike the SDK's class, it has no getters and no
 * affiliation or currency, so toString is the only way to read what it holds.
 */
public class Transaction {
    private final String id;
    private final long totalMicros;
    private final long shippingMicros;
    private final long taxMicros;
    private final List<Item> items = new ArrayList<>();

    private Transaction(Builder builder) {
        id = builder.id;
        totalMicros = builder.totalMicros;
        shippingMicros = builder.shippingMicros;
        taxMicros = builder.taxMicros;
    }

    public void addItem(Item item) {
        items.add(item);
    }

    @Override
    public String toString() {
        return id + " total " + totalMicros + " shipping " + shippingMicros + " tax " + taxMicros + " items " + items;
    }

    public static class Builder {
        private final String id;
        private final long totalMicros;
        private long shippingMicros;
        private long taxMicros;

        public Builder(String id, long totalMicros) {
            this.id = id;
            this.totalMicros = totalMicros;
        }

        public Builder setShippingCostInMicros(long micros) {
            shippingMicros = micros;
            return this;
        }

        public Builder setTotalTaxInMicros(long micros) {
            taxMicros = micros;
            return this;
        }

        public Transaction build() {
            return new Transaction(this);
        }
    }

    public static class Item {
        private final String sku;
        private final String name;
        private final long priceMicros;
        private final long quantity;
        private final String category;

        private Item(Builder builder) {
            sku = builder.sku;
            name = builder.name;
            priceMicros = builder.priceMicros;
            quantity = builder.quantity;
            category = builder.category;
        }

        @Override
        public String toString() {
            return sku + " " + name + " " + priceMicros + " x" + quantity + (category == null ? "" : " " + category);
        }

        public static class Builder {
            private final String sku;
            private final String name;
            private final long priceMicros;
            private final long quantity;
            private String category;

            public Builder(String sku, String name, long priceMicros, long quantity) {
                this.sku = sku;
                this.name = name;
                this.priceMicros = priceMicros;
                this.quantity = quantity;
            }

            public Builder setProductCategory(String category) {
                this.category = category;
                return this;
            }

            public Item build() {
                return new Item(this);
            }
        }
    }
}
