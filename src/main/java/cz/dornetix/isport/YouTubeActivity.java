/*
 * Starts the YouTube player screen with the video id in the vid extra, only when ArticleFormat
 * allows a launch, and on each resume reports the Youtube screen to both Analytics and
 * EventTracker.
 */
package cz.dornetix.isport;

import android.app.Activity;
import android.content.Intent;

import cd.EventTracker;
import cd.ArticleFormat;
import cd.Analytics;

import gd.BaseYouTubeActivity;

public class YouTubeActivity extends BaseYouTubeActivity {

    public static void launchYouTube(String vid, Activity context) {
        if (ArticleFormat.canLaunch(context)) {
            Intent intent = new Intent(context, YouTubeActivity.class);
            intent.putExtra("vid", vid);
            context.startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreen("Youtube", this);
        EventTracker.trackScreen("Youtube", this);
    }
}
