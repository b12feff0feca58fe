/*
 * Declares one GET that looks up a user id from an email and a phone, both sent as query
 * parameters on getid.
 */
package ru.mivavik.agrikhno.service;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

import ru.mivavik.agrikhno.model.UserId;

public interface UserIdService {
    @GET("getid")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<UserId> getUserId(@Query("email") String email,
                           @Query("phone") String phone);
}
