/*
 * Loads one video's details from the content server off the main thread, then opens the player or
 * shows an error on the main thread. doInBackground fetches the video's JSON, merges it into the
 * Video and returns a code: -2 when the fetch yields nothing, -4 when the video still has no
 * files, 0 otherwise. onPostExecute turns any code other than 0 into a message through
 * Api.getErrorMessage.
 */
package loader;

import android.app.Activity;
import android.widget.Toast;

import cd.Api;

import cz.dornetix.ads.HttpClient;
import cz.dornetix.isport.VideoPlayerActivity;
import cz.dornetix.isport.model.Video;

import fd.AsyncLoadTask;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Loads the stream files of a video (GET /video/{id}: "urls" by resolution, "paid") and then
 * starts the player.
 */
public class VideoUrlLoader extends AsyncLoadTask<Void, Void, Integer> {
    private final Video video;
    private final String relatedArticleId;
    private final WeakReference<Activity> activityRef;

    public VideoUrlLoader(Video video, Activity activity) {
        this(video, null, activity);
    }

    public VideoUrlLoader(Video video, String relatedArticleId, Activity activity) {
        this.video = video;
        this.relatedArticleId = relatedArticleId;
        // Held weakly so the running load does not keep a closed screen in memory; onPostExecute
        // has to check it again.
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        final JSONObject json = HttpClient.fetchJson(Api.getServerUrl() + "/video/" + video.getId());
        if (json == null) {
            return -2;
        }
        Video.applyJson(video, json);
        return video.hasFiles() ? 0 : -4;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        final Activity activity = activityRef.get();
        // Neither the player nor a toast is started for a screen that is gone or closing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (result == 0) {
            VideoPlayerActivity.launchVideo(video, false, relatedArticleId, activity);
        } else {
            Toast.makeText(activity, Api.getErrorMessage(result, activity), Toast.LENGTH_SHORT).show();
        }
    }
}
