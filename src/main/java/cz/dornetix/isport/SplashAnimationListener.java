/*
 * Removes the splash screen view once its exit animation ends by posting provider.remove() to the
 * main looper.
 */
package cz.dornetix.isport;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;

import androidx.annotation.NonNull;

import androidx.core.splashscreen.SplashScreenViewProvider;

public class SplashAnimationListener implements Animation.AnimationListener {

    private final MainActivity activity;
    private final SplashScreenViewProvider provider;

    public SplashAnimationListener(@NonNull MainActivity activity, @NonNull SplashScreenViewProvider provider) {
        this.activity = activity;
        this.provider = provider;
    }

    @Override
    public void onAnimationEnd(@NonNull Animation animation) {
        // Posting defers the removal to a later main-thread message instead of running it inside
        // the animation callback.
        new Handler(Looper.getMainLooper()).post(() -> provider.remove());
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
