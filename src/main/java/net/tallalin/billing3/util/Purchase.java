/*
 * Parses the purchase JSON once when built and keeps the text and signature exactly as given, so
 * the signature can later be checked against the very text that was signed.
 */
package net.tallalin.billing3.util;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as the billing service answers it: its JSON and the signature of that JSON.
public class Purchase {
	private String _originalJson;
	private String _signature;
	private String _sku;
	private String _orderId;
	private String _developerPayload;
	private String _token;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		_originalJson = jsonPurchaseInfo;
		_signature = signature;
		// productId and purchaseToken are required and throw JSONException when absent, while
		// orderId and developerPayload become empty strings.
		_sku = json.getString("productId");
		_orderId = json.optString("orderId");
		_developerPayload = json.optString("developerPayload");
		_token = json.getString("purchaseToken");
	}

	public String getSku() {
		return _sku;
	}

	public String getOrderId() {
		return _orderId;
	}

	public String getDeveloperPayload() {
		return _developerPayload;
	}

	public String getToken() {
		return _token;
	}

	public String getOriginalJson() {
		return _originalJson;
	}

	public String getSignature() {
		return _signature;
	}
}
