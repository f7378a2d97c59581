// Stand-in for the store's in-app billing service on the device: a catalogue, the purchases it holds as bought and
// its buy screen. Its state is static, like a device's. It answers unpaid: only a test's own setPaid(true) makes the
// buy screen sell. It signs nothing.
package com.android.vending.billing;

import android.content.Intent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingService
{
    public static final String PACKAGE = "com.android.vending";

    private static final Map<String, String[]> s_Catalogue = new HashMap<>();
    // purchase token to {sku, purchase JSON}
    private static final Map<String, String[]> s_Held = new LinkedHashMap<>();
    private static boolean s_Paid = false;
    private static int s_LastToken = 0;

    /** Empties the store: no products, no purchases, unpaid. */
    public static void reset()
    {
        s_Catalogue.clear();
        s_Held.clear();
        s_Paid = false;
    }

    public static void addProduct(String sku, String title, String price, String currencyCode)
    {
        s_Catalogue.put(sku, new String[] { title, price, currencyCode });
    }

    public static void setPaid(boolean paid)
    {
        s_Paid = paid;
    }

    /** {title, price, currency code} of a SKU in the catalogue, else null. */
    public static String[] getSkuDetails(String sku)
    {
        return s_Catalogue.get(sku);
    }

    /** The JSON of each purchase held, in the order bought. */
    public static List<String> getPurchases()
    {
        List<String> purchases = new ArrayList<>();
        for (String[] held : s_Held.values()) { purchases.add(held[1]); }
        return purchases;
    }

    /** 0 when the SKU can be bought, 4 when the catalogue lacks it, 7 when it is held already. */
    public static int checkBuy(String sku)
    {
        if (!s_Catalogue.containsKey(sku)) { return 4; }
        for (String[] held : s_Held.values())
        {
            if (held[0].equals(sku)) { return 7; }
        }
        return 0;
    }

    /** Consumes the purchase with this token; false when it is not held. */
    public static boolean consume(String purchaseToken)
    {
        return s_Held.remove(purchaseToken) != null;
    }

    /** The intent of the store's buy screen for a SKU. */
    public static Intent getBuyIntent(String sku, String developerPayload)
    {
        return new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE)
            .putExtra("ITEM_ID", sku).putExtra("DEVELOPER_PAYLOAD", developerPayload);
    }

    /** The buy screen's result data: null while unpaid (the player leaves), else the new purchase, now held. */
    public static Intent buy(Intent buyIntent)
    {
        if (!s_Paid) { return null; }
        final String sku = buyIntent.getStringExtra("ITEM_ID");
        final String token = "token" + (++s_LastToken);
        final String json = "{\"productId\":" + JSONObject.quote(sku)
            + ",\"developerPayload\":" + JSONObject.quote(buyIntent.getStringExtra("DEVELOPER_PAYLOAD"))
            + ",\"purchaseToken\":\"" + token + "\"}";
        s_Held.put(token, new String[] { sku, json });
        return new Intent().putExtra("RESPONSE_CODE", 0)
            .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "");
    }
}
