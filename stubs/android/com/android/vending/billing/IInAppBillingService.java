// Stand-in for the store's in-app billing service. Nothing is paid here: no purchase can be made
// and nothing is owned, unless a test itself calls Stub.setOwnedForTest.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public interface IInAppBillingService {

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    class Stub extends Binder implements IInAppBillingService {
        private static final ArrayList<String> owned = new ArrayList<String>();

        public static IInAppBillingService asInterface(IBinder binder) {
            // A binder that is not itself the interface gives null in this stub, unlike the
            // generated AIDL stub, which wraps a remote binder in a proxy.
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
        }

        /** For tests only. */
        public static void setOwnedForTest(String... skus) {
            owned.clear();
            for (String sku : skus) {
                owned.add(sku);
            }
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            for (String sku : owned) {
                data.add("{\"productId\":\"" + sku + "\"}");
                // Each signature is an empty string here, while the real service signs each
                // purchase record.
                signatures.add("");
            }
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        /** Answers billing unavailable (3): no purchase can be paid here. */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 3);
            return bundle;
        }
    }
}
