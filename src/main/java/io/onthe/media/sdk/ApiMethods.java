/*
 * Retrofit GET to a full URL supplied per call; the response body is ignored.
 */
package io.onthe.media.sdk;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Url;

interface ApiMethods {

    @GET
    Call<Void> sendEvent(@Url String sendString);

}
