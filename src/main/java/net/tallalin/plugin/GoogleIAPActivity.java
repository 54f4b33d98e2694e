/*
 * Connects Unity to in-app billing through an IabHelper. Static methods called from Unity run a
 * product-detail query, a consume or a purchase listing on one shared static helper. A purchase
 * instead starts this activity, because the billing flow must return its result to an activity.
 * Each path sets up a helper, queries inventory, acts, and sends one JSON message to the Unity
 * listener's OnMessage, with an "errorMessage" that is empty on success. Static paths stop a
 * second report by nulling the shared helper, and the activity uses a done flag.
 */
package net.tallalin.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import net.tallalin.billing3.util.IabHelper;
import net.tallalin.billing3.util.IabResult;
import net.tallalin.billing3.util.Inventory;
import net.tallalin.billing3.util.Purchase;
import net.tallalin.billing3.util.SkuDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIAPActivity extends Activity {
	// IAB
	private static final int INTENT_REQUEST_PURCHASE = 1;

	private static String TAG = "IAP";
	/**
	 * Every result, static or from the activity, is sent to OnMessage on the Unity object with
	 * this name.
	 */
	private static String UNITY_LISTENER_NAME = "~GooglePlayStoreIAPListener";

	// IabHelper used in static method
	private static IabHelper _staticIabHelper;

	// IabHelper used in instance has own helper because this instance will be
	// removed.
	private IabHelper _iabHelper = null;
	/**
	 * Set when the activity's inventory query succeeds, just before handleIntent starts the
	 * purchase.
	 */
	private Inventory _inventory = null;

	/**
	 * Reports a failure at most once. A null helper means an earlier callback already reported, so
	 * this returns. Otherwise it releases and clears the helper first, then sends {"errorMessage":
	 * ...}.
	 */
	private static void staticError(String errorMessage) {
		// already processed
		if (_staticIabHelper == null)
			return;

		_staticIabHelper.disposeWhenFinished();
		// Clearing the field before sending makes every later callback's null check return early.
		_staticIabHelper = null;

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("errorMessage", errorMessage);
		} catch (JSONException e) {
		}

		UnityPlayer.UnitySendMessage(UNITY_LISTENER_NAME, "OnMessage", jsonObject.toString());
	}

	/**
	 * Same single-report rule as staticError. The json is sent unchanged, so callers build the
	 * whole payload, including the empty errorMessage.
	 */
	private static void staticSuccess(String json) {
		// already processed
		if (_staticIabHelper == null)
			return;

		_staticIabHelper.disposeWhenFinished();
		_staticIabHelper = null;

		UnityPlayer.UnitySendMessage(UNITY_LISTENER_NAME, "OnMessage", json);
	}

	/**
	 * Takes semicolon-separated ids, so "a;b" becomes ["a","b"]. Setup and the inventory query run
	 * asynchronously through the listeners below, so this returns before any result exists. Each
	 * static call replaces the shared helper, and the callbacks read whichever helper is current.
	 */
	public static void querySkuDetails(final String productIdList) {
		final String[] productIds = productIdList.split(";");

		_staticIabHelper = new IabHelper(UnityPlayer.currentActivity, "");

		final IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				// already processed
				if (_staticIabHelper == null)
					return;

				if (result.isFailure()) {
					staticError(String.format("C001+%s: %s", result.getResponse(), result.toString()));
					return;
				}

				SkuDetails skuDetails;
				JSONObject mainForm = new JSONObject();
				JSONArray forSkuDetails = new JSONArray();
				JSONArray forInvalidIds = new JSONArray();

				try {
					// Each requested id goes into exactly one array. For "a;b" where only a is
					// known, skuDetails holds [{productId:a, price:...}] and invalidProductIds
					// holds ["b"]. An id listed twice appears twice.
					for (int i = 0; i < productIds.length; i++) {
						skuDetails = inventory.getSkuDetails(productIds[i]);

						if (skuDetails == null)
							forInvalidIds.put(productIds[i]);
						else {
							JSONObject jsonObj = new JSONObject();

							jsonObj.put("productId", skuDetails.getSku());
							jsonObj.put("price", skuDetails.getPrice());

							forSkuDetails.put(jsonObj);
						}
					}

					// Success payloads use the same errorMessage key that errors fill, left empty
					// here.
					mainForm.put("errorMessage", "");
					mainForm.put("skuDetails", forSkuDetails);
					mainForm.put("invalidProductIds", forInvalidIds);

					staticSuccess(mainForm.toString());
				} catch (JSONException e) {
					staticError(String.format("C002: %s", e.toString()));
				}
			}
		};

		IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// already processed
				if (_staticIabHelper == null)
					return;

				if (!result.isSuccess()) {
					staticError(String.format("C003+%s: %s", result.getResponse(), result.toString()));
					return;
				}

				try {
					// The id list is passed so the returned inventory can hold details for these
					// ids, which the listener then looks up one by one.
					_staticIabHelper.queryInventoryAsync(true, Arrays.asList(productIds), null, inventoryListener);
				} catch (Exception e) {
					staticError(String.format("C004: %s", e.toString()));
				}
			}
		};

		// The log level follows LogUtil's flag at the moment of the call.
		_staticIabHelper.enableDebugLogging(LogUtil.isDebugLog());
		_staticIabHelper.startSetup(setupListener);
	}

    /**
     * Runs through the activity rather than the static helper. The id and payload travel in a
     * bundle that handleIntent reads back after the new activity's setup and inventory query
     * finish.
     */
    public static void requestPurchase(String productId, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putString("productId", productId);
        bundle.putString("payload", developerPayload);
        internal_StartActivity(INTENT_REQUEST_PURCHASE, bundle);
    }

	/**
	 * Chain: setup, then inventory query, then find the owned purchase for this id, then
	 * consumeAsync, then check that the consumed SKU matches.
	 */
	public static void consumePurchase(final String finalProductId) {
		_staticIabHelper = new IabHelper(UnityPlayer.currentActivity, "");

		final IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				// already processed
				if (_staticIabHelper == null)
					return;

				if (result.isFailure()) {
					staticError(String.format("C021+%s: %s", result.getResponse(), result.toString()));
					return;
				}

				// A consumed purchase whose SKU differs from the requested id is reported as C023
				// with both ids.
				if (purchase.getSku().equals(finalProductId)) {
					JSONObject mainForm = new JSONObject();

					try {
						mainForm.put("errorMessage", "");
						staticSuccess(mainForm.toString());
					} catch (JSONException e) {
						staticError(String.format("C022: %s", e.toString()));
					}
				} else
					staticError(String.format("C023: %s, %s", purchase.getSku(), finalProductId));
			}
		};

		final IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				// already processed
				if (_staticIabHelper == null)
					return;

				if (result.isFailure()) {
					staticError(String.format("C024+%s: %s", result.getResponse(), result.toString()));
					return;
				}

				// Null when the inventory holds no purchase for this id, which ends the chain with
				// C025.
				Purchase purchase = inventory.getPurchase(finalProductId);
				if (purchase == null) {
					staticError(String.format("C025: %s", finalProductId));
					return;
				}

				try {
					_staticIabHelper.consumeAsync(purchase, consumeListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					staticError(String.format("C026: %s", e.toString()));
				}
			}
		};

		IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// already processed
				if (_staticIabHelper == null)
					return;

				if (!result.isSuccess()) {
					staticError(String.format("C027+%s: %s", result.getResponse(), result.toString()));
					return;
				}

				try {
					_staticIabHelper.queryInventoryAsync(inventoryListener);
				} catch (Exception e) {
					staticError(String.format("C028: %s", e.toString()));
				}
			}
		};

		_staticIabHelper.enableDebugLogging(LogUtil.isDebugLog());
		_staticIabHelper.startSetup(setupListener);
	}

	/**
	 * Reports every purchase in the inventory under "purchases". An empty inventory still
	 * succeeds, with an empty array.
	 */
	public static void queryInventory() {
		_staticIabHelper = new IabHelper(UnityPlayer.currentActivity, "");

		final IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				// already processed
				if (_staticIabHelper == null)
					return;

				if (result.isFailure()) {
					staticError(String.format("C031+%s: %s", result.getResponse(), result.toString()));
					return;
				}

				JSONObject mainForm = new JSONObject();

				try {
					JSONArray forPurchases = new JSONArray();

					for (Purchase p : inventory.getAllPurchases()) {
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("productId", p.getSku());
						jsonObj.put("orderId", p.getOrderId());
						// The raw purchase JSON and its signature are passed through unchanged as
						// "receipt" and "signature".
						jsonObj.put("receipt", p.getOriginalJson());
						jsonObj.put("signature", p.getSignature());
						jsonObj.put("payload", p.getDeveloperPayload());

						forPurchases.put(jsonObj);
					}
					mainForm.put("errorMessage", "");
					mainForm.put("purchases", forPurchases);

					staticSuccess(mainForm.toString());
				} catch (JSONException e) {
					staticError(String.format("C032: %s", e.toString()));
				}
			}
		};

		IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// already processed
				if (_staticIabHelper == null)
					return;

				if (!result.isSuccess()) {
					staticError(String.format("C033+%s: %s", result.getResponse(), result.toString()));
					return;
				}

				try {
					_staticIabHelper.queryInventoryAsync(inventoryListener);
				} catch (Exception e) {
					staticError(String.format("C034: %s", e.toString()));
				}
			}
		};

		_staticIabHelper.enableDebugLogging(LogUtil.isDebugLog());
		_staticIabHelper.startSetup(setupListener);
	}

	/**
	 * Both values go in as extras and are read back by handleIntent on the new activity.
	 */
	private static void internal_StartActivity(int intentCode, Bundle intentBundle) {
		Intent intent = new Intent(UnityPlayer.currentActivity, GoogleIAPActivity.class);
		intent.putExtra("intentCode", intentCode);
		intent.putExtra("intentBundle", intentBundle);

		UnityPlayer.currentActivity.startActivity(intent);
	}

	/**
	 * Per-instance guard so that only one message reaches Unity per activity, whether success,
	 * error or the onDestroy fallback.
	 */
	private boolean _callbackDone = false;

	/**
	 * Instance counterpart of staticError. It checks and sets _callbackDone instead of clearing a
	 * helper.
	 */
	private void error(String errorMessage) {
		// already processed
		if (_callbackDone)
			return;

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("errorMessage", errorMessage);
		} catch (JSONException e) {
		}

		UnityPlayer.UnitySendMessage(UNITY_LISTENER_NAME, "OnMessage", jsonObject.toString());

		_callbackDone = true;
	}

	private void success(String json) {
		// already processed
		if (_callbackDone)
			return;

		UnityPlayer.UnitySendMessage(UNITY_LISTENER_NAME, "OnMessage", json);

		_callbackDone = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity shows nothing itself; it only drives the setup, query and purchase chain.
		setup();
	}

	/**
	 * True only between launching the purchase flow and its finished listener. onDestroy uses it
	 * to detect an interrupted purchase.
	 */
	private boolean _isPurchasing = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (_iabHelper != null) {
            _iabHelper.disposeWhenFinished();
            _iabHelper = null;
        }

		// C051 is sent only if no result went out yet, since error also checks _callbackDone.
		if (_isPurchasing) {
			// either purchase flow canceled by user or error
			_isPurchasing = false;

			error("C051");
		} else {
			// Googles APIs are working asynchronously.
            // so maybe there is an error if thread has not finished processing.
            // ignore error when purchasing flow has returned success or error
            if (!_callbackDone)
                error("C052");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null helper means onDestroy already released it, so the result cannot be handled. The
		// error carries the resultCode, and the activity closes.
		if (_iabHelper == null) {
			error(String.format("C053+%s", resultCode));
			finish();
			return;
		}

		// Forwarding is what makes _purchaseFinishedListener fire. Codes the helper does not claim
		// go to super.
		if (!_iabHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	private void setup() {
		// This helper is bound to the activity, not to UnityPlayer.currentActivity, so the
		// purchase flow can return its result here.
		_iabHelper = new IabHelper(GoogleIAPActivity.this, "");
		_iabHelper.enableDebugLogging(LogUtil.isDebugLog());
		_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					error(String.format("C054+%s: %s", result.getResponse(), result.toString()));
					finish();
				} else
					try {
						_iabHelper.queryInventoryAsync(_inventoryListener);
					} catch (Exception e) {
						error(String.format("C055: %s", e.toString()));
						finish();
					}
			}
		});
	}

	/**
	 * A field initializer, so it already exists when setup() runs in onCreate.
	 */
	IabHelper.QueryInventoryFinishedListener _inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (_iabHelper == null) {
				error("C057");
				finish();
				return;
			}

			if (result.isFailure()) {
				error(String.format("C058+%s: %s", result.getResponse(), result.toString()));
				finish();
				return;
			}

			_inventory = inventory;

			handleIntent();
		}
	};

    
	/**
	 * Only INTENT_REQUEST_PURCHASE leads anywhere. With any other code nothing is sent and the
	 * activity stays open until destroyed, when onDestroy reports C052.
	 */
	private void handleIntent() {
		Bundle extras = getIntent().getExtras();
		int code = extras.getInt("intentCode");
		Bundle bundle = extras.getBundle("intentBundle");
		if (code == INTENT_REQUEST_PURCHASE) {
            internal_RequestPurchase(bundle.getString("productId"), bundle.getString("payload"));
		}
	}
    
	/**
	 * Clears _isPurchasing first, so the onDestroy that follows finish() does not report a cancel.
	 * The purchase fields use the same names as queryInventory, nested under "purchase".
	 */
	private IabHelper.OnIabPurchaseFinishedListener _purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// purchase flow finished by user or error
			_isPurchasing = false;

			if (_iabHelper == null) {
				error("C059");
				finish();
				return;
			}

			if (result.isFailure()) {
				error(String.format("C060+%s: %s", result.getResponse(), result.toString()));
				finish();
				return;
			}

			// The expected id is read back from the launch intent, not from the purchase.
			String targetProductId = getIntent().getExtras().getBundle("intentBundle").getString("productId");
			if (purchase.getSku().equals(targetProductId)) {
				JSONObject mainForm = new JSONObject();

				try {
					JSONObject jsonPurchase = new JSONObject();

					jsonPurchase.put("productId", purchase.getSku());
					jsonPurchase.put("orderId", purchase.getOrderId());
					jsonPurchase.put("receipt", purchase.getOriginalJson());
					jsonPurchase.put("signature", purchase.getSignature());
					jsonPurchase.put("payload", purchase.getDeveloperPayload());

					mainForm.put("errorMessage", "");
					mainForm.put("purchase", jsonPurchase);

					success(mainForm.toString());
				} catch (JSONException e) {
					error(String.format("C061: %s", e.toString()));
				}
			} else
				error(String.format("C062: %s, %s", purchase.getSku(), targetProductId));

			// Reached after success, a JSON error or a SKU mismatch. onDestroy then sees
			// _callbackDone and stays silent.
			finish();
		}
	};
	
	private void internal_RequestPurchase(String productId, String developerPayload) {
		// Set before launching, so a cancel or a destroy during the flow makes onDestroy report
		// C051.
		_isPurchasing = true;
		try {
			// This request code comes back through onActivityResult and is passed on to
			// handleActivityResult.
			_iabHelper.launchPurchaseFlow(GoogleIAPActivity.this, productId, RequestCode.IAP_REQUEST_PURCHASE, _purchaseFinishedListener, developerPayload);
		} catch (IabHelper.IabAsyncInProgressException e) {
			error(String.format("C056: %s", e.toString()));
			_isPurchasing = false;
			finish();
		}
	}

}
