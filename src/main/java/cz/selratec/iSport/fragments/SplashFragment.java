/*
 * Shows the splash layout and, once branding config has loaded, draws the branded logo into it
 * through the app's memory cache.
 */
package cz.selratec.iSport.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cz.selratec.iSport.App;
import cz.selratec.iSport.R;
import cz.selratec.iSport.billing.AppConfig;

public class SplashFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }
    
    public void loadSplashLogo() {
        View v = getView();
        // Before onCreateView, or after the view is destroyed, there is no view, so the call does
        // nothing.
        if (v == null)
            return;
        // An empty or missing version name means no branding was loaded, so the image view is left
        // untouched.
        if (AppConfig.hasVersionName()) {
            ImageView splashFooter = (ImageView)v.findViewById(R.id.splash_brand_logo);
            App.getMemoryCache().display(AppConfig.getSplashLogo(), splashFooter, 1, getActivity());
        }
    }

}
