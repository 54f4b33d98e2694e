/*
 * Collects what queryInventoryAsync gathers: purchases and product details, each in a map keyed by
 * SKU, so a second entry for one SKU replaces the first. Purchases keep their adding order for
 * getAllPurchases, which returns a new list that the caller can change without touching the
 * inventory.
 */
package net.tallalin.billing3.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The owned purchases and the queried product details, by SKU.
public class Inventory {
	private Map<String, SkuDetails> _skuMap = new HashMap<>();
	private Map<String, Purchase> _purchaseMap = new LinkedHashMap<>();

	public SkuDetails getSkuDetails(String sku) {
		return _skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return _purchaseMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<>(_purchaseMap.values());
	}

	void addSkuDetails(SkuDetails skuDetails) {
		_skuMap.put(skuDetails.getSku(), skuDetails);
	}

	void addPurchase(Purchase purchase) {
		_purchaseMap.put(purchase.getSku(), purchase);
	}
}
