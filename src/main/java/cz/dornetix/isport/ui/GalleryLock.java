/*
 * Shows a purchase prompt over locked gallery content. bindLock wires the lock button to a
 * caller-supplied listener, then fills the title, body text and button label from the
 * "gallery_lock" object in the feature-flag JSON, leaving the inflated defaults for anything
 * absent.
 */
package cz.dornetix.isport.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cd.ArticleFormat;
import common.FeatureFlags;

import cz.dornetix.isport.PurchaseActivity;
import cz.selratec.iSport.R;

import org.json.JSONObject;

public class GalleryLock extends RelativeLayout {
	public interface OnLockClickListener {
		void onLockClick();
	}

	public GalleryLock(Context context, AttributeSet attr) {
		super(context, attr);
	}

	/**
	 * Tolerates a null listener so a lock bound without one still accepts clicks; the clicked view
	 * is not used.
	 */
	public static void notifyLockClicked(OnLockClickListener listener, View v) {
		if (listener != null) {
			listener.onLockClick();
		}
	}

	public void bindLock(OnLockClickListener listener) {
		ArticleFormat.apply(this);
		final Button purchase = (Button) this.findViewById(R.id.lock_button);
		// Wired before the JSON parsing so the button responds even when the config is missing or
		// malformed.
		purchase.setOnClickListener(v -> notifyLockClicked(listener, v));

		// Any failure in this block, such as a missing "gallery_lock" object, is swallowed and
		// leaves every view not yet updated as inflated, including the title.
		try {
			String config = FeatureFlags.getJson();
			JSONObject lock = new JSONObject(config).getJSONObject("gallery_lock");

			TextView title = this.findViewById(R.id.lock_title);
			title.setText(lock.optString("title", this.getContext().getString(R.string.purchase_title)));

			String textRaw = lock.optString("text");
			if (!TextUtils.isEmpty(textRaw)) {
				TextView text = this.findViewById(R.id.lock_text);
				PurchaseActivity.setColoredText(textRaw, text, text.getCurrentTextColor());
				text.setVisibility(VISIBLE);
			}

			String button = lock.optString("button");
			if (!TextUtils.isEmpty(button)) {
				purchase.setText(button);
			}
		} catch (Exception ex) {
		}
	}
}
