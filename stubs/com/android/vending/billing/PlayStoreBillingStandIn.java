// Stand-in for the Play Store's billing service: its caller fills the product catalog; it answers unpaid, and
// only a test's own pay() call plays the paying user on its purchase screen. Purchases are signed with a key of its own.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlayStoreBillingStandIn extends IInAppBillingService.Stub {
    private final Context _context;
    private final Map<String, String> _prices = new LinkedHashMap<>();
    private final Map<String, String> _owned = new LinkedHashMap<>(); // purchase token -> purchase JSON
    private final KeyPair _keys;
    private String _buySku, _buyPayload;
    private int _orders = 0;

    public PlayStoreBillingStandIn(Context context) throws GeneralSecurityException {
        _context = context;
        _keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    public void addProduct(String sku, String price) {
        _prices.put(sku, price);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if (_prices.containsKey(sku))
                details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"price\":" + JSONObject.quote(_prices.get(sku)) + "}");
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", _prices.containsKey(sku) ? 0 : 4); // 4: item unavailable
        _buySku = sku;
        _buyPayload = developerPayload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    // The user pays on the purchase screen; answers the screen's result Intent.
    public synchronized Intent pay() {
        String token = UUID.randomUUID().toString();
        String data = String.format("{\"orderId\":\"GPA.0000-%d\",\"productId\":%s,\"purchaseToken\":\"%s\",\"developerPayload\":%s}",
                ++_orders, JSONObject.quote(_buySku), token, JSONObject.quote(_buyPayload));
        _owned.put(token, data);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", sign(data));
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
        // continuationToken is ignored and no INAPP_CONTINUATION_TOKEN is set, so every owned
        // purchase comes in one answer; the Play Store's service can split a long list and hand
        // back a continuation token.
        for (String purchase : _owned.values()) {
            data.add(purchase);
            signatures.add(sign(purchase));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return _owned.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
    }

    private String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(_keys.getPrivate());
            signature.update(data.getBytes());
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
