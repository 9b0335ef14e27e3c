/*
 * Declares the long-poll HTTP request. The full address is supplied on each call, and key, ts,
 * wait, mode and version are appended as query parameters.
 */
package com.application.vfeed.api;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface Requests {

    @GET
    Observable<Response<ResponseBody>> getLongPoll(@Url String url,
                                                   @Query("key") String key,
                                                   @Query("ts") int ts,
                                                   @Query("wait") int wait,
                                                   @Query("mode") int mode,
                                                   @Query("version") int version);

}
