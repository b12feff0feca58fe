/*
 * Declares the video blog calls: a GET for the category list and a GET for the items of one
 * category. The second puts the category id in the path and sends from as a query parameter.
 */
package ru.mivavik.agrikhno.service;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

import ru.mivavik.agrikhno.model.VideoBlogCategory;
import ru.mivavik.agrikhno.model.VideoBlogItem;

public interface VideoBlogService {
    @GET("site/videoblog")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<List<VideoBlogCategory>> getVideoBlogCategories();
    
    @GET("site/videoblog/{categoryId}")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<List<VideoBlogItem>> getVideoBlogItemsBy(@Path("categoryId") int categoryId, @Query("from") int from);
}
