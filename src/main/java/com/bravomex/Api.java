/*
 * Declares the Retrofit REST calls the SDK makes: a client update that sends the device and usage
 * profile, a report of a third-party login, and a report of an external purchase. Each call
 * carries the app key and the device id as its first two query values, and every parameter travels
 * as a query value rather than in a body.
 */
package com.bravomex;

import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface Api {
    /**
     * Primitive parameters such as logged, daysused and jb cannot be null, so they always appear
     * in the query.
     */
    @POST("/client")
    Object client(@Query("appid") String appKey,
                  @Query("did") String udid,
                  @Query("dl") String downloadType,
                  @Query("logged") int logged,
                  @Query("daysused") int daysused,
                  @Query("minutes") long minutes,
                  @Query("model") String model,
                  @Query("devname") String devname,
                  @Query("devscale") float devscale,
                  @Query("osver") float osver,
                  @Query("appver") float appver,
                  @Query("countrycode") String countrycode,
                  @Query("currency") String currency,
                  @Query("langcode") String langcode,
                  @Query("timezone") String timezone,
                  @Query("jb") int jb,
                  @Query("frr") int randomReviews);

    @POST("/login/3rdp")
    Object reportThirdPartyLogin(@Query("appid") String appKey,
                                 @Query("did") String udid,
                                 @Query("email") String email,
                                 @Query("id") String thirdPartyId);

    /**
     * Unlike the two POST calls this one is a GET, and its parameters are boxed types, so any of
     * them may be null; Retrofit leaves a null query value out of the URL.
     */
    @GET("/receipt/external")
    Object reportPurchase(@Query("appid") String appKey,
                          @Query("did") String udid,
                          @Query("tid") String transactionId,
                          @Query("sandbox") Boolean sandbox,
                          @Query("cur") String currency,
                          @Query("price") Float price,
                          @Query("proceeds") Float proceeds,
                          @Query("pid") String productId,
                          @Query("qnt") Integer quantity,
                          @Query("min") Integer minutes);
}
