// Small working replacement of the in-app billing helper, with only what MainActivity calls, over the stand-in of
// the store's billing service (com.android.vending.billing.InAppBillingService). Every listener call is posted to
// the main looper, never made inside the call that asked for it. It checks no signature: the stand-in signs nothing.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class IabHelper
{
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final String TAG = "IabHelper";

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private boolean mSetupDone = false;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeMultiFinishedListener
    {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /** The key would check the store's signatures; the stand-in store signs nothing, so it is not kept. */
    public IabHelper(Context ctx, String base64PublicKey)
    {
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable)
    {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        try
        {
            mContext.getPackageManager().getPackageInfo(InAppBillingService.PACKAGE, 0);
            mSetupDone = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            mSetupDone = false;
        }
        final IabResult result = mSetupDone ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
            : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        logDebug("Setup: " + result);
        mHandler.post(() -> listener.onIabSetupFinished(result));
    }

    public void dispose()
    {
        logDebug("Disposing.");
        mSetupDone = false;
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
    {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener)
    {
        // Before setup, the real helper throws IllegalStateException. Here the listener instead
        // gets a billing-unavailable result with no inventory.
        if (!mSetupDone)
        {
            queryFinished(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing not set up."), null);
            return;
        }
        final Inventory inv = new Inventory();
        try
        {
            for (String json : InAppBillingService.getPurchases())
            {
                Purchase p = new Purchase(json, "");
                inv.mPurchaseMap.put(p.getSku(), p);
            }
        }
        catch (JSONException e)
        {
            queryFinished(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response."), null);
            return;
        }
        if (querySkuDetails)
        {
            for (String sku : moreSkus)
            {
                String[] d = InAppBillingService.getSkuDetails(sku);
                if (d != null) { inv.mSkuMap.put(sku, new SkuDetails(d[0], d[1], d[2])); }
            }
        }
        queryFinished(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
    {
        // Without setup this reports billing unavailable through the listener, where the real
        // helper throws IllegalStateException.
        final int response = mSetupDone ? InAppBillingService.checkBuy(sku) : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        if (response != BILLING_RESPONSE_RESULT_OK)
        {
            purchaseFinished(listener, new IabResult(response, "Unable to buy item " + sku + "."), null);
            return;
        }
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.startActivityForResult(InAppBillingService.getBuyIntent(sku, extraData), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mPurchaseListener == null || requestCode != mRequestCode) { return false; }
        final OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Null data with RESULT_CANCELED gives user-cancelled here. The real helper answers any
        // null data with IABHELPER_BAD_RESPONSE before it looks at the result code.
        final int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode == Activity.RESULT_CANCELED)
        {
            purchaseFinished(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        else if (response != BILLING_RESPONSE_RESULT_OK)
        {
            purchaseFinished(listener, new IabResult(response, "Problem purchasing item."), null);
        }
        else
        {
            try
            {
                Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                    data.getStringExtra("INAPP_DATA_SIGNATURE"));
                purchaseFinished(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
            }
            catch (JSONException e)
            {
                purchaseFinished(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
    {
        // There is no setup check here, unlike the real helper, which throws when billing is not
        // set up.
        final List<IabResult> results = new ArrayList<>();
        for (Purchase p : purchases)
        {
            results.add(InAppBillingService.consume(p.getToken())
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + p.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + p.getSku()));
        }
        logDebug("Consumed " + results);
        mHandler.post(() -> listener.onConsumeMultiFinished(purchases, results));
    }

    private void purchaseFinished(final OnIabPurchaseFinishedListener listener, final IabResult result,
                                  final Purchase purchase)
    {
        logDebug("Purchase finished: " + result);
        // Posting defers the callback. The real helper calls the listener directly from
        // handleActivityResult and from a failed launch.
        mHandler.post(() -> listener.onIabPurchaseFinished(result, purchase));
    }

    private void queryFinished(final QueryInventoryFinishedListener listener, final IabResult result,
                               final Inventory inv)
    {
        logDebug("Query inventory finished: " + result);
        mHandler.post(() -> listener.onQueryInventoryFinished(result, inv));
    }

    private void logDebug(String msg)
    {
        if (mDebugLog) { Log.d(TAG, msg); }
    }
}
