package com.callabex.nusdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** The billing jobs, through MainActivity's static entry points as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    private MainActivity activity;

    @Before
    public void start()
    {
        // The store's catalogue, held purchases and paid flag are static and outlive a test, so
        // they are emptied and set back to unpaid before each one.
        InAppBillingService.reset();
        InAppBillingService.addProduct("gem", "Gem", "$0.99", "USD");
        InAppBillingService.addProduct("pack", "Pack", "$4.99", "USD");
        // setup() takes the activity through create, start and resume before any entry point is
        // called.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** What the game got since the last call. */
    private static List<String> unity()
    {
        // Runs the posted listener callbacks. Until then the messages they send have not been
        // logged.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> got = ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
        // Clearing means the next call returns only newer messages. setupWithStore relies on this
        // to drop its own setup message.
        ShadowLog.clear();
        return got;
    }

    private void installStore()
    {
        // A package with the store's name is all the helper's startSetup looks up, so installing
        // it makes setup succeed.
        PackageInfo store = new PackageInfo();
        store.packageName = InAppBillingService.PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(store);
    }

    private void setupWithStore()
    {
        installStore();
        MainActivity.Setup("Shop");
        assertEquals(Collections.singletonList("Shop.OnInitialized()"), unity());
    }

    /** Answers the store's buy screen as the player would: paid or not, as the store says. */
    private ShadowActivity.IntentForResult pay(String sku)
    {
        // With setup done, a known SKU that is not already held must start the buy screen and
        // return true.
        assertTrue(MainActivity.RequestPayment(sku, "order-" + sku));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = InAppBillingService.buy(started.intent);
        // Feeds the buy screen's result back to the activity, as the system does when a started
        // activity finishes.
        shadowOf(activity).receiveResult(started.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return started;
    }

    private static String receipt(int held)
    {
        return "purchase = " + InAppBillingService.getPurchases().get(held) + ";;signature = ;;";
    }

    @Test
    public void setupInitializes()
    {
        setupWithStore();
    }

    @Test
    public void setupFailsWithoutStoreAndAfterCleanup()
    {
        // With no store package installed, setup reports failure with empty brackets.
        MainActivity.Setup("Shop");
        assertEquals(Collections.singletonList("Shop.OnInitializedFailure()"), unity());
        installStore();
        MainActivity.Setup("Shop");
        // Cleanup runs before the looper delivers the posted setup result, and the game then
        // receives a failure ending in Null instead of OnInitialized.
        MainActivity.Cleanup();
        assertEquals(Collections.singletonList("Shop.OnInitializedFailure(Null)"), unity());
    }

    @Test
    public void productsComeInTheOrderAsked()
    {
        setupWithStore();
        // "unknown" is not in the catalogue and is dropped. The rest come in the order requested,
        // each as sku|0|title|price|currency, joined with ';'.
        assertTrue(MainActivity.RequestProducts("pack,unknown,gem"));
        assertEquals(Collections.singletonList("Shop.OnResponseProduct(pack|0|Pack|$4.99|USD;gem|0|Gem|$0.99|USD)"),
            unity());
    }

    @Test
    public void noProductBeforeSetupOrForUnknownSkus()
    {
        // No Setup has named a receiver yet, so the expected message starts with a bare '.'.
        MainActivity.RequestProducts("gem");
        assertEquals(Collections.singletonList(".OnResponseNoProduct()"), unity());
        setupWithStore();
        MainActivity.RequestProducts("unknown,other");
        assertEquals(Collections.singletonList("Shop.OnResponseNoProduct()"), unity());
    }

    @Test
    public void paidPaymentIsPurchased()
    {
        setupWithStore();
        InAppBillingService.setPaid(true);
        // The buy screen must be started with MainActivity.REQUEST_CODE, because the helper
        // ignores results with any other request code.
        assertEquals(MainActivity.REQUEST_CODE, pay("gem").requestCode);
        assertTrue(receipt(0).contains("\"productId\":\"gem\",\"developerPayload\":\"order-gem\""));
        assertEquals(Collections.singletonList("Shop.OnPaymentPurchased(" + receipt(0) + ")"), unity());
    }

    @Test
    public void paymentFailures()
    {
        // Before setup the helper answers 3 (billing unavailable), which the game receives as
        // 3:PaymentCancelledAndroid.
        MainActivity.RequestPayment("gem", "");
        assertEquals(Collections.singletonList(".OnPaymentFailure(3:PaymentCancelledAndroid)"), unity());
        setupWithStore();
        pay("gem");
        // An unpaid buy screen comes back cancelled, and the game is told -1000 with
        // PaymentCancelledAndroid.
        assertEquals(Collections.singletonList("Shop.OnPaymentFailure(-1000:PaymentCancelledAndroid)"), unity());
        MainActivity.RequestPayment("unknown", "");
        // checkBuy answers 4 for a SKU missing from the catalogue.
        assertEquals(Collections.singletonList("Shop.OnPaymentFailure(4:Other)"), unity());
        InAppBillingService.setPaid(true);
        pay("gem");
        unity();
        MainActivity.RequestPayment("gem", "");
        // "gem" was just bought and is still held, so checkBuy answers 7.
        assertEquals(Collections.singletonList("Shop.OnPaymentFailure(7:Other)"), unity());
        MainActivity.RequestPayment("unknown", "");
        MainActivity.Cleanup();
        // Cleanup comes before the looper delivers the posted failure for "unknown", so the game
        // receives -1000:Null instead of 4:Other.
        assertEquals(Collections.singletonList("Shop.OnPaymentFailure(-1000:Null)"), unity());
    }

    @Test
    public void consumeInventoryConsumesEveryPurchaseOnce()
    {
        setupWithStore();
        InAppBillingService.setPaid(true);
        pay("gem");
        pay("pack");
        unity();
        List<String> receipts = Arrays.asList(receipt(0), receipt(1));
        assertTrue(MainActivity.RequestConsumeInventory());
        // One success message per purchase, in the order they were bought.
        assertEquals(Arrays.asList("Shop.OnConsumedInventorySuccess(" + receipts.get(0) + ")",
            "Shop.OnConsumedInventorySuccess(" + receipts.get(1) + ")"), unity());
        assertTrue(InAppBillingService.getPurchases().isEmpty());
        MainActivity.RequestConsumeInventory();
        // Nothing is held any more, so the second request sends nothing at all.
        assertEquals(Collections.emptyList(), unity());
    }

    @Test
    public void interruptionCheckReportsHeldPurchasesWithoutConsuming()
    {
        setupWithStore();
        MainActivity.RequestInterruptionPaymentStart();
        // With nothing held, only the check's success message arrives.
        assertEquals(Collections.singletonList("Shop.OnCheckUnresolvedReceiptSuccess(SettleUnresolvedReceipt)"), unity());
        InAppBillingService.setPaid(true);
        pay("gem");
        unity();
        assertTrue(MainActivity.RequestInterruptionPaymentStart());
        // A held purchase is reported as purchased first, followed by the check's success message.
        assertEquals(Arrays.asList("Shop.OnPaymentPurchased(" + receipt(0) + ")",
            "Shop.OnCheckUnresolvedReceiptSuccess(SettleUnresolvedReceipt)"), unity());
        // The check does not consume the purchase, so the store still holds it.
        assertEquals(1, InAppBillingService.getPurchases().size());
    }

    @Test
    public void requestsReturnFalseAfterCleanup()
    {
        setupWithStore();
        MainActivity.Cleanup();
        assertFalse(MainActivity.RequestProducts("gem"));
        assertFalse(MainActivity.RequestPayment("gem", ""));
        assertFalse(MainActivity.RequestConsumeInventory());
        assertFalse(MainActivity.RequestInterruptionPaymentStart());
        // Each call returned false, and no message reached the game.
        assertEquals(Collections.emptyList(), unity());
    }
}
