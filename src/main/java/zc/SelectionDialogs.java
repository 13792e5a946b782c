package zc;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dornetix.isport.model.Feed;

import java.util.ArrayList;

/**
 * Single-choice pickers for the online feed filters: the flag (Feed.Notice) and the commentator
 * (Feed.Channel). A tap on an entry reports its position and closes the dialog.
 */
public class SelectionDialogs {

    public interface OnItemPicked {
        void onItemPicked(int position);
    }

    public static DialogFragment newFlagDialog(String title, ArrayList<Feed.Notice> items, OnItemPicked listener) {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = items.get(i).getText();
        }
        return SelectionDialog.create(title, labels, listener);
    }

    public static DialogFragment newCommentatorDialog(String title, ArrayList<Feed.Channel> items, OnItemPicked listener) {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = items.get(i).getName();
        }
        return SelectionDialog.create(title, labels, listener);
    }

    /**
     * The list dialog itself. The listener is not kept across a recreation, so a dialog restored
     * after one closes itself rather than offer choices nobody receives.
     */
    public static class SelectionDialog extends DialogFragment {

        private OnItemPicked listener;

        static SelectionDialog create(String title, String[] labels, OnItemPicked listener) {
            SelectionDialog dialog = new SelectionDialog();
            Bundle args = new Bundle();
            args.putString("ttl", title);
            args.putStringArray("itm", labels);
            dialog.setArguments(args);
            dialog.listener = listener;
            return dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (listener == null) {
                dismissAllowingStateLoss();
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = requireArguments();
            return new AlertDialog.Builder(requireContext())
                    .setTitle(args.getString("ttl"))
                    .setItems(args.getStringArray("itm"), (dialog, which) -> {
                        if (listener != null) {
                            listener.onItemPicked(which);
                        }
                    })
                    .create();
        }
    }
}
