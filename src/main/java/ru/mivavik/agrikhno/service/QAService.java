/*
 * Declares the question-and-answer calls: posting a question as a signed-in or anonymous user,
 * posting an answer, paging question lists, reading one question with its answers, listing
 * categories and exchanging a token sent as ulogin_token for an authorization response. The writes
 * go out as URL-encoded form POSTs, and all but the authorization discard the reply body. The
 * reads are GETs decoded into model types. Methods that share a Java name differ in endpoint or in
 * their query parameters.
 */
package ru.mivavik.agrikhno.service;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import ru.mivavik.agrikhno.model.QAAuthorizationResponse;
import ru.mivavik.agrikhno.model.Question;
import ru.mivavik.agrikhno.model.QuestionAnswer;
import ru.mivavik.agrikhno.model.QuestionCategory;

public interface QAService {
    /**
     * The signed-in form names the asker by token. Each category id in the list goes out as its
     * own question_category field, so [3, 7] sends two fields.
     */
    @FormUrlEncoded
    @POST("api/qa/createQuestion")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<Void> createQuestion(@Field("question_subject") String subject,
                              @Field("question_body") String body,
                              @Field("question_category") ArrayList<Integer> categories,
                              @Field("token") String token,
                              @Field("push_token") String pushToken);
    
    /**
     * The anonymous overload posts to a separate endpoint and sends a first name and email in
     * place of the token.
     */
    @FormUrlEncoded
    @POST("api/qa/createAnonQuestion")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<Void> createQuestion(@Field("question_subject") String subject,
                              @Field("question_body") String body,
                              @Field("question_category") ArrayList<Integer> categories,
                              @Field("first_name") String firstName,
                              @Field("email") String email,
                              @Field("push_token") String pushToken);
    
    @FormUrlEncoded
    @POST("api/qa/answer")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<Void> createAnswer(@Field("question_id") int questionId,
                            @Field("answer_body") String body,
                            @Field("token") String token);

    /**
     * type and offset are both query parameters, e.g. api/qa/questions?type=1&offset=20.
     */
    @GET("api/qa/questions")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<List<Question>> getQuestionList(@Query("type") int qaView,
                                         @Query("offset") int offset);

    /**
     * This overload adds categoryId to narrow the list, and type and offset work as in the
     * overload above.
     */
    @GET("api/qa/questions")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<List<Question>> getQuestionList(@Query("type") int qaView,
                                         @Query("categoryId") int categoryId,
                                         @Query("offset") int offset);

    @GET("api/qa/question/{id}")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<QuestionAnswer> getQuestion(@Path("id") int questionId);

    @GET("api/qa/category")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<List<QuestionCategory>> getCategoryList();

    @FormUrlEncoded
    @POST("api/qa/authUlogin")
    @Headers({"X-Client: Android",
              "Connection: close"})
    Call<QAAuthorizationResponse> authorize(@Field("ulogin_token") String response);
}
