/*
 * Declares one form POST that submits a payment order, with its training options, the total amount
 * and the buyer's contact details, each under the server's own field name. The reply is decoded
 * into a PayFormResponse.
 */
package ru.mivavik.agrikhno.service;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import ru.mivavik.agrikhno.model.PayFormResponse;

public interface PayService {
    @FormUrlEncoded
    @POST("oplata.php")
    @Headers({"Content-Type: application/x-www-form-urlencoded; charset=UTF-8",
              "X-Client: Android",
              "Connection: close"})
    Call<PayFormResponse> sendPaymentForm(@Field("secondtime-pu") String secondTimePu,
                                          @Field("secondtime-vu") String secondTimeVu,
                                          @Field("etaps") String etaps,
                                          @Field("trening-type") String treningType,
                                          @Field("oplata-type") String oplataType,
                                          @Field("theme_training_type_id") String themeTrainingTypeId,
                                          @Field("total") int total,
                                          @Field("fname") String fname,
                                          @Field("sname") String sname,
                                          @Field("email") String email,
                                          @Field("phone") String phone,
                                          @Field("skype") String skype);
}
