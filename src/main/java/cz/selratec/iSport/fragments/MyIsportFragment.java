/*
 * Shows a web page in a WebView, loaded from a fixed path appended to Api.getServerUrl().
 */
package cz.selratec.iSport.fragments;

import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cd.Api;

import cz.selratec.iSport.R;

/**
 * Fragment zobrazující intra aplikaci Myisport
 */
public class MyIsportFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my, container, false);
        WebView myIsportWebView = (WebView) rootView.findViewById(R.id.myisport_webview);
        // Transparent background, no focus, no long press and no zoom, so the page sits on the
        // layout as plain content.
        myIsportWebView.setBackgroundColor(Color.TRANSPARENT);
        myIsportWebView.setFocusable(false);
        myIsportWebView.setFocusableInTouchMode(false);
        myIsportWebView.setLongClickable(false);
        // Returning true consumes the long press, so the WebView's default long-press handling,
        // such as text selection, does not start.
        myIsportWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        myIsportWebView.getSettings().setSupportZoom(false);
        myIsportWebView.loadUrl(Api.getServerUrl() + "/static/data/portal/sport-expert/index.htm");
        return rootView;
    }

}
