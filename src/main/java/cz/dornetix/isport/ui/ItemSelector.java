/*
 * A dropdown-style field that shows a placeholder label until an item is chosen, then shows the
 * item in the selected colour with a clear button. setup must run before setSelected, setEnabled
 * or applyItem, because they use the views it finds. Taps on the text are forwarded to the
 * listener, and taps on the clear button deselect and report the clear.
 */
package cz.dornetix.isport.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import cz.selratec.iSport.R;

public class ItemSelector extends FrameLayout {
    public interface SelectorListener {
        void onSelectorClicked(ItemSelector selector);
        void onSelectorCleared(ItemSelector selector);
    }

    /**
     * Placeholder text restored on every deselect.
     */
    public String label;

    public TextView textView;
    public ImageButton clearButton;

    public SelectorListener listener;

    public ItemSelector(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setup(String label, SelectorListener listener) {
        this.label = label;

        this.listener = listener;

        textView = (TextView) findViewById(R.id.selector_text);
        textView.setOnClickListener(this::onTextClick);
        clearButton = (ImageButton) findViewById(R.id.selector_clear);
        clearButton.setOnClickListener(this::onClearClick);
        textView.setText(this.label);
        // Starts deselected, which also applies the normal colour, the dropdown icon and a hidden
        // clear button.
        setSelected(false);
    }
    
    public final void onTextClick(View view) {
        if (listener != null)
            listener.onSelectorClicked(ItemSelector.this);
    }

    public final void onClearClick(View view) {
        // Ignored unless an item is selected and the selector is enabled, so a repeated tap does
        // not report a second clear and a disabled field never reports one.
        if (this.isSelected() && this.isEnabled()) {
            setSelected(false);

            if (listener != null)
                listener.onSelectorCleared(ItemSelector.this);
        }
    }

    /**
     * A null item deselects and puts the label back. With notify false the item is marked
     * selected; with notify true only its text is shown and the selected state is left unchanged.
     * No listener is called either way.
     */
    public void applyItem(String item, boolean notify) {
        if (item != null) {
            if (!notify)
                this.setSelected(true);
            textView.setText(item);
        } else {
            this.setSelected(false);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Resets to the unselected look whatever the current selection, then dims a disabled
        // selector by the selector_disabled_alpha dimension and blocks taps on the text.
        super.setEnabled(enabled);

        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.selector_text_normal));
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dropdown, 0);
        clearButton.setVisibility(GONE);

        if (enabled)
            this.setAlpha(1.0f);
        else
            this.setAlpha(ResourcesCompat.getFloat(getResources(), R.dimen.selector_disabled_alpha));
        textView.setClickable(enabled);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Full opacity is set on every selection change.
        this.setAlpha(1.0f);

        if (selected) {
            int color = ContextCompat.getColor(getContext(), R.color.selector_text_selected);
            textView.setTextColor(color);
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_empty, 0);
            clearButton.setVisibility(VISIBLE);
        } else {
            int color = ContextCompat.getColor(getContext(), R.color.selector_text_normal);
            textView.setText(label);
            textView.setTextColor(color);
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dropdown, 0);
            // Tints the dropdown icon just set on the right side with the normal text colour.
            textView.getCompoundDrawables()[2].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            clearButton.setVisibility(GONE);
        }
    }

    /**
     * Always selects for a non-null item.
     */
    public void setSelectedItem(String item) {
        this.applyItem(item, false);
    }
}
