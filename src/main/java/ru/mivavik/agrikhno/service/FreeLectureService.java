/*
 * Declares one Retrofit GET that fetches free lecture dates from a static JSON file, passing the
 * number q as a query parameter.
 */
package ru.mivavik.agrikhno.service;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

import ru.mivavik.agrikhno.model.FreeLectionDates;

public interface FreeLectureService {
    @GET("griand/endpoint/master/lectureDates.json")
    @Headers("Connection: close")
    Call<FreeLectionDates> getFreeLectureDates(@Query("q") long q);
}
