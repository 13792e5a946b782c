/*
 * Shows an advertising banner built from an image view and a transparent web view that are found
 * in the inflated layout. setupViews wires both children once, and loadAd depends on the
 * references it stores. When AppConfig reports a version name, loadAd fills the banner with the
 * configured banner image and ad URL at fixed banner dimensions; otherwise it loads a fixed path
 * appended to Api.getServerUrl(). The nested web client hands every link the page follows to an
 * outside activity rather than navigating inside the banner.
 */
package cz.selratec.iSport.ui;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cd.Api;

import cz.selratec.iSport.App;
import cz.selratec.iSport.R;
import cz.selratec.iSport.billing.AppConfig;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AdBannerView extends RelativeLayout
{
	public AdBannerView(Context context) {
		super(context);
	}
	
	public AdBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	ImageView imageView;
	WebView webView;

	/**
	 * Must run after inflation, once the view has layout params, because it reads
	 * getLayoutParams() and looks its children up by id; loadAd uses the fields set here.
	 */
	public void setupViews(Context context)
	{
		getLayoutParams().height = LayoutParams.WRAP_CONTENT;

		imageView = (ImageView) findViewById(R.id.adbanner_imageview);
		
		// turn off hardware acceleration on Honeycomb and Ice Cream Sandwich
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			setLayerType(LAYER_TYPE_SOFTWARE, null);

		webView = (WebView) findViewById(R.id.adbanner_webview);
		webView.setWebViewClient(new AdWebViewClient());
		webView.setBackgroundColor(0x00000000);
		webView.setFocusable(false);
		webView.setFocusableInTouchMode(false);
		webView.setLongClickable(false);
		
        // Only ACTION_MOVE is consumed, so drags cannot scroll the page while down and up events
        // still reach the web view and taps on links keep working.
        webView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });		
        
        // Returning true swallows long presses, so no text selection or context menu appears.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		
		webView.getSettings().setSupportZoom(false);

		if (AppConfig.hasVersionName())
		{
			// Both children get the same fixed size from the banner dimension resources.
			final int width = (int) context.getResources().getDimension(R.dimen.fortuna_banner_width);
			final int height = (int) context.getResources().getDimension(R.dimen.fortuna_banner_height);
	        imageView.getLayoutParams().width = width;
			imageView.getLayoutParams().height = height;
			webView.getLayoutParams().width = width;
			webView.getLayoutParams().height = height;
			
			// A positive is_7_tablet dimension serves as a flag from resource qualifiers; the
			// initial scale is a percentage, so 150 times a density of 1.5 gives 225.
			if (context.getResources().getDimension(R.dimen.is_7_tablet) > 0)
			{
		        final int scale = (int) (150 * this.getResources().getDisplayMetrics().density);
				webView.setInitialScale(scale);
			}
		}
	}
	
	public void loadAd(Context context) 
	{
		// Cancels any load still running before the new URL starts.
		webView.stopLoading();
		if (AppConfig.hasVersionName())
		{
			App.getMemoryCache().display(AppConfig.getBannerUrl(), imageView, 0, context);
			webView.loadUrl(AppConfig.getAdUrl());
		}		
		else
			webView.loadUrl(Api.getServerUrl() + "/static/data/portal/app_ad/ad.html");
		// Set again after each load so the page background stays transparent.
		webView.setBackgroundColor(0x00000000);
	}

	private class AdWebViewClient extends WebViewClient
	{	
		@Override
		public void onPageFinished(WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}
			
		/**
		 * Every URL the page navigates to goes to whatever activity handles ACTION_VIEW, and
		 * returning true keeps the banner from navigating itself; if no activity matches, the
		 * click is dropped.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try
			{
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			catch (ActivityNotFoundException e)
			{ }
			return true;
		}
		
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        super.onReceivedError(view, errorCode, description, failingUrl);
	        // Replaces the error page with a blank one so a failed ad shows nothing.
	        view.loadUrl("about:blank");
	   }
		
	}
}
