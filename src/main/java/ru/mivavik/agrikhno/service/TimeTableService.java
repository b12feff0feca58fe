/*
 * Declares a single GET that loads the timetable as a list of lecture groups, marked as coming
 * from an Android client.
 */
package ru.mivavik.agrikhno.service;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;

import ru.mivavik.agrikhno.model.LectionGroup;

public interface TimeTableService {
    @GET("site/timetable")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<List<LectionGroup>> getTimeTable();
}
