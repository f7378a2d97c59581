// Part of the small working replacement of the in-app billing helper: a product's details from the store.
package com.example.android.trivialdrivesample.util;

public class SkuDetails
{
    private final String mTitle;
    private final String mPrice;
    private final String mPriceCurrencyCode;

    SkuDetails(String title, String price, String priceCurrencyCode)
    {
        mTitle = title;
        mPrice = price;
        mPriceCurrencyCode = priceCurrencyCode;
    }

    public String getTitle() { return mTitle; }

    public String getPrice() { return mPrice; }

    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
}
