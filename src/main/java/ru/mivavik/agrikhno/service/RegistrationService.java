/*
 * Declares a form POST that sends a registration's name, email, phone and landing page, with its
 * reply body discarded. It also declares a GET that reads a plain text file and returns its body
 * as a String.
 */
package ru.mivavik.agrikhno.service;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface RegistrationService {
    @FormUrlEncoded
    @POST("register.php")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<Void> sendRegistrationForm(@Field("FIO") String fio,
                                    @Field("email") String email,
                                    @Field("telephon") String telephone,
                                    @Field("landing_page") String landingPage);

    @GET("numofclients.txt")
    @Headers("Connection: close")
    Call<String> getAlreadyRegistered();
}
