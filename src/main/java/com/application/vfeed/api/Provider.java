/*
 * Builds a Retrofit implementation of Requests for a base URL. It uses an OkHttp client, Gson to
 * convert bodies and RxJava 2 observables as return types.
 */
package com.application.vfeed.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class Provider {

    public static Requests get(String url) {
        // Each call builds a fresh client and Retrofit instance, so no connection pool is shared
        // between callers. Connecting and reading each give up after 25 seconds.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(25, TimeUnit.SECONDS)
                .connectTimeout(25, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Requests.class);
    }
}
