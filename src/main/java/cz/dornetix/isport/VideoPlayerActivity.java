/*
 * Starts the video player screen and reports it to analytics. launchVideo packs the video's files,
 * id, title, text, image and live flag into short-keyed Intent extras, may add an ad tag URL,
 * starts the activity, then logs content and video events. trackPlayback later reads the id, title
 * and text extras back to build a screen name.
 */
package cz.dornetix.isport;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cd.EventTracker;
import cd.OnboardingTracker;
import cd.ArticleFormat;
import cd.Analytics;
import cd.SubscriptionUtils;

import cz.dornetix.isport.model.Video;

import fd.ActivityUtils;

import hd.PlayerBaseActivity;

public class VideoPlayerActivity extends PlayerBaseActivity {


    public static void openVideo(Video video, Activity context) {
        // Entry point for recorded video: not live and with no related article id.
        launchVideo(video, false, null, context);
    }

    public static void launchVideo(Video video, boolean live, String relatedArticleId, Activity context) {
        // Nothing is started or logged unless the calling activity is alive and ArticleFormat
        // allows a launch.
        if (ActivityUtils.isAlive(context) && ArticleFormat.canLaunch(context)) {
            Intent intent = new Intent(context, VideoPlayerActivity.class);
            intent.putExtra("apna", context.getString(cz.selratec.iSport.R.string.app_name));
            // The ad tag extra is attached only when the subscription state allows ads; otherwise
            // the extra is absent.
            if (SubscriptionUtils.showsAds(context)) {
                // Can show ads
                intent.putExtra("vstu", "https://pubads.g.doubleclick.net/gampad/ads?iu=/NETWORK_CODE/AD_UNIT_PATH/preroll_1/bigplayer_play/ostatni&description_url=http%3A%2F%2Fpublisher.example&tfcd=0&npa=0&sz=1280x720&cust_params=Area%3Dostatni%26Template%3Dbigplayer_play%26site%3DSITE_NAME%26target_position%3Dpreroll_1&min_ad_duration=6000&gdfp_req=1&output=vast&unviewed_position_start=1&env=vp&impl=s&correlator=");
            }
            intent.putExtra("maac", MainActivity.class.getName());
            intent.putExtra("viac", VideoPlayerActivity.class.getName());
            intent.putExtra("vifi", video.getFiles());
            intent.putExtra("viid", video.getIdText());
            intent.putExtra("vina", video.getTitle());
            intent.putExtra("vitx", video.getText());
            intent.putExtra("vith", video.getImage());
            intent.putExtra("lvst", live);
            context.startActivity(intent);
            // Analytics gets the title, or the text when the title is null or empty.
            String videoTitle = TextUtils.isEmpty(video.getTitle()) ? video.getText() : video.getTitle();
            Analytics.logContent("video", video.getIdText(), videoTitle);
            Analytics.logVideo(video, relatedArticleId);
        }
    }

    @Override
    public int getPlayerTheme() {
        return OnboardingTracker.getPlayerTheme(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreen("Video", this);
    }

    @Override
    public void trackPlayback() {
        String label = intent.getStringExtra("viid");
        String name = intent.getStringExtra("vina");
        String text = intent.getStringExtra("vitx");
        // The label is the id alone, the id plus the title, or the id plus the text when the title
        // is empty; e.g. id 42 and title Goal give Video: 42 - Goal.
        if (!TextUtils.isEmpty(name)) {
            label = label + " - " + name;
        } else if (!TextUtils.isEmpty(text)) {
            label = label + " - " + text;
        }
        EventTracker.trackScreen("Video: " + label, this);
    }
}
