/*
 * Wraps the switch cell above the issue list and forwards user changes of the switch to a
 * Listener. setOfflineOnly lets the owner show a state without that change being reported back.
 */
package holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import cz.selratec.iSport.R;

/**
 * The controller cell above the print issues: a switch between all issues and only the saved
 * (downloaded) ones.
 */
public class IssueControllerViewHolder extends RecyclerView.ViewHolder {

    public interface Listener {
        void onOfflineOnlyChanged(boolean checked);
    }

    private final CompoundButton offlineSwitch;
    private Listener listener;

    public IssueControllerViewHolder(View itemView) {
        super(itemView);
        offlineSwitch = itemView.findViewById(R.id.issue_offline_switch);
        // The same handler is set again by setOfflineOnly after each programmatic update.
        offlineSwitch.setOnCheckedChangeListener(this::onSwitchChanged);
    }

    public static IssueControllerViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new IssueControllerViewHolder(inflater.inflate(R.layout.cell_issue_controller, parent, false));
    }

    public IssueControllerViewHolder setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Shows the given state without telling the listener.
     */
    public void setOfflineOnly(boolean offlineOnly) {
        // Removing the listener while setChecked runs keeps a programmatic change from calling
        // onOfflineOnlyChanged; it is reattached right after.
        offlineSwitch.setOnCheckedChangeListener(null);
        offlineSwitch.setChecked(offlineOnly);
        offlineSwitch.setOnCheckedChangeListener(this::onSwitchChanged);
    }

    private void onSwitchChanged(CompoundButton button, boolean checked) {
        if (listener != null) {
            listener.onOfflineOnlyChanged(checked);
        }
    }
}
