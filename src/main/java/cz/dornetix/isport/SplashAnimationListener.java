package cz.dornetix.isport;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;

import androidx.annotation.NonNull;

import p0.u_2;

/**
 * Holds the activity and provider strongly for as long as the splash animation keeps this
 * listener.
 */
public class SplashAnimationListener implements Animation.AnimationListener {

    private final MainActivity activity;
    private final u_2 provider;

    public SplashAnimationListener(@NonNull MainActivity activity, @NonNull u_2 provider) {
        this.activity = activity;
        this.provider = provider;
    }

    @Override
    public void onAnimationEnd(@NonNull Animation animation) {
        // Posted to the main looper so it runs after the animation callback has returned.
        new Handler(Looper.getMainLooper()).post(() -> provider.b());
    }

    @Override
    public void onAnimationStart(@NonNull Animation animation) {
        // nothing
    }

    @Override
    public void onAnimationRepeat(@NonNull Animation animation) {
        // nothing
    }
}
