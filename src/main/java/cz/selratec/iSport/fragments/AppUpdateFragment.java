/*
 * Shows a static screen by inflating the fragment_app_update layout into the container without
 * attaching it, and holds no state or behavior beyond that.
 */
package cz.selratec.iSport.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.selratec.iSport.R;

public class AppUpdateFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_update, container, false);
    }
}
