/*
 * Inflates the settings screen and switches its subscription buttons on
 * PurchaseManager.isSubscriptionActive: one button offers a purchase, the other shows until when
 * the subscription is valid. Below API 11 the subscription views are hidden altogether.
 */
package cz.selratec.iSport.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cz.selratec.iSport.R;
import cz.selratec.iSport.billing.PurchaseManager;

public class SettingsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.older_fragment_settings, container, false);

        // fragment settings (zejmena nastaveni predplatneho) funguje jen od verze API 11 (Honeycomb)
        if (Build.VERSION.SDK_INT >= 11) {
            updateSubscriptionButtons(rootView, getActivity());
        } else {
            // Hides the description, both subscription buttons and the promo code button.
            rootView.findViewById(R.id.purchase_desc).setVisibility(View.GONE);
            rootView.findViewById(R.id.settings_button_purchase_subscription).setVisibility(View.GONE);
            rootView.findViewById(R.id.settings_button_subscription_valid).setVisibility(View.GONE);
            rootView.findViewById(R.id.settings_button_promocode).setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Does nothing while the fragment has no view.
     */
    public void refreshSubscription(Context context) {
        View view = getView();
        if (view != null) {
            updateSubscriptionButtons(view, context);
        }
    }

    /**
     * Exactly one of the two buttons stays visible. The valid-until text comes from
     * PurchaseManager.getSubscriptionEndLabel, formatted into the subscr_valid string through
     * getString, which needs the fragment to be attached.
     */
    public void updateSubscriptionButtons(View rootView, Context context) {
        Button purchaseSubscriptionButton = (Button) rootView.findViewById(R.id.settings_button_purchase_subscription);
        Button subscriptionValidButton = (Button) rootView.findViewById(R.id.settings_button_subscription_valid);
        if (PurchaseManager.isSubscriptionActive(context)) {
            purchaseSubscriptionButton.setVisibility(View.GONE);
            subscriptionValidButton.setVisibility(View.VISIBLE);
            subscriptionValidButton.setText(getString(R.string.subscr_valid, PurchaseManager.getSubscriptionEndLabel()));
        } else {
            purchaseSubscriptionButton.setVisibility(View.VISIBLE);
            subscriptionValidButton.setVisibility(View.GONE);
        }
    }

}
