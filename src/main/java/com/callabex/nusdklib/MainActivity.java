/*
 * Bridges a Unity game to Google Play in-app billing through an IabHelper, alongside
 * NEOnlineHelper lifecycle forwarding, a storage-permission flow and a few device queries. Unity
 * calls the static entry points, which forward to the single live activity in s_Instance; Setup
 * must come first, because it stores the game object name that every later UnitySendMessage
 * targets and starts the helper. Each request method starts an asynchronous helper call and
 * returns at once; the matching listener field later reports the outcome to Unity as a named
 * message with a string argument. dispose() nulls m_Helper, after which requests return false and
 * listeners report a Null failure.
 */
package com.callabex.nusdklib;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.netease.nusdk.helper.NEOnlineHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity
	extends UnityPlayerActivity
{
    /**
     * Set in onCreate and cleared in onDestroy; the static entry points dereference it, so Unity
     * may call them only while the activity exists.
     */
    private static MainActivity s_Instance;
  	static final String TAG = "PurchasePlugin";
  	/**
  	 * Created in onCreate and nulled by dispose(); every request and listener checks it for null
  	 * before use.
  	 */
  	private IabHelper m_Helper = null;
  	/**
  	 * Unity object that receives all billing callbacks; it stays empty until Setup runs.
  	 */
  	private String m_GameObjectName = "";
  	static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkNloqj+I2Dhp3WLv1jGGI88U+WDf+SJb1wlTSr4e/qIaufaW1HPkwavPYMMXrwbw0DqTtfEz9e45Ot8twkmo0767m00WHbSNEtVzPTP/6XsVX9CzapPFwmEdGE2U4MYuNZnMo9ciOmn1wQK8mLfdC7RHNcMSs71oTQscAlgWXTjdQINA02cNq2sV48atLNQQaITufUjzr4hh+OxNmO2QMX4zQ9MGahfK+99UAWtIhH1HXlub4DgeeHQvVO3is5XSKIB6IPZoO+0i7fUzYU5Xqjd4elh8ciQRjlTWmuNKjPDrY1neMuFfwORnnXA5E1xL3AjUx+DKQRE1TCf2o9P7zwIDAQAB";
  	/**
  	 * Request code passed to launchPurchaseFlow; the purchase result comes back through
  	 * onActivityResult, which hands it to the helper.
  	 */
  	static final int REQUEST_CODE = 10101;
    AssetManager assetManager;

    private boolean isAgree = false;
    private boolean isDontAskAgain = false;
    /**
     * Set true when the permission tip dialog is shown and reset to false only when the user taps
     * the negative button of the go-to-settings dialog; Unity reads it through CheckTipAlter.
     */
    private boolean isShowTipsAlter;

    /**
     * Used both for the runtime permission request and as the request code when opening the app
     * settings page.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 1;

	/**
	 * Runs once startSetup finishes; a null helper (disposed meanwhile) and a failed result each
	 * send OnInitializedFailure, with arguments "Null" and "" respectively, so Unity can tell them
	 * apart.
	 */
	private IabHelper.OnIabSetupFinishedListener m_SetupFinishedListener = new IabHelper.OnIabSetupFinishedListener()
	{
		@Override
		public void onIabSetupFinished(IabResult result)
		{
			Log.d(TAG, String.format("onIabSetupFinished(%s)", result));
			if (m_Helper == null)
			{
				Log.d(TAG, "OnInitializedFailure(Null)");
				UnityPlayer.UnitySendMessage(m_GameObjectName, "OnInitializedFailure", "Null");
				return;
			}
			if (result.isFailure())
			{
				Log.d(TAG, "OnInitializedFailure()");
				UnityPlayer.UnitySendMessage(m_GameObjectName, "OnInitializedFailure", "");
				return;
			}
			Log.d(TAG, "OnInitialized()");
            UnityPlayer.UnitySendMessage(m_GameObjectName, "OnInitialized", "");
		}
	};

	/**
	 * Receives the product query from requestProducts and flattens the returned SKU details into
	 * one string for Unity.
	 */
	private IabHelper.QueryInventoryFinishedListener m_GotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			if (result.isFailure())
			{
				Log.d(TAG, "OnResponseNoProduct()");
                Log.d(TAG, "OnResponseNoProduct message = " + result.getMessage());
				UnityPlayer.UnitySendMessage(m_GameObjectName, "OnResponseNoProduct", "");
				return;
			}
			StringBuilder productsBuilder = new StringBuilder();
			for (Map.Entry<String, SkuDetails> e : inventory.getMapSku().entrySet())
			{
				// Records are joined by ";" and fields by "|", so two SKUs give
				// "gem1|0|Gems|$0.99|USD;gem2|0|Coins|$1.99|USD"; the second field is always 0,
				// and record order follows the map's iteration order.
				if (productsBuilder.length() > 0) { productsBuilder.append(";"); }
				final String sku = e.getKey();
				final SkuDetails d = e.getValue();
				productsBuilder.append(sku);  productsBuilder.append("|");
				productsBuilder.append(0); productsBuilder.append("|");
				productsBuilder.append(d.getTitle()); productsBuilder.append("|");
				productsBuilder.append(d.getPrice()); productsBuilder.append("|");
				productsBuilder.append(d.getPriceCurrencyCode());
			}
			final String products = productsBuilder.toString();
			// An empty map yields an empty string, which is reported as OnResponseNoProduct, the
			// same message as a failed query.
			if (products.length() > 0)
			{
				Log.d(TAG, String.format("OnResponseProduct(%s)", products));
				UnityPlayer.UnitySendMessage(m_GameObjectName, "OnResponseProduct", products);
			}
			else
			{
				Log.d(TAG, "OnResponseNoProduct()");
				UnityPlayer.UnitySendMessage(m_GameObjectName, "OnResponseNoProduct", "");
			}
		}
	};

	/**
	 * Handles the result of launchPurchaseFlow and sends Unity either a "code:reason" failure
	 * string or a receipt built by makeReceipt.
	 */
	private IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(TAG, String.format("onIabPurchaseFinished(%s, %s)", result, purchase));
			if (m_Helper == null)
			{
				Log.d(TAG, "OnPaymentFailure(Null)");
				UnityPlayer.UnitySendMessage(m_GameObjectName, "OnPaymentFailure", "-1000:Null");
				return;
			}

			// User cancellation and billing-unavailable share this branch; it does not return, but
			// nothing follows it, so the method ends here.
			if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED || result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE)
			{
				int code = -1000;
				Log.d(TAG, "OnPaymentFailure(PaymentCancelledAndroid)");
				Log.d(TAG, String.format("PaymentCancelledAndroid = %d", result.getResponse()));
				// The code becomes the value of any m_failResultMap key found inside the result
				// message, staying -1000 if none matches; if several keys match, the last one in
				// HashMap iteration order wins.
				for(Map.Entry<String, Integer> entry : m_failResultMap.entrySet()) {
					if(result.getMessage().contains(entry.getKey())) {
						code = entry.getValue();
					}
				}

				UnityPlayer.UnitySendMessage(m_GameObjectName, "OnPaymentFailure", code + ":PaymentCancelledAndroid");
			}
			else if (result.isFailure())
			{
                // Any other failure reports the raw response number, e.g. "7:Other".
                Log.d(TAG, "OnPaymentFailure(Other)");
                Log.d(TAG, String.format("Other = %d", result.getResponse()));
				UnityPlayer.UnitySendMessage(m_GameObjectName, "OnPaymentFailure", result.getResponse() + ":Other");
				return;
			}
			else
			{
				// Success path: the purchase JSON and signature are packed so the game side can
				// verify them.
				final String receipt = makeReceipt(purchase.getOriginalJson(), purchase.getSignature());
                Log.d(TAG, String.format("OnPaymentPurchased(%s)", receipt));
				UnityPlayer.UnitySendMessage(m_GameObjectName, "OnPaymentPurchased", receipt);
			}
		}
	};

	/**
	 * Used by requestConsumeInventory: it collects every purchase in the inventory and consumes
	 * them all in one asynchronous call.
	 */
	private IabHelper.QueryInventoryFinishedListener m_ConsumeInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.d(TAG, String.format("onQueryInventoryFinished(%s, %s)", result, inventory));
			if (m_Helper == null)
			{
				Log.d(TAG, "OnConsumedInventoryFailure(Null)");
				UnityPlayer.UnitySendMessage(m_GameObjectName, "OnConsumedInventoryFailure", "Null");
				return;
			}
			if (result.isFailure())
			{
				Log.d(TAG, "OnConsumedInventoryFailure()");
				UnityPlayer.UnitySendMessage(m_GameObjectName, "OnConsumedInventoryFailure", "");
				return;
			}
			Map<String, Purchase> ownSkus = inventory.getMapPurchase();
			List<Purchase> ownSkusList = new ArrayList<Purchase>();
			for(String sku : ownSkus.keySet()) {
				ownSkusList.add(ownSkus.get(sku));
			}
			// m_ConsumeMultiFinishedListener is declared below but is read here only when the
			// callback runs, after all instance fields are initialised.
			m_Helper.consumeAsync(ownSkusList, m_ConsumeMultiFinishedListener);
		}
	};

	/**
	 * Used by requestInterruptionPaymentStart to resend each owned purchase as OnPaymentPurchased
	 * without consuming it, so that purchases left unfinished by an interrupted flow can be
	 * settled by the game.
	 */
	private IabHelper.QueryInventoryFinishedListener m_InterruptPaymentListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.d(TAG, String.format("onQueryInventoryFinished(%s, %s)", result, inventory));
			if (m_Helper == null)
			{
				Log.d(TAG, "OnConsumedInventoryFailure(Null)");
				UnityPlayer.UnitySendMessage(m_GameObjectName, "OnConsumedInventoryFailure", "Null");
				return;
			}
			if (result.isFailure())
			{
				Log.d(TAG, "OnConsumedInventoryFailure()");
				UnityPlayer.UnitySendMessage(m_GameObjectName, "OnConsumedInventoryFailure", "");
				return;
			}
			List<String> ownSkus = inventory.getAllOwnedSkus();
			Log.d(TAG,String.format("ownSkusList.size = %d ", ownSkus.size()));
			// Emits one OnPaymentPurchased per owned SKU, then a single completion message, so an
			// empty inventory still sends OnCheckUnresolvedReceiptSuccess.
			for(String sku : ownSkus) {
				Purchase p = inventory.getPurchase(sku);

				final String receipt = makeReceipt(p.getOriginalJson(), p.getSignature());
				UnityPlayer.UnitySendMessage(m_GameObjectName, "OnPaymentPurchased", receipt);
			}

            UnityPlayer.UnitySendMessage(m_GameObjectName, "OnCheckUnresolvedReceiptSuccess", "SettleUnresolvedReceipt");
		}
	};

	/**
	 * Pairs results and purchases by index; only successful consumes reach Unity, and failed ones
	 * are logged but not reported.
	 */
	private IabHelper.OnConsumeMultiFinishedListener m_ConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener()
	{
		public void onConsumeMultiFinished(List<Purchase> multiPurchases, List<IabResult> multiResults)
		{
			Log.d(TAG, String.format("onConsumeMultiFinished(%s, %s)", multiPurchases, multiResults));
			final int len = multiResults.size();
			for (int i = 0; i < len; ++i)
			{
				final IabResult result = multiResults.get(i);
				final Purchase purchase = multiPurchases.get(i);
				Log.d(TAG, String.format("onConsumeMultiFinished(%d, %s, %s)", i, purchase, result));
				if (result.isSuccess())
				{
					final String receipt = makeReceipt(purchase.getOriginalJson(), purchase.getSignature());
					Log.d(TAG, String.format("OnConsumedInventorySuccess(%s)", receipt));
					UnityPlayer.UnitySendMessage(m_GameObjectName, "OnConsumedInventorySuccess", receipt);
				}
			}
		}
	};

	 /**
	  * Double-brace initialiser mapping response text fragments to numeric codes, used only by the
	  * cancellation branch of the purchase listener.
	  */
	 private Map<String, Integer> m_failResultMap = new HashMap<String, Integer>()
    {
        {
            put("0:OK", 0);
            put("1:User Canceled", 1);
            put("2:Unknown", 2);
            put("3:Billing Unavailable", 3);
            put("4:Item unavailable", 4);
            put("5:Developer Error", 5);
            put("6:Error", 6);
            put("7:Item Already Owned", 7);
            put("8:Item not owned", 8);
        }
     };

 	/**
 	 * Builds "purchase = <json>;;signature = <sig>;;"; the ";;" separators let the receiver split
 	 * the two parts even though the JSON itself contains single semicolons.
 	 */
 	private String makeReceipt(String rawData, String rawSignature)
	{
		return new StringBuilder(1024)
			.append("purchase = ").append(rawData)
			.append(";;signature = ").append(rawSignature)
			.append(";;")
			.toString();
	}

		//activity生命周期
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Registers the instance for the static entry points and creates the billing helper; setup
        // of the helper waits until Unity calls Setup.
        super.onCreate(savedInstanceState);
        NEOnlineHelper.onCreate(this);

        assetManager = getAssets();

    	Log.d(TAG, "onCreate");
        s_Instance = this;
        m_Helper = new IabHelper(this, PUBLIC_KEY);
        m_Helper.enableDebugLogging(true);
    }

	@Override
	protected void onStop() {
        super.onStop();
        NEOnlineHelper.onStop(this);
    }

	@Override
	protected void onResume() {
        super.onResume();
        NEOnlineHelper.onResume(this);
    }

	@Override
	protected void onPause() {
        super.onPause();
        NEOnlineHelper.onPause(this);
    }

	@Override
	protected void onRestart() {
        super.onRestart();
        NEOnlineHelper.onRestart(this);
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases the helper before clearing s_Instance, so no billing callback can run against a
		// disposed helper after the activity is gone.
		dispose();
		s_Instance = null;
        NEOnlineHelper.onDestroy(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, String.format("onActivityResult(%s, %s, %s)", requestCode, resultCode, data));
		if (m_Helper == null)
		{
			Log.d(TAG, "onActivityResult Failure");
			return;
		}
		// The helper gets the first chance to consume the result (the purchase flow uses
		// REQUEST_CODE); only results it does not handle go to the superclass.
		if (!m_Helper.handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

    /**
     * get the country code of the current locale
     *
     * @return country code
     *
     */
    public String GetRegion()
    {
    	// Returns the country part of the current configuration locale, e.g. "TW" for zh_TW, or an
    	// empty string if the locale has no country.
    	Locale locale = getResources().getConfiguration().locale;
    	return locale.getCountry();
    }


    /**
     * read the first 4 bytes of an asset file
     *
     * @return byte[]
     *
     */
    public byte[] LoadSreamingAssetsItem(String path) {
        // Always returns a 4-byte array: a single read fills as many bytes as it gets, and on
        // IOException the bytes stay zero, so callers cannot tell a failure from a file that
        // starts with zeros.
        int len = 4;
        byte[] b = new byte[len];

        try {
            InputStream is = assetManager.open(path);
            is.read(b, 0, len);
            is.close();
        } catch (IOException e) {
        	Log.e("LoadSreamingAssetsItem:", e.toString());
        }
        return b;
    }

    /**
     * go to application details setting page
     *
     */
    public void ShowPermissionView() {
        // Opens this app's system details page so the user can grant the permission by hand after
        // choosing "don't ask again".
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        this.startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
    }

    /**
     * Hides the system bars; the flags are applied on the UI thread because the method can be
     * called from Unity's thread.
     */
    public void hideBottomMenu() {
        final View decorView = getWindow().getDecorView();

		runOnUiThread(new Runnable() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            public void run() {
                int currentApiVersion = Build.VERSION.SDK_INT;
                // API 12 through 18 get a single fixed raw flag value; API 19 and later use
                // immersive sticky mode, so bars swiped into view hide again by themselves.
                if(currentApiVersion > Build.VERSION_CODES.HONEYCOMB && currentApiVersion < Build.VERSION_CODES.KITKAT) {
                    decorView.setSystemUiVisibility(8);
                } else if(currentApiVersion >= Build.VERSION_CODES.KITKAT) {
                    int systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  // hide nav bar
                                             | View.SYSTEM_UI_FLAG_FULLSCREEN  // hide status bar
                                             | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    decorView.setSystemUiVisibility(systemUiVisibility);
                }
            }

        });
    }

    /**
     * Returns true when WRITE_EXTERNAL_STORAGE is not granted, i.e. when the game still needs to
     * ask.
     */
    public boolean CheckPermission()
    {
		boolean result = false;
		if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {

			result = true;
		}

		return result;
    }

	public boolean CheckTipAlter()
	{
		return isShowTipsAlter;
	}

	/**
	 * Does nothing when the permission is already granted; otherwise it shows a non-cancelable
	 * dialog whose only button starts the runtime request.
	 */
	public void CheckPermissionAndShowTips()
	{
		if(CheckPermission())
		{
			isShowTipsAlter=true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle("溫馨提示");
			builder.setMessage("為了遊戲能正常運作，請允許使用讀儲存空間之權限!\n \n注意事項:當拒絕讀寫儲存空間權限時，將無法進行遊戲");
			builder.setPositiveButton("確定", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Log.d("permission=:", "权限提示");
					requestExternalStorage();
				}
			});
			builder.create().show();
		}
	}

    /**
     * The answer arrives in onRequestPermissionsResult with MY_PERMISSIONS_REQUEST_WRITE_STORAGE.
     */
    public void requestExternalStorage() {
        Log.d("permission=:", "权限请求");
        ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
                Log.d("permission=:", "PermissionsResult1");
                // A true rationale means the user denied without "don't ask again", so the request
                // is repeated. A false rationale with a denied result, or with none when the
                // request was interrupted, sends the user to app settings instead. A granted
                // result shows nothing.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Log.d("permission=:", "PermissionsResult2");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(false);
                    builder.setMessage("為了遊戲能正常運作，請允許使用讀儲存空間之權限!\n \n注意事項:當拒絕讀寫儲存空間權限時，將無法進行遊戲").setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("permission=:", "PermissionsResult3");
                            requestExternalStorage();
                        }
                    }).create().show();
                } else {
					// An empty grantResults array counts as a denial, covering an interrupted
					// request.
					if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setCancelable(false);
						builder.setMessage("為了遊戲能正常運作，請允許使用讀儲存空間之權限!\n \n注意事項:當拒絕讀寫儲存空間權限時，將無法進行遊戲").setPositiveButton("去設置", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.d("permission=:", "PermissionsResult4");
								ShowPermissionView();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Cancelling the settings dialog clears the flag, so CheckTipAlter
								// then reports that no tip is showing.
								isShowTipsAlter = false;
							}
						}).create().show();
					}
                }
                break;
            }
        }
    }

    /**
     * Reads the "com.sub.channelid" application meta-data as an integer, so a manifest value of 12
     * returns 12.
     */
    public int GetSubChannelCode()
	{
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (info != null && info.metaData != null) {
				return Integer.parseInt(info.metaData.get("com.sub.channelid").toString());
			}
		}
		catch (Exception e) {
			Log.e("GetSubChannelCode:", e.toString());
		}
		return 0;
	}
    // little-endian 4-byte int
    private int byteToInt(byte[] b, int offset) {
    	// Byte i is shifted by 8*i, so {0x01, 0x02, 0x00, 0x00} at offset 0 gives 1 + (2 << 8) =
    	// 513; masking with 0xFF stops negative bytes from sign-extending.
    	int value= 0;
    	for (int i = 0; i < 4; i++) {
    	    int shift= i * 8;
    	    value +=(b[i + offset] & 0xFF) << shift;
    	}
    	return value;
    }

	/**
	 * Must run before the other billing calls: it sets the callback target and starts helper
	 * setup, reported through OnInitialized or OnInitializedFailure.
	 */
	public static void Setup(String gameObjectName)
	{
		s_Instance.setup(gameObjectName);
	}

	/**
	 * Disposes the helper; after this every request returns false until the activity is created
	 * again.
	 */
	public static void Cleanup()
	{
		s_Instance.cleanup();
	}

	public static boolean RequestProducts(String itemIds)
	{
		return s_Instance.requestProducts(itemIds);
	}

	public static boolean RequestPayment(String itemId, String _developerPayload)
	{
		return s_Instance.requestPayment(itemId, _developerPayload);
	}

	public static boolean RequestConsumeInventory()
	{
		return s_Instance.requestConsumeInventory();
	}

	public static boolean RequestInterruptionPaymentStart()
	{
		return s_Instance.requestInterruptionPaymentStart();
	}

	private void setup(String gameObjectName)
	{
		Log.d(TAG, String.format("setup(%s)", gameObjectName));
		m_GameObjectName = gameObjectName;

		if (m_Helper == null)
		{
			Log.d(TAG, "setup Failure");
			return;
		}
		// Setup is asynchronous; other requests should wait for OnInitialized.
		m_Helper.startSetup(m_SetupFinishedListener);
	}

	private void cleanup()
	{
		Log.d(TAG, "cleanup()");
		dispose();
	}

	private boolean requestProducts(String itemIds)
	{
		Log.d(TAG, String.format("requestProducts(%s)", itemIds));
		if (m_Helper == null)
		{
			Log.d(TAG, "requestProducts Failure");
			return false;
		}
		// itemIds is comma-separated, so "a,b" becomes ["a", "b"]; an empty string becomes a
		// single empty id.
		List<String> productIds = Arrays.asList(itemIds.split(","));
		// Returns true once the query is started, not when it succeeds; the outcome arrives
		// through m_GotInventoryListener.
		m_Helper.queryInventoryAsync(true, productIds, m_GotInventoryListener);
		return true;
	}

	private boolean requestPayment(String itemId, String _developerPayload)
	{
		Log.d(TAG, String.format("requestPayment(%s)", itemId));
		if (m_Helper == null)
		{
			Log.d(TAG, "requestPayment Failure");
			return false;
		}
		// The developer payload is handed to the helper together with the purchase; completion
		// comes back through onActivityResult into m_PurchaseFinishedListener.
		m_Helper.launchPurchaseFlow(this, itemId, REQUEST_CODE, m_PurchaseFinishedListener, _developerPayload);
		return true;
	}

	private boolean requestConsumeInventory()
	{
		Log.d(TAG, "requestConsumeInventory()");
		if (m_Helper == null)
		{
			Log.d(TAG, "requestConsumeInventory Failure");
			return false;
		}
		// Queries the owned items without product ids; m_ConsumeInventoryListener then consumes
		// everything returned.
		m_Helper.queryInventoryAsync(m_ConsumeInventoryListener);
		return true;
	}

	private boolean requestInterruptionPaymentStart()
	{
		Log.d(TAG, "requestInterruptionPaymentStart()");
		if (m_Helper == null)
		{
			Log.d(TAG, "requestInterruptionPaymentStart Failure");
			return false;
		}
		// Same query as the consume path, but the listener only re-reports the receipts and
		// consumes nothing.
		m_Helper.queryInventoryAsync(m_InterruptPaymentListener);
		return true;
	}

	/**
	 * Nulling the field after dispose makes repeated calls (from cleanup and then onDestroy)
	 * harmless.
	 */
	private void dispose()
	{
		Log.d(TAG, "dispose");
		if (m_Helper != null)
		{
			m_Helper.dispose();
			m_Helper = null;
		}
	}

	/**
	 * Returns true only when GoogleApiAvailability reports SUCCESS; every other status, such as
	 * missing or outdated Play services, yields false.
	 */
	public boolean onCheckGooglePlayServices() {
		final int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		if (code == ConnectionResult.SUCCESS) {
			return true;
		} else {
			// not support
			return false;
		}
	}
}
