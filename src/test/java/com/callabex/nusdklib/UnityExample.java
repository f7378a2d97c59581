/*
 * Runs one session the way a game would, printing each entry point's return value and idling the
 * looper after each print. The store package is installed and two products are added first, then
 * the activity is built. Setup, a product request and a payment follow; the payment's buy screen
 * is answered unpaid, then come the interruption check, consume, the device queries and Cleanup.
 * Finally the activity is destroyed.
 */
package com.callabex.nusdklib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * The start: Android launches MainActivity and the game calls it, on a device that holds the store app.
 * Run: mvn -q test -Dtest=UnityExample -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
    @Test
    public void run()
    {
        PackageInfo store = new PackageInfo();
        store.packageName = InAppBillingService.PACKAGE;
        // Installed through the application's package manager before the activity exists, so the
        // helper's setup finds the store.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        InAppBillingService.addProduct("gem_small", "Small gems", "$0.99", "USD");
        InAppBillingService.addProduct("gem_large", "Large gems", "$4.99", "USD");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        MainActivity.Setup("Shop");
        print("Setup(Shop)", "sent");
        print("RequestProducts", MainActivity.RequestProducts("gem_small,gem_large,gem_unknown"));
        // This call only starts the buy screen. The purchase result arrives later, through
        // receiveResult.
        print("RequestPayment", MainActivity.RequestPayment("gem_small", "order-1"));
        // The player leaves the store's buy screen without paying.
        Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The store is never set paid in this run, so this gives null and the screen answers
        // RESULT_CANCELED.
        Intent data = InAppBillingService.buy(buy);
        shadowOf(activity).receiveResult(buy, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        print("buy screen answered", data);
        print("RequestInterruptionPaymentStart", MainActivity.RequestInterruptionPaymentStart());
        print("RequestConsumeInventory", MainActivity.RequestConsumeInventory());
        print("GetRegion", activity.GetRegion());
        print("GetSubChannelCode", activity.GetSubChannelCode());
        print("CheckPermission", activity.CheckPermission());
        print("onCheckGooglePlayServices", activity.onCheckGooglePlayServices());
        print("LoadSreamingAssetsItem(header.bin)", Arrays.toString(activity.LoadSreamingAssetsItem("header.bin")));
        // Cleanup comes before destroy, as the game would call it while the activity still runs.
        MainActivity.Cleanup();
        print("Cleanup", "done");
        controller.destroy();
    }

    private static void print(String call, Object value)
    {
        System.out.println(call + " -> " + value);
        // Runs the callbacks posted by the call just printed, so their messages arrive before the
        // next call.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
