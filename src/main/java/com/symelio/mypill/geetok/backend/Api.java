/*
 * Declares the community backend's HTTP calls for Retrofit's RestAdapter, which turns each
 * annotated method into a request against the configured endpoint. The write calls repeat one
 * identity block (s, did, l, devname, email, token, fid), whose values Request.DataProvider
 * supplies. The feed read sends only part of it. Every method is declared to return Object.
 */
package com.symelio.mypill.geetok.backend;

import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface Api {

    /**
     * Retrofit leaves a query value passed as null out of the URL, so a device without fid or name
     * values sends no such keys.
     */
    @POST("/user/register")
    Object registerUser(@Query("s") String appKey,
                        @Query("did") String deviceId,
                        @Query("l") String langCode,
                        @Query("devname") String deviceName,
                        @Query("email") String email,
                        @Query("token") String token,
                        @Query("fid") String facebookId,
                        @Query("name") String facebookName);

    /**
     * Same parameters as registerUser, plus un, which carries the requested username.
     */
    @POST("/user/update")
    Object updateUser(@Query("s") String appKey,
                      @Query("did") String deviceId,
                      @Query("l") String langCode,
                      @Query("devname") String deviceName,
                      @Query("email") String email,
                      @Query("token") String token,
                      @Query("fid") String facebookId,
                      @Query("name") String facebookName,
                      @Query("un") String username);

    /**
     * postid and action are substituted into the URL path and, unlike the query values, must not
     * be null. cid carries a comment id when the action targets a comment.
     */
    @POST("/do/{postid}/{action}")
    Object doAction(@Query("s") String appKey,
                    @Query("did") String deviceId,
                    @Query("l") String langCode,
                    @Query("devname") String deviceName,
                    @Query("email") String email,
                    @Query("token") String token,
                    @Query("fid") String facebookId,
                    @Path("postid") String postId,
                    @Path("action") String action,
                    @Query("cid") String commentId);

    /**
     * Mirrors doAction under /undo with the same parameters.
     */
    @POST("/undo/{postid}/{action}")
    Object undoAction(@Query("s") String appKey,
                      @Query("did") String deviceId,
                      @Query("l") String langCode,
                      @Query("devname") String deviceName,
                      @Query("email") String email,
                      @Query("token") String token,
                      @Query("fid") String facebookId,
                      @Path("postid") String postId,
                      @Path("action") String action,
                      @Query("cid") String commentId);

    /**
     * The post text and its numeric category travel as query parameters rather than in a request
     * body.
     */
    @POST("/post")
    Object createPost(@Query("s") String appKey,
                      @Query("did") String deviceId,
                      @Query("l") String langCode,
                      @Query("devname") String deviceName,
                      @Query("email") String email,
                      @Query("token") String token,
                      @Query("fid") String facebookId,
                      @Query("cat") int category,
                      @Query("text") String text);

    /**
     * pid names the post the new comment belongs to.
     */
    @POST("/comment")
    Object createComment(@Query("s") String appKey,
                      @Query("did") String deviceId,
                      @Query("l") String langCode,
                      @Query("devname") String deviceName,
                      @Query("email") String email,
                      @Query("token") String token,
                      @Query("fid") String facebookId,
                         @Query("pid") String postId,
                      @Query("text") String text);


    /**
     * Sends no devname, email or token, so the feed can be read without a login. lt passes the
     * last timestamp the caller already has, and uid and t pass a user id and search text.
     */
    @GET("/feed")
    Object feed(@Query("s") String appKey,
                @Query("did") String deviceId,
                @Query("l") String langCode,
                @Query("cat") int category,
                @Query("sb") int sortBy,
                @Query("lt")  long lastTimestamp,
                @Query("uid") String userId,
                @Query("t")  String searchText);

    /**
     * Reads one post by its path id. lt carries the caller's last view timestamp.
     */
    @GET("/post/{postid}")
    Object getPost(@Query("s") String appKey,
                  @Query("did") String deviceId,
                  @Query("l") String langCode,
                  @Query("devname") String deviceName,
                  @Path("postid") String postId,
                  @Query("lt")  long lastTimestamp);

    /**
     * Unlike the feed, this sends email and token, and GeetokConnector only builds a notifications
     * request with a non-empty user id.
     */
    @GET("/notifications")
    Object notifications(@Query("s") String appKey,
                   @Query("did") String deviceId,
                   @Query("l") String langCode,
                   @Query("devname") String deviceName,
                   @Query("email") String email,
                   @Query("token") String token,
                   @Query("lt")  long lastTimestamp,
                   @Query("uid") String userId);

}
