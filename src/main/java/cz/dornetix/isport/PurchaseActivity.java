/*
 * Shows a subscription offer screen built from a JSON description and takes the user through
 * login, a terms dialog and then the billing component. startWithProduct decides whether to open
 * the screen at all. onCreate renders either the JSON passed in the "pd" extra or the base offer
 * from FeatureFlags, then registers the activity as the billing listener. A purchase needs login
 * and then agreement to the terms before billing.purchase runs; a login started from the purchase
 * path is carried across the return to this screen by loginPending and purchasePending. Billing
 * callbacks drive the wait dialog, and the screen closes with RESULT_OK once SubscriptionUtils
 * reports a subscription.
 */
package cz.dornetix.isport;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import yc.BaseActivity;

import billing.Billing;

import cd.Analytics;
import cd.ArticleFormat;
import cd.Connectivity;
import cd.EventTracker;
import common.FeatureFlags;
import cd.SubscriptionUtils;

import cz.dornetix.login.LoginManager;
import cz.selratec.iSport.R;

import logging.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import fd.ActivityUtils;

public class PurchaseActivity extends BaseActivity implements Connectivity.ConnectivityListener, Billing.Listener {
    /**
     * Set only when the user confirms the login dialog. onResume consumes it once and turns it
     * into purchasePending if the user is then logged in.
     */
    public boolean loginPending = false;
    // start the purchase process after login
    public boolean purchasePending = false;
    /**
     * Product id from the last purchase call, kept so onDataChanged can retry it after login; an
     * empty or null value makes that retry a no-op.
     */
    public String pendingProduct = null;
    /**
     * Created in onCreate and shown or hidden from billing callbacks, so every method that touches
     * it assumes onCreate has already run.
     */
    public Dialog waitDialog;
    /**
     * Marks that the user asked for a restore, so onQueryFinished reports "not found" only for
     * restores the user started and not for other queries.
     */
    public boolean restoreRequested = false;
    public TextView loggedText;
    public Button errorButton;
    public TextView errorText;
    public View scrollView;
    public View loginPanel;
    public View errorPanel;
    /**
     * Shared instance from Billing.getInstance. This activity is its listener from the end of
     * onCreate until onDestroy clears it.
     */
    public Billing billing;
    public View contentView;

    /**
     * Opens the base offer; it passes through the same subscription, connectivity and on-hold
     * checks as startWithProduct.
     */
    public static void start(Activity activity) {
        startWithProduct(activity, null);
    }

    /**
     * Returns silently when the user is already subscribed or offline, so callers get no result
     * and no feedback in those cases.
     */
    public static void startWithProduct(Activity activity, String product) {
        if (SubscriptionUtils.isSubscribed(activity)) return;
        if (!ArticleFormat.isConnected(activity)) return;

        int subscriptionState = SubscriptionUtils.getSubscriptionState();
        // States 4 and 5 lead to the on-hold dialog, whose manage button opens the store's
        // subscription page instead of this screen.
        if (subscriptionState == 5 ||
            subscriptionState == 4) {
            ArticleFormat.showDialog(R.string.subscription_on_hold, R.string.subscription_on_hold_text, R.string.subscription_manage_short, v -> openStoreSubscriptions(activity, v), R.string.cancel, null, activity);
        } else {
            Intent intent = new Intent(activity, PurchaseActivity.class);
            if (product != null) {
                // onCreate reads this extra as the whole offer JSON and renders it with
                // isBaseOffer false, so a missing or empty value there shows the expired-offer
                // error.
                intent.putExtra("pd", product);
            }
            // The caller receives request code 7001. This activity sets RESULT_OK only when it
            // closes because a subscription was found; otherwise the platform default
            // RESULT_CANCELED applies.
            activity.startActivityForResult(intent, 7001);
        }
    }

    // the part of the text between two '|' marks is shown bold in the given color
    public static void setColoredText(String text, TextView textView, int color) {
        // Null or empty text leaves the TextView showing whatever it had before.
        if (!TextUtils.isEmpty(text)) {
            int colorStart = -1;
            int colorEnd = -1;

            // For "Get |Premium| now", colorStart is 4 and the second mark is at 12. colorEnd
            // becomes 11, and after the marks are removed "Premium" spans indices 4 to 10. With a
            // single mark, colorEnd stays -1, nothing is replaced and the mark remains visible.
            if ((colorStart = text.indexOf("|")) >= 0) {
                if ((colorEnd = text.indexOf("|", colorStart + 1)) >= 0) {
                    colorEnd = colorEnd - 1;
                    // replace strips every '|' in the string, but only the first pair is turned
                    // into a span.
                    text = text.replace("|", "");
                }
            }

            SpannableString spanString = new SpannableString(text);
            if (colorStart >= 0 && colorEnd >= 0) {
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
                // Span ends are exclusive, so the end of 11 covers exactly the seven letters of
                // the example.
                spanString.setSpan(foregroundColorSpan, colorStart, colorEnd, 0);
                StyleSpan styleSpan = new StyleSpan(android.graphics.Typeface.BOLD);
                spanString.setSpan(styleSpan, colorStart, colorEnd, 0);
            }
            textView.setText(spanString);
        }
    }

