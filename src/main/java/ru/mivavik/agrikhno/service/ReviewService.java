/*
 * Declares the review GETs: the top list of categories, the items of one category read from a from
 * position, and the content of one review by its id.
 */
package ru.mivavik.agrikhno.service;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

import ru.mivavik.agrikhno.model.ReviewCategory;
import ru.mivavik.agrikhno.model.ReviewContent;
import ru.mivavik.agrikhno.model.ReviewItem;

public interface ReviewService {
    @GET("reviews/review/top")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<List<ReviewCategory>> getReviewCategoryList();

    /**
     * categoryId fills the path segment while from is added as a query parameter, e.g.
     * reviews/review/category/5?from=20.
     */
    @GET("reviews/review/category/{categoryId}")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<List<ReviewItem>> getReviewList(@Path("categoryId") int categoryId,
                                         @Query("from") int from);

    @GET("reviews/review/{id}")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<ReviewContent> getReviewContent(@Path("id") int reviewId);
}
