/*
 * Forwards the settings screen's taps to the hosting SettingsActivity and shows what the activity
 * reports back. The activity pushes data in through setBottomInset, setFilesSize, setCacheSize and
 * updateState, and these may come before the view exists or after it is gone. Each setter
 * therefore stores its value first and touches a view only if that view is present, and
 * onCreateView replays the stored values. The switch and the seek bar write through the activity
 * or OnboardingTracker; their listeners are removed while updateState sets them from code.
 */
package zc;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import cd.OnboardingTracker;

import cz.dornetix.isport.SettingsActivity;
import cz.selratec.iSport.R;

/**
 * Settings UI shown by SettingsActivity: notifications, article text size, downloaded files and
 * cache (size and clearing) and account deletion. The work itself is done by the activity's public
 * methods. Values the activity sets before the view exists are kept and shown once it does.
 */
public class SettingsFragment extends Fragment {

    /** Largest article text size step (sizes are 0..4). */
    private static final int MAX_FONT_SIZE = 4;

    private ScrollView scrollView;
    private SwitchCompat notificationsSwitch;
    private SeekBar fontSizeBar;
    private TextView filesSizeView;
    private TextView cacheSizeView;

    /**
     * Kept so that an inset reported before onCreateView is still applied when the view is built.
     */
    private int bottomInset;
    /** -1 while measuring, -2 while clearing, otherwise bytes. */
    private long filesSize = -1;
    /**
     * Uses the same -1/-2 markers as filesSize; both start at -1, so a new view reads "counting"
     * until the activity reports a size.
     */
    private long cacheSize = -1;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings, container, false);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        notificationsSwitch = (SwitchCompat) view.findViewById(R.id.notifications_switch);
        fontSizeBar = (SeekBar) view.findViewById(R.id.font_size);
        filesSizeView = (TextView) view.findViewById(R.id.files_size);
        cacheSizeView = (TextView) view.findViewById(R.id.cache_size);

        fontSizeBar.setMax(MAX_FONT_SIZE);
        view.findViewById(R.id.button_clear_files).setOnClickListener(this::onClearFilesClick);
        view.findViewById(R.id.button_clear_cache).setOnClickListener(this::onClearCacheClick);
        view.findViewById(R.id.button_delete_account).setOnClickListener(this::onDeleteAccountClick);

        // Replays the stored values, because the activity may have set them while there was no
        // view.
        scrollView.setPadding(0, 0, 0, bottomInset);
        showSize(filesSizeView, filesSize);
        showSize(cacheSizeView, cacheSize);
        updateState();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the views cleared, later calls from the activity only store their values; every
        // setter checks for null before it writes to a view.
        scrollView = null;
        notificationsSwitch = null;
        fontSizeBar = null;
        filesSizeView = null;
        cacheSizeView = null;
    }

    public void setBottomInset(int bottom) {
        bottomInset = bottom;
        if (scrollView != null) {
            scrollView.setPadding(0, 0, 0, bottom);
        }
    }

    public void scrollToTop() {
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, 0);
        }
    }

    /**
     * Shows the stored choices. Notifications read as on only when both the app setting and the
     * system allow them.
     */
    public void updateState() {
        // Returns early before the view exists or once the fragment is detached; onCreateView
        // calls it again, so nothing is lost.
        if (notificationsSwitch == null || getContext() == null) {
            return;
        }
        // Without the listener, setChecked does not reach setNotificationsEnabled. Otherwise
        // showing the stored value would count as a user change, and a refused change would call
        // updateState again from inside the listener.
        notificationsSwitch.setOnCheckedChangeListener(null);
        notificationsSwitch.setChecked(OnboardingTracker.isNotificationsEnabled(getContext())
                && NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        notificationsSwitch.setOnCheckedChangeListener(this::onNotificationsChanged);

        // Removed for the same reason as the switch listener; the fromUser check below guards a
        // second time.
        fontSizeBar.setOnSeekBarChangeListener(null);
        fontSizeBar.setProgress(OnboardingTracker.getFontSize(getContext()));
        fontSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    onFontSizeChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing
            }
        });
    }

    public void setFilesSize(long size) {
        filesSize = size;
        showSize(filesSizeView, size);
    }

    public void setCacheSize(long size) {
        cacheSize = size;
        showSize(cacheSizeView, size);
    }

    private void showSize(TextView view, long size) {
        if (view == null) {
            return;
        }
        // Example: setCacheSize(-2) shows the "clearing" text, and setCacheSize(0) shows a
        // formatted zero size. Only the exact values -1 and -2 are markers.
        if (size == -1) {
            view.setText(R.string.settings_size_counting);
        } else if (size == -2) {
            view.setText(R.string.settings_size_clearing);
        } else {
            view.setText(Formatter.formatShortFileSize(view.getContext(), size));
        }
    }

    private SettingsActivity getSettingsActivity() {
        // Needs a SettingsActivity as host, otherwise the cast fails. It is null when the fragment
        // is detached, which is why each caller checks it.
        return (SettingsActivity) getActivity();
    }

    private void onNotificationsChanged(CompoundButton button, boolean checked) {
        // the activity may refuse to turn them on (the system blocks them); the switch goes back
        if (getSettingsActivity() != null && !getSettingsActivity().setNotificationsEnabled(checked)) {
            updateState();
        }
    }

    private void onFontSizeChanged(int size) {
        // The size is stored before refresh runs, so the activity reads the new value when it
        // redraws.
        OnboardingTracker.setFontSize(size, getContext());
        if (getSettingsActivity() != null) {
            getSettingsActivity().refresh();
        }
    }

    private void onClearFilesClick(View view) {
        if (getSettingsActivity() != null) {
            getSettingsActivity().clearUserData();
        }
    }

    private void onClearCacheClick(View view) {
        if (getSettingsActivity() != null) {
            getSettingsActivity().clearCache();
        }
    }

    private void onDeleteAccountClick(View view) {
        if (getSettingsActivity() != null) {
            getSettingsActivity().confirmDeleteAccount();
        }
    }
}
