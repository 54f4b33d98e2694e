/*
 * Binds to the Play Store's billing service and runs its in-app operations for one app. startSetup
 * must come first: it binds, and the connected callback sets the service interface that the query,
 * consume and purchase calls use. Inventory queries and consumes run on a new thread and answer
 * their listeners on the main thread through finishAsync. The purchase flow opens the store's
 * purchase screen and is answered when the activity passes its result to handleActivityResult. One
 * flag lets only one of these operations run at a time, and disposeWhenFinished waits for it to
 * clear before unbinding.
 */
package net.tallalin.billing3.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

// In-app Billing version 3 over the Play Store's billing service. Receipts and signatures go on to the game,
// which checks them: the helper makes no local signature check.
public class IabHelper {
	/**
	 * Codes of the billing service itself: 0 is success, and 3 means billing is unavailable.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * The helper's own failure codes. Being negative, they differ from the service codes above,
	 * and IabResult.isSuccess treats them as failures, like any code other than 0.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final String TAG = "IabHelper";
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Sent as the API version with every service call.
	 */
	private static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * Thrown by flagStartAsync when an operation is already running; the new operation's listener
	 * is then never called.
	 */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	private Context _context;
	/**
	 * finishAsync posts to this main-looper handler, so flagEndAsync and the listeners run on the
	 * main thread whatever thread did the work.
	 */
	private Handler _handler = new Handler(Looper.getMainLooper());
	/**
	 * Null until the service connects, and null again after a disconnect or disposeWhenFinished;
	 * operations call it directly, so they require setup to have reported success first.
	 */
	private IInAppBillingService _service;
	private ServiceConnection _serviceConn;
	private boolean _debugLog = false;
	/**
	 * Set by flagStartAsync and cleared by flagEndAsync; _disposeAfterAsync records a
	 * disposeWhenFinished call made while it is set.
	 */
	private boolean _asyncInProgress = false;
	private boolean _disposeAfterAsync = false;
	/**
	 * Request code and listener of the purchase flow now running, kept so handleActivityResult can
	 * match the screen's result to that flow.
	 */
	private int _requestCode;
	private OnIabPurchaseFinishedListener _purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// Keeps the application context, so the service binding is not tied to whatever activity
		// the caller passes in.
		_context = context.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		_debugLog = enable;
	}

	private void logDebug(String message) {
		if (_debugLog)
			Log.d(TAG, message);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When no installed service answers the bind intent, setup reports 3 at once on the
		// calling thread, and nothing is bound.
		if (_context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}

		_serviceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				_service = IInAppBillingService.Stub.asInterface(binder);
				try {
					// Runs on the main thread once binding completes, so the listener is answered
					// after startSetup has returned; the service's code is passed on as the
					// result, so any code but 0 is a failure.
					int response = _service.isBillingSupported(API_VERSION, _context.getPackageName(), ITEM_TYPE_INAPP);
					logDebug("In-app billing version 3 supported: " + response);
					listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// When the system later reconnects the service, onServiceConnected runs again and
				// answers the setup listener a second time.
				_service = null;
			}
		};
		_context.bindService(intent, _serviceConn, Context.BIND_AUTO_CREATE);
	}

	// unbinds now, or once the running async operation ends
	public synchronized void disposeWhenFinished() {
		// During an operation only the flag is set; flagEndAsync sees it and calls back here once
		// the flag is clear.
		if (_asyncInProgress) {
			_disposeAfterAsync = true;
			return;
		}
		// _serviceConn is null if setup was never started, found no service, or was already
		// disposed, so unbinding is skipped then and a second dispose does nothing.
		if (_serviceConn != null)
			_context.unbindService(_serviceConn);
		_serviceConn = null;
		_service = null;
		_purchaseListener = null;
	}

	/**
	 * Synchronized so that two threads cannot both see the flag clear and start at once.
	 */
	private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (_asyncInProgress)
			throw new IabAsyncInProgressException("Can't start " + operation + ": another async operation is in progress.");
		_asyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	private synchronized void flagEndAsync() {
		_asyncInProgress = false;
		// The flag is cleared above before the deferred dispose runs, since disposeWhenFinished
		// would otherwise just defer again.
		if (_disposeAfterAsync) {
			_disposeAfterAsync = false;
			disposeWhenFinished();
		}
	}

	// ends the async operation and answers its listener on the main thread
	private void finishAsync(final Runnable answer) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				// Ending the operation before the listener lets the listener start the next one,
				// e.g. consume a purchase it was just given, without getting
				// IabAsyncInProgressException.
				flagEndAsync();
				answer.run();
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		// Owned purchases only, without product details.
		queryInventoryAsync(false, null, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, List<String> moreSubsSkus,
			final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		// Throws before any thread starts, so no listener call follows.
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The listener gets this inventory even on failure, holding whatever was added
				// before the error, e.g. purchases from pages read earlier.
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(inventory);
					// Details are asked for only after purchases came back with 0, so the owned
					// SKUs can be included.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
						response = querySkuDetails(inventory, moreItemSkus);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}

				final IabResult finalResult = result;
				finishAsync(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	// every owned in-app purchase, following continuation tokens
	private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		// A null token asks for the first page; the loop ends on the first answer whose token is
		// missing or empty.
		String continueToken = null;
		do {
			Bundle owned = _service.getPurchases(API_VERSION, _context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt("RESPONSE_CODE");
			// A failing page ends the query with its code; purchases from earlier pages stay in
			// the inventory.
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;

			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signature lists are paired by index. A purchase JSON lacking productId or
			// purchaseToken throws JSONException, reported by queryInventoryAsync as
			// IABHELPER_BAD_RESPONSE.
			for (int i = 0; i < purchaseDataList.size(); i++)
				inventory.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));

			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	// the details of the owned SKUs and of moreSkus
	private int querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
		// Owned SKUs come first, then each SKU of moreSkus not already listed, so none is asked
		// twice; e.g. owned [a] with moreSkus [a, b, b] gives [a, b].
		ArrayList<String> skus = new ArrayList<>();
		for (Purchase purchase : inventory.getAllPurchases())
			skus.add(purchase.getSku());
		if (moreSkus != null)
			for (String sku : moreSkus)
				if (!skus.contains(sku))
					skus.add(sku);
		// With nothing to ask for, no call is made and the query counts as successful.
		if (skus.isEmpty())
			return BILLING_RESPONSE_RESULT_OK;

		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = _service.getSkuDetails(API_VERSION, _context.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK)
			return response;

		// Details are stored by SKU, so a SKU the service leaves out simply has no entry in the
		// inventory.
		for (String json : details.getStringArrayList("DETAILS_LIST"))
			inventory.addSkuDetails(new SkuDetails(json));
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// Only the purchase token is sent; the service's code becomes the result, and
					// the listener gets the same Purchase object back.
					int response = _service.consumePurchase(API_VERSION, _context.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
				}

				final IabResult finalResult = result;
				finishAsync(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
			throws IabAsyncInProgressException {
		// The flag stays set while the purchase screen is open; handleActivityResult clears it, or
		// the failure path below does when the screen never opens.
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buyIntentBundle = _service.getBuyIntent(API_VERSION, _context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored before the screen starts, since the screen's result can reach the helper
				// only through handleActivityResult.
				_requestCode = requestCode;
				_purchaseListener = listener;
				// The screen answers the activity's onActivityResult with this request code, which
				// the app must pass on to handleActivityResult.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Here the flag is cleared and the listener answered directly on the calling thread, not
		// through the handler, and still before the listener runs.
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	// answers the purchase listener from the purchase screen's result; false for another request
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A different request code, or no flow running (listener null, e.g. a result already
		// handled), leaves the result to the caller.
		if (requestCode != _requestCode || _purchaseListener == null)
			return false;

		OnIabPurchaseFinishedListener listener = _purchaseListener;
		// Cleared first, so a repeated result with the same code is refused by the check above.
		_purchaseListener = null;
		flagEndAsync();

		Purchase purchase = null;
		IabResult result;
		// Checks run in order: anything but RESULT_OK counts as cancelled; then a nonzero
		// RESPONSE_CODE is passed on as is, a missing one reading as 0; then missing purchase data
		// is a bad response.
		if (resultCode != Activity.RESULT_OK)
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		else if (data != null && data.getIntExtra("RESPONSE_CODE", 0) != BILLING_RESPONSE_RESULT_OK)
			result = new IabResult(data.getIntExtra("RESPONSE_CODE", 0), "Problem purchasing item.");
		else if (data == null || data.getStringExtra("INAPP_PURCHASE_DATA") == null)
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		else
			try {
				// Purchase JSON without productId or purchaseToken fails parsing, giving
				// IABHELPER_BAD_RESPONSE and a null purchase.
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}
}
