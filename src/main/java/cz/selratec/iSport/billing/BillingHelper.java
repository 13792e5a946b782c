/*
 * Connects to the Google Play in-app billing service and handles subscriptions for two fixed SKUs.
 * The constructor binds the service, and once it connects, subscription details are fetched and
 * cached as JSON in AppPrefs keyed by product id; getPrice later parses the price from that cache.
 * A purchase starts in startPurchase, which opens the Play purchase screen with request code 5001.
 * It ends when the hosting activity passes the result to handleActivityResult, which checks the
 * random payload that startPurchase stored. restorePurchases pages through owned subscriptions and
 * stores each receipt, and every service method here does nothing while the service field is null,
 * swallowing failures without notice.
 */
package cz.selratec.iSport.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public class BillingHelper {
	private ServiceConnection connection;
	private Activity activity;
	
	/**
	 * Set when the service connects and cleared when it disconnects; while it is null the billing
	 * calls are skipped.
	 */
	private IInAppBillingService service;
	/**
	 * Random value from the latest startPurchase; handleActivityResult accepts a purchase only if
	 * its JSON carries the same value, so this object must survive the round trip to the purchase
	 * screen.
	 */
	private String developerPayload;
	
	public interface PurchaseListener { 
		void onPurchaseCompleted(String productId, String receipt);
	}
	private PurchaseListener listener;
	public void setListener(PurchaseListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Binding is asynchronous, so service stays null until onServiceConnected runs, and billing
	 * calls made right after construction do nothing.
	 */
	public BillingHelper(final Activity activity) {
		this.activity = activity;
		
		connection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				BillingHelper.this.service = IInAppBillingService.Stub.asInterface(service);
				loadSubscriptionDetails(activity);
			}
		};
		
		Intent service = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, so only the Play Store app can answer the
		// bind.
		service.setPackage("com.android.vending");
		activity.bindService(service, connection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Nothing is unbound if the connection never completed or has dropped; an
	 * IllegalArgumentException, thrown when the connection is not registered, is ignored.
	 */
	public void unbind() {
		try {
			if (service != null) {
				activity.unbindService(this.connection);
			}
		}
		catch (IllegalArgumentException e) {
		}		
	}
	
	/**
	 * Returns the price field of the JSON stored under the product id, or null when nothing is
	 * stored or parsing fails.
	 */
	public static String getPrice(String productId, Context context) {
		try {
			String json = AppPrefs.getStringPref(productId, context);
			if (json != null) {
				JSONObject object = new JSONObject(json);
				return object.getString("price");
			}
		}
		catch (Exception e) {
		}		
		return null;
	}
	
	public void loadSubscriptionDetails(Context context) {
		if (service != null) {
			try {
				ArrayList<String> skuList = new ArrayList<String> ();
				skuList.add("1m_sport_sub");
				skuList.add("1y_sport_sub");
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", skuList);
				// Uses version 3 of the billing API and the subs item type; a response code of 0
				// means success.
				Bundle skuDetails = service.getSkuDetails(3, activity.getPackageName(), "subs", query);
				int response = skuDetails.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
					if (responseList != null) {
						for (String thisResponse : responseList) {
							JSONObject object = new JSONObject(thisResponse);
							// Each details entry is stored whole under its productId, so the JSON
							// for 1y_sport_sub lands under the key 1y_sport_sub.
							String sku = object.getString("productId");
							object.getString("price");
							object.getString("title");
							// Uloz do AppPrefs...
							AppPrefs.setStringPref(sku, thisResponse, context);
						}
					}
				}
			}
			catch (Exception e) {
			}
		}
	}

	public void startPurchase(String sku) {
		if (service != null) {
			try {
				developerPayload = UUID.randomUUID().toString();
				Bundle buyIntentBundle = service.getBuyIntent(3, activity.getPackageName(), sku, "subs", developerPayload);
				PendingIntent buyIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
				if (buyIntent != null) {
					// Request code 5001 marks this flow in onActivityResult, and the hosting
					// activity must route that result to handleActivityResult.
					activity.startIntentSenderForResult(buyIntent.getIntentSender(), 5001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
				}
			}
			catch (Exception e) {
			}
		}
	}
	
	public void handleActivityResult(int resultCode, Intent data, Context context) {
		if (resultCode == Activity.RESULT_OK) {
			data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				JSONObject object = new JSONObject(purchaseData);
				String sku = object.getString("productId");
				object.getString("purchaseToken");
				String devPayload = object.getString("developerPayload");
				int purchaseState = object.getInt("purchaseState"); // 0 - PURCHASED, 1 - CANCELED, 2 - REFUNDED
				// Only purchase state 0 with a matching payload counts; the purchase JSON then
				// replaces whatever was stored under the sku key, and the listener is told if one
				// is set.
				if (purchaseState == 0 && developerPayload.equals(devPayload)) {
					// Pokud je nakoupeno, uloz a predej listeneru
					AppPrefs.setStringPref(sku, purchaseData, context);
					if (listener != null) {
						listener.onPurchaseCompleted(sku, purchaseData);
					}
				}
			}
			catch (Exception e) {
			}
		}
	}
	
	/**
	 * Fetches pages until a response has no continuation token; an exception ends the loop, and
	 * receipts stored before it are kept.
	 */
	public void restorePurchases(Context context) {
		if (service != null) {
			StringBuilder receipt = new StringBuilder();
			receipt.append("[");
			String continuationToken = null;
			try {
				do {
					Bundle response = service.getPurchases(3, activity.getPackageName(), "subs", continuationToken);
					int responseCode = response.getInt("RESPONSE_CODE");
					if (responseCode == 0) {
						ArrayList<String> purchaseItems = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String> purchaseDataList = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						response.getStringArrayList("INAPP_DATA_SIGNATURE");
						continuationToken = response.getString("INAPP_CONTINUATION_TOKEN");
						// The item list and the data list are read by the same index, so entry i
						// of each describes one purchase.
						if (purchaseDataList != null && purchaseItems != null) {
							for (int i = 0; i < purchaseDataList.size(); i++) {
								String purchaseData = purchaseDataList.get(i);
								String sku = purchaseItems.get(i);
								receipt.append(purchaseData);
								if (i < purchaseDataList.size() - 1) {
									receipt.append(",");
								}
								AppPrefs.setPurchaseReceipt(sku, purchaseData, context);
								PurchaseManager.storeReceipt(purchaseData, context);
							}
						}
					}
				} while (continuationToken != null);				
			}
			catch (Exception e) {
			}
			receipt.append("]");
		}
	}
	
}
