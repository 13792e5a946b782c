/*
 * Reacts to connectivity broadcasts by updating the shared Settings.isInternetConnected flag. A
 * loss of network clears the flag at once; a reported connection instead schedules, one second
 * later on a single timer thread, a ping that sets the flag from its result and notifies the
 * optional listener on success. Each broadcast cancels the pending check first, so only the latest
 * broadcast's check stays scheduled.
 */
package io.onthe.media.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

class Networkreceiver extends BroadcastReceiver {

    private static final String TIMER_TAG = "internet_check_timer";
    private final Timer timer = new Timer(TIMER_TAG);


    private InternetCheckTask internetCheckTask = new InternetCheckTask();
    private InternetStatusListener listener;

    public Networkreceiver() {
    }

    public Networkreceiver(InternetStatusListener listener) {
        this();
        this.listener = listener;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }

        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        internetCheckTask.cancel();
        if (isConnected) {
            internetCheckTask = new InternetCheckTask();
            timer.schedule(internetCheckTask, 1000);
        } else {
            Settings.isInternetConnected = false;
        }
        Logger.log("receive event: isConnected=" + isConnected);
    }


    public class InternetCheckTask extends TimerTask {


        @Override
        public void run() {
            Runtime runtime = Runtime.getRuntime();
            try {
                // Sends one echo request with a 5-second deadline; exit code 0 means a reply
                // arrived, and any other code or an exception counts as offline.
                Process process = runtime.exec("/system/bin/ping -c 1 -w 5 8.8.8.8");
                int exit = process.waitFor();
                Logger.log("exit value=" + exit);
                if (exit == 0) {
                    Settings.isInternetConnected = true;
                    if (listener != null)
                        listener.onAvailable();
                } else {
                    Settings.isInternetConnected = false;
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                Settings.isInternetConnected = false;
            }
        }
    }

    /**
     * Only told when a check succeeds; there is no callback for losing the connection.
     */
    public interface InternetStatusListener {
        void onAvailable();
    }
}
