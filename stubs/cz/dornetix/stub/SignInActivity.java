/*
 * Shows an e-mail and password form and posts them to the app's own server at Api.getServerUrl(),
 * not to a sign-in provider's page; each call runs on its own thread, then hands its result to the
 * main looper, which sets the result and finishes.
 */
package cz.dornetix.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import cd.Api;
import cz.dornetix.ads.HttpClient;
import cz.selratec.iSport.R;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the sign-in service's page (the OAuth/OIDC provider can't be had here). The user
 * enters e-mail and password; the stand-in server checks them against its account data
 * (POST auth/token) and the page answers RESULT_OK with the access token. With EXTRA_LOGOUT it
 * ends the session at the server (POST auth/logout) and answers with EXTRA_LOGGED_OUT.
 */
public class SignInActivity extends Activity {

    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_LOGOUT = "logout";
    public static final String EXTRA_LOGGED_OUT = "logged_out";
    public static final String EXTRA_MESSAGE = "message";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private EditText emailView;
    private EditText passwordView;
    private TextView errorView;
    private Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(EXTRA_LOGOUT, false)) {
            final String token = getIntent().getStringExtra(EXTRA_TOKEN);
            new Thread(() -> {
                final boolean ok = post("/auth/logout", new FormBody.Builder()
                        .add("token", token == null ? "" : token).build()) != null;
                handler.post(() -> {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_LOGGED_OUT, ok);
                    // Logout always answers RESULT_OK, even when the call failed; only
                    // EXTRA_LOGGED_OUT tells the two apart.
                    setResult(RESULT_OK, data);
                    finish();
                });
            }).start();
            return;
        }
        int padding = getResources().getDimensionPixelSize(R.dimen.dp_8) * 2;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText(R.string.sign_in_title);
        title.setTextSize(20);
        layout.addView(title);
        emailView = new EditText(this);
        emailView.setHint(R.string.sign_in_email);
        emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailView);
        passwordView = new EditText(this);
        passwordView.setHint(R.string.sign_in_password);
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(passwordView);
        errorView = new TextView(this);
        errorView.setTextColor(0xFFC62828);
        errorView.setVisibility(View.GONE);
        layout.addView(errorView);
        signInButton = new Button(this);
        signInButton.setText(R.string.sign_in_button);
        signInButton.setOnClickListener(v -> signIn());
        layout.addView(signInButton);
        Button cancelButton = new Button(this);
        cancelButton.setText(R.string.sign_in_cancel);
        cancelButton.setOnClickListener(v -> finish());
        layout.addView(cancelButton);
        setContentView(layout);
    }

    private void signIn() {
        final String email = emailView.getText().toString().trim();
        final String password = passwordView.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            showError(getString(R.string.sign_in_missing));
            return;
        }
        signInButton.setEnabled(false);
        errorView.setVisibility(View.GONE);
        new Thread(() -> {
            JSONObject answer = post("/auth/token", new FormBody.Builder()
                    .add("username", email).add("password", password).build());
            // A thrown error, a non-2xx status or an answer without access_token all leave the
            // token empty and show the failure text.
            final String token = answer == null ? null : answer.optString(EXTRA_TOKEN, null);
            handler.post(() -> {
                signInButton.setEnabled(true);
                if (TextUtils.isEmpty(token)) {
                    showError(getString(R.string.sign_in_failed));
                } else {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_TOKEN, token);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        }).start();
    }

    private void showError(String text) {
        errorView.setText(text);
        errorView.setVisibility(View.VISIBLE);
    }

    /** The JSON answer of a successful POST, else null. */
    private static JSONObject post(String path, FormBody body) {
        try {
            Request request = new Request.Builder().url(Api.getServerUrl() + path).post(body).build();
            try (Response response = HttpClient.getClient().newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    return new JSONObject(response.body().string());
                }
            }
        } catch (Exception e) {
            // null below
        }
        return null;
    }
}
