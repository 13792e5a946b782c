package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cz.selratec.iSport.R;

/**
 * The six pages of the intro (IntroActivity): a picture, a title and a short text each. Page 4
 * introduces the notifications (their permission is asked for on Next) and page 5 the login.
 */
public class OnboardingPages {

    private static final int[] TITLES = {
            R.string.intro_title_1, R.string.intro_title_2, R.string.intro_title_3,
            R.string.intro_title_4, R.string.intro_title_5, R.string.intro_title_6};
    private static final int[] TEXTS = {
            R.string.intro_text_1, R.string.intro_text_2, R.string.intro_text_3,
            R.string.intro_text_4, R.string.intro_text_5, R.string.intro_text_6};

    public static Fragment create(int index) {
        final PageFragment fragment = new PageFragment();
        final Bundle args = new Bundle();
        args.putInt(PageFragment.KEY_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * One intro page; the page index comes in the arguments.
     */
    public static class PageFragment extends Fragment {

        static final String KEY_INDEX = "idx";

        public PageFragment() {
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.fragment_intro_page, container, false);
            int index = getArguments() != null ? getArguments().getInt(KEY_INDEX) : 0;
            index = Math.max(0, Math.min(index, TITLES.length - 1));
            ((TextView) view.findViewById(R.id.title)).setText(TITLES[index]);
            ((TextView) view.findViewById(R.id.text)).setText(TEXTS[index]);
            return view;
        }
    }
}
