/*
 * Builds the Retrofit client for the Deezer REST API: an OkHttp client with 25-second read and
 * connect timeouts, Gson conversion of bodies, and the RxJava 2 call adapter that lets
 * MusicRequest methods return Observable.
 */
package com.application.vfeed.section.music.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class Provider {
    private static final String BASE_URL = "https://api.deezer.com/";

    /**
     * Each call builds a new HTTP client and service instance rather than reusing one.
     */
    public static MusicRequest get() {

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(25, TimeUnit.SECONDS)
                .connectTimeout(25, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient)
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(MusicRequest.class);
    }
}
