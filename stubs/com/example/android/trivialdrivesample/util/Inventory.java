// Part of the small working replacement of the in-app billing helper: the products' details and the purchases held.
package com.example.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
    final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
    final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    public Map<String, SkuDetails> getMapSku() { return mSkuMap; }

    public Map<String, Purchase> getMapPurchase() { return mPurchaseMap; }

    public List<String> getAllOwnedSkus() { return new ArrayList<>(mPurchaseMap.keySet()); }

    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
