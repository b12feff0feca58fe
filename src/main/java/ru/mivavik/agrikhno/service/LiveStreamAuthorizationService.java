/*
 * Declares the live stream calls: a login with password and session id, a free sign-up whose reply
 * body is discarded, a lookup of client data by hash, and a fetch of the current translation state
 * from a static JSON file. The three POSTs send their arguments as URL-encoded form fields, and
 * the GET passes q as a query parameter.
 */
package ru.mivavik.agrikhno.service;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ru.mivavik.agrikhno.model.ClientDataByHash;
import ru.mivavik.agrikhno.model.LiveStreamAuthorizationData;
import ru.mivavik.agrikhno.model.LiveStreamTranslationState;

public interface LiveStreamAuthorizationService {
    @FormUrlEncoded
    @POST("cdn/api_auth.php")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<LiveStreamAuthorizationData> authorize(@Field("login") String login,
                                                @Field("password") String password,
                                                @Field("sessionId") String sessionId);
    
    @FormUrlEncoded
    @POST("cdn/authorization_free.php")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<Void> authorizeFree(@Field("login") String megoId,
                             @Field("email") String email);
    
    @FormUrlEncoded
    @POST("cdn/api_get_hash.php")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<ClientDataByHash> clientDataByHash(@Field("client_hash") String clientHash);
    
    @GET("griand/endpoint/master/lecture_type.json")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<LiveStreamTranslationState> getTranslationState(@Query("q") long q);
}
