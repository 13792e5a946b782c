package cz.dornetix.login;

import cd.Api;
import cz.dornetix.ads.HttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads the signed-in user's profile from the sign-in service's userinfo endpoint.
 */
public class UserInfoClient {

    /**
     * Blocking GET of "auth/userinfo" with the access token; the JSON text (sub, email,
     * given_name, family_name, picture) or null on any failure.
     */
    public static String requestUserInfo(String accessToken) {
        try {
            Request request = new Request.Builder()
                    .url(Api.getServerUrl() + "/auth/userinfo")
                    .header("Authorization", "Bearer " + accessToken)
                    .build();
            try (Response response = HttpClient.getClient().newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    return response.body().string();
                }
            }
        } catch (Exception e) {
            // null below
        }
        return null;
    }
}
