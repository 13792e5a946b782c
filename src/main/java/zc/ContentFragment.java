package zc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cd.ArticleFormat;

import cz.selratec.iSport.R;

/**
 * Full-screen overlay laid over the main screen when the launch check finds that this version may
 * no longer be used (states 2 and 3): it asks for the update and opens the store. It takes all
 * touches, so nothing below it can be used.
 */
public class ContentFragment extends Fragment {

    private static final String KEY_NOTIFICATIONS = "ntf";

    /**
     * With notificationsEnabled the text adds that notifications keep coming until the update.
     */
    public static ContentFragment newInstance(boolean notificationsEnabled) {
        final ContentFragment fragment = new ContentFragment();
        final Bundle args = new Bundle();
        args.putBoolean(KEY_NOTIFICATIONS, notificationsEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    public ContentFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_content, container, false);
        final boolean notificationsEnabled = getArguments() != null && getArguments().getBoolean(KEY_NOTIFICATIONS);
        final TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(notificationsEnabled ? R.string.update_required_text_notifications : R.string.update_required_text);
        view.findViewById(R.id.button_update).setOnClickListener(this::onUpdateClick);
        return view;
    }

    private void onUpdateClick(View view) {
        if (getActivity() != null) {
            ArticleFormat.openStore(getActivity());
        }
    }
}
