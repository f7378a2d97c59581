/*
 * Checks MainActivity's non-billing entry points: lifecycle forwarding, region, asset reading, the
 * storage-permission dialogs, the settings page, immersive mode, the sub-channel code and the Play
 * services check. Each test builds a fresh resumed activity through a kept controller. The dialog
 * helpers idle the main looper before reading the latest AlertDialog and after each click, so any
 * posted dialog work has run. Permission results are fed straight into onRequestPermissionsResult
 * with request code 1, the same code the tips dialog asks with.
 */
package com.callabex.nusdklib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start()
    {
        // The controller is kept so the lifecycle test can take the same activity through later
        // states.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static List<String> logs(String tag)
    {
        // Unlike BillingTest's unity(), this does not clear the log, so it returns everything
        // logged under the tag during the test.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static AlertDialog latestDialog()
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null when no dialog has been shown; the granted-permission tests rely on that.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button)
    {
        latestDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void denied()
    {
        // Feeds a single denied storage result with request code 1, as the system would after the
        // player refuses.
        activity.onRequestPermissionsResult(1, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
    }

    @Test
    public void lifecycleReachesNEOnlineHelperAndDestroyDisposesTheHelper()
    {
        // The controller's start() has no matching line in the expected list, which holds one
        // entry per other step, in order.
        controller.pause().stop().restart().start().resume().pause().stop().destroy();
        assertEquals(Arrays.asList("onCreate", "onResume", "onPause", "onStop", "onRestart", "onResume", "onPause",
            "onStop", "onDestroy"), logs("NEOnlineHelper"));
        // The helper's "Disposing." line shows that destroy also disposed the billing helper.
        assertTrue(logs("IabHelper").contains("Disposing."));
    }

    @Test
    public void regionIsTheLocaleCountryOrEmpty()
    {
        // Robolectric's default locale is US English, so the country is "US".
        assertEquals("US", activity.GetRegion());
        RuntimeEnvironment.setQualifiers("fr");
        // The "fr" qualifier has no country part, so the result is empty. The new qualifiers apply
        // only to activities built afterwards, hence the second activity.
        assertEquals("", Robolectric.buildActivity(MainActivity.class).setup().get().GetRegion());
    }

    @Test
    public void assetItemIsItsFirstFourBytesPaddedWithZeros()
    {
        // Only the first four bytes are returned. A two-byte file is padded with zeros, and a
        // missing file gives four zeros.
        assertArrayEquals("Unit".getBytes(), activity.LoadSreamingAssetsItem("header.bin"));
        assertArrayEquals(new byte[] { 'a', 'b', 0, 0 }, activity.LoadSreamingAssetsItem("short.bin"));
        assertArrayEquals(new byte[4], activity.LoadSreamingAssetsItem("missing.bin"));
    }

    @Test
    public void checkPermissionIsTrueUntilStorageIsGranted()
    {
        // CheckPermission is true while storage is not granted and turns false once it is.
        assertTrue(activity.CheckPermission());
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        assertFalse(activity.CheckPermission());
    }

    @Test
    public void tipsDialogCannotBeCancelledAndRequestsStorage()
    {
        activity.CheckPermissionAndShowTips();
        AlertDialog dialog = latestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        // CheckTipAlter stays true while the tips dialog is up.
        assertTrue(activity.CheckTipAlter());
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
        // Request code 1 is the one denied() answers with.
        assertEquals(1, request.requestCode);
    }

    @Test
    public void noTipsDialogWhileStorageIsGranted()
    {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.CheckPermissionAndShowTips();
        assertNull(latestDialog());
        assertFalse(activity.CheckTipAlter());
    }

    @Test
    public void permissionResultWithRationaleAsksAgain()
    {
        // With a rationale to show, a denial brings back a dialog whose positive button asks for
        // storage again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        denied();
        click(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[] { STORAGE }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void permissionDeniedForGoodOffersSettingsOrCancel()
    {
        activity.CheckPermissionAndShowTips();
        denied();
        // Without a rationale, the denial dialog also cannot be dismissed by back or an outside
        // tap.
        assertFalse(shadowOf(latestDialog()).isCancelable());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Opening settings leaves the tip marked as up. Only the negative button clears it.
        assertTrue(activity.CheckTipAlter());
        denied();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.CheckTipAlter());
        // Empty result arrays count as not granted, and lead to the same settings dialog.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void grantedPermissionResultShowsNothing()
    {
        activity.onRequestPermissionsResult(1, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        // No dialog was ever shown, so latestDialog() gives null.
        assertNull(latestDialog());
    }

    @Test
    public void permissionViewIsThisAppsDetailsPage()
    {
        activity.ShowPermissionView();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        // The settings page is opened for this app's own package, with request code 1.
        assertEquals("package:com.callabex.nusdklib", started.intent.getDataString());
        assertEquals(1, started.requestCode);
    }

    @Test
    public void hideBottomMenuGoesImmersiveStickyFullScreen()
    {
        activity.hideBottomMenu();
        // Idled before reading so that any posted work that sets the flags has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void subChannelCodeIsTheManifestsOrZero()
    {
        // The manifest's "com.sub.channelid" meta-data gives 1 here.
        assertEquals(1, activity.GetSubChannelCode());
        // Changing the package manager's own metaData changes what the activity reads on its next
        // call.
        Bundle metaData = shadowOf(activity.getPackageManager())
            .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        metaData.putString("com.sub.channelid", "main");
        // A non-numeric value ("main") and an absent key both give 0.
        assertEquals(0, activity.GetSubChannelCode());
        metaData.remove("com.sub.channelid");
        assertEquals(0, activity.GetSubChannelCode());
    }

    @Test
    public void googlePlayServicesAreUnavailableWithoutGoogleSignedServices()
    {
        // Robolectric's package manager holds no Play services package, so the check fails.
        assertFalse(activity.onCheckGooglePlayServices());
    }
}
