/*
 * Web-based video screen: launchWebVideo puts the URL in the vur extra and starts this activity
 * only when ArticleFormat allows a launch, and each resume logs the WebVideo screen.
 */
package cz.dornetix.isport;

import android.app.Activity;
import android.content.Intent;

import cd.ArticleFormat;
import cd.Analytics;

import gd.BaseWebActivity;

public class WebVideoActivity extends BaseWebActivity {

    public static void launchWebVideo(String videoUrl, Activity context) {
        if (ArticleFormat.canLaunch(context)) {
            Intent intent = new Intent(context, WebVideoActivity.class);
            intent.putExtra("vur", videoUrl);
            context.startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreen("WebVideo", this);
    }
}
