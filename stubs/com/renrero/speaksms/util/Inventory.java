// Stand-in for the in-app billing inventory: the stand-in store sells nothing, so it holds no purchase.
package com.renrero.speaksms.util;

public class Inventory {

    public Purchase getPurchase(String sku) {
        return null;
    }
}
