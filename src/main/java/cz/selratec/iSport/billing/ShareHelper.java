/*
 * Static helpers that hand article text to other apps through intents: email, Facebook, Twitter
 * and Google+. Each builds an intent for its target and starts it from the given context or
 * activity. A missing target app is handled differently per helper: a toast, a web fallback, or
 * nothing.
 */
package cz.selratec.iSport.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.Toast;

import com.google.android.gms.plus.PlusShare;

import cz.selratec.iSport.R;
import cz.selratec.iSport.model.Article;

public class ShareHelper {

	/**
	 * The body is HTML linking the article's URL and title, plus two app-download links.
	 * Html.fromHtml turns it into styled text for EXTRA_TEXT.
	 */
	public static void shareArticleByEmail(Article article, Context context) {
		String articleUrl = ContentManager.getArticleUrl(article);
		String message = "Dobrý den,<p>doporučuji článek na magazine.example<p><b><a href=\"" + articleUrl + "\">" + article.getTitle() + "</a></b>.<p>Odesláno z mobilní aplikace magazine.example.";
		message += "<p><b><a href=\"https://apps.example/iphone\">magazine.example pro iPhone</a></b><p><b><a href=\"https://apps.example/android\">magazine.example pro Android</a></b>";

		// ACTION_SENDTO with a mailto: URI matches only mail apps. The chooser lets the user pick
		// one, and a toast is shown when none is installed.
		Intent i = new Intent(Intent.ACTION_SENDTO);
		i.setType("text/html");
		i.setData(Uri.parse("mailto:"));
		i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + ": " + article.getTitle());
		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
		try {
			context.startActivity(Intent.createChooser(i, context.getString(R.string.select_email)));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(context, R.string.error_no_email_client_installed, Toast.LENGTH_SHORT).show();
		}
	}

	public static void shareOnFacebook(String message, Context context) {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			// Restricting the intent to the Facebook app's package makes the start fail when that
			// app is absent. That failure, or any other exception, shows a toast instead.
			shareIntent.setPackage("com.facebook.katana");
			context.startActivity(shareIntent);
		} catch (Exception e) {
			DeviceUtils.showToast(context.getString(R.string.facebook_not_installed), context);
		}
	}

	public static void shareOnTwitter(String message, Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// Targets one Twitter activity class by name. If starting it fails, the catch opens
			// the mobile Twitter site instead, but only when some app can handle that intent.
			intent.setClassName("com.twitter.android", "com.twitter.applib.PostActivity");
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			context.startActivity(intent);
		} catch (Exception e) {
			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_TEXT, message);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://mobile.twitter.com/"));
			if (intent.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(intent);
			}
		}
	}

	public static void shareViaPlus(String message, String url, Activity activity) {
		// Launch the Google+ share dialog with attribution to your app.
		Intent shareIntent = new PlusShare.Builder(activity)
				.setType("text/plain")
				.setText(message)
				.setContentUrl(Uri.parse(url))
				.getIntent();
		// Starts the share dialog only if some activity resolves the intent, so nothing happens
		// when none can; the request code is 0.
		if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivityForResult(shareIntent, 0);
		}
	}
}