    public void restorePurchases() {
        // The flag must be set before the call, because onQueryFinished reads it when the restore
        // query ends.
        restoreRequested = true;
        billing.restorePurchases();
    }

    public static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static void openStoreSubscriptions(Activity activity, View v) {
        // Opens the store's subscription management for this package and the SKU SubscriptionUtils
        // currently reports.
        ActivityUtils.openSubscriptions("cz.selratec.iSport", SubscriptionUtils.getSubscriptionSku(), activity);
    }

    public void updateLoginState() {
        // Called from onCreate and again from onResume, so returning from the login screen
        // refreshes the panel.
        if (LoginManager.isLoggedIn()) {
            loggedText.setVisibility(View.VISIBLE);
            loginPanel.setVisibility(View.GONE);
            loggedText.setText(getResources().getString(R.string.menu_logged_as, LoginManager.getUserName()));
        } else {
            loggedText.setVisibility(View.GONE);
            loginPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPurchaseStatus(String sku, String token) {
    }

    /**
     * A restore query dismisses the wait dialog. Any query that finds a subscription closes the
     * screen.
     */
    @Override
    public void onQueryFinished(boolean restored) {
        // The wait dialog is closed here only for restore queries; other queries rely on
        // onProgressChanged.
        if (restored && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        if (restored && restoreRequested) {
            restoreRequested = false;
            // The "not found" message appears only for a restore the user started and only when no
            // subscription is known afterwards.
            if (!SubscriptionUtils.isSubscribed(this)) {
                ArticleFormat.showMessage(R.string.purchase_restore_not_found, this);
            }
        }
        // Any query that leaves the user subscribed ends the screen, whether or not it was a
        // restore.
        if (SubscriptionUtils.isSubscribed(this)) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onInsetsChanged(int topInset, int bottomInset) {
        super.onInsetsChanged(topInset, bottomInset);
        // Both the scroll content and the error panel get the bottom inset, because either one may
        // be the visible panel.
        contentView.setPadding(0, 0, 0, bottomInset);
        errorPanel.setPadding(0, 0, 0, bottomInset);
    }

    @Override
    public void onProgressChanged(boolean inProgress) {
        // The dialog is dismissed when the purchase or query ends (went through, failed or
        // cancelled), or in onDestroy.
        if (inProgress) {
            // The isShowing guards keep repeated progress callbacks from showing or dismissing the
            // dialog twice.
            if (!waitDialog.isShowing()) {
                waitDialog.show();
            }
        } else if (waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    @Override
    public void onDataChanged() {
        // A known subscription wins over a pending purchase and closes the screen.
        if (SubscriptionUtils.isSubscribed(this)) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (purchasePending) {
            purchasePending = false;
            String product = pendingProduct;

            if (!TextUtils.isEmpty(product)) {
                purchase(product);
            }
        }
    }

    public final void renderOffer(String data, boolean isBaseOffer) {
        if (TextUtils.isEmpty(data)) {
            // Only the base offer can be reloaded from FeatureFlags, so only its error gets a
            // retry button; an empty offer passed in the extra is treated as expired.
            final int message = isBaseOffer? R.string.error_purchase_data : R.string.error_offer_expired;
            showError(getString(message), isBaseOffer);
            try {
                // Throwing and catching inside the method produces an exception with a stack trace
                // for the error logger, while the user already sees the error panel.
                throw new RuntimeException("Empty purchase screen, baseOffer: " + isBaseOffer);
            } catch (Exception e) {
                ErrorLogger.getInstance().logException(e);
            }
        } else {
            scrollView.setVisibility(View.VISIBLE);
            errorPanel.setVisibility(View.GONE);

            try {
                JSONObject jsonObject = new JSONObject(data);
                LayoutInflater inflater = LayoutInflater.from(this);

                TextView label = (TextView) findViewById(R.id.label);
                // Missing keys fall back to the string resources for label and title. A missing
                // "text" gives an empty string, which hides the subtitle.
                label.setText(jsonObject.optString("label", getString(R.string.premium_get)));

                TextView title = (TextView) findViewById(R.id.title);
                title.setText(jsonObject.optString("title", getString(R.string.purchase_title)));
                TextView subtitle = (TextView) findViewById(R.id.subtitle);
                subtitle.setText(jsonObject.optString("text"));

                if (!TextUtils.isEmpty(subtitle.getText())) {
                    // The text is set again through setColoredText so that any |marked| part is
                    // shown bold in the primary color.
                    setColoredText(subtitle.getText().toString(), subtitle, ContextCompat.getColor(this, R.color.primary));
                    subtitle.setVisibility(View.VISIBLE);
                } else {
                    subtitle.setVisibility(View.GONE);
                }

                ViewGroup promoPanel = (LinearLayout) findViewById(R.id.promo_panel);

                // "promo" is an array of groups, each with an optional "title" and an "items"
                // array of strings that may contain |marks|.
                JSONArray promos = jsonObject.optJSONArray("promo");
                if (promos != null) {
                    for (int i = 0; i < promos.length(); i++) {
                        JSONObject promoJson = promos.getJSONObject(i);
                        String promoTitle = promoJson.optString("title");
                        JSONArray promoItems = promoJson.optJSONArray("items");

                        // A group with no items is skipped entirely, title included.
                        if (promoItems != null && promoItems.length() > 0) {

                            if (!TextUtils.isEmpty(promoTitle)) {
                                TextView promoTitleView = (TextView) inflater.inflate(R.layout.purchase_promo_title, promoPanel, false);

                                if (i > 0) {
                                    // getDimension returns pixels and setTextSize(float) expects
                                    // scaled pixels, so dividing by the density converts the value
                                    // back. Every group after the first gets this smaller title
                                    // size.
                                    promoTitleView.setTextSize(getResources().getDimension(R.dimen.text_small) / getResources().getDisplayMetrics().density);
                                }
                                promoTitleView.setText(promoTitle);
                                promoPanel.addView(promoTitleView);
                            }

                            for (int promoItemIndex = 0; promoItemIndex < promoItems.length(); promoItemIndex++) {
                                String promoItem = promoItems.getString(promoItemIndex);
                                TextView promoItemView = (TextView) inflater.inflate(R.layout.purchase_promo_item, promoPanel, false);
                                // Items use their own layout text color for the marked part, so
                                // only the bold style stands out.
                                setColoredText(promoItem, promoItemView, promoItemView.getCurrentTextColor());
                                promoPanel.addView(promoItemView);
                            }
                        }
                    }
                }

                ViewGroup productPanel = (LinearLayout) findViewById(R.id.product_panel);

                JSONArray products = jsonObject.optJSONArray("products");
                if (products != null) {
                    for (int productIndex = 0; productIndex < products.length(); productIndex++) {
                        JSONObject productJson = products.getJSONObject(productIndex);
                        int type = productJson.optInt("type");        //0 normal product, 1 plain cell, 2 inverse product
                        // Only a logo value of 2 shows the logo; any other value, including a
                        // missing one, hides it.
                        int productLogo = productJson.optInt("logo");
                        String productId = productJson.optString("id");
                        String productTitle = productJson.optString("title");
                        String productSubtitle = productJson.optString("subtitle");
                        String productPrice = productJson.optString("price");
                        String productDuration = productJson.optString("duration");
                        String productText = productJson.optString("text");
                        String productLabel = productJson.optString("label");
                        String productButton = productJson.optString("button");
                        String productUrl = productJson.optString("url");
                        JSONArray productFeaturesBenefits = productJson.optJSONArray("feature");
                        JSONArray productFeaturesPlus = productJson.optJSONArray("feature2");
                        String productFeaturesPlusLabel = productJson.optString("feature2_title");

                        // layoutRes is used only by the branch for types 0 and 2. Type 1 inflates
                        // the plain layout itself, and any other type value adds no view at all.
                        int layoutRes = type == 1 ? R.layout.purchase_cell_plain : R.layout.purchase_cell;
                        if (type == 2) {
                            layoutRes = R.layout.purchase_cell_inverse;
                        }

                        if (type == 0 || type == 2) {
                            View productView = inflater.inflate(layoutRes, productPanel, false);

                            if (productLogo == 2) {
                                productView.findViewById(R.id.logo).setVisibility(View.VISIBLE);
                            } else {
                                productView.findViewById(R.id.logo).setVisibility(View.GONE);
                            }
                            TextView productTitleView = (TextView) productView.findViewById(R.id.title);
                            productTitleView.setText(productTitle);
                            productTitleView.setVisibility(TextUtils.isEmpty(productTitle) ? View.GONE : View.VISIBLE);

                            TextView productSubtitleView = (TextView) productView.findViewById(R.id.subtitle);
                            setColoredText(productSubtitle, productSubtitleView, productSubtitleView.getCurrentTextColor());
                            productSubtitleView.setVisibility(TextUtils.isEmpty(productSubtitle) ? View.GONE : View.VISIBLE);

                            TextView productPriceView = (TextView) productView.findViewById(R.id.price);
                            productPriceView.setText(productPrice);
                            productPriceView.setVisibility(TextUtils.isEmpty(productPrice) ? View.GONE : View.VISIBLE);

                            TextView productDurationView = (TextView) productView.findViewById(R.id.duration);
                            productDurationView.setText(productDuration);
                            productDurationView.setVisibility(TextUtils.isEmpty(productDuration) ? View.GONE : View.VISIBLE);

                            TextView productTextView = (TextView) productView.findViewById(R.id.text);
                            setColoredText(productText, productTextView, ContextCompat.getColor(this, R.color.premium_text));
                            productTextView.setVisibility(TextUtils.isEmpty(productText) ? View.GONE : View.VISIBLE);

                            // Without a label, the featured label keeps the visibility set in the
                            // layout.
                            if (!TextUtils.isEmpty(productLabel)) {
                                TextView featuredLabelView = (TextView) productView.findViewById(R.id.featured_label);
                                featuredLabelView.setVisibility(View.VISIBLE);
                                featuredLabelView.setText(productLabel);
                            }

                            LinearLayout featurePanel = (LinearLayout) productView.findViewById(R.id.feature_panel);
                            // The "feature" list controls the whole feature panel: when it is
                            // absent, the panel is hidden and "feature2" is ignored even if
                            // present.
                            if (productFeaturesBenefits != null) {
                                for (int benefitIndex = 0; benefitIndex < productFeaturesBenefits.length(); benefitIndex++) {
                                    String benefitText = productFeaturesBenefits.getString(benefitIndex);

                                    TextView benefitTextView;
                                    if (type == 2) {
                                        // productPanel is passed only so the inflated view gets
                                        // layout parameters; the view is added to featurePanel,
                                        // not to productPanel.
                                        benefitTextView = (TextView) inflater.inflate(R.layout.purchase_feat_item_inverse, productPanel, false);
                                    } else {
                                        benefitTextView = (TextView) inflater.inflate(R.layout.purchase_feat_item, productPanel, false);
                                    }

                                    setColoredText(benefitText, benefitTextView, benefitTextView.getCurrentTextColor());
                                    featurePanel.addView(benefitTextView);
                                }

                                if (productFeaturesPlus != null) {
                                    // The "feature2_title" header is optional; without it, the
                                    // second list follows the first with no separator.
                                    if (!TextUtils.isEmpty(productFeaturesPlusLabel)) {
                                        View productFeatureTitleView;
                                        if (type == 2) {
                                            productFeatureTitleView = inflater.inflate(R.layout.purchase_feat_title_inverse, productPanel, false);
                                        } else {
                                            productFeatureTitleView = inflater.inflate(R.layout.purchase_feat_title, productPanel, false);
                                        }
                                        TextView productFeatureTitle = (TextView) productFeatureTitleView.findViewById(R.id.title);
                                        productFeatureTitle.setText(productFeaturesPlusLabel);
                                        featurePanel.addView(productFeatureTitleView);
                                    }

                                    for (int benefitIndex = 0; benefitIndex < productFeaturesPlus.length(); benefitIndex++) {
                                        String benefitText2 = productFeaturesPlus.getString(benefitIndex);
                                        TextView benefitTextView2;
                                        if (type == 2) {
                                            benefitTextView2 = (TextView) inflater.inflate(R.layout.purchase_feat_item_inverse, productPanel, false);
                                        } else {
                                            benefitTextView2 = (TextView) inflater.inflate(R.layout.purchase_feat_item, productPanel, false);
                                        }

                                        setColoredText(benefitText2, benefitTextView2, benefitTextView2.getCurrentTextColor());
                                        featurePanel.addView(benefitTextView2);
                                    }
                                }
                            } else {
                                featurePanel.setVisibility(View.GONE);
                            }

                            Button button = (Button) productView.findViewById(R.id.button);
                            // An empty "button" value keeps the caption defined in the layout.
                            if (!TextUtils.isEmpty(productButton)) {
                                button.setText(productButton);
                            }
                            // Each listener captures its own product's url and id. A non-empty url
                            // opens that page instead of buying.
                            button.setOnClickListener(v -> handleProductClick(productUrl, productId, v));

                            productPanel.addView(productView);
                        }

                        // The plain cell has no logo, price, duration, label or feature lists, and
                        // its text is marked in the primary color rather than the premium one.
                        if (type == 1) {
                            View productView2 = inflater.inflate(R.layout.purchase_cell_plain, productPanel, false);

                            TextView productTitleView2 = (TextView) productView2.findViewById(R.id.title);
                            productTitleView2.setText(productTitle);
                            productTitleView2.setVisibility(TextUtils.isEmpty(productTitle) ? View.GONE : View.VISIBLE);

                            TextView productSubtitleView2 = (TextView) productView2.findViewById(R.id.subtitle);
                            setColoredText(productSubtitle, productSubtitleView2, productSubtitleView2.getCurrentTextColor());
                            productSubtitleView2.setVisibility(TextUtils.isEmpty(productSubtitle) ? View.GONE : View.VISIBLE);

                            TextView productTextView2 = (TextView) productView2.findViewById(R.id.text);
                            setColoredText(productText, productTextView2, ContextCompat.getColor(this, R.color.primary));
                            productTextView2.setVisibility(TextUtils.isEmpty(productText) ? View.GONE : View.VISIBLE);

                            Button button2 = (Button) productView2.findViewById(R.id.button);
                            if (!TextUtils.isEmpty(productButton)) {
                                button2.setText(productButton);
                            }
                            button2.setOnClickListener(v -> handlePlainProductClick(productUrl, productId, v));

                            productPanel.addView(productView2);
                        }
                    }
                }

                // These listeners are set only when parsing succeeds, since an exception jumps
                // past them to the error panel.
                findViewById(R.id.button_login).setOnClickListener(this::onLoginClick);
                findViewById(R.id.restore_purchases).setOnClickListener(this::onRestoreClick);

            } catch (Exception e) {
                // The raw offer JSON is attached to the error report as a key, so the data that
                // failed to parse can be inspected alongside the exception.
                ErrorLogger.getInstance().setKey("purchase_screen_android", data);
                ErrorLogger.getInstance().logException(e);
                showError(getString(R.string.error_purchase_data), false);
            }
        }
        // Runs for both the error path and the rendered offer, so the root layout is formatted
        // either way.
        ArticleFormat.apply(findViewById(R.id.activity_purchase));
    }

    /**
     * Swaps the offer content for the error panel. The retry button is shown and wired only when
     * withReload is true.
     */
    public final void showError(String error, boolean withReload) {
        scrollView.setVisibility(View.GONE);
        errorPanel.setVisibility(View.VISIBLE);
        errorText.setText(error);

        errorButton.setVisibility(withReload ? View.VISIBLE : View.GONE);
        if (withReload) {
            errorButton.setOnClickListener(this::onErrorRetry);
        }
    }

    /**
     * Does nothing when offline; a url-less product goes through purchase, which asks for login
     * first if needed.
     */
    public final void handleProductClick(String url, String productId, View view) {
        if (ArticleFormat.isConnected(this)) {
            if (TextUtils.isEmpty(url)) {
                purchase(productId);
            } else {
                ArticleFormat.openUrl(url, view.getContext());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        // The view fields must be assigned before renderOffer, because renderOffer and showError
        // write to them directly.
        scrollView = findViewById(R.id.scrollview);
        contentView = findViewById(R.id.content);
        loginPanel = findViewById(R.id.login_panel);
        loggedText = (TextView) findViewById(R.id.logged_view);
        errorPanel = findViewById(R.id.error_panel);
        errorText = (TextView) findViewById(R.id.error_text);
        errorButton = (Button) findViewById(R.id.error_button);
        waitDialog = ArticleFormat.createProgressDialog(this);
        setupInsets(findViewById(R.id.activity_purchase));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        setupActionBar(actionBar);

        // An intent carrying "pd" renders that JSON as a non-base offer; otherwise the base offer
        // comes from FeatureFlags.
        Intent prevIntent = getIntent();
        if (prevIntent.hasExtra("pd")) {
            renderOffer(prevIntent.getStringExtra("pd"), false);
        } else {
            renderOffer(FeatureFlags.getPurchaseData(), true);
        }
        updateLoginState();

        // The billing listener is registered only after rendering, so billing callbacks cannot
        // reach the activity before its views are set up.
        billing = Billing.getInstance(this);
        billing.setListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button, leaving without a result being set.
        onBackPressed();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is cleared so the shared billing instance stops calling into a destroyed
        // activity. The dialog is dismissed to avoid a leaked window.
        billing.setListener(null);
        if (waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the connectivity listener on pause pairs with adding it in onResume, so the
        // singleton only holds the activity while it is in the foreground.
        Connectivity.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Connectivity.getInstance().addListener(this);
        updateLoginState();

        // loginPending is consumed once here. A cancelled login just clears it, and a successful
        // one arms purchasePending for onDataChanged.
        if (loginPending) {
            loginPending = false;
            if (LoginManager.isLoggedIn()) {
                purchasePending = true;
            }
        }

        Analytics.logScreen("Purchase", this);
        EventTracker.trackScreen("Purchase", this);
    }

    /**
     * Same behavior as handleProductClick, wired to plain cells.
     */
    public final void handlePlainProductClick(String url, String productId, View view) {
        if (ArticleFormat.isConnected(this)) {
            if (TextUtils.isEmpty(url)) {
                purchase(productId);
            } else {
                ArticleFormat.openUrl(url, view.getContext());
            }
        }
    }

    /**
     * A login started from this button does not set loginPending, so no purchase resumes
     * afterwards.
     */
    public final void onLoginClick(View v) {
        SubscriptionUtils.openLogin(this);
    }

    public final void onRestoreClick(View view) {
        // A restore is started only when online, and nothing is shown when offline.
        if (ArticleFormat.isConnected(this)) {
            restorePurchases();
        }
    }

    public final void showLoginDialog() {
        // The cancel button has no action, which leaves the stored product in place without any
        // retry.
        ArticleFormat.showDialog(getString(R.string.purchase_login_dialog_title), getString(R.string.purchase_login_dialog_text), getString(R.string.purchase_login), this::onLoginDialogConfirm, getString(R.string.cancel), null, this);
    }

    public final void onLoginDialogConfirm(View view) {
        // The flag is set before leaving for login so that onResume, on return, knows this login
        // belongs to a purchase.
        loginPending = true;
        SubscriptionUtils.openLogin(this);
    }

    public final void showTermsDialog(final String product) {
        // content_panel is passed only for layout parameters; the panel becomes the dialog's
        // custom view.
        View termsPanel = getLayoutInflater().inflate(R.layout.purchase_terms, (ViewGroup)findViewById(R.id.content_panel), false);
        TextView link = (TextView) termsPanel.findViewById(R.id.terms);
        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        link.setOnClickListener(this::openTermsLink);
        Dialog dialog = new AlertDialog.Builder(this, R.style.DialogTheme).setTitle(R.string.warning).setMessage(R.string.purchase_terms_dialog).setView(termsPanel).setPositiveButton(R.string.agree, (d,i) -> this.onTermsAgreed(product, d, i)).setNegativeButton(R.string.disagree, PurchaseActivity::dismissDialog).create();
        // Touches outside the dialog do not close it, so the user has to pick agree or disagree.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public final void openTermsLink(View view) {
        ArticleFormat.openUrl("https://www.publisher.example/podminky-placeneho-obsahu", this);
    }

    public final void onTermsAgreed(String product, DialogInterface dialog, int which) {
        // The billing purchase starts only after agreement; disagreeing just dismisses the dialog.
        dialog.dismiss();
        billing.purchase(product);
    }

    public final void reloadOffer() {
        // Runs as the FeatureFlags.reload callback, re-enabling the retry button that onErrorRetry
        // disabled, then rendering the refreshed base offer.
        errorButton.setEnabled(true);
        renderOffer(FeatureFlags.getPurchaseData(), true);
    }

    public final void onErrorRetry(View v) {
        // Disabling the button stops repeated taps from firing further reloads while one is in
        // progress.
        errorButton.setEnabled(false);
        FeatureFlags.reload(this::reloadOffer);
    }

    public void purchase(final String product) {
        // The product is stored before the login check, so it survives a trip through the login
        // screen and onDataChanged can retry it.
        pendingProduct = product;
        if (LoginManager.isLoggedIn()) {
            showTermsDialog(product);
        } else {
            showLoginDialog();
        }
    }
}
