/*
 * Reads productId and price from the service's JSON; either one missing throws JSONException,
 * which queryInventoryAsync reports as a bad response.
 */
package net.tallalin.billing3.util;

import org.json.JSONException;
import org.json.JSONObject;

// A product's details as the billing service answers them.
public class SkuDetails {
	private String _sku;
	private String _price;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject json = new JSONObject(jsonSkuDetails);
		_sku = json.getString("productId");
		_price = json.getString("price");
	}

	public String getSku() {
		return _sku;
	}

	public String getPrice() {
		return _price;
	}
}
