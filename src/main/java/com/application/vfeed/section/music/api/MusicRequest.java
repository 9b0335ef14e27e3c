/*
 * Retrofit declarations of the Deezer endpoints for the signed-in user's favorite tracks and
 * playlists. Every call takes the access token as a parameter, and Provider turns the interface
 * into a service whose methods return Observable.
 */
package com.application.vfeed.section.music.api;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MusicRequest {
    @POST("user/me/tracks")
    @FormUrlEncoded
    Observable<String> likeTrack(@Field("access_token") String token,
                                 @Field("track_id") long track_id);

    @DELETE("user/me/tracks")
    Observable<String> dislikeTrack(@Query("access_token") String token,
                                 @Query("track_id") long track_id);

    /**
     * The user's playlists in "data".
     */
    @GET("user/me/playlists")
    Observable<JsonObject> getPlaylists(@Query("access_token") String token);

    /**
     * The playlist id fills the {id} path segment, and songs carries a single track id.
     */
    @POST("playlist/{id}/tracks")
    @FormUrlEncoded
    Observable<String> addToPlaylist(@Path("id") long playlist_id,
                                     @Field("access_token") String token,
                                     @Field("songs") long songs);
}
