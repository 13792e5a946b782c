package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for Google Play's in-app billing service (billing API 3, an AIDL service that Google
 * has withdrawn and that the Play Store would bind here). The store can't run here, so whatever
 * binding the app makes reaches this stand-in store, which answers "not paid": it knows no
 * products, reports no owned subscription and lets no purchase through. Only a test's own call to
 * Stub.setOwnedPurchase makes it report a subscription as owned; nothing in the app calls it.
 */
public interface IInAppBillingService extends IInterface {

    int RESULT_OK = 0;
    int RESULT_BILLING_UNAVAILABLE = 3;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        private static final Store STORE = new Store();

        /**
         * The store behind the binder: always this stand-in.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return STORE;
        }

        /**
         * For tests only: makes the store report this subscription as owned, bought now (null sku:
         * none).
         */
        public static void setOwnedPurchase(String sku, String token) {
            synchronized (STORE) {
                STORE.ownedSku = sku;
                STORE.ownedToken = sku != null ? token : null;
                STORE.purchaseTime = System.currentTimeMillis();
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static final class Store extends Stub {
            private String ownedSku;
            private String ownedToken;
            private long purchaseTime;

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                return answer;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                return answer;
            }

            @Override
            public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
                ArrayList<String> skus = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                if (ownedSku != null) {
                    try {
                        JSONObject purchase = new JSONObject();
                        purchase.put("packageName", packageName);
                        purchase.put("productId", ownedSku);
                        purchase.put("purchaseTime", purchaseTime);
                        purchase.put("purchaseState", 0);
                        purchase.put("purchaseToken", ownedToken);
                        purchase.put("autoRenewing", true);
                        skus.add(ownedSku);
                        data.add(purchase.toString());
                        signatures.add("");
                    } catch (Exception e) {
                        throw new RemoteException(e.toString());
                    }
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return answer;
            }
        }
    }
}
