/*
 * Declares one Retrofit GET that asks api/geo for the client's location and decodes the reply into
 * a Location.
 */
package ru.mivavik.agrikhno.service;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;

import ru.mivavik.agrikhno.model.Location;

public interface GeoService {
    @GET("api/geo")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<Location> getLocation();
}
