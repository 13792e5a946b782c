/*
 * Provides one shared OkHttp client and the blocking HTTP helpers built on it: a file download, a
 * cache-file reader and JSON fetches. It also turns the download's integer result codes into
 * localized messages. Every request goes through the same cookie jar, so cookies set by one
 * response are sent with later requests. The calls use the synchronous execute(), so callers run
 * them off the UI thread, as VideoAdLoader does from its background task.
 */
package cz.dornetix.ads;

import android.content.Context;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

import cz.selratec.iSport.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpClient {
	
	private static CookieManager cookieManager;
	private static OkHttpClient client;
	
	/**
	 * Created on first use. ACCEPT_ALL stores cookies from every server, not just the origin of
	 * the first request.
	 */
	public static CookieManager getCookieManager() {
		if (cookieManager == null) {
			cookieManager = new CookieManager();
			cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		}
		return cookieManager;
	}
	
	public static OkHttpClient getClient() {
		if (client == null) {
			// The client is built once and reused. Connect and write each time out after 10
			// seconds and reads after 30, and the cookie jar bridges OkHttp to the shared
			// CookieManager.
			client = new OkHttpClient.Builder()
					.cookieJar(new JavaNetCookieJar(getCookieManager()))
					.connectTimeout(10, TimeUnit.SECONDS)
					.writeTimeout(10, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.build();
		}
		return client;
	}
	
	/**
	 * Returns 0 on success, the HTTP status for a non-success response, -3 with no connection, or
	 * -2 when an exception is thrown. getErrorMessage maps these codes to text.
	 */
	public static int downloadFile(String url, File cacheFile, Context context) {
		int returnCode;
		if (!NetworkUtils.isConnected(context)) {
			returnCode = -3;
		}
		else {
			// -2 is set before the request, so any exception below leaves this code in place.
			returnCode = -2;
			try {
				Request request = new Request.Builder()
						.url(url)
						.build();
				Response response = getClient().newCall(request).execute();
				if (response.isSuccessful()) {
					// The whole body is held in memory and then written over cacheFile, replacing
					// any earlier contents.
					byte[] data = response.body().bytes();
					FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
					fileOutputStream.write(data);
					fileOutputStream.close();
					returnCode = 0;
				}
				else {
					// A non-success status such as 404 is returned as-is. getErrorMessage then
					// reports it as a server error with that number.
					returnCode = response.code();
					response.close();
				}
			}
			catch (Exception e) {
				// Nic se nestane, spouští se to v threadu.
			}
		}
		return returnCode;
	}
	
	/**
	 * Returns the file's contents decoded as UTF-8, or null if opening or reading fails.
	 */
	public static String readFile(File cacheFile) {
		String data = null;
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(cacheFile);
			// available() sets the buffer size. The loop keeps reading because read() may return
			// fewer bytes than asked, and it stops early at end of stream.
			byte[] buffer = new byte[fileInputStream.available()];
			int i = 0;
			while (i < buffer.length) {
				int size = fileInputStream.read(buffer, i, buffer.length - i); 
				if (size < 0) {
					break;
				}
				i += size;
			}
			fileInputStream.close();
			data = new String(buffer, "utf-8");
		}
		catch (Exception e) {
			// Nic se nestane.
			try { fileInputStream.close(); } catch (Exception ex) {}
		}
		return data;
	}
	
	/**
	 * Returns null on a non-success status, a network error or a body that is not a JSON object.
	 */
	public static JSONObject fetchJson(String url) {
		JSONObject json = null;
		try {
			Request request = new Request.Builder()
					.url(url)
					.build();
			Response response = getClient().newCall(request).execute();
			if (response.isSuccessful()) {
				// string() reads the whole body and closes it, so only the failure path needs an
				// explicit close.
				String jsonString = response.body().string();
				json = new JSONObject(jsonString);
				return json;
			}
			response.close();
		}
		catch (Exception e) {
			// Nic se nestane.
		}
		return json;
	}
	
	/**
	 * Same flow as fetchJson, but the body must be a JSON array.
	 */
	public static JSONArray fetchJsonArray(String url) {
		JSONArray jsonArray = null;
		try {
			Request request = new Request.Builder()
					.url(url)
					.build();
			Response response = getClient().newCall(request).execute();
			if (response.isSuccessful()) {
				String jsonString = response.body().string();
				jsonArray = new JSONArray(jsonString);
				return jsonArray;
			}
			response.close();
		}
		catch (Exception e) {
			// Nic se nestane.
		}
		return jsonArray;
	}
	
	/**
	 * Positive codes are HTTP statuses, e.g. 503 gives the server-code message with 503. 0 gives
	 * null, -3 and -4 have their own messages, and anything else, such as -2, gives the
	 * unknown-error text.
	 */
	public static String getErrorMessage(int returnCode, Context context) {
		String errorMessage;
		if(returnCode > 0) {
			errorMessage = context.getString(R.string.error_server_code, returnCode);
		}
		else if(returnCode == 0) {
			errorMessage = null;
		}
		else if(returnCode == -3) {
			errorMessage = context.getString(R.string.error_no_connection);
		}
		else if(returnCode == -4) {
			errorMessage = context.getString(R.string.error_parsing_failed);
		}
		else {
			errorMessage = context.getString(R.string.error_unknown);
		}
		return errorMessage;
	}
	
}
