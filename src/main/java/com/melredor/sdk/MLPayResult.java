package com.melredor.sdk;

/**
 * A paid order, handed to MelreDorListener.onPayResult.
 */
public class MLPayResult {
    private String productID;

    public MLPayResult(String productID) {
        this.productID = productID;
    }

    public String getProductID() {
        return productID;
    }
}
