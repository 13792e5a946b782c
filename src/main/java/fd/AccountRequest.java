package fd;

import android.content.Context;

import cd.Api;

import cz.dornetix.ads.HttpClient;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Account requests to the server made with the user's login token.
 */
public class AccountRequest {

    /**
     * Asks for the deletion of the user's account (POST /account/delete with the token). The
     * answer's "status" is "ok", or "exists" when a request is already pending.
     */
    public static ApiResult deleteAccount(String token, Context context) {
        try {
            final JSONObject body = new JSONObject();
            body.put("token", token);
            final Request request = new Request.Builder()
                    .url(Api.getServerUrl() + "/account/delete")
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
                    .build();
            try (Response response = HttpClient.getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    return new ApiResult(response.code());
                }
                return new ApiResult(0, new JSONObject(response.body().string()));
            }
        } catch (IOException e) {
            return new ApiResult(-3);
        } catch (Exception e) {
            return new ApiResult(-4);
        }
    }
}
