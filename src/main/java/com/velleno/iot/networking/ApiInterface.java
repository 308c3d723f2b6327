/*
 * Declares the four HTTP verbs APIClient uses. Each takes a path resolved against the base URL and
 * an Authorization header value. POST, PATCH and DELETE also send a JSON body, and every reply is
 * parsed as a JsonObject.
 */
package com.velleno.iot.networking;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ApiInterface {
    @GET
    Call<JsonObject> get(@Url String path, @Header("Authorization") String token);

    @POST
    Call<JsonObject> post(
            @Url String path,
            @Header("Authorization") String token,
            @Body JsonObject body);

    @PATCH
    Call<JsonObject> patch(
            @Url String path,
            @Header("Authorization") String token,
            @Body JsonObject body);

    @HTTP(method = "DELETE", hasBody = true)
    Call<JsonObject> delete(
            @Url String path,
            @Header("Authorization") String token,
            @Body JsonObject body);
}
